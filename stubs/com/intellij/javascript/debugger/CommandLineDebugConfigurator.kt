// Stand-in for the JavaScript plug-in's debug configurator: what a debugger adds to a Node.js run's command line, and its console filter.
package com.intellij.javascript.debugger

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.javascript.nodejs.execution.NodeTargetRun
import java.util.function.UnaryOperator

interface CommandLineDebugConfigurator {
  fun afterBaseConfiguring(commandLine: GeneralCommandLine)
  fun afterBaseConfiguring(targetRun: NodeTargetRun)
  fun createMessagesFilter(): UnaryOperator<String> = UnaryOperator.identity()
}
