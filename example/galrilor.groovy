// Two packages: db gets a literal port, web reads db's host and port through references
return new GalriLorPackage(
    packages: [db: 'db.zip', web: 'web.zip'],
    links: [['db.port': '5432', 'web.dbport': '$db.port', 'web.dbhost': '$db.host']]
)
