package com.jetbrains.debugger.wip

import java.net.InetSocketAddress

/** A debuggable target listed by GET /json at [address]; a target that is already debugged has no WebSocket URL. */
data class PageConnection(val id: String?, val address: InetSocketAddress, val webSocketDebuggerUrl: String?)
