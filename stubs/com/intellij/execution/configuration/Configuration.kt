// Stand-in for the host IDE's run-configuration helpers: a state that runs nothing, environment variables kept as settings (`<envs pass-parent-envs="false"><env name value/></envs>`).
package com.intellij.execution.configuration

import com.intellij.execution.configurations.RunProfileState
import org.jdom.Element

/**
 * Has no execute here, since this RunProfileState declares none; IntelliJ's
 * EmptyRunProfileState.execute returns null.
 */
class EmptyRunProfileState private constructor() : RunProfileState {
  companion object {
    @JvmField val INSTANCE = EmptyRunProfileState()
  }
}

class EnvironmentVariablesData private constructor(val envs: Map<String, String>, val isPassParentEnvs: Boolean) {
  fun writeExternal(parent: Element) {
    val element = Element("envs")
    envs.forEach { (name, value) -> element.addContent(Element("env").setAttribute("name", name).setAttribute("value", value)) }
    if (!isPassParentEnvs) element.setAttribute("pass-parent-envs", "false")
    parent.addContent(element)
  }

  companion object {
    @JvmField val DEFAULT = EnvironmentVariablesData(emptyMap(), true)

    @JvmStatic fun create(envs: Map<String, String>, passParentEnvs: Boolean) = EnvironmentVariablesData(LinkedHashMap(envs), passParentEnvs)

    @JvmStatic fun readExternal(parent: Element): EnvironmentVariablesData {
      val element = parent.getChild("envs") ?: return DEFAULT
      val envs = element.getChildren("env").filterIsInstance<Element>().associate { it.getAttributeValue("name") to it.getAttributeValue("value") }
      return create(envs, element.getAttributeValue("pass-parent-envs") != "false")
    }
  }
}
