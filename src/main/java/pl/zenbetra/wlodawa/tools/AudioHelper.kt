package pl.zenbetra.wlodawa.tools

import android.content.Context
import android.os.Environment
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

object AudioHelper {

    /**
     * Returns null until the file has been downloaded. Creates the podcasts directory as a side
     * effect.
     */
    fun getFileFromStorage(context: Context, fileName: String): File? {
        val filePath = context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS).toString()
        File(filePath).mkdirs()

        val file = File(filePath, fileName)
        if (!file.exists()) {
            return null
        }

        return file
    }

    //
    // Downloads file from given url, and saves it (under given filename)
    // we're downloading it in GlobalScope and awaiting the response, so that
    // can use it in suspend function
    // (because literally, this function can be dangerous if we're invoking it on UI thread)
    //
    suspend fun downloadFileAsync(context: Context, urlString: String, fileName: String): File? {
        // Runs on the IO dispatcher; await suspends the caller until the copy ends.
        return GlobalScope.async(Dispatchers.IO) {
            try {
                val filePath = context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS).toString()
                File(filePath).mkdirs()
                val file = File(filePath, fileName)

                val url = URL(urlString)
                val connection = url.openConnection()
                connection.connect()

                val input = BufferedInputStream(url.openStream())

                // Overwrites any earlier file with the same name.
                val output = FileOutputStream(file.path)
                val data = ByteArray(1024)
                // Copies in 1024-byte chunks; read returns -1 at end of stream.
                var count = input.read(data)
                while (count != -1) {
                    output.write(data, 0, count)
                    count = input.read(data)
                }

                output.flush()
                output.close()
                input.close()

                return@async file
            } catch (e: Exception) {
                e.printStackTrace()
                // A part-written file must not pass for the cached audio later.
                File(context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS).toString(), fileName).delete()

                return@async null
            }
        }.await()
    }
}
