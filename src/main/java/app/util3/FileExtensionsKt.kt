/*
 * Downloads the URL held in a string into a .tmp file in a cache directory, then moves it over the
 * target; deletion helpers swallow exceptions.
 */
package app.util3

import app.network.HttpClientProvider
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream

@JvmName("deleteFileIfExists")
fun deleteIfExists(file: File) = file.deleteIfExists()

fun File.deleteIfExists() {
    try {
        if (exists()) delete()
    } catch (_: Exception) { }
}

@Throws(FileNotFoundException::class)
fun String.downloadToFile(file: File) {
    val response = HttpClientProvider.executeRequest(url = this)
    response.body?.byteStream()?.use { input ->
        FileOutputStream(file).use { output -> input.copyTo(output, 1024) }
    }
}

@Throws(FileNotFoundException::class)
fun String.downloadAndReplace(file: File, cacheDir: File) {
    val tmp = File(cacheDir, file.name + ".tmp")
    tmp.deleteIfExists()
    downloadToFile(tmp)
    // With no response body no temp file is written, so the target stays untouched.
    if (!tmp.exists()) return
    // If renameTo fails, copy over the target and delete the temp file.
    if (!tmp.renameTo(file)) {
        tmp.copyTo(file, overwrite = true)
        tmp.deleteIfExists()
    }
}
