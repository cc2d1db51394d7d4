package com.jetbrains.plugins.reactnative

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter
import com.intellij.javascript.nodejs.util.NodePackage
import com.intellij.openapi.project.Project

/**
 * The packager settings as the IDE stores them for the project.
 */
class ReactNativePackagerState {
  var scripts: List<String> = emptyList()
  var arguments: String? = null
  var nodePath: String? = null
  var reactNativePackagePath: String? = null
  var workingDirectory: String? = null
  var envs: Map<String, String> = emptyMap()
  /**
   * Parent environment variables are passed unless this is turned off.
   */
  var passParentEnv: Boolean = true
}

/**
 * The react-native package installed in the project's node_modules, or null.
 */
fun findReactNativePackage(project: Project, interpreter: NodeJsInterpreter?): NodePackage? {
  val basePath = project.basePath ?: return null
  // Null when the project has no base path or nothing valid is installed there.
  return NodePackage("$basePath/node_modules/react-native").takeIf { it.isValid }
}
