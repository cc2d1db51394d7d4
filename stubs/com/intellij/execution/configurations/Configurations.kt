// Stand-in for the host IDE's run-configuration API: keeps what is set, runs nothing by itself; and its command line, a real OS process.
package com.intellij.execution.configurations

import com.intellij.execution.ExecutionException
import com.intellij.execution.Executor
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.application.PluginDescriptor
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import org.jdom.Element
import java.io.File
import java.io.IOException

interface RunProfileState

interface RunProfile {
  fun getState(executor: Executor, environment: ExecutionEnvironment): RunProfileState?
}

interface RunConfiguration : RunProfile {
  val factory: ConfigurationFactory
  var name: String
}

interface WrappingRunConfiguration<T : RunConfiguration> {
  val peer: T

  companion object {
    @JvmStatic fun unwrapRunProfile(profile: RunProfile): RunProfile = (profile as? WrappingRunConfiguration<*>)?.peer ?: profile
  }
}

interface ConfigurationType

class RuntimeConfigurationException(message: String?) : Exception(message)

open class ConfigurationFactory(id: String, private val configurationClass: String) {
  /**
   * Builds the configuration by reflection from the class named in the plugin descriptor, while in
   * IntelliJ this method is abstract and each factory creates its own configuration.
   */
  fun createTemplateConfiguration(project: Project): RunProfile =
    Class.forName(configurationClass).getConstructor(Project::class.java, ConfigurationFactory::class.java).newInstance(project, this) as RunProfile

  companion object {
    fun find(id: String): ConfigurationFactory =
      ConfigurationFactory(id, PluginDescriptor.elements("configurationType").first { it.getAttributeValue("id") == id }.getAttributeValue("configurationClass"))
  }
}

abstract class LocatableConfigurationBase<T>(val project: Project, val factory: ConfigurationFactory) : UserDataHolderBase(), RunProfile {
  abstract fun getConfigurationEditor(): SettingsEditor<*>
  open fun checkConfiguration() {}
  /**
   * Writes nothing, unlike IntelliJ's run configurations, which store their options in the
   * element.
   */
  open fun writeExternal(element: Element) {}
  open fun readExternal(element: Element) {}
}

open class GeneralCommandLine(var exePath: String) {
  val parametersList = ArrayList<String>()
  constructor(exePath: String, vararg parameters: String) : this(exePath) { parametersList += parameters }
  var workDirectory: File? = null
  val environment = LinkedHashMap<String, String>()
  var isPassParentEnvironment = true

  fun createProcess(): Process {
    val builder = ProcessBuilder(listOf(exePath) + parametersList).directory(workDirectory)
    if (!isPassParentEnvironment) builder.environment().clear()
    builder.environment().putAll(environment)
    return try { builder.start() } catch (e: IOException) { throw ExecutionException(e.message, e) }
  }
}
