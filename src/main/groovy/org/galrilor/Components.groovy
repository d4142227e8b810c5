/*
 * Evaluates a Groovy definition given as a file, path or text, adding the Component import when
 * needed, and returns the script's result.
 */
package org.galrilor

class Components {

  static def fromFile(File f){
    return from(f.getText())
  }

  static def fromFile(String f){
    return fromFile(new File(f))
  }

  static def from(String definition){
    // Scripts without their own package or import get the Component import added
    if(!definition.contains("import org.galrilor.Component") && !definition.contains("package ")){
      definition = "import org.galrilor.Component\n" + definition
    }
    // A new shell per call, so each definition runs with its own bindings.
    return new GroovyShell().parse(definition).run()
  }

}
