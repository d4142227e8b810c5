/*
 * Tests deployment over SSH against this machine's sshd, set up by .ci/setup-sshd: the user
 * galrilor with a password and a key pair, and the stage directory /home/galrilor/stage.
 */
package org.galrilor.test

import org.galrilor.Component
import org.galrilor.ComponentInstaller
import org.galrilor.ComponentPackage
import org.galrilor.Deployer
import org.galrilor.GalriLor

/**
 * Each test starts external processes relative to the working directory, so the jars under target/
 * must already be built.
 */
class DeployTest extends GroovyTestCase {

    static final String STAGE = '/home/galrilor/stage'

    void testFileDrivenDeploymentRunsEveryScript() {
        // Empties the stage directory so that every file asserted below must come from this run.
        new File(STAGE).eachFile { it.directory ? it.deleteDir() : it.delete() }
        File dir = PackageTest.exampleDir()
        // Runs the packaged launcher on a fresh copy of the example descriptor, with the hosts and
        // plan files under example/; merging stderr into stdout lets one read drain both streams.
        def proc = new ProcessBuilder('java', '-jar', 'target/galrilor.jar', '-f', "${dir}/galrilor.groovy",
                '-h', 'example/galrilor.hosts', '-p', 'example/galrilor.plan').redirectErrorStream(true).start()
        // the key file's passphrase is asked for on standard input
        proc.outputStream.withWriter { it << 'galrilor-key\n' }
        // Reading all output before waitFor keeps the child from blocking on a full pipe.
        println proc.inputStream.text
        assert proc.waitFor() == 0
        def staged = { new File(STAGE, it) }
        // The db.port link gives the literal 5432, which reaches db.conf and then the file its
        // install script copies.
        assert staged('db-installed.txt').text == 'port=5432\n'
        assert staged('db-launched.txt').exists()
        // The web template is filled through the $db.host and $db.port references, which gives
        // db=localhost:5432.
        assert staged('web-installed.conf').text == 'db=localhost:5432\n'
        assert staged('web-installed-groovy.txt').exists() && staged('web-launched-groovy.txt').exists()
        assert staged('web-launched-ant.txt').exists()
        // remoteInstall runs the installer on a staged package again
        staged('web-installed-groovy.txt').delete()
        // The Component holds only its parent package, which is the linked web zip that the run
        // left in the stage.
        def web = new Component(parentPackage: new ComponentPackage(file: staged('web.zip.linked.zip')))
        def deployer = new Deployer(host: '127.0.0.1', user: 'galrilor', pass: 'galrilor-test')
        // The hostspec map supplies the java command and the stage directory that the remote
        // install uses.
        assert ComponentInstaller.remoteInstall(web, [java: 'java', stagedir: STAGE], deployer).success
        assert staged('web-installed-groovy.txt').exists()
    }

    void testAskedHostsAreSavedAndReload() {
        File dir = PackageTest.exampleDir()
        // The key is copied into the example folder, so the path saved in galrilor.hosts can be
        // compared with key.path.
        File key = new File(dir, 'keys\\id_rsa')
        key.bytes = new File('.ssh-test/id_rsa').bytes
        // Answers are fed one per line, in the order the launcher prompts for them; galrilor-key
        // is the passphrase of the copied key.
        def answers = [new File('target/galrilor-remote.jar').absolutePath, '1', '127.0.0.1', 'galrilor', 'y', key.path,
                       'galrilor-key', STAGE, 'y', '1', '1', 'n']
        // Started with no arguments in the example folder, the launcher asks for hosts and writes
        // galrilor.hosts there.
        def proc = new ProcessBuilder('java', '-jar', new File('target/galrilor.jar').absolutePath)
                .directory(dir).redirectErrorStream(true).start()
        proc.outputStream.withWriter { it << answers.join('\n') + '\n' }
        println proc.inputStream.text
        assert proc.waitFor() == 0
        // Evaluating galrilor.hosts as a Groovy script yields a map keyed by host address.
        def hosts = new GroovyShell().evaluate(new File(dir, 'galrilor.hosts'))
        assert hosts['127.0.0.1'].keyFile == key.path
    }

    void testFailedBootstrapDeploysNothing() {
        File dir = PackageTest.exampleDir()
        def galrilor = new GalriLor()
        galrilor.load(new File(dir, 'galrilor.groovy'))
        File stage = new File(dir, 'stage')
        // rfireant points at a jar that does not exist, so bootstrapping the host has to fail.
        def hostspec = [user: 'galrilor', pass: 'galrilor-test', rfireant: "${dir}/missing.jar",
                        stagedir: stage.path, java: 'java', host: 'localhost']
        assert galrilor.deployAll([db: 'localhost'], [localhost: hostspec]) == false
        // Once bootstrap fails, nothing may be staged, not even the stage directory.
        assert !stage.exists()
    }

    void testDeployerPasswordAndKeyPaths() {
        // One Deployer signs in with a password and the other with a passphrase-protected key
        // file; each must round-trip a file through put, remoteExec and get.
        def byPassword = new Deployer(host: '127.0.0.1', user: 'galrilor', pass: 'galrilor-test')
        def byKey = new Deployer(host: 'localhost', user: 'galrilor', keyFile: '.ssh-test/id_rsa', keyPass: 'galrilor-key')
        [byPassword, byKey].eachWithIndex { deployer, i ->
            File local = File.createTempFile('put', '.txt')
            local.text = "sent ${i}"
            // Each pass writes its own remote file, so the second deployer cannot pass by reading
            // the first one's file.
            def remote = "${STAGE}/put-${i}.txt"
            assert deployer.put(local.absolutePath, remote).success
            assert deployer.remoteExec("cat ${remote}").output.trim() == "sent ${i}"
            File back = File.createTempFile('get', '.txt')
            assert deployer.get(back.absolutePath, remote).success
            assert back.text == "sent ${i}"
        }
        // A wrong password has to make testConnect return false; a thrown exception would fail the
        // test.
        assert !new Deployer(host: '127.0.0.1', user: 'galrilor', pass: 'wrong').testConnect()
    }
}
