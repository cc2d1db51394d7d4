// Stand-in for the host IDE's message kinds.
package com.intellij.openapi.ui

enum class MessageType { ERROR }
