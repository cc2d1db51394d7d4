// Stand-in for the host IDE's remote Node.js interpreters (Docker, Docker Compose, Vagrant); their node runs on this machine here.
package com.intellij.javascript.nodejs.interpreter.remote

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter

class NodeJsRemoteInterpreter(path: String, val type: Type) : NodeJsInterpreter(path) {
  enum class Type { DOCKER, DOCKER_COMPOSE, VAGRANT }

  companion object {
    @JvmStatic fun isDocker(interpreter: NodeJsInterpreter?) = (interpreter as? NodeJsRemoteInterpreter)?.type == Type.DOCKER
    @JvmStatic fun isDockerCompose(interpreter: NodeJsInterpreter?) = (interpreter as? NodeJsRemoteInterpreter)?.type == Type.DOCKER_COMPOSE
    @JvmStatic fun isVagrant(interpreter: NodeJsInterpreter?) = (interpreter as? NodeJsRemoteInterpreter)?.type == Type.VAGRANT
  }
}
