/*
 * Rewrites a zip file so that each given path holds its new text content, replacing an entry of
 * that name or adding it, and keeping every other entry as it was.
 */
package org.galrilor

import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

class ZipUtil {

    static def addFilesToExistingZip(File zip, List paths, List contents) {
        if (paths.isEmpty()) {
            return zip
        }
        // GString paths are compared as the entry names they spell
        List names = paths*.toString()
        File tmp = new File(zip.getAbsolutePath() + ".tmp")
        ZipFile source = new ZipFile(zip)
        tmp.withOutputStream { os ->
            ZipOutputStream out = new ZipOutputStream(os)
            source.entries().each { ZipEntry entry ->
                if (!names.contains(entry.name)) {
                    out.putNextEntry(new ZipEntry(entry.name))
                    source.getInputStream(entry).withStream { out << it }
                    out.closeEntry()
                }
            }
            names.eachWithIndex { name, i ->
                out.putNextEntry(new ZipEntry(name))
                out << contents[i].toString().getBytes("UTF-8")
                out.closeEntry()
            }
            out.close()
        }
        source.close()
        zip.delete()
        tmp.renameTo(zip)
        return zip
    }
}
