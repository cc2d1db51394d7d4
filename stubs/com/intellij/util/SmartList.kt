// Stand-in for the host IDE's small list.
package com.intellij.util

class SmartList<E> : ArrayList<E>()
