/*
 * Keeps an XML and SVG file pair for each metro line in the app's files directory. The pair is
 * refreshed from a downloaded zip when either file is missing or the last download is over a day
 * old. loadMetros downloads, unzips into a scratch folder, moves the entries up one level, cleans
 * up and records the time in settings. clearCache makes the next load download again.
 */
package app.metro.cache

import android.content.Context
import android.text.format.DateUtils
import app.bus.api.BusUrls
import com.quatador.mobile.client.android.transit.bus.metro.MetroLine
import app.settings.SettingsHelper
import app.util3.copyStream
import app.util3.downloadToFile
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileNotFoundException
import java.util.zip.ZipInputStream

fun clearCache(context: Context, metro: MetroLine) {
    getXmlFile(context, metro).apply {
        if (exists()) delete()
    }

    getSvgFile(context, metro).apply {
        if (exists()) delete()
    }
}

fun loadMetros(context: Context, metro: MetroLine): Pair<File, File> {
    val settingsHelper = SettingsHelper(context)

    val metroUpdateDate = settingsHelper.getMetroUpdateDate(metro)
    val fileAge = System.currentTimeMillis() - metroUpdateDate

    // Example: files stored 25 hours ago give a fileAge above DAY_IN_MILLIS, which triggers a
    // download even though both files exist.
    if (!isCached(context, metro) || fileAge > DateUtils.DAY_IN_MILLIS) {
        val tempFile = context.getFileStreamPath("${metro.id}_metros.tmp")
        val zipFile = context.getFileStreamPath("${metro.id}_metros.zip")
        val targetDir = context.getFileStreamPath("${metro.id}_metros")

        BusUrls.getMetroZipUrl(metro).downloadToFile(tempFile)

        tempFile.renameTo(zipFile)
        unzipTo(targetDir, zipFile)

        if (targetDir.isDirectory) {
            // Each extracted file is copied to a file of the same name in the files directory. The
            // returned pair therefore exists only if the archive held entries named exactly
            // <id>_metros.xml and <id>_metros.svg.
            targetDir.list()?.forEach { name ->
                val sourceFile = File(targetDir, name)
                val relocatedFile = context.getFileStreamPath(name)
                FileInputStream(sourceFile).copyStream(FileOutputStream(relocatedFile))

                // Emptying the folder lets the directory delete below succeed.
                sourceFile.delete()
            }
        }

        targetDir.delete()
        zipFile.delete()

        // The time is saved only after the steps above return. A download or unzip exception
        // leaves the old date, so the next call tries again.
        settingsHelper.setMetroUpdateDate(metro, System.currentTimeMillis())
    }

    return Pair(getXmlFile(context, metro), getSvgFile(context, metro))
}

fun getSvgFile(context: Context, metro: MetroLine) = context.getFileStreamPath("${metro.id}_metros.svg")

fun getXmlFile(context: Context, metro: MetroLine) = context.getFileStreamPath("${metro.id}_metros.xml")

fun isCached(context: Context, metro: MetroLine) =
        getXmlFile(context, metro).exists() && getSvgFile(context, metro).exists()

@Throws(FileNotFoundException::class)
private fun unzipTo(target: File, zipInput: File) {
    val zipInputStream = ZipInputStream(BufferedInputStream(FileInputStream(zipInput)))

    try {
        if (!target.exists()) {
            target.mkdir()
        }

        // Entries are written in turn from one stream, and copyTo stops at the end of the current
        // entry.
        var entry = zipInputStream.nextEntry
        while (entry != null) {
            val entryName = target.absolutePath + "/" + entry.name

            val fos = FileOutputStream(resolveEntryPath(entryPath = entryName, targetDirPath = target.absolutePath))
            try {
                zipInputStream.copyTo(fos, 1024)
            } finally {
                fos.close()
            }

            zipInputStream.closeEntry()
            entry = zipInputStream.nextEntry
        }
    } finally {
        zipInputStream.close()
    }
}

/**
 * Throws for any entry not directly inside the target. For example, "a/b.svg" has the parent
 * target/a, and "../x" resolves to the target's parent, so the archive must be flat.
 */
private fun resolveEntryPath(entryPath: String, targetDirPath: String): String {
    val entry = File(entryPath)
    val targetDir = File(targetDirPath)
    val file: File = entry
    // Canonical paths are compared so that an entry can't escape the target directory
    if (!file.parentFile.canonicalPath.equals(targetDir.canonicalPath)) {
        throw IllegalStateException("File isn't target directory.")
    }
    return entry.canonicalPath
}
