/*
 * Saves a header map as name:value lines and reads it back; write skips null values, and a missing
 * file reads as an empty map.
 */
package com.velvovik.adapters.promo

import java.io.File

/** Keeps response headers in a plain text file, one "name:value" line each. */
object MetaStore {

    fun read(file: File): HashMap<String, String?> {
        val meta = HashMap<String, String?>()
        if (!file.exists()) return meta
        file.forEachLine { line ->
            if (line.contains(':')) {
                // Splits at the first colon, so a value may itself hold colons.
                meta[line.substringBefore(':')] = line.substringAfter(':')
            }
        }
        return meta
    }

    fun write(file: File, meta: HashMap<String, String?>) {
        file.writeText(meta.entries
            .filter { it.value != null }
            .joinToString("") { "${it.key}:${it.value}\n" })
    }
}
