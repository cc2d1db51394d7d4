/*
 * Stores the project's packager settings as persistent state and exposes them as typed properties
 * backed by a single ReactNativePackagerState. The interpreter, package and environment properties
 * convert between the stored strings or maps and IDE types on every access. When no package path
 * is saved, the package getter searches for one using the configured interpreter.
 */
package com.jetbrains.plugins.reactnative

import com.intellij.execution.configuration.EnvironmentVariablesData
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef
import com.intellij.javascript.nodejs.util.NodePackage
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable

@State(name = "ReactNativePackager")
class ReactNativePackagerConfiguration(val project: Project)
  : PersistentStateComponent<ReactNativePackagerState> {

  /**
   * Replaced as a whole by loadState, and every accessor below reads through whatever object is
   * current.
   */
  private var state = ReactNativePackagerState()

  override fun getState() = state

  override fun loadState(state: ReactNativePackagerState) {
    this.state = state
  }

  var scripts: List<String>
    get() = state.scripts
    set(s) {
      this.state.scripts = s
    }

  var arguments: String?
    get() = state.arguments
    set(s) {
      this.state.arguments = s
    }

  var nodeInterpreter: NodeJsInterpreterRef
    get() = NodeJsInterpreterRef.create(state.nodePath)
    set(interpreterRef) {
      // Only the reference name is stored; the getter rebuilds a reference from it on each read.
      state.nodePath = interpreterRef.referenceName
    }

  var reactNativePackage: NodePackage?
    get() {
      val reactNativePackagePath: String? = state.reactNativePackagePath
      return if (reactNativePackagePath != null) {
        NodePackage(reactNativePackagePath)
      }
      else {
        // The search runs inside a read action, and its result is not saved, so every read repeats
        // it until a path is set.
        ApplicationManager.getApplication().runReadAction(Computable {
          findReactNativePackage(project, nodeInterpreter.resolve(project))
        })
      }
    }
    set(nodePackage) {
      // Setting null clears the stored path, and later reads fall back to the search again.
      state.reactNativePackagePath = nodePackage?.systemIndependentPath
    }

  var workingDirectory: String?
    get() = state.workingDirectory
    set(workingDirectory) {
      state.workingDirectory = workingDirectory
    }

  var envData: EnvironmentVariablesData
    get() = EnvironmentVariablesData.create(state.envs, state.passParentEnv)
    set(envData) {
      // The environment is stored as its map plus the pass-parent flag, and the getter rebuilds
      // the data from both.
      state.envs = envData.envs
      state.passParentEnv = envData.isPassParentEnvs
    }

  companion object {
    fun getInstance(project: Project): ReactNativePackagerConfiguration {
      return project.getService(ReactNativePackagerConfiguration::class.java)
    }
  }
}
