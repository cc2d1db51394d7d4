/*
 * Represents a script known to the V8 debugger. Equality, hashing and the string form use only the
 * numeric id, so two instances with the same id but different URLs compare equal.
 */
package org.jetbrains.v8

import com.intellij.util.Url
import com.intellij.util.Urls
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.ScriptBase
import org.jetbrains.debugger.ScriptDebuggerUrls
import org.jetbrains.debugger.Vm

class V8Script : ScriptBase {
  val id: Int

  constructor(id: Int, type: Script.Type, url: Url, lineOffset: Int, columnOffset: Int, endLine: Int, vm: Vm) : super(type, url, lineOffset, columnOffset, endLine, vm) {
    this.id = id
  }

  /**
   * A null or empty name yields a "vm" URI built from the id. Any other name is parsed as a
   * debugger URL, falling back to an unparsable URL when parsing gives null.
   */
  constructor(id: Int, type: Script.Type, name: String?, line: Int, column: Int, endLine: Int, vm: Vm) : this(id, type, if (name.isNullOrEmpty()) Urls.newUri("vm", id.toString()) else ScriptDebuggerUrls.parse(name, true) ?: Urls.newUnparsable(name), line, column, endLine, vm)

  override fun hashCode() = id

  override fun equals(other: Any?): Boolean {
    if (other === this) {
      return true
    }
    if (other !is V8Script) {
      return false
    }
    return other.id == id
  }

  override fun toString() = id.toString()
}
