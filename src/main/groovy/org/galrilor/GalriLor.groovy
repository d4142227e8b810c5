/*
 * Loads a descriptor naming component packages and link specifications, registers each component
 * under the descriptor's id, and wires component inputs by writing literal values or copying other
 * inputs named by "$comp.input" references. It then bootstraps every remote host and deploys each
 * component to the host chosen for it. The command-line entry point gathers host details from a
 * saved hosts script or interactively, and checks that each host connects and can run Java. It
 * picks a host per component from a plan file or a menu, then calls deployAll. The components map
 * and the accumulated linkSpecs list are the shared state, and linking must come after load,
 * because references resolve only against registered components.
 */
package org.galrilor

import com.martiansoftware.jsap.FlaggedOption
import com.martiansoftware.jsap.JSAP
import com.martiansoftware.jsap.JSAPResult

public class GalriLor{
  
  /**
   * When true, load registers each component from a ".linked.zip" copy made beside its package
   * rather than from the package file itself.
   */
  def linkCopies = true
  def packages = []
  /**
   * Components keyed by id; adding a second component with the same id replaces the first.
   */
  def components = [:]
  def bindings = [:]
  /**
   * Ordered list of link maps, each mapping a "component.input" target to a literal or a
   * "$comp.input" reference; deployAll inserts its host map at index 0 so it is applied first.
   */
  def linkSpecs = []
  
  void addComponent(Component c){
    components[c.id] = c
  }
  
  def resolveConnection(component,bindingid){
    return bindings["${component.id}.${bindingid}"]
  }

  def load( String pkg ){
    return load(new File(pkg))
  }
  
  def loadComponent( File pkg ){
    return addComponent(new ComponentPackage(file:pkg).getComponent())
  }
  
  /**
   * The descriptor's id overrides the id the package assigns, so link specs and deployment plans
   * must use the descriptor's keys.
   */
  def loadComponent( id, pkg ){
    Component comp = new ComponentPackage(file:pkg).getComponent()
    comp.id = id
    return addComponent(comp)
  }
  
  /**
   * Package paths resolve relative to the descriptor's directory, also for a bare relative name
   * (the working directory). Links are appended to
   * linkSpecs, which grows across calls, and the whole list is returned.
   */
  def load(File fpkg){
    File dir = fpkg.getAbsoluteFile().getParentFile()
    GalriLorPackage fap = GalriLorPackage.fromFile(fpkg)
    fap.packages.keySet().each{ id ->
      if(!linkCopies){
        loadComponent(id, new File(dir,fap.packages[id]) )
      }else{
        loadComponent(id, makeCopy(new File(dir,fap.packages[id])))
      }
    }
    linkSpecs += fap.links
    return linkSpecs
  }
  
  /**
   * The copy sits next to the source and replaces any earlier copy, e.g. lib/web.zip becomes
   * lib/web.zip.linked.zip.
   */
  def makeCopy(File cpkg){
    def copy = new File(cpkg.getAbsolutePath()+".linked.zip")
    new AntBuilder().copy(file:cpkg.getAbsolutePath(), tofile:copy.getAbsolutePath(), overwrite:true)
    return copy
  }
  
  /**
   * Every component's init runs only after all link specs have been applied, so init sees the
   * final inputs.
   */
  def linkAll(){
    linkSpecs.each{
      linkAll(it)
    }
    components.keySet().each{ id -> components[id].init() }
  }

  
  def linkAll(lspec){
    linkAll(lspec, true )
  }
  
  def link(name, value){
    getWriter(name).call(value)
  }
  
  /**
   * Pass one (defer true) writes literals and holds back references; pass two (defer false)
   * re-reads each held reference, so it picks up a literal written to its target in pass one. A
   * reference is held back only if its target already holds a non-null value when first seen;
   * otherwise it is reported as undefined. Example: a.x is 1, spec {"a.x":"5","b.y":"$a.x"}; pass
   * one writes a.x=5 and defers b.y, pass two copies 5 into b.y.
   */
  def linkAll(linkspec, defer){
    def deferred = [:]
    linkspec.keySet().each{ key ->
      def reader = getReader(linkspec[key])
      if(reader != null && (isValue(linkspec[key]) || !defer)){
        link(key,reader())
      }else if(reader != null && defer){
        deferred[key] = linkspec[key]
      }else{
        println "ERROR: link to undefined target:${key}"
      }
    }
    if(deferred.size()>0){
      linkAll(deferred,false)
    }
  }
  
  
  /**
   * The input name is everything after the first dot, so "db.conn.url" writes the "conn.url" input
   * of component db; the closure returns the stored value.
   */
  def getWriter(name){
    def parts = toKey(name)
    Component component = components[parts[0]]
    return {value-> component.inputs[parts[1]]=value; return component.inputs[parts[1]]}
  }
  
