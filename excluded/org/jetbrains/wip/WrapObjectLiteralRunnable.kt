/*
 * Parses the expression text as ECMAScript 6 and, only when the parsed node is an object literal,
 * wraps the string held in the result reference in parentheses.
 */
package org.jetbrains.wip

import com.intellij.lang.javascript.JSStubElementTypes
import com.intellij.lang.javascript.JavaScriptSupportLoader
import com.intellij.lang.javascript.psi.impl.JSChangeUtil
import com.intellij.openapi.project.Project
import com.intellij.util.ThrowableRunnable
import kotlin.jvm.internal.Ref

internal class WrapObjectLiteralRunnable(private val project: Project?, private val expression: String, private val result: Ref.ObjectRef<String>) : ThrowableRunnable<Throwable> {
  override fun run() {
    val node = JSChangeUtil.tryCreateExpressionFromText(project, expression, JavaScriptSupportLoader.ECMA_SCRIPT_6, false)
    // A null node, from text that doesn't parse, leaves the result unchanged.
    if (node != null && node.elementType == JSStubElementTypes.OBJECT_LITERAL_EXPRESSION) {
      result.element = "(" + result.element + ")"
    }
  }
}
