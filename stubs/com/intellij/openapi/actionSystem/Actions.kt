// Stand-in for the host IDE's actions and toolbars: actions keep their text and do their work when performed; toolbars are empty panels.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JPanel

class Presentation {
  var isEnabled = true
  var text: String? = null
  var description: String? = null
  var icon: Icon? = null
}

class DataKey<T> private constructor(private val name: String) {
  companion object {
    @JvmStatic fun <T> create(name: String) = DataKey<T>(name)
  }
}

class AnActionEvent(val project: Project?, val presentation: Presentation = Presentation(), private val data: Map<DataKey<*>, Any> = emptyMap()) {
  @Suppress("UNCHECKED_CAST")
  fun <T> getData(key: DataKey<T>): T? = data[key] as T?
}

abstract class AnAction(val text: String? = null, val description: String? = null, val icon: Icon? = null) {
  val templatePresentation = Presentation()
  open fun update(e: AnActionEvent) {}
  abstract fun actionPerformed(e: AnActionEvent)
}

class DefaultActionGroup {
  val actions = ArrayList<AnAction>()
  fun add(action: AnAction) { actions += action }
  fun addAll(vararg actions: AnAction) { this.actions += actions }
}

class ActionToolbar {
  val component: JComponent = JPanel()
  fun setTargetComponent(component: JComponent?) {}
}

class ActionManager {
  /**
   * Place, group and orientation are ignored, so the toolbar is an empty panel that shows none of
   * the group's actions.
   */
  fun createActionToolbar(place: String, group: DefaultActionGroup, horizontal: Boolean) = ActionToolbar()

  companion object {
    private val instance = ActionManager()
    @JvmStatic fun getInstance() = instance
  }
}
