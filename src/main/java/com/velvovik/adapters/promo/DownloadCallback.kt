package com.velvovik.adapters.promo

/** Receives the result of a download: 1 done, 2 no network, -1 failed. */
interface DownloadCallback {

    /**
     * Callers here read only status and message; the payload goes unused.
     */
    fun onDownloadResult(status: Int, message: String?, payload: Any?)
}
