/*
 * Turns the VM's replies to property requests into debugger variables. Each step first hands the
 * object descriptors carried by the reply to the value manager, so that the refs of getters,
 * setters and values can be found when the variables are built. PropertiesToVariables and
 * IndexedPropertiesToConsumer process a reply directly. FillUnresolvedVariables completes a partly
 * built array once the missing objects arrive. The two Consumers then settle an AsyncPromise with
 * the variables or with the error.
 */
package org.jetbrains.v8.value

import com.intellij.util.Function
import java.util.function.Consumer
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises
import org.jetbrains.debugger.ObjectPropertyImpl
import org.jetbrains.debugger.ValueModifier
import org.jetbrains.debugger.Variable
import org.jetbrains.debugger.VariableImpl
import org.jetbrains.debugger.VariablesHost
import org.jetbrains.debugger.values.FunctionValue
import org.jetbrains.debugger.values.IndexedVariablesConsumer
import org.jetbrains.v8.protocol.GetIndexedPropertiesResult
import org.jetbrains.v8.protocol.GetPropertiesResult
import org.jetbrains.v8.protocol.ObjectDescriptor
import org.jetbrains.v8.protocol.PropertyDescriptor

// The steps of loading the properties of an ObjectReference, for our debugger support's requests.

/** An accessor property gets its getter and setter, which must be known by then. */
internal fun createVariable(descriptor: PropertyDescriptor, name: String, valueManager: V8ValueManager, modifier: ValueModifier?): Variable =
  if (descriptor.getter == -1 && descriptor.setter == -1) VariableImpl(name, valueManager.createValue(descriptor), modifier)
  else ObjectPropertyImpl(name, null, valueManager.getValue(descriptor.getter) as FunctionValue?, valueManager.getValue(descriptor.setter) as FunctionValue?, modifier, 1)

/**
 * Builds named properties with no modifier, so these variables are not edited through an object.
 */
class PropertiesToVariables(private val valueManager: V8ValueManager, private val host: VariablesHost<*>) : Function<GetPropertiesResult, Promise<List<Variable>>> {
  override fun `fun`(result: GetPropertiesResult): Promise<List<Variable>> {
    // A manager marked obsolete cancels the promise instead of building variables from a stale
    // reply.
    if (valueManager.isObsolete) {
      return Promises.cancelledPromise()
    }
    // Must run before createVariable, which looks getter and setter refs up through getValue.
    result.objects?.forEach { valueManager.createValue(it) }
    host.updateCacheStamp()
    // Every property here must have a name; a nameless one throws NullPointerException.
    return Promises.resolvedPromise(result.properties().map { createVariable(it, it.name!!, valueManager, null) })
  }
}

/** Elements without a name are named by their index. */
class IndexedPropertiesToConsumer(private val obj: ObjectReference, private val consumer: IndexedVariablesConsumer, private val from: Int) : Function<GetIndexedPropertiesResult, Promise<*>> {
  override fun `fun`(result: GetIndexedPropertiesResult): Promise<*> {
    val valueManager = obj.childrenManager.valueManager
    result.objects?.forEach { valueManager.createValue(it) }
    // When the reply groups the elements into ranges, the consumer gets the ranges and group size
    // instead of variables.
    val ranges = result.ranges
    if (ranges != null) {
      consumer.consumeRanges(ranges, result.groupSize)
    }
    else {
      // Names follow the request offset: with from = 100, the third unnamed element (i = 2) is
      // named "102". obj is the modifier, so these elements can be edited.
      consumer.consumeVariables(result.properties().mapIndexed { i, it -> createVariable(it, it.name ?: (from + i).toString(), valueManager, obj) })
    }
    return Promises.resolvedPromise()
  }
}

/** Fills the slots left empty by unknown objects, now that GetObjects brought them. */
class FillUnresolvedVariables(private val valueManager: V8ValueManager, private val obj: ObjectReference, private val variables: Array<Variable?>,
                              private val descriptors: List<PropertyDescriptor>, private val updateCacheStamp: Boolean) : Function<List<ObjectDescriptor>, List<Variable>> {
  /**
   * variables and descriptors are index-aligned; a null slot i is built from descriptors[i], so
   * descriptors needs at least as many entries as variables.
   */
  override fun `fun`(objects: List<ObjectDescriptor>): List<Variable> {
    // The fetched objects are registered first, so the refs of the empty slots resolve.
    objects.forEach { valueManager.createValue(it) }
    for (i in variables.indices) {
      if (variables[i] == null) {
        variables[i] = createVariable(descriptors[i], descriptors[i].name!!, valueManager, obj)
      }
    }
    if (updateCacheStamp) {
      obj.childrenManager.updateCacheStamp()
    }
    // Every slot is filled by the loop above, so the non-null assertion holds.
    return variables.map { it!! }
  }
}

/**
 * Passes the finished variables on as the result of the waiting promise.
 */
class ResolveVariablesPromise(private val result: AsyncPromise<List<Variable>>) : Consumer<List<Variable>> {
  override fun accept(variables: List<Variable>) {
    result.setResult(variables)
  }
}

/**
 * Passes a failure on as the error of the waiting promise.
 */
class RejectVariablesPromise(private val result: AsyncPromise<List<Variable>>) : Consumer<Throwable> {
  override fun accept(error: Throwable) {
    result.setError(error)
  }
}
