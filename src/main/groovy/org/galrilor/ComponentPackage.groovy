/*
 * Reads text entries from a zip file on disk and lazily builds a Component from its manifest
 * entry, linking the component back to this package.
 */
package org.galrilor

import java.util.zip.ZipEntry
import java.util.zip.ZipFile

class ComponentPackage
{
	File file

	Component component

	ZipFile archive

	final static String MANIFEST_NAME = "Component.groovy"

	public ZipFile getArchive ()
	{
		// Opens a new ZipFile on every call, so the caller must close it.
		return new ZipFile(this.file)
	}

	public def getManifest ()
	{
		return getFile (ComponentPackage.MANIFEST_NAME)
	}

	public def getFile (String path)
	{
		ZipFile pkg = getArchive()
		def lines
		try {
			ZipEntry entry = pkg.getEntry(path)
			InputStream strm = pkg.getInputStream(entry)
			lines = strm.readLines()
			strm.close()
		} finally {
			// closing the ZipFile also closes a stream left open by a failed read
			pkg.close()
		}
		String mf = ""
		// Rejoins the lines with "\n", so any original line endings become newlines.
		lines.each { mf += it + "\n" }
		return mf
	}

	public def putFiles (List paths, List contents)
	{
		return ZipUtil.addFilesToExistingZip(this.file, paths, contents)
	}

	public def getComponent ()
	{
		// The component is parsed once, then cached for later calls.
		if (this.component == null)
		{
			this.component = Components.from(getManifest())
			this.component.parentPackage = this
		}
		return this.component
	}
}
