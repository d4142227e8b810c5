// Declares the db component: its inputs, a db.conf template, a Groovy install script and an Ant
// launch script.
new Component(id: 'db', inputs: [id: '', host: '', port: ''],
    templates: ['db.conf'],
    installScripts: [groovy: ['install.groovy'], ant: []],
    launchScripts: [groovy: [], ant: ['launch.xml']])
