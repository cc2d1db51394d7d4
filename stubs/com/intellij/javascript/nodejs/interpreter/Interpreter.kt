// Stand-in for the host IDE's Node.js interpreter settings: a reference is a path, or "project" for the node found on PATH.
package com.intellij.javascript.nodejs.interpreter

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.RuntimeConfigurationException
import com.intellij.openapi.project.Project
import java.io.File

open class NodeJsInterpreter(val interpreterSystemDependentPath: String)

class NodeJsInterpreterRef private constructor(val referenceName: String) {
  fun resolve(project: Project): NodeJsInterpreter? = when {
    // The project reference looks only for an executable named node on PATH; the IDE uses the
    // interpreter set in project settings.
    referenceName == PROJECT_REF -> System.getenv("PATH").orEmpty().split(File.pathSeparator).map { File(it, "node") }
      .firstOrNull { it.canExecute() }?.let { NodeJsInterpreter(it.path) }
    referenceName.isBlank() -> null
    else -> NodeJsInterpreter(referenceName)
  }

  fun resolveNotNull(project: Project): NodeJsInterpreter = resolve(project) ?: throw ExecutionException("Node.js interpreter not found")

  companion object {
    private const val PROJECT_REF = "project"
    @JvmStatic fun create(referenceName: String?) = NodeJsInterpreterRef(referenceName ?: PROJECT_REF)
    @JvmStatic fun createProjectRef() = create(PROJECT_REF)
  }
}

object NodeInterpreterUtil {
  @JvmStatic fun checkForRunConfiguration(interpreter: NodeJsInterpreter?) {
    if (interpreter == null || !File(interpreter.interpreterSystemDependentPath).canExecute()) throw RuntimeConfigurationException("Node.js interpreter not found")
  }
}
