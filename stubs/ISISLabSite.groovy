/*
 * Stand-in for the ISISLab testbed's web site (a server that commands the lab's machines, so it is
 * not rebuilt). It serves, on a localhost port, the pages ISISLabUtil reads: login.php3,
 * showexp.php3 with a swap-in link, swapexp.php3 that swaps an experiment in, and the
 * beginexp_html.php3 form that creates an experiment with its NS file. Experiments are kept in
 * memory and every action is printed.
 * Run: java -cp target/galrilor.jar groovy.ui.GroovyMain stubs/ISISLabSite.groovy PORT USER PASSWORD PROJECT
 * The script answers the started com.sun.net.httpserver.HttpServer.
 */
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

def (port, user, pass, project) = args
def sessions = [] as Set
def experiments = [:]   // "pid/eid" -> [description, nsfile, swappedIn]

def decode = { String s ->
    s.tokenize('&').collectEntries { kv -> (kv.split('=', 2) as List).collect { URLDecoder.decode(it, 'UTF-8') } + [''] }
}
def reply = { HttpExchange ex, String body, Map headers = [:] ->
    headers.each { k, v -> ex.responseHeaders.add(k, v) }
    ex.responseHeaders.add('Content-Type', 'text/html; charset=UTF-8')
    byte[] bytes = "<html><body>${body}</body></html>".getBytes('UTF-8')
    ex.sendResponseHeaders(200, bytes.length)
    ex.responseBody.withStream { it << bytes }
}
def loggedIn = { HttpExchange ex -> ex.requestHeaders.get('Cookie')?.any { it.tokenize('; ').any { sessions.contains(it) } } }
// the "pid/eid" key of the experiment a request names, when logged in and the experiment exists
def requested = { HttpExchange ex ->
    def q = decode(ex.requestURI.rawQuery ?: '')
    String key = "${q.pid}/${q.eid}"
    loggedIn(ex) && experiments[key] != null ? key : null
}
// the fields of a multipart/form-data body, files as their content
def multipart = { HttpExchange ex ->
    String boundary = '--' + ex.requestHeaders.getFirst('Content-Type').split('boundary=')[1]
    String body = ex.requestBody.getText('ISO-8859-1')
    body.split(java.util.regex.Pattern.quote(boundary)).findAll { it.contains('\r\n\r\n') }.collectEntries { part ->
        int split = part.indexOf('\r\n\r\n')
        def (head, content) = [part.substring(0, split), part.substring(split + 4)]
        [(head =~ /name="([^"]*)"/)[0][1], content.substring(0, content.length() - 2)]
    }
}

HttpServer server = HttpServer.create(new InetSocketAddress('127.0.0.1', port as int), 0)
server.createContext('/login.php3') { HttpExchange ex ->
    def form = ex.requestMethod == 'POST' ? decode(ex.requestBody.text) : [:]
    if (form.uid == user && form.password == pass) {
        String session = "session=${UUID.randomUUID()}"
        sessions << session
        println "logged in ${user}"
        reply(ex, 'Logged in', ['Set-Cookie': "${session}; Path=/"])
    } else {
        reply(ex, (form ? 'Login failed' : '') + '''<form action="login.php3" method="post">
<input type="text" name="uid"><input type="password" name="password">
<input type="submit" name="login" value="Log In"></form>''')
    }
}
server.createContext('/showexp.php3') { HttpExchange ex ->
    String key = requested(ex)
    if (key) {
        def (pid, eid) = key.split('/')
        reply(ex, "Experiment ${key} <a href=\"swapexp.php3?pid=${pid}&amp;eid=${eid}&amp;inout=in\"><b>Swap Experiment In</b></a><pre>${experiments[key].nsfile}</pre>")
    } else {
        reply(ex, 'No such experiment')
    }
}
server.createContext('/swapexp.php3') { HttpExchange ex ->
    String key = requested(ex)
    if (key) {
        experiments[key].swappedIn = true
        println "swapped in ${key}"
        reply(ex, "Experiment ${key} swapped in")
    } else {
        reply(ex, 'No such experiment')
    }
}
server.createContext('/beginexp_html.php3') { HttpExchange ex ->
    if (!loggedIn(ex)) {
        reply(ex, 'Please log in')
    } else if (ex.requestMethod == 'POST') {
        def f = multipart(ex)
        String key = "${f['formfields[exp_pid]']}/${f['formfields[exp_id]']}"
        experiments[key] = [description: f['formfields[exp_description]'], nsfile: f.exp_nsfile,
                            swappedIn: f['formfields[exp_autoswap]'] != null]
        println "created ${key} (group ${f['formfields[exp_gid]']}, ${f.exp_nsfile.length()} bytes of NS file, swapped in: ${experiments[key].swappedIn})"
        reply(ex, "Experiment ${key} created")
    } else {
        reply(ex, """<form action="beginexp_html.php3" method="post" enctype="multipart/form-data">
<select name="formfields[exp_pid]"><option value="${project}">${project}</option></select>
<select name="formfields[exp_gid]"><option value="${project}">${project}</option></select>
<input type="text" name="formfields[exp_id]"><input type="text" name="formfields[exp_description]">
<input type="file" name="exp_nsfile"><input type="checkbox" name="formfields[exp_autoswap]" value="1">
<input type="hidden" name="beginexp" value="Submit">
<input type="button" name="beginexp" value="Submit" onclick="this.form.submit()"></form>""")
    }
}
server.start()
println "ISISLab stand-in on http://127.0.0.1:${server.address.port} (user ${user}, project ${project})"
server
