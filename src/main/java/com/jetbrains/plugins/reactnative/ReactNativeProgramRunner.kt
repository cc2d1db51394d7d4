package com.jetbrains.plugins.reactnative

import com.intellij.execution.actions.StopProcessAction
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.execution.ui.RunContentManager
import com.intellij.execution.ui.actions.CloseAction
import com.intellij.javascript.debugger.JSDebuggerBundle
import com.intellij.javascript.nodejs.util.NodePackage
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.util.NlsSafe
import com.intellij.util.Url
import com.intellij.util.Urls
import icons.JavaScriptLanguageIcons
import java.awt.BorderLayout
import javax.swing.JPanel

/**
 * Shows a helper process such as the packager in its own run tab, with console actions plus stop
 * and close on a vertical toolbar.
 */
fun showHelperProcessRunContent(@NlsSafe header: String,
                                runHandler: ProcessHandler, environment: ExecutionEnvironment): ConsoleView {
  // Processes started without a recorded factory fall back to the viewer console.
  val processRunnerFactory = runHandler.getUserData(PROCESS_RUNNER_FACTORY) ?: ViewerProcessRunnerFactory
  val project = environment.project
  val consoleView = processRunnerFactory.createConsoleView(project, runHandler)
  val toolbarActions = DefaultActionGroup()
  val panel = JPanel(BorderLayout())
  panel.add(consoleView.component, BorderLayout.CENTER)
  val actionToolbar = ActionManager.getInstance().createActionToolbar("ReactNativeRunner", toolbarActions, false)
  actionToolbar.setTargetComponent(consoleView.component)
  panel.add(actionToolbar.component, BorderLayout.WEST)
  val runDescriptor = RunContentDescriptor(consoleView, runHandler, panel, header, JavaScriptLanguageIcons.Logos.Jsx_16)
  val consoleActions = consoleView.createConsoleActions()
  toolbarActions.addAll(*consoleActions)
  // The stop action targets this helper process specifically, independent of the run tab's
  // selected process.
  val stopAction = StopProcessAction(JSDebuggerBundle.message("react.native.runner.action.stop.text"), null, runHandler)
  toolbarActions.add(stopAction)
  val closeAction = CloseAction(environment.executor, runDescriptor, environment.project)
  toolbarActions.add(closeAction)
  // Attached before the tab is shown so output produced early is not lost.
  consoleView.attachToProcess(runHandler)
  RunContentManager.getInstance(environment.project).showRunContent(environment.executor, runDescriptor)
  return consoleView
}

fun chromeDebugUrl(packagerHost: String, packagerPort: Int): Url {
  return Urls.newHttpUrl("$packagerHost:${Integer.toString(packagerPort, 10)}", "/debugger-ui")
}

/**
 * For the react-native package itself node runs its local-cli/cli.js entry; any other package path
 * is used as given. The separator is always "/" even on systems whose path uses another.
 */
fun reactNativePackageToNodeArgument(reactNativePackage: NodePackage) =
  reactNativePackage.systemDependentPath +
  (if (reactNativePackage.nameMatches("react-native")) "/local-cli/cli.js" else "")
