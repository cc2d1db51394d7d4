// The IDE's part for the unattended-host jobs: the app starter, the edit-settings actions and write-access extensions.
import com.intellij.diagnostic.VMOptions
import com.intellij.ide.actions.EditCustomSettingsAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.PluginDescriptor.elements
import com.intellij.openapi.application.PluginDescriptor.instantiate
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.impl.NonProjectFileWritingAccessExtension
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import java.io.File

/**
 * For each plugin element with the tag, the value of the attribute naming its class
 * (implementation unless given).
 */
private fun created(tag: String, attribute: String = "implementation") = elements(tag).map { it.getAttributeValue(attribute) }

/**
 * Any job but the two below returns false.
 */
fun unattendedHostJob(job: String, args: List<String>): Boolean {
  when (job) {
    "unattended-starter" -> created("appStarter").forEach {
      // Each app starter class is instantiated; an initialiser failure is printed with its cause
      // and the next starter follows, while other errors end the job.
      try { instantiate(it) } catch (e: ExceptionInInitializerError) { println("$it cannot initialise: $e, caused by ${e.cause}") }
    }
    "unattended-edit" -> {
      // Without an argument a temporary home is made whose bin holds two files: the VM options
      // file with -Xmx2g and an empty other.properties.
      val home = args.firstOrNull()?.let { File(it).absoluteFile } ?: kotlin.io.path.createTempDirectory("home").toFile().also {
        File(it, "bin").mkdir(); File(it, "bin/${VMOptions.getFileName()}").writeText("-Xmx2g\n"); File(it, "bin/other.properties").writeText("")
      }
      // The home path is set before the actions run, since it is what they look under.
      System.setProperty("idea.home.path", home.path)
      val project = Project(home.path)
      // Only EditCustomSettingsAction instances run, each updated first and performed only when
      // enabled.
      created("action", "class").map(::instantiate).filterIsInstance<EditCustomSettingsAction>().forEach { action ->
        val event = AnActionEvent(project).also(action::update)
        println("${action.javaClass.simpleName}: enabled ${event.presentation.isEnabled}")
        if (event.presentation.isEnabled) action.actionPerformed(event)
      }
      println("open in the editor: ${FileEditorManager.getInstance(project).openFiles.map { it.path }}")
      // Regular files in bin, sorted by path; the !! requires the file system to find each.
      val files = File(home, "bin").listFiles().orEmpty().filter { it.isFile }.sorted().map { LocalFileSystem.getInstance().findFileByPath(it.path)!! }
      // Each extension judges each file twice: before and after direct mode is set.
      for (mode in listOf("off", "on")) {
        if (mode == "on") UnattendedHostManager.getInstance().setDirectMode()
        for (name in created("nonProjectFileWritingAccessExtension")) {
          val extension = instantiate(name) as NonProjectFileWritingAccessExtension
          files.forEach { println("unattended mode $mode: ${name.substringAfterLast('.')} writable ${File(it.path).name}: ${extension.isWritable(it)}") }
        }
      }
    }
    else -> return false
  }
  return true
}
