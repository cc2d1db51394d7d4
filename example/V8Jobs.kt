// The IDE's part for the legacy V8 debug protocol job: debugs a script on Node.js 7 (`v8 [script.js]`).
import org.jetbrains.concurrency.Promise
import org.jetbrains.debugger.BreakpointTarget
import org.jetbrains.debugger.DebugEventListener
import org.jetbrains.debugger.ExceptionCatchMode
import org.jetbrains.debugger.ScopeType
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.StandaloneVmHelper
import org.jetbrains.debugger.StepAction
import org.jetbrains.debugger.SuspendContext
import org.jetbrains.debugger.Variable
import org.jetbrains.debugger.Vm
import org.jetbrains.debugger.values.IndexedVariablesConsumer
import org.jetbrains.debugger.values.ObjectValue
import org.jetbrains.v8.V8CallFrame
import org.jetbrains.v8.V8RemoteVmConnection
import org.jetbrains.v8.V8Script
import org.jetbrains.v8.V8Vm
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Waits up to 10 s and throws "no answer in 10 s" if the promise is still pending; a settled
 * result is cast unchecked to T.
 */
@Suppress("UNCHECKED_CAST")
private fun <T> Promise<T>.get(): T = blockingGet(10_000).also { check(state != Promise.State.PENDING) { "no answer in 10 s" } } as T

/** Node.js 7 started with --debug-brk on [script], and a connection to it that reports its pauses to [pauses]. */
class V8Debuggee(script: File) {
  /**
   * Opening and closing a server socket on port 0 yields a free port for --debug-brk.
   */
  private val port = ServerSocket(0).use { it.localPort }
  /**
   * The node7.path property overrides the default executable.
   */
  val process: Process = ProcessBuilder(System.getProperty("node7.path", "/opt/node7/bin/node"), "--debug-brk=$port", script.absolutePath).start()
  val connection = V8RemoteVmConnection()
  /** What the program printed to its standard output. */
  val output = StringBuffer()
  /**
   * Filled by the debug listener; nextPause takes from it.
   */
  val pauses = LinkedBlockingQueue<SuspendContext<*>>()

  /**
   * Both streams are drained on daemon threads, so the pipes never fill and the threads do not
   * keep the JVM running.
   */
  init {
    val listening = LinkedBlockingQueue<String>()
    thread(isDaemon = true) { process.errorStream.bufferedReader().forEachLine { if (it.startsWith("Debugger listening")) listening.add(it) } }
    thread(isDaemon = true) { process.inputStream.bufferedReader().forEachLine { output.append(it).append('\n') } }
    // The constructor returns only after the "Debugger listening" line, so open() connects to a
    // listening process; after 10 s without it, it throws.
    listening.poll(10, TimeUnit.SECONDS) ?: error("node did not listen")
    // Added before open, so the pause on the first line caused by --debug-brk is queued too.
    connection.addDebugListener(object : DebugEventListener {
      override fun suspended(context: SuspendContext<*>) { pauses.add(context) }
    })
  }

  /**
   * Throws until open() has connected.
   */
  val vm: V8Vm get() = connection.vm!!

  fun open(): V8Vm = connection.open(InetSocketAddress("127.0.0.1", port)).get()

  /**
   * Waits 10 s for a pause; the error includes the program output so far.
   */
  fun nextPause(): SuspendContext<*> = pauses.poll(10, TimeUnit.SECONDS) ?: error("no pause in 10 s; output: $output")

  /**
   * Continues with action and waits for the next pause, so it fits only where another pause will
   * come; the final continue calls continueVm directly.
   */
  fun resume(action: StepAction = StepAction.CONTINUE): SuspendContext<*> {
    vm.suspendContextManager.continueVm(action)
    return nextPause()
  }

  /** Detaches, so that Node.js 7 may end (it waits for its debugger to go), and waits for the end. */
  fun close() {
    // The detach answer is awaited for at most 2 s.
    val detached = connection.detachAndClose()
    detached.blockingGet(2_000)
    // once its script has ended, Node.js 7 answers no disconnect request
    if (detached.state == Promise.State.PENDING) (connection.vm?.attachStateManager as? StandaloneVmHelper)?.channelIfActive?.close()
    // Gives the process 10 s to end after the detach, then destroys it.
    if (!process.waitFor(10, TimeUnit.SECONDS)) process.destroy()
  }
}

fun place(context: SuspendContext<*>) = (context.topFrame as V8CallFrame).let { "${it.functionName?.ifEmpty { null } ?: "(anonymous)"} at ${it.script?.url}:${it.line + 1}:${it.column + 1}" }

/**
 * Prints each variable's first value line and type, descending depth levels into object
 * properties: depth 1 lists children but not grandchildren.
 */
private fun variables(variables: List<Variable>, indent: String, depth: Int) {
  for (variable in variables) {
    val value = variable.value
    println("$indent${variable.name} = ${value?.valueString?.lineSequence()?.first()} (${value?.type})")
    if (depth > 0 && value is ObjectValue) variables(value.properties.get(), "$indent  ", depth - 1)
  }
}

/** What the VM answered, or its error. */
private fun attempt(request: () -> String?) = try { request() } catch (e: RuntimeException) { "failed: ${e.message}" }

