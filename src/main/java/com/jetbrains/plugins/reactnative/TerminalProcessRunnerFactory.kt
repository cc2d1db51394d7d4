/*
 * Supplies run consoles as terminal emulator views, so output from the given process handler is
 * shown inside an embedded terminal.
 */
package com.jetbrains.plugins.reactnative

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.project.Project
import com.intellij.terminal.TerminalExecutionConsole

internal object TerminalProcessRunnerFactory : ProcessRunnerFactory {
    override fun createConsoleView(project: Project, processHandler: ProcessHandler): ConsoleView {
        return TerminalExecutionConsole(project, processHandler)
    }

}
