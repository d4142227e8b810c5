/*
 * Runs Groovy source read from a file as a script, exposing the given inputs as its variables and
 * returning the script's result.
 */
package org.galrilor

class GroovyFile {

    File file
    String src
    def errors = []

    def run(inputs) {

        def shell = new GroovyShell()

        // Source is read from the file once and cached
        if (src == null) {
            src = file.getText()
        }

        def binding = new Binding(inputs)

        // Parsed anew on every call, so only the source text is reused between runs.
        Script script = shell.parse(src)
        script.setBinding(binding)
        return script.run()
    }
}
