// Stand-in for the host IDE's program runners: what runs a run profile, found through plugin.xml's <programRunner>; running a configuration is recorded.
package com.intellij.execution.runners

import com.intellij.execution.Executor
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.RunProfile
import com.intellij.openapi.application.PluginDescriptor
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

class ExecutionEnvironment(val executor: Executor, val project: Project, val runProfile: RunProfile)

interface ProgramRunner {
  fun getRunnerId(): String
  fun canRun(executorId: String, profile: RunProfile): Boolean
  fun execute(environment: ExecutionEnvironment)

  companion object {
    fun getRunner(executorId: String, profile: RunProfile): ProgramRunner? =
      PluginDescriptor.elements("programRunner").map { PluginDescriptor.instantiate(it.getAttributeValue("implementation")) as ProgramRunner }
        .firstOrNull { it.canRun(executorId, profile) }
  }
}

object ExecutionUtil {
  @JvmField val started = CopyOnWriteArrayList<String>()

  /**
   * Only records "executor id: configuration name" in started and launches nothing, whereas the
   * IDE's ExecutionUtil starts the configuration.
   */
  @JvmStatic fun runConfiguration(settings: RunnerAndConfigurationSettings, executor: Executor) { started += "${executor.id}: ${settings.configuration.name}" }
}
