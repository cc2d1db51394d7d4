/*
 * Declares the heap snapshot events and the request that starts a snapshot. TakeHeapSnapshot
 * always writes reportProgress true, so progress events are asked for alongside the chunk events
 * that carry the snapshot text in pieces.
 */
package org.jetbrains.wip.protocol.heapprofiler

import org.jetbrains.jsonProtocol.EventType
import org.jetbrains.wip.protocol.ProtocolResponseReader
import org.jetbrains.wip.protocol.WipRequest

interface AddHeapSnapshotChunkEventData {
  fun chunk(): String

  companion object {
    val TYPE = EventType<AddHeapSnapshotChunkEventData, ProtocolResponseReader>("HeapProfiler.addHeapSnapshotChunk")
  }
}

interface ReportHeapSnapshotProgressEventData {
  fun getDone(): Int
  fun getTotal(): Int
  fun getFinished(): Boolean

  companion object {
    val TYPE = EventType<ReportHeapSnapshotProgressEventData, ProtocolResponseReader>("HeapProfiler.reportHeapSnapshotProgress")
  }
}

class TakeHeapSnapshot : WipRequest<Unit>("HeapProfiler.takeHeapSnapshot") {
  init {
    writeBoolean("reportProgress", true)
  }
}
