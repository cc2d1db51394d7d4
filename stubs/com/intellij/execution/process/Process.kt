// Stand-in for the host IDE's process handling: a real OS process whose output (per stream) and end reach the listeners once startNotify is called.
package com.intellij.execution.process

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase
import java.io.InputStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class ProcessEvent(val text: String? = null, val exitCode: Int = 0)

interface ProcessListener {
  fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {}
  fun processTerminated(event: ProcessEvent) {}
}

abstract class ProcessAdapter : ProcessListener

object ProcessOutputType {
  @JvmField val STDOUT = Key.create<Any>("stdout")
  @JvmField val STDERR = Key.create<Any>("stderr")
  @JvmStatic fun isStdout(key: Key<*>) = key == STDOUT
  @JvmStatic fun isStderr(key: Key<*>) = key == STDERR
}

abstract class ProcessHandler : UserDataHolderBase() {
  private val listeners = CopyOnWriteArrayList<ProcessListener>()
  private val terminated = CountDownLatch(1)
  @Volatile var exitCode: Int? = null
    private set
  val isProcessTerminated: Boolean get() = exitCode != null

  fun addProcessListener(listener: ProcessListener) { listeners += listener }
  /**
   * Does nothing in this base class, while IntelliJ's ProcessHandler.startNotify tells its
   * listeners startNotified.
   */
  open fun startNotify() {}
  fun notifyTextAvailable(text: String, outputType: Key<*>) = listeners.forEach { it.onTextAvailable(ProcessEvent(text), outputType) }

  protected fun notifyProcessTerminated(exitCode: Int) {
    this.exitCode = exitCode
    listeners.forEach { it.processTerminated(ProcessEvent(null, exitCode)) }
    terminated.countDown()
  }

  abstract fun destroyProcess()
  fun waitFor(timeoutMillis: Long) = terminated.await(timeoutMillis, TimeUnit.MILLISECONDS)
}

open class OSProcessHandler(val commandLine: GeneralCommandLine) : ProcessHandler() {
  val process: Process = commandLine.createProcess()

  override fun startNotify() {
    val readers = listOf(read(process.inputStream, ProcessOutputType.STDOUT), read(process.errorStream, ProcessOutputType.STDERR))
    thread(isDaemon = true) {
      val exitCode = process.waitFor()
      readers.forEach { it.join() }
      notifyProcessTerminated(exitCode)
    }
  }

  /**
   * Passes raw chunks of up to 8192 chars, which may split or join lines, while IntelliJ's output
   * readers pass whole lines by default.
   */
  private fun read(stream: InputStream, outputType: Key<*>) = thread(isDaemon = true) {
    val buffer = CharArray(8192)
    runCatching {
      stream.reader().use { reader ->
        while (true) {
          val n = reader.read(buffer)
          if (n < 0) break
          notifyTextAvailable(String(buffer, 0, n), outputType)
        }
      }
    }
  }

  override fun destroyProcess() {
    process.descendants().forEach { it.destroy() }
    process.destroy()
  }
}
