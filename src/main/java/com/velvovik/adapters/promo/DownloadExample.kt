package com.velvovik.adapters.promo

import java.io.File
import java.util.concurrent.CountDownLatch

/** Downloads the URL of args[0] into the file of args[1] and prints the result. */
fun main(args: Array<String>) {
    val done = CountDownLatch(1)
    val callback = object : DownloadCallback {
        override fun onDownloadResult(status: Int, message: String?, payload: Any?) {
            println("Result: $status ${message.orEmpty()}")
            done.countDown()
        }
    }
    CacheDownloadTask(args[0], File(args[1]), callback, Logger()).run()
    // Blocks until the callback counts down, so main cannot exit before the result arrives on
    // another thread.
    done.await()
}
