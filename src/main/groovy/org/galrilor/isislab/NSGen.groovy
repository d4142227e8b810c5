/*
 * Reads the schedule file named by the first argument, collects distinct host names in first-seen
 * order, and prints an NS script to standard output. The first host's node starts GalriLor with the
 * given classpath and script, and the other hosts get plain nodes, all between a fixed header and
 * footer.
 */
package org.galrilor.isislab

/**
 * Generates an NS script from a schedule file, declaring one node per distinct host.
 * The first host becomes the root node, which starts GalriLor on boot.
 */
class NSGen {

    static void main(String...args) {
        def hosts = []
        new File(args[0]).eachLine { line ->
            // the host name is the second field of each line; a "wait" line names no host
            def fields = line.tokenize(':;')
            def host = fields[1]
            if (fields[0] != 'wait' && !hosts.contains(host)) {
               hosts += host
            }
        }
        println getNSScript(hosts, args[1], args[2])
    }

    static def getNSScript(def hosts, def fireantloc, def fireantscript) {
        def script = getHeader()
        def hasroot = false
        hosts.each {host ->
            if (!hasroot) {
                script += createRootHost(host, fireantloc, fireantscript)
                hasroot = true
            } else {
                script += createHost(host)
            }
        }
        script += getFooter()
        return script
    }

    static def getHeader() {
        // Each line ends in \r before the newline, giving CRLF line endings.
        return """set ns [new Simulator]\r
source tb_compat.tcl\r
\r
"""

    }

    static def getFooter() {
        return """\$ns rtproto Static\r
\$ns run\r
"""
    }

    static def createRootHost(def host, def fireantloc, def fireantscript) {
        // The escaped \$ emits a literal Tcl dollar, so host n1 becomes "$n1".
        return """set $host [\$ns node]\r
tb-set-node-os \$$host RHL-STD\r
tb-set-node-startcmd \$$host \"java -cp $fireantloc org.galrilor.GalriLor -f $fireantscript\"\r
"""
    }

    static def createHost(def host) {
        return """set $host [\$ns node]\r
tb-set-node-os \$$host RHL-STD\r
"""
    }
}
