// Stand-in for the host IDE's request for the local machine as a run target.
package com.intellij.execution.target.local

import com.intellij.execution.target.TargetEnvironmentRequest

class LocalTargetEnvironmentRequest : TargetEnvironmentRequest
