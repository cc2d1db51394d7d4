// Stand-in for the host IDE's settings page of a configuration: pure UI, nothing is shown here.
package com.intellij.openapi.options

abstract class SettingsEditor<Settings>
