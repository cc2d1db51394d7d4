/*
 * Routes V8 debugger messages that answer no request to the code that handles them. Break and
 * exception events go through the vm's stored initial break event, so they wait until the vm is
 * bootstrapped. afterCompile and scriptCollected update the script manager directly, and
 * compileError is ignored. Every other event name goes to a protocol event map, whose
 * script-parsed and paused handlers are registered when the object is built.
 */
package org.jetbrains.v8

import com.intellij.openapi.diagnostic.debug
import org.jetbrains.debugger.StepAction
import org.jetbrains.rpc.LOG
import org.jetbrains.v8.protocol.IncomingMessage
import org.jetbrains.v8.protocol.PausedEventData
import org.jetbrains.v8.protocol.ProtocolResponseReader
import org.jetbrains.v8.protocol.ScriptParsedEventData
import org.jetbrains.v8.protocol.PROTOCOL_READER

class EventMap(private val vm: V8Vm) {
  private val eventMap = org.jetbrains.jsonProtocol.EventMap<ProtocolResponseReader>(PROTOCOL_READER)

  init {
    eventMap.add(ScriptParsedEventData.TYPE) { vm.scriptManager.addScript(it?.script()) }
    eventMap.add(PausedEventData.TYPE) {
      val breakpoints = it.breakpoints
      // A pause caused by exactly one breakpoint that the breakpoint manager reports as obsolete
      // is resumed at once; pauses with no breakpoint list, or with several breakpoints, are
      // always processed.
      if (breakpoints != null && breakpoints.size == 1 && vm.breakpointManager.isBreakpointObsolete(breakpoints.first())) {
        LOG.debug { "Continue, breakpoint ${breakpoints.first()} was removed" }
        vm.commandProcessor.send(ContinueMessage(StepAction.CONTINUE))
      }
      else {
        processBreakWithFrameInfo(null, null,
                                  PausedEventData.TYPE.methodName,
                                  it.frame(),
                                  breakpoints,
                                  it.objects,
                                  vm, it.frameCount())
      }
    }
  }

  fun handleResponseWithHandler(message: IncomingMessage) {
    // The non-null assertion holds for calls from acceptNonSequence, which forwards a message here
    // only when its event is not null.
    when (message.event()!!) {
      "break", "exception" -> {
        // Stored before the bootstrapped check, so a break that arrives before bootstrap stays
        // available to be taken later; compareAndSet makes sure it is processed at most once.
        vm.initialBreakEvent.set(message)

        // the break event cannot be processed until the vm is bootstrapped
        if (vm.bootstrapped) {
          // process only if the stored initial break event wasn't taken in the meantime
          if (vm.initialBreakEvent.compareAndSet(message, null)) {
            processBreak(message, vm)
          }
        }
      }

      "afterCompile" -> getScriptToAdd(message)?.let { vm.scriptManager.addScript(it, message.refs()) }

      "compileError" -> {
      }

      "scriptCollected" -> vm.scriptManager.scriptCollected(PROTOCOL_READER.readScriptCollected(message.body()!!).script().id())

      else -> eventMap.handleEvent(message.event()!!, message.body())
    }
  }
}
