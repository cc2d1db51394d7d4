/*
 * Gives tests a live node debuggee. NodeInspector writes the scripts, starts node on the first one
 * and reads the inspector address from its stderr banner. WipSession connects there and queues
 * every pause it is told of. Tests alternate pause() and resume(), and closing a session detaches
 * the connection before destroying node.
 */
package org.jetbrains.wip

import com.jetbrains.debugger.wip.WipRemoteVmConnection
import org.jetbrains.concurrency.Promise
import org.jetbrains.debugger.DebugEventListener
import org.jetbrains.debugger.StepAction
import org.jetbrains.debugger.SuspendContext
import java.net.InetSocketAddress
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** A Node.js 20 process started with --inspect-brk=0 on scripts written to a fresh folder. */
class NodeInspector(vararg files: Pair<String, String>) : AutoCloseable {
  val dir: Path = Files.createTempDirectory("wip").toRealPath()
  private val process: Process
  val banner: String

  init {
    for ((name, text) in files) Files.writeString(dir.resolve(name), text.trimIndent() + "\n")
    // Port 0 lets the inspector pick a free port, and files[0] is the entry script, so at least
    // one file must be given.
    process = ProcessBuilder("node", "--inspect-brk=0", files[0].first).directory(dir.toFile()).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
    val stderr = process.errorStream.bufferedReader()
    // If stderr ends before the banner, readLine gives null, which ends the sequence, and first
    // throws.
    banner = generateSequence { stderr.readLine() }.first { it.startsWith("Debugger listening on ws://") }
    // Keeps draining stderr so that node never blocks on a full pipe.
    Thread { runCatching { stderr.forEachLine {} } }.apply { isDaemon = true }.start()
  }

  /**
   * Parses the ws URL after the first "on ", which is the one after "listening", and keeps only
   * its host and port.
   */
  val address: InetSocketAddress get() = URI(banner.substringAfter("on ")).let { InetSocketAddress(it.host, it.port) }

  fun url(name: String) = dir.resolve(name).toUri().toString()

  override fun close() {
    process.destroy()
  }
}

/** A WipVm connected to [node], with the pauses it reports. */
class WipSession(val node: NodeInspector) : AutoCloseable {
  val connection = WipRemoteVmConnection()
  private val pauses = LinkedBlockingQueue<SuspendContext<*>>()
  val vm: WipVm

  init {
    connection.addDebugListener(object : DebugEventListener {
      override fun suspended(context: SuspendContext<*>) {
        pauses.add(context)
      }
    })
    vm = connection.open(node.address).get()
  }

  /**
   * Returns pauses in the order they arrived, waiting at most 10 s; a pause the test did not take
   * is what the next call gets.
   */
  fun pause() = pauses.poll(10, TimeUnit.SECONDS) as WipSuspendContext? ?: throw AssertionError("no pause")

  fun resume(action: StepAction = StepAction.CONTINUE) = vm.suspendContextManager.continueVm(action).get()

  override fun close() {
    connection.detachAndClose().get()
    node.close()
  }
}

fun <T> Promise<T>.get(): T = blockingGet(10_000) as T
