// Stand-in for the host IDE's target values: a value as the run target sees it, known once its promise resolves.
package com.intellij.execution.target.value

import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.resolvedPromise

class TargetValue<T>(val targetValue: Promise<T>) {
  companion object {
    @JvmStatic fun <T> fixed(value: T) = TargetValue(resolvedPromise(value))

    /** [localValue] is the value on the IDE's side; the target sees what [targetValue] resolves to. */
    @JvmStatic fun <T> create(@Suppress("UNUSED_PARAMETER") localValue: T, targetValue: Promise<T>) = TargetValue(targetValue)

    @JvmStatic fun empty() = fixed("")

    /** [combine] gets the target values in the order of [values]. */
    @JvmStatic fun <T, R> composite(values: Collection<TargetValue<T>>, combine: (Collection<T>) -> R): TargetValue<R> =
      TargetValue(values.fold(resolvedPromise(emptyList<T>())) { all, value -> all.thenAsync { list -> value.targetValue.then { list + it } } }.then(combine))
  }
}
