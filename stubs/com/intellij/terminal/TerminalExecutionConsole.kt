// Stand-in for the host IDE's terminal console: records like the text console; the process is attached through attachToProcess.
package com.intellij.terminal

import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.project.Project

/**
 * processHandler is ignored here, unlike the IDE's console, which attaches a given handler.
 */
class TerminalExecutionConsole(project: Project, processHandler: ProcessHandler?) : ConsoleViewImpl(project, false)
