// The example host: plays the IDE's part for one job at a time (`<job> [input…]`) and prints what the IDE would show.
import kotlin.system.exitProcess

/**
 * Order matters: the first area whose function returns true handles the job. An area whose class
 * is absent is skipped.
 */
private val areas = listOf(
  "ReactNativeJobsKt" to "reactNativeJob",
  "UnattendedHostJobsKt" to "unattendedHostJob",
  "WipJobsKt" to "wipJob",
  "V8JobsKt" to "v8Job",
  "BrowserJobsKt" to "browserJob",
  "NodeJobsKt" to "nodeJob",
  "ExtensionJobsKt" to "extensionJob",
)

fun main(args: Array<String>) {
  val job = args.firstOrNull() ?: run { System.err.println("usage: <job> [input…]"); exitProcess(2) }
  val handled = areas.any { (className, function) ->
    val area = try { Class.forName(className) } catch (e: ClassNotFoundException) { return@any false }
    // Each function takes (String, List) and returns Boolean.
    area.getMethod(function, String::class.java, List::class.java).invoke(null, job, args.drop(1)) as Boolean
  }
  if (!handled) { System.err.println("unknown job: $job"); exitProcess(2) }
  // Ends the JVM even if non-daemon threads are still running.
  exitProcess(0)
}
