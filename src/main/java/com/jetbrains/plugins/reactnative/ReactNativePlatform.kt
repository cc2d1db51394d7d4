package com.jetbrains.plugins.reactnative

/**
 * The platform the app is built and launched for, by the CLI command `run-<name in lower case>`.
 */
enum class ReactNativePlatform {
  /**
   * Launched with the CLI command run-android.
   */
  ANDROID
}
