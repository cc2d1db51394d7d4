/*
 * Holds one parsed script with its protocol id and execution context id. Equality and hashing use
 * only the id, so two instances with equal ids count as the same script.
 */
package org.jetbrains.wip

import com.intellij.util.Url
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.ScriptBase

class WipScript(val id: String,
                val executionContextId: Int,
                type: Script.Type,
                url: Url,
                startLine: Int,
                columnOffset: Int,
                endLine: Int,
                vm: WipVm,
                val length: Int = -1,
                val hasSourceURL: Boolean = false) : ScriptBase(type, url, startLine, columnOffset, endLine, vm) {
  override fun toString() = "$id $url"

  override fun hashCode() = id.hashCode()

  override fun equals(other: Any?) = other === this || other is WipScript && other.id == id
}
