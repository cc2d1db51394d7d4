// Stand-in for the host IDE's run-configuration chooser: a popup that is only recorded; the user's choice is played by calling choose.
package com.intellij.execution.compound

import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.impl.RunManagerImpl
import com.intellij.openapi.project.Project
import com.intellij.ui.awt.RelativePoint

object ConfigurationSelectionUtil {
  @Volatile var shownPopup: ConfigurationPopup? = null

  @JvmStatic fun createPopup(project: Project, runManager: RunManagerImpl, configurations: List<RunConfiguration>,
                             onSelected: (List<RunConfiguration>, Executor?) -> Unit) = ConfigurationPopup(configurations, onSelected)
}

class ConfigurationPopup(val configurations: List<RunConfiguration>, private val onSelected: (List<RunConfiguration>, Executor?) -> Unit) {
  fun show(point: RelativePoint) { ConfigurationSelectionUtil.shownPopup = this }
  fun showInFocusCenter() { ConfigurationSelectionUtil.shownPopup = this }
  fun choose(index: Int) = onSelected(listOf(configurations[index]), null)
}
