// Stand-in for the host IDE's run manager: a project's run configurations and the selected one, kept in memory.
package com.intellij.execution

import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.impl.RunManagerImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key

abstract class RunManager {
  companion object {
    private val KEY = Key.create<RunManager>("RunManager")
    @JvmStatic fun getInstance(project: Project): RunManager = project.putUserDataIfAbsent(KEY, RunManagerImpl(project))
  }
}

class RunnerAndConfigurationSettings(val configuration: RunConfiguration) {
  var isTemporary = false
}
