/*
 * Builds a React Native run configuration for the project folder in the first argument (or the
 * current one) with the remaining arguments as run arguments, then for rn-settings shows and edits
 * its settings page and round-trips its stored XML, for rn-packager-settings round-trips the
 * project's packager settings, and for rn-run runs it and prints every run tab's console. All
 * three jobs start from the same freshly created template configuration. check reports whether the
 * configuration passes its own validation.
 */
import com.intellij.execution.Executor
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.execution.ui.RunContentManager
import com.intellij.javascript.nodejs.util.NodePackage
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.jetbrains.plugins.reactnative.ReactNativePackagerConfiguration
import com.jetbrains.plugins.reactnative.ReactNativePlatform
import com.jetbrains.plugins.reactnative.ReactNativeRunConfiguration
import com.jetbrains.plugins.reactnative.chromeDebugUrl
import org.jdom.Element
import org.jdom.output.Format
import org.jdom.output.XMLOutputter
import java.io.File
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JTextField

/** The IDE's part for the React Native jobs: args are [project folder] then run or packager arguments. */
fun reactNativeJob(job: String, args: List<String>): Boolean {
  // Other jobs return false before any project is built.
  if (job !in listOf("rn-settings", "rn-packager-settings", "rn-run")) return false
  // canonicalPath turns "." or a relative folder into an absolute base path.
  val project = Project(File(args.firstOrNull() ?: ".").canonicalPath)
  val factory = ConfigurationFactory.find("ReactNative")
  val configuration = factory.createTemplateConfiguration(project) as ReactNativeRunConfiguration
  configuration.reactNativePackage = NodePackage("${project.basePath}/node_modules/react-native")
  // Arguments after the folder are joined with spaces: ["app", "--port", "8082"] gives "--port
  // 8082".
  configuration.runArguments = args.drop(1).joinToString(" ")
  when (job) {
    "rn-settings" -> {
      with(configuration.getConfigurationEditor()) {
        // Components are read pairwise as (label, field); with an odd count the last pair has one
        // element and its destructuring throws.
        val rows = createEditor().components.toList().chunked(2)
        // The form is filled from the configuration before printing, so the fields show its
        // values.
        resetEditorFrom(configuration)
        println("Settings page:")
        // A field that is neither text field nor combo box must be a check box, or the cast
        // throws.
        for ((label, field) in rows) println("  ${(label as JLabel).text}: " + when (field) {
          is JTextField -> field.text; is JComboBox<*> -> field.selectedItem; else -> (field as JCheckBox).isSelected })
        // trim keeps an empty argument line from becoming " --verbose".
        runArguments.text = "${runArguments.text} --verbose".trim()
        platform.selectedItem = ReactNativePlatform.ANDROID
        applyEditorTo(configuration)
        println("Typed ' --verbose' after the run arguments, chose platform ${platform.selectedItem}, applied")
      }
      // The stored XML is read into a fresh template, so the printout shows what survives storage.
      val element = Element("configuration").also(configuration::writeExternal)
      println("Stored settings:\n" + XMLOutputter(Format.getPrettyFormat()).outputString(element))
      val read = (factory.createTemplateConfiguration(project) as ReactNativeRunConfiguration).apply { readExternal(element) }
      println("Read back: package ${read.reactNativePackage?.systemIndependentPath}, run arguments '${read.runArguments}', " +
              "packager ${read.packagerHost}:${read.packagerPort}, working directory ${read.effectiveWorkingDirectory}")
      check(read)
    }
    "rn-packager-settings" -> {
      // The packager settings belong to the project; their state is taken and loaded into the
      // instance of a new project with the same base path.
      val settings = ReactNativePackagerConfiguration.getInstance(project)
      settings.arguments = configuration.runArguments
      val state = settings.getState()
      println("Packager: package ${settings.reactNativePackage?.systemIndependentPath}, stored arguments '${state.arguments}', scripts ${state.scripts}")
      val reopened = ReactNativePackagerConfiguration.getInstance(Project(project.basePath)).apply { loadState(state) }
      println("Reopened: arguments '${reopened.arguments}'")
    }
    "rn-run" -> {
      check(configuration)
      // getRunner's !! throws when no "Run" runner accepts the configuration.
      ProgramRunner.getRunner("Run", configuration)!!.execute(ExecutionEnvironment(Executor("Run"), project, configuration))
      val tabs = RunContentManager.getInstance(project).allDescriptors
      val end = System.currentTimeMillis() + 30_000
      // Waits at most 30 s, stopping early once a second run tab exists and its process has ended.
      while (System.currentTimeMillis() < end && (tabs.size < 2 || !tabs[1].processHandler.isProcessTerminated)) Thread.sleep(100)
      // The descriptors are copied before printing.
      for (tab in tabs.toList()) println("=== Run tab: ${tab.displayName} ===\n${tab.executionConsole.text.trimEnd()}")
      println("Debugger UI: ${chromeDebugUrl(configuration.packagerHost, configuration.packagerPort)}")
      Disposer.dispose(project)
    }
  }
  return true
}

/**
 * An exception from checkConfiguration prints its message; no exception, or one without message,
 * prints OK.
 */
private fun check(configuration: ReactNativeRunConfiguration) =
  println("Configuration check: " + (runCatching { configuration.checkConfiguration() }.exceptionOrNull()?.message ?: "OK"))
