package org.jetbrains.wip.protocol

import org.jetbrains.jsonProtocol.Request

/**
 * A protocol command; the reply's `result` is read as [resultType] by the generic reader, or is
 * Unit when the command's result is of no interest.
 */
abstract class WipRequest<T>(method: String, val resultType: Class<*> = Unit::class.java) : Request<T>(method)

/** The reader that event types hand their data to: every value type is read by the generic reader. */
object ProtocolResponseReader
