// Writes a marker file that shows the Groovy install script ran.
new File('web-installed-groovy.txt').text = 'installed'
