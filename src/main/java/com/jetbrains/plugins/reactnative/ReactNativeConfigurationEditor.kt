package com.jetbrains.plugins.reactnative

import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.project.Project

/**
 * The settings page of a React Native run configuration.
 */
class ReactNativeConfigurationEditor(val project: Project) : SettingsEditor<ReactNativeRunConfiguration>()
