// Stand-in for the script-debugger library's source map: where it was read from and the sources it names.
package org.jetbrains.debugger.sourcemap

import com.intellij.util.Url

/**
 * Holds no mappings in this stub, unlike the library's source map.
 */
class SourceMap(val url: Url?, val sources: List<Url>)
