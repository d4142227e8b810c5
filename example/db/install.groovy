// Copies the linked db/db.conf into db-installed.txt in the working directory.
new File('db-installed.txt').text = new File('db/db.conf').text
