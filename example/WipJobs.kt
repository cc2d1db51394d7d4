// The IDE's part for the Chrome DevTools protocol jobs: attach from a console line (`attach <line>`) and take a heap snapshot (`heap-snapshot <ws url or host:port> <file>`).
import com.intellij.javascript.debugger.JavaScriptSuspendContext
import com.intellij.javascript.debugger.attach.JSDebuggerWsUrlFilter
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.jetbrains.debugger.wip.ChromeDebugProcess
import com.jetbrains.debugger.wip.WipRemoteVmConnection
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import org.jetbrains.debugger.values.FunctionValue
import org.jetbrains.wip.WipDeclarativeScope
import org.jetbrains.wip.WipV8ProfilingHelper
import org.jetbrains.wip.WipVm
import org.jetbrains.wip.protocol.runtime.ExecutionContextDestroyedEventData
import java.io.File
import java.net.InetSocketAddress
import java.net.URI

/**
 * Waits at most 10 000 ms for the promise; any null that blockingGet gives back becomes an
 * IllegalStateException, so only promises whose value is never null can be awaited this way.
 */
private fun <T> Promise<T>.await(): T = blockingGet(10_000) ?: error("no answer in 10 s")

/**
 * Returns false for any other job name. "attach" joins the words back into one line, so
 * ["Debugger", "listening"] becomes "Debugger listening". "heap-snapshot" needs at least two
 * arguments, or args[0] or args[1] throws IndexOutOfBoundsException.
 */
fun wipJob(job: String, args: List<String>): Boolean {
  when (job) {
    "attach" -> attach(args.joinToString(" "))
    "heap-snapshot" -> heapSnapshot(args[0], File(args[1]))
    else -> return false
  }
  return true
}

private fun nextPause(session: XDebugSession): JavaScriptSuspendContext {
  // A null from waitForPause raises the error. A suspend context of another type makes the cast
  // throw ClassCastException.
  val context = session.waitForPause(10_000) as JavaScriptSuspendContext? ?: error("no pause in 10 s")
  println("paused at $context")
  return context
}

private fun printScope(scope: WipDeclarativeScope) {
  println("scope ${scope.type}")
  // A value with no string form prints its type name in lower case instead. A variable with no
  // value at all prints null.
  scope.childrenManager.get().await().forEach { println("  ${it.name} = ${it.value?.valueString ?: it.value?.type?.name?.lowercase()}") }
}

