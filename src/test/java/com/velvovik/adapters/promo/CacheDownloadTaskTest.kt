/*
 * Runs CacheDownloadTask against a local MockWebServer and checks the callback status together
 * with what ends up on disk. Each test queues canned responses and runs the task through
 * download(), which waits for the callback. It then inspects the data file, its .casMeta header
 * file read through MetaStore, and the requests the server recorded. savePartial seeds a partial
 * download, so the resume cases start from the six bytes of "hello ".
 */
package com.velvovik.adapters.promo

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import okio.GzipSink
import okio.Okio
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class CacheDownloadTaskTest {

    @get:Rule
    val folder = TemporaryFolder()

    private val server = MockWebServer()
    private lateinit var file: File
    private lateinit var metaFile: File

    @Before
    fun setUp() {
        // Port 0 lets the system pick a free port, and server.url later builds the address from
        // it.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        file = File(folder.root, "cache/promo.bin")
        // The tests expect the task to keep headers next to the data file under this name.
        metaFile = File(file.path + ".casMeta")
    }

    @After
    fun tearDown() {
        server.shutdown()
    }

    /** Runs a task as the example does and gives back the status and message it posted. */
    private fun download(): Pair<Int, String?> {
        val done = CountDownLatch(1)
        // Written from the callback; the latch's await makes that write visible before result is
        // read.
        var result: Pair<Int, String?>? = null
        val callback = object : DownloadCallback {
            override fun onDownloadResult(status: Int, message: String?, payload: Any?) {
                result = status to message
                done.countDown()
            }
        }
        CacheDownloadTask(server.url("/promo.bin").toString(), file, callback, Logger()).run()
        // Fails the test after five seconds instead of hanging when no callback arrives.
        assertTrue(done.await(5, TimeUnit.SECONDS))
        return result!!
    }

    private fun savePartial(content: String, etag: String) {
        file.parentFile.mkdirs()
        file.writeText(content)
        // An ETag with Accept-Ranges of bytes marks the saved bytes as resumable, so the next run
        // is expected to ask for the rest.
        MetaStore.write(metaFile, hashMapOf("ETag" to etag, "Accept-Ranges" to "bytes"))
    }

    @Test
    fun freshDownloadStoresBodyAndMeta() {
        server.enqueue(MockResponse().setBody("hello world").setHeader("ETag", "\"v1\""))

        assertEquals(1, download().first)

        assertEquals("hello world", file.readText())
        val meta = MetaStore.read(metaFile)
        assertEquals("\"v1\"", meta["ETag"])
        assertEquals("1", meta["Complete"])
        // The task is expected to ask for an unencoded body.
        assertEquals("identity", server.takeRequest().getHeader("Accept-Encoding"))
    }

    @Test
    fun completeCacheIsReusedWithoutRequest() {
        server.enqueue(MockResponse().setBody("hello world"))
        assertEquals(1, download().first)

        assertEquals(1, download().first)

        // Only the first run may reach the server; the second must be answered from the file
        // marked Complete.
        assertEquals(1, server.requestCount)
    }

    @Test
    fun partialFileResumesWithRange() {
        savePartial("hello ", "\"v1\"")
        server.enqueue(MockResponse().setResponseCode(206)
            .setHeader("Content-Range", "bytes 6-10/11").setBody("world"))

        assertEquals(1, download().first)

        val request = server.takeRequest()
        // Six bytes on disk give bytes=6-, and If-Range carries the saved ETag.
        assertEquals("bytes=6-", request.getHeader("Range"))
        assertEquals("\"v1\"", request.getHeader("If-Range"))
        assertEquals("hello world", file.readText())
    }

    @Test
    fun rejectedRangesRestartFromZeroAndGiveUpAfterFiveRetries() {
        savePartial("hello ", "\"v1\"")
        server.enqueue(MockResponse().setResponseCode(416))
        // Answers the unranged retry with a 206 starting at byte 3; the test expects the full 200
        // that follows to end up in the file.
        server.enqueue(MockResponse().setResponseCode(206)
            .setHeader("Content-Range", "bytes 3-10/11").setBody("lo world"))
        server.enqueue(MockResponse().setBody("hello world"))

        assertEquals(1, download().first)

        assertEquals("bytes=6-", server.takeRequest().getHeader("Range"))
        assertNull(server.takeRequest().getHeader("Range"))
        assertEquals("hello world", file.readText())

        file.delete()
        metaFile.delete()
        repeat(6) { server.enqueue(MockResponse().setResponseCode(416)) }

        assertEquals(-1, download().first)
        // Three requests come from the first run, and six from this one: the first try and five
        // retries, each answered 416.
        assertEquals(3 + 6, server.requestCount)
    }

    @Test
    fun errorCodesFail() {
        server.enqueue(MockResponse().setResponseCode(404))
        server.enqueue(MockResponse().setResponseCode(500))

        // For a 404 the message is the status text followed by " content".
        assertEquals(-1 to "Not Found content", download())
        assertEquals(-1, download().first)
    }

    @Test
    fun gzipIsUnpackedAndUnknownEncodingFails() {
        server.enqueue(MockResponse().setBody("x").setHeader("Content-Encoding", "br"))
        val gzipped = Buffer()
        Okio.buffer(GzipSink(gzipped)).use { it.writeUtf8("hello world") }
        server.enqueue(MockResponse().setBody(gzipped).setHeader("Content-Encoding", "gzip"))

        // The br response is expected to fail without leaving the data file or the meta file
        // behind.
        assertEquals(-1, download().first)
        assertFalse(file.exists())
        assertFalse(metaFile.exists())

        assertEquals(1, download().first)
        assertEquals("hello world", file.readText())
    }

    @Test
    fun socketTimeoutRetriesKeepingPartialFile() {
        savePartial("hello ", "\"v1\"")
        // The first request gets no reply and times out; the retry must send the same range, which
        // shows the six bytes were kept.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        server.enqueue(MockResponse().setResponseCode(206)
            .setHeader("Content-Range", "bytes 6-10/11").setBody("world"))

        assertEquals(1, download().first)

        assertEquals("bytes=6-", server.takeRequest().getHeader("Range"))
        assertEquals("bytes=6-", server.takeRequest().getHeader("Range"))
        assertEquals("hello world", file.readText())
    }
}
