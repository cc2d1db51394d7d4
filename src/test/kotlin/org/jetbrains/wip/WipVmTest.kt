/*
 * Checks WipVm against a real node process for each test, through WipSession. The first pause is
 * the break on start from --inspect-brk, so most tests resume once to reach their own debugger
 * statement and then assert on each following pause in order. Lines given to and reported by the
 * VM are 0-based, as the breakpoint and stepping tests show.
 */
package org.jetbrains.wip

import com.google.gson.JsonParser
import com.intellij.openapi.progress.ProgressManager
import com.intellij.xdebugger.frame.XValueNodeRecorder
import org.jetbrains.debugger.BreakpointTarget
import org.jetbrains.debugger.StepAction
import org.jetbrains.debugger.values.FunctionValue
import org.jetbrains.wip.protocol.WipRequest
import org.jetbrains.debugger.Script
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import javax.swing.ImageIcon

class WipVmTest {
  /**
   * Copies the scripts the manager knows at this moment, so later loads or drops do not change the
   * returned list.
   */
  private fun scripts(vm: WipVm) = ArrayList<Script>().also { list -> vm.scriptManager.forEachScript { list.add(it) } }

  @Test
  fun `scripts are added with their source and dropped with their context`() {
    WipSession(NodeInspector("main.js" to "const x = 1\nconsole.log(x)")).use { s ->
      val context = s.pause()
      assertTrue(context.isBreakOnStart)
      val main = scripts(s.vm).single { it.url.toExternalForm() == s.node.url("main.js") }
      assertTrue(s.vm.scriptManager.getSource(main).get().contains("const x = 1"))
      assertEquals(main, s.vm.scriptManager.getScript(context.topFrame!!))
      // A new WipScript built from a copied id string must equal main, so equality does not rest
      // on the identity of the id string.
      assertEquals(main, WipScript(String((main as WipScript).id.toCharArray()), 0, Script.Type.NORMAL, main.url, 0, 0, 0, s.vm))
      s.resume()
      // After resume the script runs to its end, and the sleep gives the VM time to report its
      // context gone before the check.
      Thread.sleep(500)
      assertFalse(scripts(s.vm).contains(main))
    }
  }

  @Test
  fun `breakpoints resolve in loaded and later loaded scripts, are reported hit, and break on a first statement`() {
    val main = "const lib = require('./lib.js')\nlib.f()\nlib.f()\nrequire('vm').runInThisContext('1\\n//# sourceMappingURL=a.map')"
    WipSession(NodeInspector("main.js" to main, "lib.js" to "exports.f = function () {\n  return 1\n}")).use { s ->
      s.pause()
      val manager = s.vm.breakpointManager
      // main.js is already loaded at the break on start, so this breakpoint resolves at once.
      val inMain = manager.setBreakpoint(BreakpointTarget.ScriptName(s.node.url("main.js")), 2).get() as WipBreakpoint
      assertTrue(inMain.isResolved)
      // lib.js is not yet required, so this breakpoint stays unresolved until that script loads.
      val inLib = manager.setBreakpoint(BreakpointTarget.RegExp("lib\\.js$"), 1).get() as WipBreakpoint
      assertFalse(inLib.isResolved)
      s.resume()
      val context = s.pause()
      assertTrue(inLib.isResolved)
      assertEquals(listOf(inLib), context.breakpointsHit)
      // Removed so that the second lib.f() call runs through and the next stop is inMain.
      manager.remove(inLib).get()
      s.resume()
      assertEquals(listOf(inMain), s.pause().breakpointsHit)
      manager.setBreakOnFirstStatement()
      s.resume()
      assertTrue(manager.isBreakOnFirstStatement(s.pause()))
    }
  }

  @Test
  fun `a pause shows frames, scopes, properties, this, the return value, an array preview, async frames and exception data`() {
    WipSession(NodeInspector("main.js" to """
      function show(obj, arr) {
        const local = 5
        debugger
        return local + 1
      }
      show.call({me: 1}, {a: 1, f: function g() {}}, [1, 2, 3])
      async function later() {
        await null
        debugger
        try { throw new Error('boom') } catch (e) {}
      }
      later()
      """)).use { s ->
      s.pause()
      s.resume()
      var context = s.pause()
      val frame = context.topFrame!!
      assertEquals("show", frame.functionName)
      assertEquals(5, context.frames.get()[1].line)
      val local = frame.variableScopes.first() as WipDeclarativeScope
      val variables = local.childrenManager.get().get().associateBy { it.name }
      assertEquals("5", variables.getValue("local").value!!.valueString)
      val obj = variables.getValue("obj").value as WipObject
      val properties = obj.properties.get().associateBy { it.name }
      assertEquals("1", properties.getValue("a").value!!.valueString)
      assertTrue(properties.containsKey("[[Prototype]]"))
      assertEquals(5, (properties.getValue("f").value as FunctionValue).resolve().get().openParenLine)
      val node = XValueNodeRecorder()
      assertTrue((variables.getValue("arr").value as WipArray).computePresentation(node, ImageIcon()))
      assertEquals("Array(3) [1,\n2,\n3]", node.text)
      assertEquals("me", (frame.receiverVariable.get()!!.value as WipObject).properties.get().first().name)
      s.resume(StepAction.OVER)
      s.pause()
      // The first step moves from debugger to the return line. The second stops at the function's
      // exit, where the return value 5 + 1 = 6 is known.
      s.resume(StepAction.OVER)
      assertEquals("6", s.pause().topFrame!!.returnValue!!.value!!.valueString)
      s.resume()
      context = s.pause()
      assertTrue(context.frames.get().any { it.isFromAsyncStack })
      // A raw protocol request sets pause on exceptions to all, so the caught Error in later()
      // still pauses.
      s.vm.commandProcessor.send(object : WipRequest<Unit>("Debugger.setPauseOnExceptions") { init { writeString("state", "all") } }).get()
      s.resume()
      assertTrue(s.pause().exceptionData!!.exceptionMessage!!.startsWith("Error: boom"))
    }
  }

