// Stand-in for the host IDE's Node.js interpreter in WSL; its node runs on this machine here.
package com.intellij.javascript.nodejs.interpreter.wsl

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter

class WslNodeInterpreter(path: String) : NodeJsInterpreter(path)
