package com.velvovik.sdk.base

import java.net.NetworkInterface
import java.net.SocketException
import java.util.concurrent.Executors

/**
 * Runs posted actions one at a time, in order, on its own background thread, and tells whether
 * the machine has a network.
 */
object CASHandler {

    /**
     * One daemon thread runs the actions in posting order and never keeps the JVM alive.
     */
    private val executor = Executors.newSingleThreadExecutor { action ->
        Thread(action, "CASHandler").apply { isDaemon = true }
    }

    fun post(action: Runnable) {
        executor.execute(action)
    }

    /** True when an interface other than loopback is up. */
    fun isNetworkConnected(): Boolean {
        // A SocketException or a null listing both count as no network.
        val interfaces = try {
            NetworkInterface.getNetworkInterfaces()
        } catch (e: SocketException) {
            null
        } ?: return false
        return interfaces.asSequence().any { it.isUp && !it.isLoopback }
    }
}
