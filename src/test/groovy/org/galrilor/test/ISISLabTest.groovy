/*
 * Tests the ISISLab operations against the stand-in of the lab's site in stubs/, and the NS script
 * NSGen writes from a plan.
 */
package org.galrilor.test

import org.galrilor.isislab.ISISLabUtil
import org.galrilor.isislab.NSGen

class ISISLabTest extends GroovyTestCase {

    /**
     * Port 0 lets the system pick a free port; the script's last expression returns the running
     * HttpServer.
     */
    static server = new GroovyShell().run(new File('stubs/ISISLabSite.groovy'), ['0', 'alice', 'secret', 'qed'] as String[])
    /**
     * The URL uses the port the stub actually bound, and the credentials are the ones the stub
     * accepts.
     */
    static isislab = [url: "http://127.0.0.1:${server.address.port}", user: 'alice', pass: 'secret']

    /**
     * Builds an experiment in project qed whose NS file is generated for nodes n1 and n2, and
     * which is left swapped out.
     */
    static experiment(String name) {
        File ns = File.createTempFile('test', '.ns')
        ns.text = NSGen.getNSScript(['n1', 'n2'], 'galrilor.jar', 'galrilor.groovy')
        return [project: 'qed', name: name, description: 'test', nsfile: ns.absolutePath, swapin: false]
    }

    void testCreateExperimentUploadsItsNSFile() {
        assert ISISLabUtil.createExperiment(isislab, experiment('created'))
        def page = ISISLabUtil.login(isislab).getPage("${isislab.url}/showexp.php3?pid=qed&eid=created")
        // The stub shows the uploaded NS file on the experiment page, so finding the start command
        // proves the upload arrived.
        assert page.asText().contains('tb-set-node-startcmd $n1 "java -cp galrilor.jar org.galrilor.GalriLor -f galrilor.groovy"')
    }

    void testSwapInByNameAndByUrl() {
        def exp = experiment('swapped')
        // Swapping in must fail before the experiment exists.
        assert !ISISLabUtil.swapinExperiment(isislab, exp)
        ISISLabUtil.createExperiment(isislab, exp)
        assert ISISLabUtil.swapinExperiment(isislab, exp)
        assert ISISLabUtil.swapinExperimentByUrl(isislab, "${isislab.url}/showexp.php3?pid=qed&eid=swapped")
        // Map addition replaces pass, so login fails and the swap-in returns false.
        assert !ISISLabUtil.swapinExperiment(isislab + [pass: 'wrong'], exp)
    }

    void testNSGenMakesOneNodePerHostWithGalriLorOnTheFirst() {
        File plan = File.createTempFile('galrilor', '.plan')
        // The plan names n1 twice and includes a wait step, yet NSGen must emit only the nodes n1
        // and n2.
        plan.text = 'db:n1;\nwait:500;\nweb:n2;\nlog:n1;\n'
        def out = new ByteArrayOutputStream()
        def stdout = System.out
        // System.out is redirected to capture the script main prints, and the finally block
        // restores it.
        System.out = new PrintStream(out)
        try {
            NSGen.main(plan.path, 'galrilor.jar', 'galrilor.groovy')
        } finally {
            System.out = stdout
        }
        assert out.toString() == NSGen.getNSScript(['n1', 'n2'], 'galrilor.jar', 'galrilor.groovy') + System.lineSeparator()
        assert out.toString().count('[$ns node]') == 2 && out.toString().count('startcmd $n1') == 1
    }
}
