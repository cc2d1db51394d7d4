/*
 * Tests the V8 debugger against Node.js through V8Debuggee, using example/v8-app.js under the IDE
 * home or a generated script that uses eval. start sets a system property that chooses whether the
 * support script is used, and records removed scripts. It optionally sets a breakpoint before
 * bootstrap, opens the connection and asserts that the first pause is in the started script.
 * close() closes every debuggee and clears the property. The tests cover protocol fallback, script
 * listing and collection, inspection and evaluation at a breakpoint, stepping, a pause at a
 * removed breakpoint, and live edit.
 */
package org.jetbrains.v8

import V8Debuggee
import com.intellij.openapi.application.PathManager
import io.netty.buffer.Unpooled
import org.jetbrains.debugger.BreakpointTarget
import org.jetbrains.debugger.DebugEventListener
import org.jetbrains.debugger.ExceptionCatchMode
import org.jetbrains.debugger.ScopeType
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.StandaloneVmHelper
import org.jetbrains.debugger.StepAction
import org.jetbrains.debugger.SuspendContext
import org.jetbrains.debugger.values.ObjectValue
import org.jetbrains.debugger.values.ValueType
import org.jetbrains.v8.liveEditProtocol.ScriptLiveChangeResult.ChangeStatus
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.jetbrains.wip.get
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.io.path.createTempDirectory

// Against Node.js 7.10.1 (system property node7.path, default /opt/node7/bin/node).
class V8Test {
  private val app = File(PathManager.getHomePath(), "example/v8-app.js")
  private val debuggees = ArrayList<V8Debuggee>()
  /**
   * The listener appends to it while the test reads it.
   */
  private val removed = CopyOnWriteArrayList<Script>()

  @AfterEach
  fun close() {
    debuggees.forEach { it.close() }
    System.clearProperty("nodejs.debugger.use.jb.support")
  }

  /** Node paused at its first line; [breakpointLine] is set before the VM is bootstrapped. */
  private fun start(script: File = app, breakpointLine: Int = -1, support: Boolean = true): V8Debuggee {
    // Set before the debuggee is created, so the connection sees the chosen mode.
    System.setProperty("nodejs.debugger.use.jb.support", support.toString())
    val debuggee = V8Debuggee(script).also { debuggees += it }
    debuggee.connection.addDebugListener(object : DebugEventListener {
      override fun scriptRemoved(script: Script) { removed += script }
    })
    if (breakpointLine != -1) {
      debuggee.connection.executeOnStart { it.breakpointManager.setBreakpoint(BreakpointTarget.ScriptName(script.path), breakpointLine) }
    }
    debuggee.open()
    // The first pause must be in the script that was started.
    assertEquals(script.path, place(debuggee.nextPause()).first)
    return debuggee
  }

  /**
   * Path, line and function name of the top frame; the path is null if the frame has no script.
   */
  private fun place(context: SuspendContext<*>) = (context.topFrame as V8CallFrame).let { Triple(it.script?.url?.path, it.line, it.functionName) }

  /**
   * Collects every script the manager knows at the time of the call.
   */
  private fun scripts(vm: V8Vm) = ArrayList<Script>().also { list -> vm.scriptManager.forEachScript { list.add(it) } }

  @Test
  fun `without the support script the VM uses the standard protocol`() {
    // An empty plugins directory holds no support script, yet the standard protocol still lists
    // the app.
    System.setProperty("idea.plugins.path", createTempDirectory().toString())
    try {
      val vm = start().vm
      assertTrue(!vm.hasJbDebuggerSupport && scripts(vm).any { it.url.path == app.path })
    }
    finally {
      System.clearProperty("idea.plugins.path")
    }
  }

  private fun evalScript() = File.createTempFile("v8app", ".js").apply {
    deleteOnExit()
    writeText("var y = 0;\neval('var x = 1;\\nx;');\nsetTimeout(function () { throw new Error('boom'); }, 10);\n")
  }

  /** The message of the uncaught exception that stops the script. */
  private fun uncaughtException(debuggee: V8Debuggee): String? {
    // Breaks only on uncaught exceptions and resumes; the message is null if the pause carries no
    // exception.
    debuggee.vm.setBreakOnException(ExceptionCatchMode.UNCAUGHT).get()
    return debuggee.resume().exceptionData?.exceptionMessage
  }

  @Test
  fun `scripts, eval'd and collected ones`() {
    val script = evalScript()
    val debuggee = start(script)
    val vm = debuggee.vm
    assertEquals("5.5.372.43" to "node v7.10.1", vm.vmVersion to vm.embeddingHost)
    val main = scripts(vm).single { it.url.path == script.path } as V8Script
    assertTrue(vm.scriptManager.getSource(main).get().contains("boom"))

    assertEquals("Error: boom", uncaughtException(debuggee))
    val exception = vm.suspendContextManager.context!!.exceptionData!!.exceptionValue as ObjectValue
    assertTrue(exception.properties.get().any { it.name == "message" && it.value?.valueString == "boom" })

    // the nameless eval'd script is shown in its parent, at the eval's place
    val evaluated = scripts(vm).single { it.url.path == script.path && it != main } as V8Script
    assertEquals(1, evaluated.line)

    // A fake scriptCollected event, framed with a Content-Length header; its length in chars
    // equals its byte count because the text is ASCII.
    val message = """{"seq":1000,"type":"event","event":"scriptCollected","body":{"script":{"id":${evaluated.id}}}}"""
    val channel = (vm.attachStateManager as StandaloneVmHelper).channelIfActive!!
    // Fired on the channel's event loop, and get() waits until the pipeline has handled it.
    channel.eventLoop().submit { channel.pipeline().fireChannelRead(Unpooled.copiedBuffer("Content-Length: ${message.length}\r\n\r\n$message", Charsets.UTF_8)) }.get()
    assertEquals(listOf<Script>(evaluated), removed)
    // The manager no longer finds the collected script.
    assertNull(vm.scriptManager.findScript(evaluated.id))
  }