/** Follows the link in [line] like a click in the console, then debugs the script up to its end. */
private fun attach(line: String) {
  // The project is rooted at the current working directory.
  val project = Project(File("").absolutePath)
  // applyFilter gets the whole line and its end offset; the link's highlight offsets mark the URL
  // inside the line, which the next line prints.
  val link = JSDebuggerWsUrlFilter(project).applyFilter(line, line.length) ?: error("no debugger URL in: $line")
  println("link: ${line.substring(link.highlightStartOffset, link.highlightEndOffset)}")
  // Navigating the link is what starts the debug session, so currentSession is read only after it;
  // the !! fails if no session was started.
  link.hyperlinkInfo!!.navigate(project)
  val session = XDebuggerManager.getInstance(project).currentSession!!
  val process = session.debugProcess as ChromeDebugProcess
  // The script of the first pause is kept; its source is read and its breakpoint is set below.
  val main = nextPause(session).script ?: error("no script at the first pause")
  val vm = process.vm as WipVm
  val ended = AsyncPromise<Unit>()
  // The handler is registered before the script is resumed, so that the destruction of the
  // execution context completes ended, which is awaited at the end.
  vm.commandProcessor.eventMap.add(ExecutionContextDestroyedEventData.TYPE) { ended.setResult(Unit) }
  var internal = 0
  // The lambda returns true to keep iterating. Scripts with the node scheme are only counted, not
  // printed.
  vm.scriptManager.forEachScript { if (it.url.scheme == "node") internal++ else println("script ${it.url}"); true }
  println("and $internal scripts of Node.js itself")

  val source = vm.scriptManager.getSource(main).await()
  // indexOfFirst is zero-based and gives -1 when no line has the marker, which the require
  // rejects. A marker on the file's third line gives 2.
  val breakpointLine = source.lines().indexOfFirst { it.contains("// breakpoint") }
  require(breakpointLine >= 0) { "no line of ${main.url} is marked // breakpoint" }
  val breakpoint = XLineBreakpoint<Any>(main.url.toExternalForm(), breakpointLine)
  process.lineBreakpointManager.addBreakpoint(breakpoint)
  println("breakpoint set at $breakpoint")
  session.resume()
  val context = nextPause(session).context
  // Frame lines and columns are zero-based, hence the +1 in the printed location. A frame with an
  // empty or null function name prints (anonymous).
  context.frames.await().forEach { println("frame ${it.functionName.orEmpty().ifEmpty { "(anonymous)" }} at ${vm.scriptManager.getScript(it)?.url}:${it.line + 1}:${it.column + 1}") }
  val frame = context.topFrame!!
  frame.variableScopes.filter { !it.isGlobal }.forEach { printScope(it as WipDeclarativeScope) }

  // The first scope is taken as the local one. It must hold variables named item and total, or
  // first throws NoSuchElementException.
  val local = frame.variableScopes.first() as WipDeclarativeScope
  val variables = local.childrenManager.get().await()
  val evaluateContext = frame.evaluateContext!!
  println("total + item.price = ${evaluateContext.evaluate("total + item.price").await().value.valueString}")
  val item = variables.first { it.name == "item" }.value!!
  // The map binds the name it to item's value, so the expression can refer to an object that has
  // no such name in the frame.
  println("it.name.toUpperCase() with it = item: ${evaluateContext.evaluate("it.name.toUpperCase()", mapOf("it" to item)).await().value.valueString}")

  val total = variables.first { it.name == "total" }
  // The new value is awaited before the scope is printed again, so the printout shows 100.
  total.valueModifier!!.setValue(total, "100", evaluateContext).await()
  println("total set to 100")
  printScope(local)
  session.stepOver()
  // returnValue is null when the pause is not at a return, and then null is printed.
  val atReturn = nextPause(session).context.topFrame!!
  printScope(atReturn.variableScopes.first() as WipDeclarativeScope)
  println("returns ${atReturn.returnValue?.value?.valueString}")
  session.stepOut()
  val caller = nextPause(session).context.topFrame!!
  // The paused function's name is evaluated in the caller's frame to get its function object. The
  // cast throws if the name resolves to something other than a function.
  val function = caller.evaluateContext!!.evaluate(frame.functionName!!).await().value as FunctionValue
  // openParenLine is zero-based, hence the +1.
  println("function ${frame.functionName} at ${vm.scriptManager.getScript(function).await()?.url}:${function.resolve().await().openParenLine + 1}")

  // Only the first "return " in the whole script gets "10 * " put after it, whichever function
  // that return belongs to.
  val edit = vm.scriptManager.setSourceOnRemote(main, source.replaceFirst("return ", "return 10 * ")).await()
  println("${frame.functionName} live-edited to return 10 times its result, reported ${edit.status}")
  // single() throws unless exactly one breakpoint is set, which is the one added above.
  vm.breakpointManager.remove(vm.breakpointManager.getBreakpoints().single()).await()
  println("breakpoint removed")
  session.resume()
  // Waits up to 10 s for the context-destroyed event that was hooked before the script ran on.
  ended.await()
  println("script ended, its output:\n${session.consoleText}")
  session.stop()
  session.events.forEach { println("session: $it") }
}

/** Connects to the Node.js inspector at [target] and writes its heap snapshot to [file]. */
private fun heapSnapshot(target: String, file: File) {
  val uri = URI(if (target.contains("://")) target else "ws://$target")
  val connection = WipRemoteVmConnection()
  val vm = connection.open(InetSocketAddress(uri.host, uri.port)).await()
  // The listener is set before the snapshot, so its progress texts are printed.
  ProgressManager.listener = { println(it) }
  // A non-null result from takeHeapSnapShot is printed in place of the success line.
  println(WipV8ProfilingHelper(vm).takeHeapSnapShot(file) ?: "heap snapshot written to $file (${file.length()} bytes)")
  // Waits up to 10 s for the detach; the result is not checked.
  connection.detachAndClose().blockingGet(10_000)
}
