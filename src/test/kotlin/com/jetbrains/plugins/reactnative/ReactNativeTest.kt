/*
 * Tests the React Native run configuration and packager support against a temporary project whose
 * node_modules holds a fake react-native CLI script. Configurations come from the "ReactNative"
 * factory template. The tests write them to JDOM elements and read them back, check them for
 * errors, and edit them through their settings editor. Packager tests store the packager arguments
 * in the project settings, then start the packager through the project's packager service on a
 * free port found for each test instance. Disposing the project after each test also ends any
 * packager still running.
 */
package com.jetbrains.plugins.reactnative

import com.intellij.execution.Executor
import com.intellij.execution.configuration.EnvironmentVariablesData
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.RuntimeConfigurationException
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.execution.ui.RunContentManager
import com.intellij.ide.browsers.BrowserFamily
import com.intellij.ide.browsers.WebBrowser
import com.intellij.ide.browsers.WebBrowserManager
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef
import com.intellij.javascript.nodejs.util.NodePackage
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import org.jdom.Element
import org.jdom.output.XMLOutputter
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.TimeUnit

// A fake react-native CLI: `start` echoes its environment and arguments, opens --port (8081) unless --no-port and
// prints a ready line unless --quiet; any other command only echoes.
private const val CLI = """const a = process.argv.slice(2), i = a.indexOf('--port')
console.log('REACT_DEBUGGER=' + process.env.REACT_DEBUGGER + ' ' + a.join(' '))
const ready = () => a.includes('--quiet') || console.log('Loading dependency graph, done.')
if (a[0] !== 'start') {}
else if (a.includes('--no-port')) { ready(); setInterval(() => {}, 1e9) }
else require('net').createServer().listen(i < 0 ? 8081 : +a[i + 1], ready)
"""

class ReactNativeTest {
  /**
   * JUnit injects a fresh directory per test before anything touches the lazy project, which
   * writes into it.
   */
  @TempDir lateinit var dir: File
  /**
   * Lazy so the files are written only after dir is injected. The package.json "start" script runs
   * the fake CLI with the start command, for tests that set the packager scripts to "start".
   */
  private val project by lazy {
    File(dir, "node_modules/react-native/local-cli").mkdirs()
    File(dir, "node_modules/react-native/package.json").writeText("""{"name": "react-native"}""")
    File(dir, "node_modules/react-native/local-cli/cli.js").writeText(CLI)
    File(dir, "package.json").writeText("""{"scripts": {"start": "node node_modules/react-native/local-cli/cli.js start"}}""")
    Project(dir.path)
  }
  /**
   * Binding port 0 makes the OS pick a free port, and the socket is closed at once so the fake CLI
   * can listen on that port later.
   */
  private val port = ServerSocket(0).use { it.localPort }
  /**
   * Lazy because it needs the project, which itself waits for dir.
   */
  private val packagerSettings by lazy { ReactNativePackagerConfiguration.getInstance(project) }
  /**
   * A getter, so each read builds a new NodePackage for the fake package inside dir.
   */
  private val reactNativePackage get() = NodePackage("${dir.path}/node_modules/react-native")

  /**
   * Each call returns a new template instance, so tests can write one configuration and read it
   * into another.
   */
  private fun configuration() =
    ConfigurationFactory.find("ReactNative").createTemplateConfiguration(project) as ReactNativeRunConfiguration

  /**
   * The arguments are stored in the settings before the start, and the configuration carries the
   * test's port. The !! fails the test if no packager is started, and startNotify begins reading
   * the process output that the ready future depends on.
   */
  private fun startPackager(arguments: String): PackagerState {
    packagerSettings.arguments = arguments
    return ReactNativePackager.getInstance(project).startPackager(configuration().apply { packagerPort = port })!!.also { it.processHandler.startNotify() }
  }

  /**
   * Returns the message of the exception checkConfiguration must throw, which here is a message
   * key such as "react.native.error.invalid".
   */
  private fun errorOf(configuration: ReactNativeRunConfiguration) =
    assertThrows(RuntimeConfigurationException::class.java) { configuration.checkConfiguration() }.message

  /**
   * Disposing the project also stops packagers started in the test.
   */
  @AfterEach fun dispose() = Disposer.dispose(project)

