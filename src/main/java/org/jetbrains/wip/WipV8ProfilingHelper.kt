/*
 * Takes a V8 heap snapshot over the debugger protocol and streams it into a file, blocking the
 * caller until the command is processed or three minutes pass. Chunk events are written to the
 * buffered file stream and progress events go to the ProgressManager. Both handlers are registered
 * before the command is sent and removed either when it is processed or on timeout. The method
 * returns a localized error message or null; a throwable from a rejected command is rethrown after
 * the file is closed.
 */
package org.jetbrains.wip

import com.intellij.openapi.progress.ProgressManager
import com.intellij.util.concurrency.Semaphore
import org.jetbrains.annotations.Nls
import org.jetbrains.wip.protocol.heapprofiler.AddHeapSnapshotChunkEventData
import org.jetbrains.wip.protocol.heapprofiler.ReportHeapSnapshotProgressEventData
import org.jetbrains.wip.protocol.heapprofiler.TakeHeapSnapshot
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

class WipV8ProfilingHelper(private val v8Vm: WipVm) {

  @Nls
  fun takeHeapSnapShot(file: File): String? {
    val semaphore = Semaphore()
    val error = AtomicReference<@Nls String?>()
    val throwableRef = AtomicReference<Throwable>()
    BufferedOutputStream(FileOutputStream(file)).use { output ->
      val eventMap = v8Vm.commandProcessor.eventMap
      val chunkHandler: (AddHeapSnapshotChunkEventData) -> Unit = { data ->
        output.write(data.chunk().toByteArray())
      }
      eventMap.add(AddHeapSnapshotChunkEventData.TYPE, chunkHandler)
      val progressHandler: (ReportHeapSnapshotProgressEventData) -> Unit = { data ->
        if (data.getFinished()) {
          ProgressManager.progress(JSDebuggerWipBackendBundle.message("js.profile.progress.text.v8.heap.snapshot.recorded"))
        }
        else {
          // Shows a fraction rather than a percentage, so 100 done out of 200 total is displayed
          // as "0.5".
          val progress = "%.1f".format((data.getDone().toDouble()) / data.getTotal())
          ProgressManager.progress(JSDebuggerWipBackendBundle.message("js.profile.progress.text.saving.v8.heap.snapshot.recorded", progress))
        }
      }
      eventMap.add(ReportHeapSnapshotProgressEventData.TYPE, progressHandler)
      // The permit is taken before sending, so waitFor blocks until onProcessed releases it.
      semaphore.down()
      v8Vm.commandProcessor.send(TakeHeapSnapshot())
        .onError { t: Throwable ->
          error.set(JSDebuggerWipBackendBundle.message("error.taking.v8.snapshot.rejected"))
          throwableRef.set(t)
        }
        .onError { throwableRef.set(it) }
        .onProcessed {
          eventMap.remove(AddHeapSnapshotChunkEventData.TYPE, chunkHandler)
          eventMap.remove(ReportHeapSnapshotProgressEventData.TYPE, progressHandler)
          semaphore.up()
        }
      // A timeout records a message and removes both handlers before use closes the stream.
      if (!semaphore.waitFor(TimeUnit.MINUTES.toMillis(3))) {
        error.set(JSDebuggerWipBackendBundle.message("error.timeout.occurred.when.saving.v8.heap.snapshot"))
        eventMap.remove(AddHeapSnapshotChunkEventData.TYPE, chunkHandler)
        eventMap.remove(ReportHeapSnapshotProgressEventData.TYPE, progressHandler)
      }
    }
    // A stored throwable takes precedence, and any error message is then dropped.
    throwableRef.get()?.let<Throwable, Unit> { throw it }
    return error.get()
  }

}
