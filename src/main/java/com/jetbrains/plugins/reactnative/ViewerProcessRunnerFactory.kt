/*
 * Supplies run consoles as standard console views in viewer mode; the process handler argument is
 * not passed on to the console.
 */
package com.jetbrains.plugins.reactnative

import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.project.Project

internal object ViewerProcessRunnerFactory : ProcessRunnerFactory {
    override fun createConsoleView(project: Project, processHandler: ProcessHandler): ConsoleView {
        return ConsoleViewImpl(project, true)
    }


}
