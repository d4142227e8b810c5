/*
 * Gathers components from package files into a map keyed by id, then createConnections overwrites
 * each component input that has a matching entry in bindings, leaving unbound inputs as they were.
 */
package org.galrilor

class GalriLorLinker{
	
	def packages = []
	def components = [:]
	def bindings = [:]
	
	void createConnections(){
		
		for(id in components.keySet()){
			
			def component = components[id]
			
			for (key in component.inputs.keySet()){
				
				def val = resolveConnection(component, key)
				
				// A null lookup means no binding exists, so the input keeps its current value.
				if (val != null){
					component.inputs[key]=val
				}
			}
		}
	}
	
	void addComponent(Component c){
		// A component whose id is already registered replaces the earlier one.
		components[c.id] = c
	}
	
	// bindings are keyed by "<component id>.<binding id>"
	def resolveConnection(def component, def bindingid){
		return bindings["${component.id}.${bindingid}"]
	}
	
	def load(String pkg){
		load(new File(pkg))	
	}

	
	def load(File pkg){
		
		def componentPackage =new ComponentPackage(file:pkg)
		return addComponent(componentPackage.getComponent())
	}
	
	static void main(String...args){
		// Loads each package given as an argument and prints the components found
		def linker = new GalriLorLinker()
		args.each { linker.load(it) }
		println linker.components
	}
}
