/*
 * Downloads a URL into a cache file and resumes partial downloads using HTTP Range and If-Range,
 * based on response headers saved in a sidecar ".casMeta" file. run creates the parent directory,
 * then download loops over attempts. Each attempt checks connectivity, reuses a file already
 * marked complete, sends the request and validates the response, rewrites the metadata, and
 * streams the body into the file, appending when the server answers 206. Every outcome goes
 * through postResult, which reports 1 for success, 2 when there is no network and -1 for failure
 * on CASHandler's posted callback.
 */
package com.velvovik.adapters.promo

import com.velvovik.sdk.base.CASHandler
import okhttp3.Call
import okhttp3.Headers
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.internal.http.HttpHeaders
import okhttp3.internal.http.RealResponseBody
import okio.BufferedSink
import okio.BufferedSource
import okio.GzipSource
import okio.Okio
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException

internal class CacheDownloadTask(
    private val url: String,
    private val cacheFile: File,
    private val target: DownloadCallback,
    private val logger: Logger
) : Runnable {

    /**
     * Set only inside the block that postResult posts, so it becomes true when CASHandler runs
     * that block, not when run returns.
     */
    var isFinished = false
        private set

    /**
     * Parses a Content-Range value such as "bytes 100-199/1000" into unit "bytes", start 100, end
     * 199, total 1000. Any part that is missing or not a number stays -1, and unit stays null.
     */
    private class ContentRange(header: String?) {

        val unit: String?
        val start: Long
        val end: Long
        val total: Long

        init {
            var start = -1L
            var end = -1L
            var total = -1L
            var unit: String? = null
            if (!header.isNullOrEmpty()) {
                // "bytes 100-199/1000" splits into ["bytes", "100-199/1000"]. A header with fewer
                // than two whitespace-separated tokens leaves every field at its default.
                val items = header.trim().split("\\s+".toRegex())
                if (items.size >= 2) {
                    if (items.isNotEmpty()) {
                        unit = items[0]
                    }
                    if (items.size > 1 && items[1].isNotEmpty()) {
                        val range = items[1].split("/")
                        if (range.size == 2) {
                            if (range[0].isNotEmpty()) {
                                val bytes = range[0].split("-")
                                if (bytes.size == 2 && bytes[0].isNotEmpty() && bytes[1].isNotEmpty()) {
                                    try {
                                        start = bytes[0].toLong()
                                    } catch (ignored: Throwable) {
                                    }
                                    try {
                                        end = bytes[1].toLong()
                                    } catch (ignored: Throwable) {
                                    }
                                }
                            }
                            if (range[1].isNotEmpty()) {
                                try {
                                    total = range[1].toLong()
                                } catch (ignored: Throwable) {
                                }
                            }
                        }
                    }
                }
            }
            this.unit = unit
            this.start = start
            this.end = end
            this.total = total
        }
    }

    override fun run() {
        logger.debug("Download > Init $url\nto: $cacheFile")
        try {
            cacheFile.parentFile?.mkdirs()
        } catch (e: Throwable) {
            logger.warn("Create cache: $url failed: $e")
            postResult(-1, "Create cache" + e.localizedMessage)
            return
        }
        download()
    }

    private fun download() {
        // saveMetaHeaders builds the same path independently, so both spellings of the suffix must
        // stay identical.
        val metaFile = File(cacheFile.path + ".casMeta")

        // Range-rejection retries and socket-timeout retries share this counter, so together they
        // allow at most five retries.
        var attempt = 0
        while (true) {
            // These handles are fresh for each pass, and the finally block closes them on every
            // exit, including continue.
            var call: Call? = null
            var continuationSink: BufferedSink? = null
            var networkResponse: Response? = null
            var networkResponseSource: BufferedSource? = null
            try {
                if (!CASHandler.isNetworkConnected()) {
                    postResult(2, null)
                    break
                }
                val client = NetworkClients.clientProvider.createClient()

                // The length of an existing partial file is where the download resumes.
                var offset = if (cacheFile.exists()) cacheFile.length() else 0L
                var meta = MetaStore.read(metaFile)

                // "Complete" is written only after the whole body has been flushed, so a non-empty
                // file carrying that flag can be dispatched without any request.
                if (offset > 0 && meta["Complete"] == "1") {
                    logger.debug("Download > Using cache dispatch existing file")
                    postResult(1, "")
                    break
                }
                logger.debug("Download > Connect begin")
                val requestBuilder = Request.Builder().url(url)
                addRangeHeaders(offset, requestBuilder, meta)
                call = client.newCall(requestBuilder.build())

                networkResponse = call.execute()
                val responseCode = networkResponse.code()
                logger.debug("Download > Connect done with code: $responseCode, Start download from bytes: $offset")

                if (responseCode == 404) {
                    postResult(-1, "Not Found content")
                    break
                }
                // Rejection covers a 416 response, or a 206 whose range does not start at offset.
                // Deleting both files makes the next pass start from 0, because addRangeHeaders
                // returns early when the file is missing.
                if (isRangeRejected(offset, responseCode, networkResponse)) {
                    if (attempt < 5) {
                        attempt++
                        logger.warn("Download > Wrong response retry download #$attempt")
                        cacheFile.delete()
                        metaFile.delete()
                        continue
                    }
                    throw ResponseException("Wrong response Code: $responseCode")
                }
                if (!networkResponse.isSuccessful) {
                    throw ResponseException("Response not Successful Code: $responseCode")
                }
                // A 200 means the server sent the full entity, for example because the If-Range
                // validator no longer matched. The partial file is dropped and rewritten from byte
                // 0.
                if (responseCode != 206) {
                    offset = 0L
                    cacheFile.delete()
                }

                // Old metadata is removed before the checks below, so an aborted pass never leaves
                // a stale Complete flag behind.
                metaFile.delete()

                val headers = networkResponse.headers()
                val encoding = headers["Content-Encoding"]
                if (encoding != null
                    && !"gzip".equals(encoding, true)
                    && !"identity".equals(encoding, true)
                ) {
                    cacheFile.delete()
                    metaFile.delete()
                    throw IOException("Unknown Content Encoding: $encoding")
                }
                // The new metadata has no Complete flag. If this pass fails midway, a later pass
                // can resume using these validators.
                meta = saveMetaHeaders(headers)

                if (!HttpHeaders.hasBody(networkResponse))
                    throw IOException("Response body is null")

                networkResponseSource = openBody(networkResponse).source()
                logger.debug("Download > final offset = $offset")

                // A plain sink truncates the file when starting over. An appending sink continues
                // after the bytes already on disk.
                continuationSink = Okio.buffer(
                    if (offset == 0L) Okio.sink(cacheFile)
                    else Okio.appendingSink(cacheFile)
                )
                val sinkBuffer = continuationSink.buffer()

                var bytesRead = offset
                while (true) {
                    // Up to 2048 bytes are read straight into the sink's buffer, and emit pushes
                    // each chunk to the file.
                    val read = networkResponseSource.read(sinkBuffer, 2048L)
                    if (read == -1L) break
                    // Deleting the cache file from outside during the transfer aborts this pass
                    // and reports failure.
                    if (!cacheFile.exists()) {
                        throw ResponseException("Cache file removed")
                    }
                    continuationSink.emit()
                    // Counts total bytes including the resumed offset. For example, resuming at
                    // 100 and reading 900 more logs 1000. The value is used only for logging.
                    bytesRead += read
                }
                continuationSink.flush()

                logger.debug("Download > Complete $bytesRead byte $url")
                meta["Complete"] = "1"
                MetaStore.write(metaFile, meta)
                postResult(1, "")
                break
            } catch (e: Throwable) {
                // A timeout keeps both files, so the retry resumes from the file's current length.
                if (e is SocketTimeoutException && attempt < 5) {
                    attempt++
                    logger.warn("Download > SocketTimeoutException retry download #$attempt")
                    continue
                }
                // An I/O error while offline is reported as status 2 rather than -1.
                if (e is IOException && !CASHandler.isNetworkConnected()) {
                    postResult(2, null)
                    break
                }

                logger.warn("Download > ${e.javaClass.name} ${e.localizedMessage}")
                postResult(-1, e.localizedMessage)
                break
            } finally {
                try {
                    networkResponse?.body()?.close()
                } catch (ignored: Throwable) {
                }
                try {
                    call?.cancel()
                } catch (ignored: Throwable) {
                }
                try {
                    continuationSink?.close()
                } catch (ignored: Throwable) {
                }
                try {
                    networkResponseSource?.close()
                } catch (ignored: Throwable) {
                }
            }
        }
    }

    /**
     * Identity encoding is always requested. Range is added only when the file exists, the stored
     * Accept-Ranges is absent or "bytes", the stored encoding is absent or identity, and offset is
     * positive. If-Range uses ETag, otherwise Last-Modified, and lets the server reply with a full
     * 200 when the resource has changed.
     */
    private fun addRangeHeaders(
        offset: Long,
        requestBuilder: Request.Builder,
        meta: HashMap<String, String?>
    ) {
        requestBuilder.addHeader("Accept-Encoding", "identity")
        if (!cacheFile.exists()) return
        val acceptRanges = meta["Accept-Ranges"]
        if (acceptRanges != null && !"bytes".equals(acceptRanges, true)) return

        val encoding = meta["Content-Encoding"]
        if (encoding != null && !"identity".equals(encoding, true)) return

        if (offset > 0L)
            requestBuilder.addHeader("Range", "bytes=$offset-")

        var validator = meta["ETag"]
        if (validator.isNullOrEmpty()) {
            validator = meta["Last-Modified"]
            if (validator.isNullOrEmpty()) return
        }
        requestBuilder.addHeader("If-Range", validator)
    }


    /**
     * With offset 100, a 206 carrying "bytes 100-199/1000" is accepted, while a 206 carrying
     * "bytes 0-999/1000" is rejected. A 416 is always rejected.
     */
    private fun isRangeRejected(
        offset: Long,
        responseCode: Int,
        networkResponse: Response
    ): Boolean {
        return responseCode == 206 && !isRangeMatching(networkResponse, offset)
                || responseCode == 416
    }

    /**
     * A Content-Range that is unparsable or uses another unit leaves start at -1 or unit
     * mismatched, so it never matches.
     */
    private fun isRangeMatching(networkResponse: Response, offset: Long): Boolean {
        val range = ContentRange(networkResponse.headers()["Content-Range"])
        return networkResponse.code() == 206
                && "bytes".equals(range.unit, true)
                && range.start >= 0
                && offset == range.start
    }

    /**
     * Headers the response lacks are stored as null values. This overwrites the sidecar file with
     * exactly these four keys.
     */
    private fun saveMetaHeaders(headers: Headers): HashMap<String, String?> {
        val storedHeaders = HashMap<String, String?>()
        storedHeaders["ETag"] = headers["ETag"]
        storedHeaders["Last-Modified"] = headers["Last-Modified"]
        storedHeaders["Content-Encoding"] = headers["Content-Encoding"]
        storedHeaders["Accept-Ranges"] = headers["Accept-Ranges"]
        MetaStore.write(File(cacheFile.path + ".casMeta"), storedHeaders)
        return storedHeaders
    }

    /**
     * For gzip, the body is wrapped in a GzipSource with an unknown length of -1, so decompressed
     * bytes reach the file. Any other encoding besides identity was already rejected in download.
     */
    private fun openBody(networkResponse: Response): ResponseBody {
        if ("gzip".equals(networkResponse.header("Content-Encoding"), true)
            && HttpHeaders.hasBody(networkResponse)
            && networkResponse.body() != null
        ) {
            val gzippedSource = networkResponse.body()?.source() ?: return networkResponse.body()!!
            return RealResponseBody(
                networkResponse.header("Content-Type"),
                -1L,
                Okio.buffer(GzipSource(gzippedSource))
            )
        }
        if (networkResponse.body() == null) {
            throw NullPointerException()
        }
        return networkResponse.body()!!
    }

    /**
     * Success passes "", no network passes null, and failure passes a message. The third callback
     * argument is always null here.
     */
    private fun postResult(status: Int, message: String?) {
        CASHandler.post {
            isFinished = true
            target.onDownloadResult(status, message, null)
        }
    }
}
