// Stand-in for the host IDE's three-valued flag.
package com.intellij.util

enum class ThreeState { YES, NO, UNSURE }
