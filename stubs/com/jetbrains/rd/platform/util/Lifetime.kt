// Stand-in for the rd platform's project lifetime: it terminates when the project is disposed.
package com.jetbrains.rd.platform.util

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.jetbrains.rd.util.lifetime.Lifetime

private val LIFETIME = Key.create<Lifetime>("project.lifetime")

val Project.lifetime: Lifetime
  get() = getUserData(LIFETIME) ?: Lifetime().let { created ->
    putUserDataIfAbsent(LIFETIME, created).also { if (it === created) Disposer.register(this) { created.terminate() } }
  }
