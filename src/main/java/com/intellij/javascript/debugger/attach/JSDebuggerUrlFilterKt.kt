package com.intellij.javascript.debugger.attach

/**
 * Only loopback hosts over http or https are offered for debugging.
 */
internal val DEBUGGABLE_URL_PREFIXES = arrayOf("http://localhost", "http://127.0.0.1", "http://[::1]",
                                                                "https://localhost", "https://127.0.0.1", "https://[::1]")
