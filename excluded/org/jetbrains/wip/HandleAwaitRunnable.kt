/*
 * Parses a JavaScript expression as an ES6 statement and checks whether an await prefix expression
 * belongs directly to the function that wraps the parsed block rather than to a nested function.
 * If so, it sets needAsyncContext and lets AwaitReplacementVisitor and PromiseEvaluationHandler
 * rewrite the block. It then applies the collected element replacements and stores the block text,
 * wrapped in an immediately invoked async arrow function, in finalExpr. Results travel only
 * through the two Ref objects, and if parsing yields nothing, both stay untouched.
 */
package org.jetbrains.wip

import com.intellij.lang.javascript.JSTokenTypes
import com.intellij.lang.javascript.JavaScriptSupportLoader
import com.intellij.lang.javascript.psi.JSBlockStatement
import com.intellij.lang.javascript.psi.JSElement
import com.intellij.lang.javascript.psi.JSFunction
import com.intellij.lang.javascript.psi.JSPrefixExpression
import com.intellij.lang.javascript.psi.impl.JSChangeUtil
import com.intellij.openapi.project.Project
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.ThrowableRunnable
import kotlin.jvm.internal.Ref

/**
 * Wraps an expression that uses await directly in an async IIFE,
 * turning its last expression into a return statement.
 */
internal class HandleAwaitRunnable<T : Throwable>(
  private val project: Project,
  private val expression: String,
  private val needAsyncContext: Ref.BooleanRef,
  private val finalExpr: Ref.ObjectRef<String?>
) : ThrowableRunnable<T> {
  override fun run() {
    // Parsing that yields no node ends the run with no result.
    val node = JSChangeUtil.createStatementFromText(project, expression, JavaScriptSupportLoader.ECMA_SCRIPT_6, true) ?: return

    // The statement's parent is the block that holds it, and that block's parent is the wrapper
    // used below to tell top-level awaits from nested ones.
    val blockPsi = node.psi?.parent ?: return
    val wrapperFunction = blockPsi.parent
    for (jsPrefixExpr in PsiTreeUtil.findChildrenOfType(blockPsi, JSPrefixExpression::class.java)) {
      if (jsPrefixExpr.operationSign != JSTokenTypes.AWAIT_KEYWORD) {
        continue
      }

      val enclosingFunction = PsiTreeUtil.getParentOfType(jsPrefixExpr, JSFunction::class.java)
      // An await inside a nested function, such as an async callback within the expression, has a
      // different enclosing function and does not trigger wrapping.
      if (enclosingFunction == wrapperFunction) {
        // The await keyword is used in the expression. Wrap it in an IIFE so it can
        // be evaluated asynchronously.
        needAsyncContext.element = true
        break
      }
    }

    // The flag is read from the Ref, so a caller that set it to true beforehand gets the rewrite
    // even without an await.
    if (needAsyncContext.element) {
      val replacements = ArrayList<Pair<JSElement, JSElement>>()
      blockPsi.accept(AwaitReplacementVisitor(wrapperFunction, replacements))

      PromiseEvaluationHandler.convertLastExprToReturn(blockPsi as JSBlockStatement, replacements)
      // Replacements are applied only after the visitor has finished, so the tree is not changed
      // while it is being walked.
      for ((first, second) in replacements) {
        JSChangeUtil.replaceElement(first, second)
      }

      finalExpr.element = "(async () => " + blockPsi.text + ")()"
    }
  }
}
