/*
 * Holds the settings of a React Native run configuration (browser, packager host and port, Node
 * interpreter, react-native package, platform, arguments, environment and flags), checks them and
 * stores them as custom XML fields. Saving writes only some values when they differ from their
 * defaults, and loading fills in or keeps defaults for absent fields. getState returns an empty
 * run profile state, so this class starts no process itself. A blank working directory is resolved
 * to the project base path through findEffectiveWorkingDirectory.
 */
package com.jetbrains.plugins.reactnative

import com.intellij.execution.Executor
import com.intellij.execution.configuration.EmptyRunProfileState
import com.intellij.execution.configuration.EnvironmentVariablesData
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.LocatableConfigurationBase
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.configurations.RuntimeConfigurationException
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.ide.browsers.BrowserFamily
import com.intellij.ide.browsers.WebBrowser
import com.intellij.ide.browsers.WebBrowserManager
import com.intellij.javascript.JSRunProfileWithCompileBeforeLaunchOption
import com.intellij.javascript.debugger.JSDebuggerBundle
import com.intellij.javascript.nodejs.interpreter.NodeInterpreterUtil
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef
import com.intellij.javascript.nodejs.util.NodePackage
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.JDOMExternalizerUtil
import com.intellij.openapi.util.text.StringUtil
import org.jdom.Element

/**
 * Defaults for the packager address; writeExternal omits host and port when they equal these, and
 * readExternal restores them when the tags are absent.
 */
private const val DEFAULT_DEBUG_HOST = "localhost"
private const val DEFAULT_DEBUG_PORT = 8081

/**
 * Keys of the custom fields; ONLY_START_PACKAGER is consulted on load only when BUILD_AND_LAUNCH
 * is absent.
 */
private const val NODE_INTERPRETER_TAG = "node-interpreter"
private const val WORKING_DIR_TAG = "working-dir"
private const val REACT_NATIVE_TAG = "react-native"
private const val PLATFORM_TAG = "platform"
private const val BROWSER_TAG = "browser"
private const val DEBUG_HOST_TAG = "debug-host"
private const val DEBUG_PORT_TAG = "debug-port"
private const val RUN_ARGUMENTS_TAG = "run-arguments"
private const val ONLY_START_PACKAGER = "only-packager"
private const val BUILD_AND_LAUNCH = "build-and-launch"
private const val HERMES_ENGINE = "hermes-engine"

