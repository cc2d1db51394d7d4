// Stand-in for the host IDE's parameter-list parser: splits at whitespace outside double quotes, dropping the quotes.
package com.intellij.util.execution

object ParametersListUtil {
  @JvmStatic fun parse(parameters: String): List<String> = Regex("(?:\"[^\"]*\"|[^\\s\"])+").findAll(parameters).map { it.value.replace("\"", "") }.toList()
}