  /**
   * Only strings whose trimmed text starts with "$" count as references; every other string and
   * every non-string value is a literal.
   */
  boolean isValue(name){
    if(name instanceof String || name instanceof GString){
      return !(name.trim().startsWith("\$"))
    }
    return true
  }
  
  // "$comp.input" or "${comp.input}" refers to another component's input, anything else is a literal value
  def getReader(name){
    // Stripping the "$" and one optional pair of braces makes "$web.port" and "${web.port}" both
    // resolve to "web.port". A null result, from a missing component or a null input, tells
    // linkAll the target is undefined.
    if((name instanceof String || name instanceof GString) && (name.trim().startsWith("\$"))){
      name = name.trim().substring(1)
      if(name.startsWith("{")) name = name.substring(1)
      if(name.endsWith("}")) name = name.substring(0,name.length()-1)
      def parts = toKey(name)
      Component component = components[parts[0]]
      if(component!=null && component.inputs[parts[1]]!=null){
        return {return component.inputs[parts[1]]}
      }
    }else{
      return { return name }
    }
    return null
  }
  
  // splits "component.input" into [component, input]
  def toKey(name){
    // With no dot, indexOf gives -1, so both parts equal the whole name: "web" becomes
    // ["web","web"].
    def comp = name.tokenize('.')[0]
    def v = name.substring(name.indexOf('.')+1)
    return [comp,v]
  }
  
  
  /**
   * dspec maps component id to host name, except the key "wait", whose value is a pause in
   * milliseconds. Each component gets "<id>.host" plus every property of its host spec as inputs,
   * and later link specs can override or reference them. All hosts are bootstrapped before any
   * component is deployed, and components deploy in dspec order; if a host fails to bootstrap,
   * nothing is deployed and deployAll returns false.
   */
  def deployAll(dspec, hostspecs){
    linkSpecs.add(0,[:])
    dspec.keySet().each{ compid ->
      def host = dspec[compid]
      if(!compid.equals("wait")){
        linkSpecs[0]["${compid}.host"] = host
        hostspecs[host].keySet().each{ prop ->
          linkSpecs[0]["${compid}.${prop}"]=hostspecs[host][prop]  
        }
      }
    }
    linkAll()
    for(host in hostspecs.keySet()){
      def hostspec = hostspecs[host]
      def deployer = new Deployer(host:host,stage:hostspec.stagedir,user:hostspec.user,pass:hostspec.pass,
          keyFile:hostspec.keyFile,keyPass:hostspec.keyPass)
      println " Bootstrapping ${host}..."
      def bootstrap = ComponentInstaller.bootStrap(hostspec, deployer)
      if(!bootstrap.success){
        println "!Unable to boostrap ${host}"
        bootstrap.error.printStackTrace()
        return false
      }
    }
    dspec.keySet().each{ compid ->
      def host = dspec[compid]
      if(!compid.equals("wait")){
        deploy(compid, dspec[compid], hostspecs[host])
      }
      else{
        try{
          // A wait value that is not an integer is ignored and deployment continues without
          // pausing.
          Long len = Integer.parseInt(host)
          println "  Waiting ${len}ms before continuing..."
          Thread.currentThread().sleep(len)
        }catch(Exception e){}
      }
    }
  }
  
