/*
 * Unpacks a zipped component package, reads its Component.groovy descriptor, then runs install
 * scripts before launch scripts, Groovy before Ant in each phase. The static helpers run this on
 * another host through a deployer: bootStrap copies the remote jar to the stage directory, then
 * launchInstall runs main there with the package file name.
 */
package org.galrilor

class ComponentInstaller {

   static void main(String... args) {

      def pkg = args[0]

      def shell = new GroovyShell()
      def ant = new AntBuilder()

      // the package is unpacked into a directory named after its base name
      def pdir = pkg.substring(0, pkg.indexOf('.'))

      // For "app.v1.zip" the directory is "app"; a name with no dot makes substring throw before
      // anything is created.
      ant.mkdir(dir:pdir)
      ant.unzip(src:pkg, dest:"./${pdir}", overwrite:true)

      def component = Components.fromFile("./${pdir}/Component.groovy")

      component.installScripts.groovy.each { script ->
         shell.parse(new File("./${pdir}/${script}")).run()
      }

      component.installScripts.ant.each { script ->
         new AntBuilder().ant(antfile:"./${script}", dir:"${pdir}")
      }

      component.launchScripts.groovy.each { script ->
         shell.parse(new File("./${pdir}/${script}")).run()
      }

      component.launchScripts.ant.each { script ->
         new AntBuilder().ant(antfile:"./${script}", dir:"${pdir}")
      }
   }

   def static remoteInstall(component, hostspec,deployer)
   {
      def pkg = component.parentPackage.file.getName()

      return deployer.remoteExec ("cd ${shellQuote(hostspec.stagedir)} && ${hostspec.java} -cp galrilor-remote.jar org.galrilor.ComponentInstaller ${shellQuote(pkg)}")
   }

   def static bootStrap(hostspec,deployer)
   {
      // copy the remote galrilor jar into the stage directory
      return deployer.put(hostspec['rfireant'],"${hostspec.stagedir}/galrilor-remote.jar")
   }

   def static launchInstall(component, hostspec,deployer)
   {
      def pkg = component.parentPackage.file.getName()

      // The installer runs in the stage directory, where the package was copied
      println("  Install command 'cd ${hostspec.stagedir} && ${hostspec.java} -cp galrilor-remote.jar org.galrilor.ComponentInstaller ${pkg}'")

      return deployer.remoteExec ("cd ${shellQuote(hostspec.stagedir)} && ${hostspec.java} -cp galrilor-remote.jar org.galrilor.ComponentInstaller ${shellQuote(pkg)}")
   }

   private static String shellQuote(value)
   {
      // Embedded quotes become '\'' so the shell passes one argument, e.g. it's becomes 'it'\''s'.
      return "'" + value.toString().replace("'", "'\\''") + "'"
   }
}
