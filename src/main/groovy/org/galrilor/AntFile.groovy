/*
 * Runs an Ant build file through an AntBuilder that is kept per instance, passing a map of inputs
 * in as properties.
 */
package org.galrilor

class AntFile {
    def ant = new AntBuilder()
    File file
    def errors = []

    // Answers true when the build ran; when Ant fails, false with the failure in errors
    def run(inputs) {
        // File must be set before run and have a parent directory, since parentFile is null
        // otherwise.
        String basedir = file.parentFile.absolutePath
        // Run the build file from its own directory, passing each input on as an Ant property
        try {
            ant.ant(antfile: file, dir: basedir) {
                inputs.keySet().each {
                    property(name: it, value: inputs[it])
                }
            }
        } catch (Exception e) {
            errors.add(e)
            return false
        }
        return true
    }
}