  /**
   * Builds a Deployer for the component and target host, runs it, then returns the result of
   * ComponentInstaller.launchInstall for that component, host spec and deployer.
   */
  def deploy(compid,target, hostspec){
    println "------------------------------------"
    println "Deploy ${compid} -> ${target}"
    println "------------------------------------"
    def deployer = new Deployer(component:components[compid],host:target,stage:hostspec.stagedir,
          user:hostspec.user,pass:hostspec.pass, keyFile:hostspec.keyFile,keyPass:hostspec.keyPass )
    deployer.run()
    return ComponentInstaller.launchInstall( components[compid], hostspec, deployer)
  }
  
   
  public static void main(String ... args){
    def jsap = new JSAP()
    // All three flags are optional: -h hosts file, -p deployment plan, -f descriptor.
    FlaggedOption hostsopt = new FlaggedOption( "hosts" ) 
      .setStringParser( JSAP.STRING_PARSER ) 
      .setRequired( false ) 
      .setShortFlag( 'h' as char ) 
      .setLongFlag( JSAP.NO_LONGFLAG )
    hostsopt.setHelp("the file containing the list of hosts that will be used for the deployment")
    jsap.registerParameter( hostsopt )
    FlaggedOption autoopt = new FlaggedOption( "auto-deploy" ) 
      .setStringParser( JSAP.STRING_PARSER ) 
      .setRequired( false ) 
      .setShortFlag( 'p' as char ) 
      .setLongFlag( JSAP.NO_LONGFLAG )
    autoopt.setHelp("the file containing the deployment topology (what components go on what hosts)")
    jsap.registerParameter( autoopt )
    FlaggedOption faopt = new FlaggedOption( "galrilor-file" ) 
      .setStringParser( JSAP.STRING_PARSER ) 
      .setRequired( false ) 
      .setShortFlag( 'f' as char ) 
      .setLongFlag( JSAP.NO_LONGFLAG )
    faopt.setHelp("the GalriLor descriptor file naming the component packages and linking their inputs")
    jsap.registerParameter( faopt )
    JSAPResult config = jsap.parse( args )

    if ( !config.success() ) {
      System.err.println()
      Iterator errs = config.getErrorMessageIterator()
      while ( errs.hasNext() ) {
        System.err.println( "Error: " + errs.next() )
      }
      System.err.println()
      System.err.println( "Usage: java " + "org.galrilor.GalriLor" )
      System.err.println( "                " + jsap.getUsage() )
      System.err.println()
      System.err.println( jsap.getHelp() )
      System.exit( 1 )
    }
    
    def galrilor = new GalriLor()
    def ffile = "galrilor.groovy"
    def hfile = null
    def autodeploy = null  
    // Without a flag, each input falls back to a default file in the working directory if it
    // exists; the descriptor falls back to "galrilor.groovy" even when that file is missing.
    if(config.contains("galrilor-file")) ffile = config.getString("galrilor-file")
    else if( new File("galrilor.groovy").exists()) ffile = "galrilor.groovy" 
    
    
    if(config.contains("hosts")) hfile = config.getString("hosts")
    else if( new File("galrilor.hosts").exists()) hfile = "galrilor.hosts"
    
    if(config.contains("auto-deploy")) autodeploy = config.getString("auto-deploy")
    else if( new File("galrilor.plan").exists()) autodeploy = "galrilor.plan"

    println "###########################"
    println "        Fire Ant           "
    println "###########################"
    println " Loading: ${ffile}         "
    
    galrilor.load(ffile)
    // One reader over standard input is bound once and shared by every prompt closure below.
    def readln = System.in.newReader().&readLine
    def prompt = { msg -> 
      print "${msg}:"
      return readln()
    }
    def readFile = { msg ->
      while(true){
        try{
          print "${msg}:"
          def file = readln()
          if(new File(file).exists())
            return file
          println "  !File not found"
        }
        catch(Exception e){
          println "  !File not found"
        }
      }
    }
    // -1 marks "no valid answer yet", so typing -1 simply asks again.
    def readInt = { msg ->
      Integer result = -1
      while(result==-1){
        try{
          print "${msg}:"
          def totalv = readln()
          result = Integer.parseInt(totalv)
        }
        catch(Exception e){
          println "  !Please enter a number"
        }
      }
      return result
    }
    // Out-of-range answers are reset to -1 so the loop asks again.
    def readIntRange = { msg,min,max ->
      Integer result = -1
      while(result==-1){
        try{
          print "${msg}:"
          def totalv = readln()
          result = Integer.parseInt(totalv)
          if(result > max || result < min){
            println "!Please enter a number in the range [${min}..${max}]"
            result = -1
          }
        }
        catch(Exception e){
          println "  !Please enter a number"
        }
      }
      return result
    }
    def readYesNo = { msg ->
      while(true){
        try{
          print "${msg} [y|n]:"
          def v = readln()
          if(v.equals("y"))
            return true
         if(v.equals("n"))
           return false
        }catch(Exception e){
          println "  !Please type 'y' or 'n'"
        }
      }
    }
    // Asks for host and user, then either a key file with its passphrase or a password, never
    // both.
    def readHost = {
      def hostspec = [:]
      print "Hostname:"
      def host = readln()
      hostspec['host']=host
      print "User for ${host}:"
      def user = readln()
      hostspec['user'] = user
      if(readYesNo("Use a private key")){
        hostspec['keyFile']=readFile("Private key location")
        hostspec['keyPass']=prompt("Key passphrase")
      }
      else{
        hostspec['pass']=prompt("User password")
      }
      return hostspec
    }
    // The path counts as present when remote "ls" succeeds and its output lacks "No such".
    // Otherwise answering n asks for another path and answering y creates it.
    def readRemoteDir = { msg, deployer ->
      def stage = prompt(msg)
      def result = deployer.remoteExec("ls ${stage}")
      def done = result.success && !result.output.contains("No such")
      while(!done && !readYesNo("Staging directory does not exist, create it")){
        stage = prompt(msg)
        result = deployer.remoteExec("ls ${stage}")
        done = result.success && !result.output.contains("No such")
      }
      if(!done) deployer.remoteExec("mkdir -p ${stage}")
      return stage
    }
    def hostspecs = [:]
    if(hfile==null){
      def remotejar = "galrilor-remote.jar"
      // Keeps asking until the given local path exists; the path is recorded as each host's
      // rfireant.
      while(!new File(remotejar).exists()){
        println "------------------------------------"
        remotejar = prompt("Unable to find galrilor-remote.jar,\nplease enter the path to galrilor's \nremote bootstrapping jar")
      }
      
	  println "------------------------------------"

      Integer total = readIntRange("How many hosts will you be deploying to",1,100000)
      (1..total).each{ num ->
        println "------------------------------------"
        println "Host information for host ${num}:"
        
        def hostspec = readHost()
        def deployer = new Deployer(host:hostspec.host,user:hostspec.user,pass:hostspec.pass, keyFile:hostspec.keyFile,keyPass:hostspec.keyPass)
        // Host details are re-entered and the Deployer rebuilt until testConnect succeeds.
        while(!deployer.testConnect()){
          println "   !Could not connect to host"
          hostspec = readHost()
          deployer = new Deployer(host:hostspec.host,user:hostspec.user,pass:hostspec.pass, keyFile:hostspec.keyFile,keyPass:hostspec.keyPass)
        } 
        hostspec['rfireant'] = remotejar
        hostspec['stagedir'] = readRemoteDir("Staging directory", deployer)
        
        def javacmd = "java"
        // Probes "java -version" remotely and stores the first command that succeeds as the host's
        // java.
        def jresult = deployer.remoteExec("${javacmd} -version")
        while(!jresult.success){
          println "  !Unable to run Java"
          javacmd = prompt("Please enter the full path to a jre executable")
          jresult = deployer.remoteExec("${javacmd} -version")
        }
        hostspec['java'] = javacmd
        println "   ${hostspec.host} configured"
        // Hosts are keyed by hostname, so entering the same name twice replaces the earlier spec.
        hostspecs[hostspec.host] = hostspec
      }
      if(hostspecs.size()>0){
        println "------------------------------------"
        if(readYesNo("Do you want to save the deployment information (very insecure)")){
          // Writes Groovy source returning a map of host maps, the form the hosts-file branch
          // reads back. pass and keyPass are left out, so they are asked for on reload; host is
          // written last so each entry ends without a comma, and the final trailing comma is cut
          // off. Example: "return [\n'alpha':[\n  user:'bob',\n  host:'alpha'\n]\n]". Backslashes
          // and quotes in names and values are escaped, as a key path C:\keys\id_rsa needs.
          def quote = { String.valueOf(it).replace('\\', '\\\\').replace("'", "\\'") }
          def spec = "return ["
          hostspecs.keySet().each{ host ->
            spec += "\n'${quote(host)}':["
            hostspecs[host].keySet().each{ prop->
              if(!prop.equals("pass") && !prop.equals("keyPass") && !prop.equals("host"))
                spec += "\n  ${prop}:'${quote(hostspecs[host][prop])}',"
            }
            spec += "\n  host:'${quote(host)}'"
            spec += "\n],"
          }
          spec = spec.substring(0,spec.length()-1)
          spec += "\n]"
          def file = new File("galrilor.hosts")
          println "  Saving to ${file.getAbsolutePath()}"
          file.write(spec) 
        }
      }
    }else{
      println "------------------------------------"
      println "  Loading hosts file ${hfile}"
      def hosts = new File(hfile).getText()
      // The hosts file is run as a Groovy script whose return value must map host names to spec
      // maps.
      hostspecs = new GroovyShell().parse(hosts).run()
      hostspecs.keySet().each{ host ->
        def hostspec = hostspecs[host]
        def deployer = new Deployer(host:hostspec.host,user:hostspec.user,pass:hostspec.pass, keyFile:hostspec.keyFile,keyPass:hostspec.keyPass)
        // A key file without a passphrase prompts for the passphrase; otherwise a missing password
        // prompts for the password. Either way the prompt repeats until testConnect succeeds.
        if(hostspec['keyFile']!=null && hostspec['keyPass']==null){
          hostspec['keyPass'] = prompt("What is the private key passphrase for ${host}")
          deployer.keyPass=hostspec['keyPass']
          while(!deployer.testConnect()){
            println "  !Unable to connect with the specified passphrase"
            hostspec['keyPass'] = prompt("What is the private key passphrase for ${host}")
            deployer.keyPass=hostspec['keyPass']
          }
        }else if(hostspec['pass']==null){
          hostspec['pass'] = prompt("What is the password for user ${hostspec['user']} on ${host}")
          deployer.pass=hostspec['pass']
          while(!deployer.testConnect()){
            println "  !Unable to connect with the specified password"
            hostspec['pass'] = prompt("What is the password for user ${hostspec['user']} on ${host}")
            deployer.pass=hostspec['pass']
          }
        }
      }
    }
    
    def dspec = [:]
        
    // Host names in map order give the 1-based menu numbers used by readCompTarget.
    def hostsbyindex = []
    hostspecs.keySet().each{ host ->
      hostsbyindex +=host
    }
    
    // Returns the host name at the chosen 1-based menu index, rejecting numbers outside 1..host
    // count.
    def readCompTarget = { comp ->
      Integer lower = 1; Integer upper = hostsbyindex.size()
      println "------------------------------------"
      println " Available Hosts:                   "
      (1..hostsbyindex.size()).each{ num ->
        println "  [${num}] ${hostsbyindex[num-1]}"
      }
      println "------------------------------------"
      def msg = "   Please select a host for ${comp} [${lower}..${upper}]"
      Integer choice = -1
      while(choice == -1){
        try{
          print "${msg}:"
          def totalv = readln()
          choice = Integer.parseInt(totalv)
          if(choice > upper || choice< lower){
            println "!Please enter a number in the range [${lower}..${upper}]"
            choice = -1
          }
        }
        catch(Exception e){
          println "  !Please enter a number"
        }
      }
      return hostsbyindex[choice-1]
    }
    if(autodeploy==null){
      galrilor.components.keySet().each { id ->
        dspec[id] = readCompTarget(id)
      }
      println "------------------------------------"
      if(readYesNo("Do you want to save the deployment topology")){
        def planf = new File("galrilor.plan")
        // Plan lines have the form "comp:host;", which the plan-file branch splits on ':' and ';'.
        // For example, "web:alpha;" sets dspec["web"]="alpha", and "wait:5000;" adds a pause.
        planf.write("")
        dspec.keySet().each{ comp ->
          planf << "${comp}:${dspec[comp]};\n"
        }
      }
    }
    else{
      new File(autodeploy).eachLine{ 
        line ->
        def comp = line.tokenize(":;")[0]
        def host = line.tokenize(":;")[1]
        dspec[comp] = host
      }
    }
    println " Starting deployment..."
    galrilor.deployAll(dspec,hostspecs)
    println " Deployment done."
  }
   
  
  
}
