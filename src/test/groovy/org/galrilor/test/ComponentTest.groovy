/*
 * Tests that a Component fills template placeholders from its inputs on init, and that it runs
 * attached Ant and Groovy install scripts. Each test sets host, port and installDir before calling
 * init.
 */
package org.galrilor.test

import org.galrilor.AntFile
import org.galrilor.Component
import org.galrilor.GroovyFile

class ComponentTest extends GroovyTestCase {
  
    void testComponentConnectPorts() {
        
        def component = new Component(id:'foo', inputs:[host:'', installDir:'', port:''])
        
        // The placeholders match input keys, so init is expected to replace them with the values
        // set below.
        component.templateStrings += '<c><host>${host}</host><port>${port}</port></c>'
        component.templates += new File("c:/workspaces/gmt/galrilor/test/build.xml")
        
        component.inputs.host = '1234.1.11.1234'
        component.inputs.port = 80
        component.inputs.installDir = '/usr/bin/foo'
        
        
        component.init()
        
        // Port 80 was set as an integer but is compared as the text 80.
        assertEquals('<c><host>1234.1.11.1234</host><port>80</port></c>', component.templateStrings[0])
        
    }
    
    void testComponentScripts() {
        
        def component = new Component(id:'foo', inputs:[host:'', installDir:'', port:''])
        component.inputs.host = '1234.1.11.1234'
        component.inputs.port = 80
        component.inputs.installDir = '/usr/bin/foo'
        
        component.init()
        
        def file = new File("c:/workspaces/gmt/galrilor/test/build.xml")
        
        component.installScripts += new AntFile(file:file)
        // The script reads host without qualification and ends by evaluating true.
        component.installScripts += new GroovyFile(src:'println host; true')
        
        // Nothing is asserted, so the test passes unless install throws.
        component.install()
        
        
    }
    
    
    
}
