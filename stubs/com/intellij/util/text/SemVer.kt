// Stand-in for the host IDE's semantic version: major.minor.patch, compared part by part.
package com.intellij.util.text

data class SemVer(val major: Int, val minor: Int, val patch: Int) {
  fun isGreaterOrEqualThan(major: Int, minor: Int, patch: Int) = compareValuesBy(this, SemVer(major, minor, patch), { it.major }, { it.minor }, { it.patch }) >= 0
}
