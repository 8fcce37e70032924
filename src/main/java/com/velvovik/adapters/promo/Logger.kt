package com.velvovik.adapters.promo

/** Prints debug lines to standard output and warnings to standard error. */
class Logger {

    fun debug(message: String) {
        println(message)
    }

    /**
     * Warnings go to standard error, so they stay apart from debug lines.
     */
    fun warn(message: String) {
        System.err.println(message)
    }
}
