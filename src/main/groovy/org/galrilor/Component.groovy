/*
 * Component collects named inputs through connect, fills `${name}` placeholders in its template
 * strings and in template files held by parentPackage, then runs its install or launch script
 * lists. The init call should come after every connect, so that placeholders see the final input
 * values; fillTemplates also needs parentPackage to be set. runScripts runs every script even
 * after one fails, gathers their errors, and reports the first failure, which install and launch
 * turn into a boolean.
 */
package org.galrilor

import java.util.regex.Matcher

class Component {
    // **********************************************
    // * INSTANCE PROPERTIES
    // **********************************************

    // id of the component to refer to
    def id = ''

    // all inputs that are necessary to installing and launching the components
    Map inputs = [id: '', host: '']

    // outputs of this component that can be connected to a different component as input
    Map outputs = [:]

    // scripts and commands to launch
    def launchScripts = []

    // scripts and commands to install
    def installScripts = []

    // errors found/created during install and launch
    def errors = []

    // strings that have to be replaced before the scripts get executed. This way we can pass input parameters to scripts
    def templateStrings = []

    // templates that need to be filled before scripts get executed.
    // Input parameters will be searched for in these templates and replaced if found
    def templates = []

    // base directory
    def baseDir = new File('./')

    // The package that contains this component. Templates are read from it and written back to it
    def parentPackage

    /**
     * Method to set an input of this component
     * @param input     the name of the input
     * @param value     the value to set
     */
    void connect(input, value) {
        // An existing key is overwritten, so connecting 'host' twice keeps only the last value.
        inputs[input] = value
    }

    /**
     * Init method to fill templates before launch and install
     */
    void init() {
        fillTemplateStrings()
        fillTemplates()
    }

    /**
     * Replaces every ${name} placeholder in the template strings with the matching input value
     */
    void fillTemplateStrings() {
        // Without this guard an empty list would give the range 0..-1, which Groovy walks downward
        // over 0 and -1.
        if (templateStrings.size() > 0) {
            for (int i in 0..(templateStrings.size() - 1)) {
                for (v in inputs.keySet()) {
                    def val = inputs[v]
                    // The key goes into the regex unescaped and the value is quoted, so a value
                    // containing $ or \ is inserted as it is. For example, "host=${host}" with
                    // host 'h1' becomes "host=h1".
                    // Unconnected id and host become empty, and placeholders with no matching
                    // input stay as they are.
                    templateStrings[i] = templateStrings[i].replaceAll('\\$\\{' + "${v}" + '\\}', Matcher.quoteReplacement("${val}"))
                }
            }
        }
    }

    /**
     * Method to fill out templates with the inputs that were provided when connecting. Only inputs that were provided
     * get replaced and applied to the templates
     */
    void fillTemplates() {
        def tcontents = []

        if (templates.size() > 0) {
            for (int i in 0..(templates.size() - 1)) {
                // The file's contents are used as a String, and every input is substituted into
                // them.
                String reference = parentPackage.getFile(templates[i])

                // check for inputs
                for (v in inputs.keySet()) {
                    def val = inputs[v]
                    reference = reference.replaceAll('\\$\\{' + "${v}" + '\\}', Matcher.quoteReplacement("${val}"))
                }
                tcontents.add(reference)
            }
        }
        // The two lists are parallel, so each filled content replaces the template of the same
        // index; this also runs when templates is empty.
        parentPackage.putFiles(templates, tcontents)
    }

    /**
     * Install function. Will run the install scripts
     * @return true if successful, false otherwise
     */
    boolean install() {
        return runScripts(installScripts) == null
    }

    /**
     * Launch function. Will run scripts from the launchScripts list
     * @return true if successful, false otherwise
     */
    boolean launch() {
        return runScripts(launchScripts) == null
    }

    /**
     * Runs a list of scripts. Common method between install and launch
     * @param scripts   scripts you want executed
     * @return          null if all scripts ran, the first script that failed otherwise
     */
    def runScripts(scripts) {
        def failed = null
        // Each script must offer run(inputs) returning a truthy result on success and an errors
        // list.
        scripts.each { s ->
            if (!s.run(inputs)) {
                errors.addAll(s.errors)
                // Later failures still add their errors, but only the first is returned.
                if (failed == null) {
                    failed = s
                }
            }
        }
        return failed
    }

    public String toString() {
        return "Component:${id} inputs:${inputs}, outputs${outputs}"
    }
}
