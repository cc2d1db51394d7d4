@file:JvmName("StandaloneV8VmKt")

package org.jetbrains.v8

import kotlin.text.Charsets

internal val CONTENT_LENGTH_BYTES = "Content-Length: ".toByteArray(Charsets.US_ASCII)

/**
 * Ends the Content-Length line and then the header block, hence two CRLF pairs.
 */
internal val HEADER_TERMINATOR_BYTES_X2 = "\r\n\r\n".toByteArray(Charsets.US_ASCII)
