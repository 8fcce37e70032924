package com.velvovik.adapters.promo

import okhttp3.OkHttpClient

/** Hands out the HTTP client that downloads use. */
object NetworkClients {

    val clientProvider = ClientProvider()

    class ClientProvider {
        // Built once, so every createClient call returns this same shared client.
        private val client = OkHttpClient()

        fun createClient(): OkHttpClient = client
    }
}