  @Test fun `settings are written, read back and checked`() {
    val configuration = configuration()
    // A default configuration writes only these four elements; unset fields write nothing.
    val defaults = Element("configuration").also(configuration::writeExternal)
    assertEquals(listOf("node-interpreter", "platform", "envs", "only-packager"), defaults.children.map { (it as Element).name })
    configuration.apply {
      workingDirectory = "/w"; nodePath = NodeJsInterpreterRef.create("/opt/node"); reactNativePackage = NodePackage("/p/react-native")
      runArguments = "--variant release"; envData = EnvironmentVariablesData.create(mapOf("A" to "1"), false); buildAndLaunch = false
      isHermesEngine = true; browserId = "chrome"; packagerHost = "h"; packagerPort = 9000
    }
    // The element name "c" does not matter when reading; only its children are read.
    val read = configuration().apply { readExternal(Element("c").also(configuration::writeExternal)) }
    assertEquals(listOf("/w", "/opt/node", "/p/react-native", "--variant release", mapOf("A" to "1"), false, false, true, "chrome", "h", 9000),
                 read.run { listOf(workingDirectory, nodePath.referenceName, reactNativePackage?.systemIndependentPath, runArguments, envData.envs,
                                   envData.isPassParentEnvs, buildAndLaunch, isHermesEngine, browserId, packagerHost, packagerPort) })
    // A browser with a path, so the browser check passes and the package check is what remains.
    WebBrowserManager.getInstance().browsers = listOf(WebBrowser("chrome", "Chrome", BrowserFamily.CHROME, "/usr/bin/chromium"))
    read.apply { reactNativePackage = this@ReactNativeTest.reactNativePackage; nodePath = NodeJsInterpreterRef.createProjectRef(); buildAndLaunch = true }
    // An unknown browser id does not make checkConfiguration fail.
    read.browserId = "unknown"
    read.checkConfiguration()
    // With no working directory set, the effective one falls back to the project directory.
    assertEquals(dir.path, configuration().effectiveWorkingDirectory)
  }

  @Test fun `checkConfiguration reports the browser path, a missing package and an invalid one`() {
    val configuration = configuration()
    // A Chrome browser with no path is reported first, before the package is checked.
    WebBrowserManager.getInstance().browsers = listOf(WebBrowser("chrome", "Chrome", BrowserFamily.CHROME, null))
    assertEquals("react.native.error.browser.path.empty", errorOf(configuration))
    WebBrowserManager.getInstance().browsers = listOf(WebBrowser("chrome", "Chrome", BrowserFamily.CHROME, "/usr/bin/chromium"))
    assertEquals("react.native.error.react.native.not.specified", errorOf(configuration))
    // A package path that does not exist gives the invalid-package error rather than the
    // not-specified one.
    configuration.reactNativePackage = NodePackage(File(dir, "missing").path)
    assertEquals("react.native.error.invalid", errorOf(configuration))
    // With build-and-launch off, the package is no longer checked, so the same configuration
    // passes.
    configuration.buildAndLaunch = false
    configuration.checkConfiguration()
  }

  @Test fun `the legacy only-packager field is read when build-and-launch is absent`() {
    // Builds an element from name/value pairs, reads it into a fresh configuration and returns
    // buildAndLaunch.
    fun read(vararg fields: Pair<String, String>) = configuration().apply {
      readExternal(Element("c").apply { fields.forEach { addContent(Element(it.first).setAttribute("value", it.second)) } })
    }.buildAndLaunch
    // The legacy only-packager="true" turns build-and-launch off.
    assertFalse(read("only-packager" to "true"))
    // Here only-packager is false, yet the result is false, so a present build-and-launch value
    // wins over the legacy field.
    assertFalse(read("only-packager" to "false", "build-and-launch" to "false"))
  }

  @Test fun `packager settings are kept as state`() {
    packagerSettings.apply { scripts = listOf("start"); arguments = "--port 1"; envData = EnvironmentVariablesData.create(mapOf("B" to "2"), false) }
    // The state splits envData into its map and its pass-parent flag.
    assertEquals(listOf(listOf("start"), "--port 1", mapOf("B" to "2"), false),
                 packagerSettings.getState().run { listOf(scripts, arguments, envs, passParentEnv) })
    // With nothing set, the package defaults to node_modules/react-native under the project
    // directory.
    assertEquals(reactNativePackage.systemIndependentPath, packagerSettings.reactNativePackage?.systemIndependentPath)
    packagerSettings.reactNativePackage = NodePackage("/other")
    assertEquals("/other", packagerSettings.reactNativePackage?.systemIndependentPath)
    // Loading an empty state resets the scripts to an empty list and the package back to the
    // project default.
    packagerSettings.loadState(ReactNativePackagerState())
    assertEquals(listOf<String>(), packagerSettings.scripts)
    assertEquals(reactNativePackage.systemIndependentPath, packagerSettings.reactNativePackage?.systemIndependentPath)
  }

