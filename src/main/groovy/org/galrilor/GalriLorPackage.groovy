package org.galrilor

class GalriLorPackage {
    def links
    def packages

    def static fromFile(File f){
        return from(f.text)
    }

    static fromFile(String f){
        return fromFile(new File(f))
    }
    
    // Runs the definition as a Groovy script; the import is added unless the script already has it or declares a package
    def static from(String definition) {
        if(!definition.contains("import org.galrilor.GalriLorPackage") && !definition.contains("package ")) {
            definition = "import org.galrilor.GalriLorPackage\n"+definition
        }
        return new GroovyShell().parse(definition).run()
    }
}
