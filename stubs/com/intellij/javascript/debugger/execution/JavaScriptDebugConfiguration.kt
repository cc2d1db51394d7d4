// Stand-in for the JavaScript plug-in's JavaScript Debug run configuration and its type: the URL of a page to debug.
package com.intellij.javascript.debugger.execution

import com.intellij.execution.Executor
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.ConfigurationType
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.project.Project

class JavaScriptDebugConfiguration(project: Project, override val factory: ConfigurationFactory) : RunConfiguration {
  override var name = ""
  var uri: String? = null

  fun setGeneratedName() { name = uri.orEmpty() }

  /**
   * Returns null, so running this configuration starts nothing, unlike the plug-in's, which opens
   * the page.
   */
  override fun getState(executor: Executor, environment: ExecutionEnvironment): RunProfileState? = null
}

class JavascriptDebugConfigurationType private constructor() : ConfigurationFactory("JavascriptDebugType", JavaScriptDebugConfiguration::class.java.name), ConfigurationType {
  val icon: javax.swing.Icon? get() = null

  companion object {
    private val instance = JavascriptDebugConfigurationType()
    @JvmStatic fun getTypeInstance() = instance
  }
}
