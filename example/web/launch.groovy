// Writes a marker file that shows the Groovy launch script ran.
new File('web-launched-groovy.txt').text = 'launched'
