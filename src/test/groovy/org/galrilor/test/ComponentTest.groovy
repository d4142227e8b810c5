/*
 * Tests that a Component fills template placeholders from its inputs on init, and that it runs
 * attached Ant and Groovy install scripts. Each test sets host, port and installDir before calling
 * init.
 */
package org.galrilor.test

import org.galrilor.AntFile
import org.galrilor.Component
import org.galrilor.ComponentPackage
import org.galrilor.GroovyFile

class ComponentTest extends GroovyTestCase {

    // the build.xml under src/test/resources, and a package holding it as its one template
    static File buildFile = new File(ComponentTest.getResource('/build.xml').toURI())

    static ComponentPackage makePackage() {
        File zip = File.createTempFile('component', '.zip')
        zip.delete()
        new AntBuilder().zip(destfile: zip, basedir: buildFile.parentFile, includes: 'build.xml')
        return new ComponentPackage(file: zip)
    }
  
    void testComponentConnectPorts() {
        
        def component = new Component(id:'foo', inputs:[host:'', installDir:'', port:''])
        
        // The placeholders match input keys, so init is expected to replace them with the values
        // set below.
        component.templateStrings += '<c><host>${host}</host><port>${port}</port></c>'
        component.templateStrings += '${installDir}'
        component.templates += 'build.xml'
        component.parentPackage = makePackage()
        
        component.inputs.host = '1234.1.11.1234'
        component.inputs.port = 80
        // a $ or \ in a value is written as it is
        component.inputs.installDir = '/usr/bin/foo$1\\'
        
        
        component.init()
        
        // Port 80 was set as an integer but is compared as the text 80.
        assertEquals('<c><host>1234.1.11.1234</host><port>80</port></c>', component.templateStrings[0])
        assertEquals('/usr/bin/foo$1\\', component.templateStrings[1])
        assert component.parentPackage.getFile('build.xml').contains('installing on 1234.1.11.1234:80 into /usr/bin/foo$1\\')
        
    }
    
    void testComponentScripts() {
        
        def component = new Component(id:'foo', inputs:[host:'', installDir:'', port:''])
        component.inputs.host = '1234.1.11.1234'
        component.inputs.port = 80
        component.inputs.installDir = '/usr/bin/foo'
        component.parentPackage = makePackage()
        
        component.init()
        
        def file = buildFile
        
        component.installScripts += new AntFile(file:file)
        // The script reads host without qualification and ends by evaluating true.
        component.installScripts += new GroovyFile(src:'println host; true')
        
        assert component.install()
        
        // A build that fails makes install answer false with the Ant failure in errors
        File broken = File.createTempFile('broken', '.xml')
        broken.text = '<project default="x"><target name="x"><fail message="no disk"/></target></project>'
        component.installScripts += new AntFile(file:broken)
        assert !component.install()
        assert component.errors.size() == 1 && component.errors[0].message.endsWith('no disk')
        
    }
    
    
    
}
