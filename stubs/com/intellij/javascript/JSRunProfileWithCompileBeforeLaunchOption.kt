// Stand-in for the host IDE's marker of run profiles that may compile before launch.
package com.intellij.javascript

interface JSRunProfileWithCompileBeforeLaunchOption
