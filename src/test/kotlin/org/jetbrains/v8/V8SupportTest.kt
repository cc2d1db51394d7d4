/*
 * Tests the debugger support script path of the V8 debugger against Node.js through V8Debuggee,
 * using a temporary app. The app loads an inline lib.js that carries a sourceMappingURL comment,
 * and after 10 ms calls Point.norm, which reaches a debugger statement. Each start registers the
 * debuggee so it is closed after the test, records every added script's source map URL, optionally
 * sets a breakpoint before the VM runs, opens the connection and waits for the first pause.
 * point() then resumes to the debugger statement and returns the receiver for inspection.
 */
package org.jetbrains.v8

import V8Debuggee
import org.jetbrains.debugger.BreakpointTarget
import org.jetbrains.debugger.DebugEventListener
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.StandaloneVmHelper
import org.jetbrains.debugger.StepAction
import org.jetbrains.debugger.Variable
import org.jetbrains.debugger.Vm
import org.jetbrains.debugger.values.IndexedVariablesConsumer
import org.jetbrains.debugger.values.ObjectValue
import org.jetbrains.v8.value.ObjectReference
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.jetbrains.wip.get
import org.junit.jupiter.api.Test
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.io.path.createDirectories
import kotlin.io.path.createTempDirectory
import kotlin.io.path.writeText

// The debugger support script, debuggerSupport.js, against Node.js 7.10.1.
class V8SupportTest {
  private val app = File.createTempFile("app", ".js").apply {
    deleteOnExit()
    writeText("""
      require('vm').runInThisContext('1\n//# sourceMappingURL=lib.js.map', {filename: 'lib.js'});
      function Point(x, y) { this.x = x; this.y = y; this.big = new Array(250).fill(7); }
      Point.prototype.norm = function () {
        var r = 1;
        debugger;
      };
      setTimeout(function () { new Point(3, 4).norm(); }, 10);
    """.trimIndent())
  }
  private val debuggees = ArrayList<V8Debuggee>()
  /**
   * The debug listener appends to it while the test reads it.
   */
  private val sourceMaps = CopyOnWriteArrayList<String?>()

  @AfterEach
  fun close() {
    debuggees.forEach { it.close() }
    // Clears the plugins path that the throwing-support test sets.
    System.clearProperty("idea.plugins.path")
  }

  /**
   * A breakpointLine of -1 means no breakpoint; otherwise it is set through executeOnStart, before
   * the VM runs.
   */
  private fun start(breakpointLine: Int = -1) = V8Debuggee(app).apply {
    debuggees += this
    connection.addDebugListener(object : DebugEventListener {
      override fun scriptAdded(vm: Vm, script: Script, sourceMapUrl: String?) { sourceMaps += sourceMapUrl }
    })
    if (breakpointLine != -1) connection.executeOnStart { it.breakpointManager.setBreakpoint(BreakpointTarget.ScriptName(app.path), breakpointLine) }
    open()
    nextPause()
  }

  /** `this` at the debugger statement. */
  private fun V8Debuggee.point(): ObjectReference {
    val frame = resume().topFrame as V8CallFrame
    assertEquals("Point.norm" to 4, frame.functionName to frame.line)
    return frame.receiverVariable.get()!!.value as ObjectReference
  }

  @Test
  fun `scripts, pauses and objects come by the support's events and requests`() {
    val debuggee = start()
    assertEquals("${app.name} (pid ${debuggee.process.pid()})", debuggee.vm.presentableName)
    val point = debuggee.point()
    assertTrue("lib.js.map" in sourceMaps)
    // The 250-element array is shown only by its class, #<Array>.
    assertEquals(listOf("x=3", "y=4", "big=#<Array>"), point.properties.get().map { "${it.name}=${it.value?.valueString}" })
    // An id that no script has gives null.
    assertNull(debuggee.vm.scriptManager.getOrLoadScript(Int.MAX_VALUE).get())
  }

  @Test
  fun `indexed properties of a large array come in buckets`() {
    val big = start().point().properties.get().single { it.name == "big" }.value as ObjectValue
    val received = ArrayList<Any>()
    val consumer = object : IndexedVariablesConsumer() {
      override fun consumeRanges(ranges: IntArray?, groupSize: Int) { received.add(listOf(groupSize) + ranges!!.toList()) }
      override fun consumeVariables(variables: List<Variable>) { variables.mapTo(received) { "${it.name}=${it.value?.valueString}" } }
    }
    // Range 0 to -1 with bucket size 100 over 250 elements gives ranges instead of values: group
    // size 100, then the bounds 0-100, 100-200 and 200-250.
    big.getIndexedProperties(0, -1, 100, consumer, null).get()
    // Five elements fit under the bucket size, so they come as variables.
    big.getIndexedProperties(245, 250, 100, consumer, null).get()
    assertEquals(listOf(listOf(100, 0, 100, 100, 200, 200, 250)) + (245 until 250).map { "$it=7" }, received)
  }

  @Test
  fun `a support script that throws leaves the standard protocol, which lists the scripts`() {
    val plugins = createTempDirectory()
    // Replaces the support script with one that throws, under a temporary plugins path.
    plugins.resolve("JavaScriptDebugger/sdk/v8/backend/src").createDirectories().resolve("debuggerSupport.js").writeText("throw new Error('no')")
    System.setProperty("idea.plugins.path", plugins.toString())
    val vm = start().vm
    val scripts = ArrayList<String>().also { list -> vm.scriptManager.forEachScript { list += it.url.path; true } }
    // The VM falls back to the standard protocol, which still lists Node's own events.js.
    assertTrue(!vm.hasJbDebuggerSupport && "events.js" in scripts)
  }

  @Test
  fun `a pause at a removed breakpoint resumes`() {
    val debuggee = start(breakpointLine = 3)
    val vm = debuggee.vm
    // the pause at the breakpoint stays unread while it is removed
    val channel = (vm.attachStateManager as StandaloneVmHelper).channelIfActive!!
    channel.config().isAutoRead = false
    vm.suspendContextManager.continueVm(StepAction.CONTINUE)
    // Gives the VM time to hit the breakpoint before it is removed.
    Thread.sleep(1000)
    vm.breakpointManager.remove(vm.breakpointManager.getBreakpoints().single())
    channel.config().isAutoRead = true
    assertEquals(4, (debuggee.nextPause().topFrame as V8CallFrame).line)
  }
}