  @Test fun `one packager per directory, ready by its output, reused while running, restarted after it ends`() {
    // With --no-port the fake CLI prints its ready line without listening, so readiness here can
    // only come from the output.
    val first = startPackager("--port $port --no-port")
    first.ready.get(20, TimeUnit.SECONDS)
    assertFalse(first.reused)
    // A fresh configuration, with no port set, still gets the running packager for this directory,
    // marked as reused.
    val second = ReactNativePackager.getInstance(project).startPackager(configuration())!!
    assertTrue(second.reused)
    assertSame(first.processHandler, second.processHandler)
    first.processHandler.destroyProcess()
    assertTrue(first.processHandler.waitFor(20_000))
    // Once the first process has ended, the next start launches a new process.
    val third = startPackager("--port $port --no-port")
    assertFalse(third.reused)
    assertNotSame(first.processHandler, third.processHandler)
    // Disposing the project ends the running packager.
    Disposer.dispose(project)
    assertTrue(third.processHandler.waitFor(20_000))
  }

  @Test fun `a packager that prints no ready line is ready once its port opens`() {
    // With --quiet there is no ready line, so readiness comes only from the port opening.
    startPackager("--port $port --quiet").ready.get(20, TimeUnit.SECONDS)
  }

  @Test fun `npm scripts run the packager in a terminal console`() {
    // The packager then runs through package.json's "start" script.
    packagerSettings.scripts = listOf("start")
    val packager = startPackager("--port $port")
    packager.ready.get(30, TimeUnit.SECONDS)
    assertSame(TerminalProcessRunnerFactory, packager.processHandler.getUserData(PROCESS_RUNNER_FACTORY))
  }

  @Test fun `the runner shows the packager and the build in run tabs`() {
    packagerSettings.arguments = "--port $port"
    val configuration = configuration().apply {
      reactNativePackage = this@ReactNativeTest.reactNativePackage; runArguments = "--variant debug"; packagerPort = port
    }
    val environment = ExecutionEnvironment(Executor("Run"), project, configuration)
    val runner = ProgramRunner.getRunner("Run", configuration)!!
    // The list is read before the runs and polled afterwards, so it must reflect tabs added later.
    val tabs = RunContentManager.getInstance(project).allDescriptors
    runner.execute(environment)
    // Running twice gives one packager tab and two build tabs, so the second run reuses the
    // packager.
    runner.execute(environment)
    val end = System.currentTimeMillis() + 30_000
    // Waits, for at most 30 seconds, until there are three tabs and both build processes have
    // ended.
    while (tabs.size < 3 || !tabs.drop(1).all { it.processHandler.isProcessTerminated }) {
      assertTrue(System.currentTimeMillis() < end, "run tabs: ${tabs.map { it.displayName }}")
      Thread.sleep(50)
    }
    assertEquals(listOf("React Native Packager", "React Native run-android", "React Native run-android"), tabs.map { it.displayName })
    // The fake CLI echoes the packager's environment and arguments: REACT_DEBUGGER is ":" and the
    // stored arguments follow start.
    assertTrue("REACT_DEBUGGER=: start --port $port\nLoading dependency graph, done." in tabs[0].executionConsole.text, tabs[0].executionConsole.text)
    // runArguments are passed after run-android.
    assertTrue("run-android --variant debug" in tabs[1].executionConsole.text, tabs[1].executionConsole.text)
    assertEquals("http://localhost:8081/debugger-ui", chromeDebugUrl("localhost", 8081).toExternalForm())
    // Node runs the package's local-cli/cli.js.
    assertEquals("${reactNativePackage.systemDependentPath}/local-cli/cli.js", reactNativePackageToNodeArgument(reactNativePackage))
  }

  @Test fun `the settings page applies the edited fields`() {
    val configuration = configuration().apply { browserId = "chrome" }
    configuration.getConfigurationEditor().apply {
      // createEditor builds the fields that resetEditorFrom and the edits below use.
      createEditor(); resetEditorFrom(configuration)
      runArguments.text = "--variant debug"; envs.text = "A=1;B=2"; hermesEngine.isSelected = true; packagerPort.text = "9000"
      applyEditorTo(configuration)
    }
    // The env text "A=1;B=2" becomes two env entries, node-interpreter defaults to "project", and
    // the packager port field is written as debug-port.
    assertEquals("""<c><node-interpreter value="project" /><platform value="ANDROID" /><run-arguments value="--variant debug" />""" +
                 """<envs><env name="A" value="1" /><env name="B" value="2" /></envs><only-packager /><hermes-engine value="true" />""" +
                 """<browser value="chrome" /><debug-port value="9000" /></c>""",
                 XMLOutputter().outputString(Element("c").also(configuration::writeExternal)))
  }
}