  @Test
  fun `evaluation on a frame, globally and with a named value, and a throw is reported as thrown`() {
    WipSession(NodeInspector("main.js" to "function f(a) {\n  debugger\n}\nf({n: 2})")).use { s ->
      s.pause()
      // Leaves the break on start for the debugger in f, where a is {n: 2}.
      s.resume()
      val frame = s.pause().topFrame!!
      val context = frame.evaluateContext!!
      assertEquals("3", context.evaluate("a.n + 1").get().value.valueString)
      assertEquals("6", s.vm.evaluateContext!!.evaluate("2 * 3").get().value.valueString)
      val a = (frame.variableScopes.first() as WipDeclarativeScope).childrenManager.get().get().single { it.name == "a" }.value!!
      // it is bound to the same object as a, so this gives 2 * 2 = 4.
      assertEquals("4", context.evaluate("it.n * a.n", mapOf("it" to a)).get().value.valueString)
      // An unknown name still resolves the promise, with wasThrown set, rather than failing it.
      val thrown = context.evaluate("missing.x").get()
      assertTrue(thrown.wasThrown)
      assertTrue(thrown.value.valueString!!.startsWith("ReferenceError"))
    }
  }

  @Test
  fun `a variable set in a scope stays after its reload and a set return value reaches the caller`() {
    WipSession(NodeInspector("main.js" to "function f() {\n  let x = 1\n  debugger\n  return x\n}\nconst r = f()\ndebugger")).use { s ->
      s.pause()
      s.resume()
      val frame = s.pause().topFrame!!
      val scope = frame.variableScopes.first() as WipDeclarativeScope
      val x = scope.childrenManager.get().get().single { it.name == "x" }
      // The text is evaluated in the frame, so x becomes 42, and the children read again show the
      // new value.
      x.valueModifier!!.setValue(x, "41 + 1", frame.evaluateContext!!).get()
      assertEquals("42", scope.childrenManager.get().get().single { it.name == "x" }.value!!.valueString)
      s.resume(StepAction.OVER)
      s.pause()
      // Two steps over reach f's exit, where the return value is the 42 set above.
      s.resume(StepAction.OVER)
      val atReturn = s.pause().topFrame!!
      val returnValue = atReturn.returnValue!!
      assertEquals("42", returnValue.value!!.valueString)
      returnValue.valueModifier!!.setValue(returnValue, "99", atReturn.evaluateContext!!).get()
      s.resume()
      // r holds 99, so the set return value replaced the one f would have given.
      assertEquals("99", s.pause().topFrame!!.evaluateContext!!.evaluate("r").get().value.valueString)
    }
  }

  @Test
  fun `a live edit replaces a function and an edit that does not compile is refused`() {
    WipSession(NodeInspector("main.js" to "const lib = require('./lib.js')\ndebugger", "lib.js" to "exports.g = function () { return 1 }")).use { s ->
      s.pause()
      s.resume()
      val frame = s.pause().topFrame!!
      val lib = scripts(s.vm).single { it.url.toExternalForm() == s.node.url("lib.js") }
      val manager = s.vm.scriptManager
      // The lib object required before the edit now runs the new body.
      manager.setSourceOnRemote(lib, "exports.g = function () { return 2 }").get()
      assertEquals("2", frame.evaluateContext!!.evaluate("lib.g()").get().value.valueString)
      // The extra brace keeps the source from compiling, so the promise fails with a SyntaxError
      // message and g keeps returning 2.
      val error = assertThrows<RuntimeException> { manager.setSourceOnRemote(lib, "exports.g = function () { return }}").get() }
      assertTrue(error.message!!.contains("SyntaxError"))
      assertEquals("2", frame.evaluateContext!!.evaluate("lib.g()").get().value.valueString)
    }
  }

  @Test
  fun `resume and steps move through the calls`() {
    WipSession(NodeInspector("main.js" to "function inner() {\n  return 1\n}\nfunction outer() {\n  debugger\n  inner()\n  return 2\n}\nouter()")).use { s ->
      s.pause()
      s.resume()
      assertEquals(4, s.pause().topFrame!!.line)
      s.resume(StepAction.OVER)
      assertEquals(5, s.pause().topFrame!!.line)
      s.resume(StepAction.IN)
      assertEquals("inner", s.pause().topFrame!!.functionName)
      s.resume(StepAction.OUT)
      assertEquals("outer", s.pause().topFrame!!.functionName)
    }
  }

  @Test
  fun `a heap snapshot is written to a file with its progress`() {
    WipSession(NodeInspector("main.js" to "const kept = {name: 'x'}")).use { s ->
      s.pause()
      val file = s.node.dir.resolve("heap.heapsnapshot").toFile()
      // Taken at the break on start; the test expects null from a successful call and a JSON file
      // with a snapshot key.
      assertNull(WipV8ProfilingHelper(s.vm).takeHeapSnapShot(file))
      assertTrue(JsonParser.parseString(file.readText()).asJsonObject.has("snapshot"))
      assertTrue(ProgressManager.texts.contains("V8 heap snapshot recorded"))
    }
  }
}
