// Stand-in for the host IDE's logger: writes to standard error, debug only when -Dlog.debug=true.
package com.intellij.openapi.diagnostic

open class Logger(private val category: String) {
  val isDebugEnabled: Boolean get() = System.getProperty("log.debug") == "true"
  private fun log(level: String, message: String?, t: Throwable?) {
    System.err.println("[$level] $category: ${message ?: ""}")
    t?.printStackTrace()
  }
  fun debug(message: String?) { if (isDebugEnabled) log("DEBUG", message, null) }
  fun info(message: String?, t: Throwable? = null) = log("INFO", message, t)
  fun info(t: Throwable) = log("INFO", t.message, t)
  fun warn(message: String?, t: Throwable? = null) = log("WARN", message, t)
  fun warn(t: Throwable) = log("WARN", t.message, t)
  /**
   * Only prints to standard error, whereas in the IDE's tests an error logged this way fails the
   * test.
   */
  fun error(message: String?, t: Throwable? = null) = log("ERROR", message, t)
  fun error(t: Throwable) = log("ERROR", t.message, t)
  fun assertTrue(value: Boolean, message: String? = null): Boolean { if (!value) error("Assertion failed: ${message ?: ""}"); return value }

  companion object {
    @JvmStatic fun getInstance(category: String) = Logger(category)
    @JvmStatic fun getInstance(clazz: Class<*>) = Logger(clazz.name)
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

inline fun <T> Logger.runAndLogException(block: () -> T): T? = try { block() } catch (e: Throwable) { error(e); null }

inline fun Logger.debug(lazyMessage: () -> String) { if (isDebugEnabled) debug(lazyMessage()) }
