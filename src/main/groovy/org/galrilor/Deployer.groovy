/*
 * Deploys a component's package file to a staging directory. It uses an Ant copy when the host is
 * 'localhost' and Ant scp to any other host. put, get and remoteExec each build a fresh AntBuilder
 * and choose credentials in the same order: the password if set, else the key file with its
 * passphrase, else the key file alone. Each returns a map with success and, on failure, the caught
 * exception. remoteExec has sshexec write to the file named by OUTPUT, which getOutput then reads
 * and deletes.
 */
package org.galrilor

class Deployer {
	def static final OUTPUT = '.galrilor__out'
	Component component
	def host, stage, user, pass, keyFile, keyPass
	def trustHost = false
	
	def run() {
		def pkgfile = component.parentPackage.file.getAbsolutePath()
		def pkgfilename = component.parentPackage.file.getName()
		def ant = new AntBuilder()
		if (host.equals('localhost')) {
			def stagedir = new File(stage)
			// The staging directory and any missing parents are created before the copy.
			if (!stagedir.exists())
				stagedir.mkdirs()
			def targetfile = new File(stage, pkgfilename).getAbsolutePath()
			ant.copy(file: pkgfile, tofile: targetfile, overwrite: true)
		}
		else {
			println "Copying ${component.id} package to ${host}..."
			def targetfile = stage
			// The path is joined with a slash only if needed, so a stage of '/opt/stage' with
			// 'app.zip' gives '/opt/stage/app.zip'.
			if (!stage.endsWith('/'))
				targetfile += '/'
			targetfile += pkgfilename
			
			def result = put(pkgfile, targetfile)
			// A failed transfer is printed rather than thrown, and run returns null either way.
			if (!result.success)
				result.error.printStackTrace()
		}
		null
	}
	
	def testConnect() {
		def rslt = remoteExec('echo Successfully connected.')
		if (!rslt.success)
			rslt.error.printStackTrace()
		rslt.success
	}
	
	def put(lfile, rfile) {
		def ant = new AntBuilder()
		
		try {
			if (pass != null)
				ant.scp(host: host, password: pass, trust: trustHost,
						localfile: lfile, remoteTofile: "${user}@${host}:${rfile}")
			else if (keyPass != null)
				ant.scp(host: host, keyfile: keyFile, passphrase: keyPass, trust: trustHost,
						localfile: lfile, remoteTofile: "${user}@${host}:${rfile}")
			else
				ant.scp(host: host, keyfile: keyFile, trust: trustHost,
						localfile: lfile, remoteTofile: "${user}@${host}:${rfile}")

		} catch (Exception e) {
			return [success: false, error: e]
		}

		return [success: true]
	}

	def get(lfile, rfile) {
		def ant = new AntBuilder()
		
		try {
			if (pass != null)
				ant.scp(host: host, password: pass, trust: trustHost, 
						localTofile: lfile, remotefile: "${user}@${host}:${rfile}")
			else if (keyPass != null)
				ant.scp(host: host, keyfile: keyFile, passphrase: keyPass, trust: trustHost,
						localTofile: lfile, remotefile: "${user}@${host}:${rfile}")
			else
				ant.scp(host: host, keyfile: keyFile, trust: trustHost,
						localTofile: lfile, remotefile: "${user}@${host}:${rfile}")

		} catch (Exception e) {
			return [success: false, error: e]
		}

		return [success: true]
	}
		
		
	def remoteExec(cmd) {
		def ant = new AntBuilder()
		ant.property(name: OUTPUT, value: '')
				
		try {
			if (pass != null)
				ant.sshexec(host: host, username: user, password: pass, trust: trustHost,
							command: cmd, output: "${OUTPUT}")
			else if (keyPass != null)
				ant.sshexec(host: host, username: user, keyfile: keyFile, passphrase: keyPass, 
							trust: trustHost, command: cmd, output: "${OUTPUT}")
			else
				ant.sshexec(host: host, username: user, keyfile: keyFile, passphrase: '',
							trust: trustHost, command: cmd, output: "${OUTPUT}")
					
		} catch (Exception e) {
			return [success: false, error: e]
		}
		
		// The output file is read only after sshexec succeeds.
		def output = getOutput()
		return [success: true, output: output]
	}
	
	// Reads and removes the file sshexec wrote its output to
	def getOutput() {
		// The relative name resolves against the process working directory.
		def o = new File(OUTPUT)
		if (o.exists()) {
			def val = o.getText()
			o.delete()
			return val
		}
		null
	}
	
	static void main(String... args) {
		// Arguments: host, user, password, local file, remote file
		def result = new Deployer(host: args[0], user: args[1], pass: args[2])
						.put(args[3], args[4])
		if (!result.success)
			result.error.printStackTrace()
	}
	
}
