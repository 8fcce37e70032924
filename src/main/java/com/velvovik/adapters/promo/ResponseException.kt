package com.velvovik.adapters.promo

/** Thrown by a download for a response it cannot use. */
class ResponseException(message: String) : Exception(message)
