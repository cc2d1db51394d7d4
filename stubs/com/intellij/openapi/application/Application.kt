// Stand-in for the host IDE's application: pooled threads, an event thread, read actions, services and the plugin descriptor (META-INF/plugin.xml).
package com.intellij.openapi.application

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.Disposer
import org.jdom.Element
import org.jdom.input.SAXBuilder
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Future

class Application : Disposable {
  private val pool = Executors.newCachedThreadPool { Thread(it, "pooled").apply { isDaemon = true } }
  private val edt = Executors.newSingleThreadExecutor { Thread(it, "event-thread").apply { isDaemon = true } }
  private val services = ServiceContainer("applicationService", this, null)

  fun executeOnPooledThread(action: Runnable): Future<*> = pool.submit(action)
  /**
   * Runs on a single daemon thread of its own, not the Swing event thread the IDE uses.
   */
  fun invokeLater(action: Runnable) { edt.execute(action) }
  /**
   * Takes no read lock, unlike the IDE.
   */
  fun <T> runReadAction(computable: Computable<T>): T = computable.compute()

  fun <T> getService(serviceClass: Class<T>): T = services.get(serviceClass)

  override fun dispose() {}
}

enum class ModalityState { NON_MODAL }

object ApplicationManager {
  private val application = Application()
  @JvmStatic fun getApplication() = application
}

/** Reads META-INF/plugin.xml the way the host IDE does and creates what it registers. */
object PluginDescriptor {
  val root: Element by lazy {
    val stream = PluginDescriptor::class.java.classLoader.getResourceAsStream("META-INF/plugin.xml")
                 ?: error("META-INF/plugin.xml is not on the class path")
    stream.use { SAXBuilder().build(it).rootElement }
  }

  /** Every element of [tag] under <extensions> and <actions>. */
  fun elements(tag: String): List<Element> =
    root.children.filterIsInstance<Element>().filter { it.name == "extensions" || it.name == "actions" }
      .flatMap { it.children.filterIsInstance<Element>() }.filter { it.name == tag }

  fun instantiate(className: String, project: Project? = null): Any {
    val clazz = Class.forName(className)
    val constructor = clazz.declaredConstructors.firstOrNull { it.parameterCount == 1 && project != null && it.parameterTypes[0].isInstance(project) }
                      ?: clazz.getDeclaredConstructor()
    constructor.isAccessible = true
    return if (constructor.parameterCount == 1) constructor.newInstance(project) else constructor.newInstance()
  }
}

/** The services of one owner, each created on first use from its plugin.xml [tag] entry and disposed with the owner. */
class ServiceContainer(private val tag: String, private val owner: Disposable, private val project: Project?) {
  private val services = ConcurrentHashMap<Class<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  fun <T> get(serviceClass: Class<T>): T = services.computeIfAbsent(serviceClass) {
    val element = PluginDescriptor.elements(tag).firstOrNull { (it.getAttributeValue("serviceInterface") ?: it.getAttributeValue("serviceImplementation")) == serviceClass.name }
                  ?: error("${serviceClass.name} is not registered as $tag")
    PluginDescriptor.instantiate(element.getAttributeValue("serviceImplementation"), project).also { if (it is Disposable) Disposer.register(owner, it) }
  } as T
}

/** Folders named by the system property idea.home.path (the project's own folder when run from the build). */
object PathManager {
  @JvmStatic fun getHomePath(): String = System.getProperty("idea.home.path") ?: System.getProperty("user.dir")
  @JvmStatic fun getBinPath(): String = "${getHomePath()}/bin"
  @JvmStatic fun getPreInstalledPluginsPath(): String = System.getProperty("idea.plugins.path") ?: "${getHomePath()}/src/main/resources"
  @JvmStatic fun findBinFile(name: String): Path? = Paths.get(getBinPath(), name).takeIf { Files.isRegularFile(it) }
}
