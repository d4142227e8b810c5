// Declares the web component, with dbhost and dbport inputs, one template, and Groovy and Ant
// scripts for both installing and launching.
new Component(id: 'web', inputs: [id: '', host: '', dbhost: '', dbport: ''],
    templates: ['web.conf'],
    installScripts: [groovy: ['install.groovy'], ant: ['install.xml']],
    launchScripts: [groovy: ['launch.groovy'], ant: ['launch.xml']])