  @Test
  fun `pause at a breakpoint, inspect and evaluate`() {
    val debuggee = start(breakpointLine = 1)
    val context = debuggee.resume()
    assertEquals(listOf("greet", "", "run"), context.frames.get().take(3).map { it.functionName })
    // Only one breakpoint exists, and it is the one reported as hit.
    assertEquals(context.vm.breakpointManager.getBreakpoints().toList(), context.breakpointsHit)

    val frame = context.topFrame as V8CallFrame
    val scopes = frame.variableScopes
    assertEquals(listOf(ScopeType.LOCAL, ScopeType.CLOSURE, ScopeType.SCRIPT, ScopeType.GLOBAL), scopes.map { it.type })
    val variables = scopes.first().variablesHost.get().get()
    assertEquals(listOf("person", "text"), variables.map { it.name })
    // text is declared but still undefined when the pause happens.
    assertEquals(ValueType.UNDEFINED, variables[1].value!!.type)
    val person = variables[0].value as ObjectValue
    assertEquals(listOf("name=Ann", "age=3"), person.properties.get().map { "${it.name}=${it.value?.valueString}" })
    // The top frame's receiver is the global object.
    assertEquals("global", (frame.receiverVariable.get()!!.value as ObjectValue).className)

    assertEquals("Ann!", frame.evaluateContext.evaluate("person.name + '!'").get().value.valueString)
    // The VM-level context evaluates without a frame.
    assertEquals("v7.10.1", debuggee.vm.evaluateContext!!.evaluate("process.version").get().value.valueString)
    // A JavaScript error surfaces as a RuntimeException carrying the JavaScript message.
    assertEquals("ReferenceError: nope is not defined", assertThrows<RuntimeException> { frame.evaluateContext.evaluate("nope.x").get() }.message)
  }

  @Test
  fun `step in, over and out`() {
    val debuggee = start(breakpointLine = 1)
    debuggee.resume()
    assertEquals(2 to "greet", place(debuggee.resume(StepAction.IN)).let { it.second to it.third })
    assertEquals(3 to "greet", place(debuggee.resume(StepAction.OVER)).let { it.second to it.third })
    assertEquals(8 to "", place(debuggee.resume(StepAction.OUT)).let { it.second to it.third })
  }

  @Test
  fun `a cleared breakpoint is not hit, a pause at it resumes`() {
    // the standard protocol's pause: the debugger support's one is tested in V8SupportTest
    val debuggee = start(breakpointLine = 1, support = false)
    val vm = debuggee.vm
    val manager = vm.breakpointManager
    val inGreet = manager.getBreakpoints().single()
    // The second breakpoint resolves at once because the script is already loaded.
    val afterGreet = manager.setBreakpoint(BreakpointTarget.ScriptName(app.path), 8).get()
    assertTrue(afterGreet.isResolved)

    // the VM's pause in greet is held back (as before bootstrapping) while the breakpoint is removed
    vm.bootstrapped = false
    vm.suspendContextManager.continueVm(StepAction.CONTINUE)
    // Polls up to 1000 times at 10 ms until the held pause shows up as the initial break event.
    repeat(1000) { if (vm.initialBreakEvent.get() == null) Thread.sleep(10) }
    manager.remove(inGreet).get()
    // Bootstrapping handles the held pause; since its breakpoint is gone, the VM resumes.
    vm.bootstrap()
    for (context in listOf(debuggee.nextPause(), debuggee.resume())) {
      assertEquals(8, place(context).second)
      assertEquals(listOf(afterGreet), context.breakpointsHit)
    }
  }

  @Test
  fun `live edit, blocked by a function on the stack`() {
    val file = evalScript()
    val debuggee = start(file)
    val vm = debuggee.vm
    val script = scripts(vm).single { it.url.path == file.path }
    val source = vm.scriptManager.getSource(script).get()
    // the module's function, which calls eval, runs and cannot be restarted
    val error = assertThrows<RuntimeException> { vm.scriptManager.setSourceOnRemote(script, source.replace("var y = 0", "var y = 1")).get() }
    assertEquals("LiveEdit Failure: Blocked by functions on stack", error.message)

    // Changing only the text thrown inside the timer callback succeeds, and the later uncaught
    // error then carries the new message.
    assertEquals(ChangeStatus.UPDATED, vm.scriptManager.setSourceOnRemote(script, source.replace("'boom'", "'bang'")).get().status)
    assertEquals("Error: bang", uncaughtException(debuggee))
  }
}
