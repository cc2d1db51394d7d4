/*
 * Edits a React Native run configuration through a two-column panel of labels and plain Swing
 * fields. resetEditorFrom copies each stored setting into its field as text or a selection, and
 * applyEditorTo parses the fields back. Empty text for the package and the browser stands for null
 * in both directions. Environment variables travel as one ';'-joined string.
 */
package com.jetbrains.plugins.reactnative

import com.intellij.execution.configuration.EnvironmentVariablesData
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef
import com.intellij.javascript.nodejs.util.NodePackage
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.project.Project
import java.awt.GridLayout
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField

/**
 * The settings page of a React Native run configuration.
 */
class ReactNativeConfigurationEditor(val project: Project) : SettingsEditor<ReactNativeRunConfiguration>() {
  val workingDirectory = JTextField()
  val interpreter = JTextField()
  val reactNativePackage = JTextField()
  val platform = JComboBox(ReactNativePlatform.values())
  val runArguments = JTextField()
  // NAME=value pairs separated by ';'
  val envs = JTextField()
  val passParentEnvs = JCheckBox()
  val buildAndLaunch = JCheckBox()
  val hermesEngine = JCheckBox()
  val browserId = JTextField()
  val packagerHost = JTextField()
  val packagerPort = JTextField()

  /**
   * GridLayout with zero rows adds rows as needed, and each pair adds its label and then its
   * field, so the two share one row.
   */
  override fun createEditor(): JComponent = JPanel(GridLayout(0, 2)).apply {
    listOf("Working directory" to workingDirectory, "Node interpreter" to interpreter, "React Native package" to reactNativePackage,
           "Platform" to platform, "Run arguments" to runArguments, "Environment variables" to envs,
           "Include parent environment variables" to passParentEnvs, "Build and launch" to buildAndLaunch, "Hermes engine" to hermesEngine,
           "Browser" to browserId, "Packager host" to packagerHost, "Packager port" to packagerPort).forEach { add(JLabel(it.first)); add(it.second) }
  }

  override fun resetEditorFrom(s: ReactNativeRunConfiguration) {
    workingDirectory.text = s.workingDirectory
    interpreter.text = s.nodePath.referenceName
    // A missing package shows as empty text, which applyEditorTo turns back into null.
    reactNativePackage.text = s.reactNativePackage?.systemIndependentPath.orEmpty()
    platform.selectedItem = s.platform
    runArguments.text = s.runArguments
    // Entries are joined in the map's order, so {A=1, B=2} becomes "A=1;B=2".
    envs.text = s.envData.envs.entries.joinToString(";") { "${it.key}=${it.value}" }
    passParentEnvs.isSelected = s.envData.isPassParentEnvs
    buildAndLaunch.isSelected = s.buildAndLaunch
    hermesEngine.isSelected = s.isHermesEngine
    browserId.text = s.browserId.orEmpty()
    packagerHost.text = s.packagerHost
    packagerPort.text = s.packagerPort.toString()
  }

  override fun applyEditorTo(s: ReactNativeRunConfiguration) {
    s.workingDirectory = workingDirectory.text
    s.nodePath = NodeJsInterpreterRef.create(interpreter.text)
    s.reactNativePackage = reactNativePackage.text.ifEmpty { null }?.let(::NodePackage)
    s.platform = platform.selectedItem as ReactNativePlatform
    s.runArguments = runArguments.text
    // Empty pieces from ";;" or a trailing ';' are dropped. Each piece splits at its first '=', so
    // "A=b=c" gives A to "b=c", and a repeated name keeps its last value.
    s.envData = EnvironmentVariablesData.create(
      envs.text.split(';').filter { it.isNotEmpty() }.associate { it.substringBefore('=') to it.substringAfter('=') }, passParentEnvs.isSelected)
    s.buildAndLaunch = buildAndLaunch.isSelected
    s.isHermesEngine = hermesEngine.isSelected
    s.browserId = browserId.text.ifEmpty { null }
    s.packagerHost = packagerHost.text
    // Text that is not an integer makes toInt throw NumberFormatException, after the earlier
    // settings have already been written.
    s.packagerPort = packagerPort.text.toInt()
  }
}
