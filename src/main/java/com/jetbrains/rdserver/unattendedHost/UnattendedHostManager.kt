package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Paths
import java.util.UUID

/** The host runs unattended once a starter puts it into direct mode, where a client joins a project at the address it listens on. */
class UnattendedHostManager {
  var isUnattendedMode: Boolean = false
    private set

  /**
   * Once set, isUnattendedMode stays true; nothing here sets it back.
   */
  fun setDirectMode() {
    isUnattendedMode = true
  }

  class DirectDetails(val project: Project, val address: Pair<String, Int>, val joinToken: String)

  companion object {
    private val DIRECT_DETAILS = Key.create<DirectDetails>("unattended.direct.details")

    @JvmStatic
    fun getInstance(): UnattendedHostManager = ApplicationManager.getApplication().getService(UnattendedHostManager::class.java)

    fun directDetails(project: Project): DirectDetails? = project.getUserData(DIRECT_DETAILS)

    /** Listens at [host]:[port] (loopback and any free port when absent) and opens the project; throws when either fails. */
    fun openProjectAndGetDirectAddress(projectPath: String, host: InetAddress?, port: Int?): DirectDetails {
      require(Files.isDirectory(Paths.get(projectPath))) { "no project at $projectPath" }
      val address = host ?: InetAddress.getLoopbackAddress()
      // Backlog 0 takes the default; port 0 lets the OS pick a free port, which localPort then
      // reports.
      val server = ServerSocket(port ?: 0, 0, address)
      val project = Project(projectPath)
      // Closing the socket when the project is disposed frees the port.
      Disposer.register(project) { server.close() }
      // Each call makes a fresh random join token. The address holds the host's literal IP, not a
      // name.
      return DirectDetails(project, address.hostAddress to server.localPort, UUID.randomUUID().toString())
        .also { project.putUserData(DIRECT_DETAILS, it) }
    }
  }
}