fun v8Job(job: String, args: List<String>): Boolean {
  if (job != "v8") return false
  // A relative path, or the default script, is made absolute before the breakpoint and script
  // lookup compare paths.
  val file = File(args.firstOrNull() ?: "example/v8-app.js").absoluteFile
  val debuggee = V8Debuggee(file)
  val connection = debuggee.connection
  connection.executeOnStart { vm ->
    vm.breakpointManager.setBreakpoint(BreakpointTarget.ScriptName(file.path), 1).onSuccess { println("breakpoint set at ${file.name}:2, resolved: ${it.isResolved}") }
  }
  val vm = debuggee.open()
  println("connected to ${vm.presentableName}, V8 ${vm.vmVersion}, ${vm.embeddingHost}")
  // The first pause is the one --debug-brk causes on the script's first line.
  println("paused at ${place(debuggee.nextPause())}")

  val scripts = ArrayList<Script>()
  // Returning true continues over every script.
  vm.scriptManager.forEachScript { scripts.add(it); true }
  println("scripts (${scripts.size}): ${scripts.joinToString { it.url.toExternalForm().substringAfterLast('/') }}")
  // first throws when no loaded script has the file's path.
  val script = scripts.first { it.url.path == file.path } as V8Script
  println("source of ${file.name}: ${vm.scriptManager.getSource(script).get().lines().size} lines")

  // Continues from the first line to the breakpoint.
  var context = debuggee.resume()
  println("paused at ${place(context)}, breakpoints hit: ${context.breakpointsHit}")
  for (frame in context.frames.get()) println("  frame ${(frame as V8CallFrame).frameIndex}: ${frame.functionName?.ifEmpty { null } ?: "(anonymous)"} at ${frame.script?.url?.toExternalForm()?.substringAfterLast('/')}:${frame.line + 1}")
  val top = context.topFrame as V8CallFrame
  // Global scopes are skipped; the local scope shows one level of object properties, others none.
  for (scope in top.variableScopes.filter { !it.isGlobal }) {
    println("  scope ${scope.type}:")
    variables(scope.variablesHost.get().get(), "    ", if (scope.type == ScopeType.LOCAL) 1 else 0)
  }
  println("  this = ${top.receiverVariable.get()?.value?.valueString}")
  // attempt turns a RuntimeException from the evaluation into "failed: " and its message.
  println("evaluate on the frame: person.name + '!' = ${attempt { top.evaluateContext.evaluate("person.name + '!'").get().value.valueString }}")
  println("evaluate globally: process.version = ${attempt { vm.evaluateContext!!.evaluate("process.version").get().value.valueString }}")

  // Steps in, over and out in that order, each from the pause the previous step reached.
  for (action in listOf(StepAction.IN, StepAction.OVER, StepAction.OUT)) {
    context = debuggee.resume(action)
    println("step ${action.name.lowercase()}: paused at ${place(context)}")
  }
  // the debugger support's pause event describes `this`, whose elements and their properties come with its requests
  val receiver = (context.topFrame as V8CallFrame).receiverVariable.get()!!.value as ObjectValue
  println("  this = ${receiver.valueString} (${receiver.type}), its elements:")
  val elements = ArrayList<Variable>()
  attempt {
    // Collects the receiver's indexed elements; attempt yields null on success, so only an error
    // message is printed.
    receiver.getIndexedProperties(0, -1, 100, object : IndexedVariablesConsumer() {
      override fun consumeRanges(ranges: IntArray?, groupSize: Int) { println("    ranges of $groupSize: ${ranges?.toList()}") }
      override fun consumeVariables(variables: List<Variable>) { elements += variables }
    }, null).get()
    null
  }?.let { println("    $it") }
  variables(elements, "    ", 1)

  val source = vm.scriptManager.getSource(script).get()
  // Replaces the 'Hello, ' literal with 'Hi, ' in the fetched source and prints the VM's status;
  // without that literal the source is sent unchanged.
  println("live edit of greet: ${attempt { vm.scriptManager.setSourceOnRemote(script, source.replace("'Hello, '", "'Hi, '")).get().let { "${it.status} (${it.statusExplanation})" } }}")

  // The breakpoint list is copied before removing, and each removal is awaited.
  vm.breakpointManager.getBreakpoints().toList().forEach { vm.breakpointManager.remove(it).get() }
  val parsed = ArrayList<String>()
  // Records the names of scripts parsed from now until the end.
  connection.addDebugListener(object : DebugEventListener {
    override fun scriptAdded(vm: Vm, script: Script, sourceMapUrl: String?) { parsed += script.url.toExternalForm().substringAfterLast('/') }
  })
  // ExceptionCatchMode.ALL pauses on every exception, whether caught or not.
  vm.setBreakOnException(ExceptionCatchMode.ALL).get()
  context = debuggee.resume()
  println("break on exceptions: paused at ${place(context)}, exception ${context.exceptionData?.exceptionMessage}")
  // The program runs to its end, so no pause is awaited here.
  vm.suspendContextManager.continueVm(StepAction.CONTINUE)
  // Detaching lets Node.js 7 end; close waits for the process.
  debuggee.close()
  println("scripts parsed while running to the end: ${parsed.joinToString()}")
  println("program output:\n${debuggee.output.toString().trimEnd().prependIndent("  ")}")
  // Read after close has waited for the process.
  println("process ended with exit code ${debuggee.process.exitValue()}")
  return true
}