class ReactNativeRunConfiguration(project: Project, factory: ConfigurationFactory) :
  LocatableConfigurationBase<Element>(project, factory), JSRunProfileWithCompileBeforeLaunchOption {

  /**
   * Null, or an id no browser matches, makes getBrowser fall back to the first Chrome-family
   * browser.
   */
  var browserId: String? = null
  var packagerHost: String = DEFAULT_DEBUG_HOST
  var packagerPort: Int = DEFAULT_DEBUG_PORT
  var reactNativePackage: NodePackage? = null

  /**
   * Saved by its referenceName and rebuilt from that name on load.
   */
  var nodePath: NodeJsInterpreterRef = NodeJsInterpreterRef.createProjectRef()

  /**
   * Empty means "use the project base path"; an empty value is not saved.
   */
  var workingDirectory: String = ""
  var buildAndLaunch: Boolean = true
  var isHermesEngine: Boolean = false

  var platform: ReactNativePlatform = ReactNativePlatform.ANDROID
  var runArguments: String = ""

  var envData: EnvironmentVariablesData = EnvironmentVariablesData.DEFAULT

  /**
   * For example, an empty workingDirectory in a project based at /home/app yields "/home/app".
   */
  val effectiveWorkingDirectory: String
    get() {
      return if (workingDirectory.isEmpty()) findWorkingDirectory() else workingDirectory
    }

  fun findWorkingDirectory(): String {
    return findEffectiveWorkingDirectory(null, project)
  }

  override fun getConfigurationEditor(): ReactNativeConfigurationEditor {
    return ReactNativeConfigurationEditor(project)
  }

  override fun getState(executor: Executor, environment: ExecutionEnvironment): RunProfileState {
    return EmptyRunProfileState.INSTANCE
  }

  /**
   * The browser path is checked on every call, while the interpreter and react-native package are
   * checked only when buildAndLaunch is set. A null package or an empty path reports "not
   * specified", and a non-empty but invalid package reports "invalid".
   */
  override fun checkConfiguration() {
    super.checkConfiguration()
    val browser = getBrowser()
    if (browser.path == null) {
      throw RuntimeConfigurationException(JSDebuggerBundle.message("react.native.error.browser.path.empty"))
    }
    if (buildAndLaunch) {
      NodeInterpreterUtil.checkForRunConfiguration(nodePath.resolve(project))
      val path = reactNativePackage
      if (path != null && !path.systemDependentPath.isEmpty()) {
        if (!path.isValid) {
          throw RuntimeConfigurationException(JSDebuggerBundle.message("react.native.error.invalid"))
        }
      }
      else {
        throw RuntimeConfigurationException(JSDebuggerBundle.message("react.native.error.react.native.not.specified"))
      }
    }
  }

  override fun writeExternal(element: Element) {
    super.writeExternal(element)

    // Empty strings and default values are skipped, so a configuration left at its defaults writes
    // only the interpreter, platform and environment fields.
    if (!workingDirectory.isEmpty()) {
      JDOMExternalizerUtil.writeCustomField(element, WORKING_DIR_TAG, workingDirectory)
    }
    JDOMExternalizerUtil.writeCustomField(element, NODE_INTERPRETER_TAG, nodePath.referenceName)
    reactNativePackage?.let {
      JDOMExternalizerUtil.writeCustomField(element, REACT_NATIVE_TAG, it.systemIndependentPath)
    }
    JDOMExternalizerUtil.writeCustomField(element, PLATFORM_TAG, platform.name)
    if (!runArguments.isEmpty()) {
      JDOMExternalizerUtil.writeCustomField(element, RUN_ARGUMENTS_TAG, runArguments)
    }
    envData.writeExternal(element)
    JDOMExternalizerUtil.writeCustomField(element, ONLY_START_PACKAGER, null)
    // Only false is written; when the tag is absent, the loaded value stays at its current value,
    // which is true on a fresh instance.
    if (!buildAndLaunch) {
      JDOMExternalizerUtil.writeCustomField(element, BUILD_AND_LAUNCH, false.toString())
    }
    if (isHermesEngine) {
      JDOMExternalizerUtil.writeCustomField(element, HERMES_ENGINE, true.toString())
    }
    browserId?.let {
      JDOMExternalizerUtil.writeCustomField(element, BROWSER_TAG, it)
    }
    if (packagerHost != DEFAULT_DEBUG_HOST) {
      JDOMExternalizerUtil.writeCustomField(element, DEBUG_HOST_TAG, packagerHost)
    }
    if (packagerPort != DEFAULT_DEBUG_PORT) {
      JDOMExternalizerUtil.writeCustomField(element, DEBUG_PORT_TAG, packagerPort.toString())
    }
  }

  /**
   * Absent fields keep their current values, except envData, browserId, packagerHost and
   * packagerPort, which are always reassigned, with browserId becoming null.
   */
  override fun readExternal(element: Element) {
    super.readExternal(element)
    JDOMExternalizerUtil.readCustomField(element, WORKING_DIR_TAG)?.let {
      workingDirectory = it
    }
    JDOMExternalizerUtil.readCustomField(element, NODE_INTERPRETER_TAG)?.let {
      nodePath = NodeJsInterpreterRef.create(it)
    }
    JDOMExternalizerUtil.readCustomField(element, REACT_NATIVE_TAG)?.let {
      reactNativePackage = NodePackage(it)
    }
    JDOMExternalizerUtil.readCustomField(element, PLATFORM_TAG)?.let {
      // valueOf throws IllegalArgumentException for a name that is not a ReactNativePlatform
      // constant.
      platform = ReactNativePlatform.valueOf(it)
    }
    JDOMExternalizerUtil.readCustomField(element, RUN_ARGUMENTS_TAG)?.let {
      runArguments = it
    }
    envData = EnvironmentVariablesData.readExternal(element)

    val buildAndLaunchString = JDOMExternalizerUtil.readCustomField(element, BUILD_AND_LAUNCH)
    val onlyStartPackagerString = JDOMExternalizerUtil.readCustomField(element, ONLY_START_PACKAGER)

    // BUILD_AND_LAUNCH takes precedence; otherwise the only-packager value is inverted, so "true"
    // there gives buildAndLaunch false. toBoolean is true only for "true", ignoring case.
    if (buildAndLaunchString != null) {
      buildAndLaunch = buildAndLaunchString.toBoolean()
    }
    else if (onlyStartPackagerString != null) {
      buildAndLaunch = !onlyStartPackagerString.toBoolean()
    }
    val hermesEngineString = JDOMExternalizerUtil.readCustomField(element, HERMES_ENGINE)
    if (hermesEngineString != null) {
      isHermesEngine = hermesEngineString.toBoolean()
    }
    browserId = JDOMExternalizerUtil.readCustomField(element, BROWSER_TAG)
    packagerHost = JDOMExternalizerUtil.readCustomField(element, DEBUG_HOST_TAG) ?: DEFAULT_DEBUG_HOST
    // A non-numeric port string makes toInt throw NumberFormatException.
    packagerPort = JDOMExternalizerUtil.readCustomField(element, DEBUG_PORT_TAG)?.toInt() ?: DEFAULT_DEBUG_PORT
  }

  /**
   * Looks the browser up by browserId first, then takes the first Chrome-family browser; if
   * neither exists, the !! throws NullPointerException.
   */
  fun getBrowser(): WebBrowser {
    var browser: WebBrowser? = WebBrowserManager.getInstance().findBrowserById(browserId)
    if (browser == null) {
      browser = WebBrowserManager.getInstance().getFirstBrowser(BrowserFamily.CHROME)
    }
    return browser!!
  }
}

/**
 * Null or "" gives the project base path, or "" when that is null; any other value is returned
 * unchanged.
 */
fun findEffectiveWorkingDirectory(workingDir: String?, project: Project): String {
  if (workingDir.isNullOrEmpty()) {
    return StringUtil.notNullize(project.basePath)
  }
  return workingDir
}
