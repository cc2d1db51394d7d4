// Stand-in for the host IDE's run manager: keeps the added configurations and the selected one.
package com.intellij.execution.impl

import com.intellij.execution.RunManager
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.ConfigurationType
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

class RunManagerImpl(private val project: Project) : RunManager() {
  val allSettings = CopyOnWriteArrayList<RunnerAndConfigurationSettings>()
  @Volatile var selectedConfiguration: RunnerAndConfigurationSettings? = null

  fun getConfigurationSettingsList(type: ConfigurationType) = allSettings.filter { it.configuration.factory == type }
  fun findSettings(configuration: RunConfiguration) = allSettings.firstOrNull { it.configuration === configuration }
  fun addConfiguration(settings: RunnerAndConfigurationSettings) { allSettings += settings }

  fun createConfiguration(name: String, factory: ConfigurationFactory) =
    RunnerAndConfigurationSettings((factory.createTemplateConfiguration(project) as RunConfiguration).also { it.name = name })
}
