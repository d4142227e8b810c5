/*
 * Tests the two package jobs on the packages under example/: ComponentInstaller unpacks a package
 * and runs its scripts, and GalriLor links a descriptor and fills the templates in the linked zips.
 */
package org.galrilor.test

import org.galrilor.ComponentPackage
import org.galrilor.GalriLor

class PackageTest extends GroovyTestCase {

    // a fresh folder with example/galrilor.groovy and the example packages zipped as its zip.sh does
    static File exampleDir() {
        File dir = File.createTempFile('example', '')
        dir.delete()
        def ant = new AntBuilder()
        ant.copy(file: 'example/galrilor.groovy', todir: dir)
        ['db', 'web'].each { ant.zip(destfile: new File(dir, "${it}.zip"), basedir: "example/${it}") }
        return dir
    }

    void testInstallerRunsInstallThenLaunchScripts() {
        File dir = exampleDir()
        def proc = new ProcessBuilder('java', '-cp', System.getProperty('java.class.path'),
                'org.galrilor.ComponentInstaller', 'web.zip').directory(dir).redirectErrorStream(true).start()
        proc.inputStream.text
        assert proc.waitFor() == 0
        assert new File(dir, 'web-installed-groovy.txt').text == 'installed'
        assert new File(dir, 'web-installed.conf').exists()
        assert new File(dir, 'web-launched-groovy.txt').text == 'launched'
        assert new File(dir, 'web-launched-ant.txt').exists()
    }

    void testLinkFillsTemplatesInLinkedCopies() {
        File dir = exampleDir()
        def galrilor = new GalriLor()
        galrilor.load(new File(dir, 'galrilor.groovy'))
        galrilor.components.db.inputs.host = 'dbhost1'
        galrilor.linkAll()
        def linked = { name, path -> new ComponentPackage(file: new File(dir, name)).getFile(path) }
        assert linked('web.zip.linked.zip', 'web.conf') == 'db=dbhost1:5432\n'
        assert linked('db.zip.linked.zip', 'db.conf') == 'port=5432\n'
        // the package itself keeps its template
        assert linked('web.zip', 'web.conf') == 'db=${dbhost}:${dbport}\n'
    }
}
