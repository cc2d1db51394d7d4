/*
 * Wraps an object described by an ObjectDescriptor as a debugger value whose children are loaded
 * lazily. The first load uses the property descriptors that came with the object, then clears them
 * so later loads ask the VM with GetProperties. createVariables turns descriptors into variables:
 * plain values come from the value manager, and ids it does not know yet are fetched with one
 * GetObjects request. Indexed properties go through a separate GetIndexedProperties request and
 * reach the given consumer.
 */
package org.jetbrains.v8.value

import com.intellij.util.ObjectUtils
import com.intellij.util.containers.ContainerUtil
import it.unimi.dsi.fastutil.ints.IntArrayList
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises
import org.jetbrains.debugger.ObjectPropertyImpl
import org.jetbrains.debugger.Variable
import org.jetbrains.debugger.VariableImpl
import org.jetbrains.debugger.VariablesHost
import org.jetbrains.debugger.values.FunctionValue
import org.jetbrains.debugger.values.IndexedVariablesConsumer
import org.jetbrains.debugger.values.ValueType
import org.jetbrains.v8.protocol.GetIndexedProperties
import org.jetbrains.v8.protocol.GetObjects
import org.jetbrains.v8.protocol.GetProperties
import org.jetbrains.v8.protocol.ObjectDescriptor
import org.jetbrains.v8.protocol.PropertyDescriptor
import java.util.Arrays

public open class ObjectReference(type: ValueType, descriptor: ObjectDescriptor, valueManager: V8ValueManager) : V8ObjectBase(type) {
  protected val id: Int = descriptor.id
  final override val className: String? = descriptor.className
  private val description = ObjectUtils.chooseNotNull(descriptor.description, className)

  /**
   * nullize turns an empty list into null, so an object with no preloaded properties asks the VM
   * on its first load.
   */
  @Volatile private var preloadedPropertyDescriptors: List<PropertyDescriptor>? = ContainerUtil.nullize(descriptor.properties)

  override val childrenManager: VariablesHost<V8ValueManager> = object : VariablesHost<V8ValueManager>(valueManager) {
    override fun load(): Promise<List<Variable>> {
      val preloadedPropertyDescriptors = preloadedPropertyDescriptors
      if (preloadedPropertyDescriptors != null) {
        // The field is cleared after it is copied to a local, so the preloaded list serves one
        // load only and any reload asks the VM for fresh properties.
        this@ObjectReference.preloadedPropertyDescriptors = null
        return createVariables(preloadedPropertyDescriptors, true)
      }

      // An obsolete manager sends nothing and the load is cancelled.
      if (valueManager.isObsolete) {
        return Promises.cancelledPromise()
      }

      return valueManager.vm.commandProcessor.send(GetProperties(id)).thenAsync(PropertiesToVariables(valueManager, this))
    }
  }

  override val ref: Int
    get() = id

  override val valueString = description

  override fun getIndexedProperties(from: Int, to: Int, bucketThreshold: Int, consumer: IndexedVariablesConsumer, componentType: ValueType?): Promise<*> {
    // A null componentType is sent as -1, otherwise its ordinal is sent.
    val request = if (componentType == null) GetIndexedProperties(ref, bucketThreshold, from, to, -1) else GetIndexedProperties(ref, bucketThreshold, from, to, componentType.ordinal)
    return childrenManager.valueManager.vm.commandProcessor.send(request).thenAsync(IndexedPropertiesToConsumer(this, consumer, from))
  }

  // plain properties become variables right away, accessors and unresolved objects are fetched first
  @Suppress("UNCHECKED_CAST")
  protected fun createVariables(propertyDescriptors: List<PropertyDescriptor>, updateCacheStamp: Boolean): Promise<List<Variable>> {
    // Slots follow descriptor order; a slot stays null while its value must still be fetched.
    val variables = arrayOfNulls<Variable>(propertyDescriptors.size)
    var unresolvedObjects: IntArrayList? = null
    for (i in propertyDescriptors.indices) {
      val descriptor = propertyDescriptors[i]
      // Both ids at -1 marks a plain data property, not an accessor.
      if (descriptor.getter == -1 && descriptor.setter == -1) {
        val value = childrenManager.valueManager.createValue(descriptor)
        // createValue gives null only for an objectId the manager has not cached yet, so the id
        // here must be a real one.
        if (value == null) {
          if (unresolvedObjects == null) {
            unresolvedObjects = IntArrayList()
          }
          val objectId = descriptor.objectId
          assert(objectId >= 0)
          unresolvedObjects.add(objectId)
        }
        else {
          variables[i] = VariableImpl(descriptor.name!!, value, this)
        }
      }
      else {
        var getter: FunctionValue? = null
        var setter: FunctionValue? = null
        if (descriptor.getter != -1) {
          getter = childrenManager.valueManager.getValue(descriptor.getter) as FunctionValue?
          if (getter == null) {
            if (unresolvedObjects == null) {
              unresolvedObjects = IntArrayList()
            }
            unresolvedObjects.add(descriptor.getter)
            // continue skips the setter check, so when both accessors are unknown only the getter
            // id is queued on this pass.
            continue
          }
        }
        if (descriptor.setter != -1) {
          setter = childrenManager.valueManager.getValue(descriptor.setter) as FunctionValue?
          if (setter == null) {
            if (unresolvedObjects == null) {
              unresolvedObjects = IntArrayList()
            }
            unresolvedObjects.add(descriptor.setter)
            continue
          }
        }
        // Accessor properties carry no value, only the resolved getter and setter.
        variables[i] = ObjectPropertyImpl(descriptor.name!!, null, getter, setter, this, 1)
      }
    }

    if (unresolvedObjects == null) {
      if (updateCacheStamp) {
        childrenManager.updateCacheStamp()
      }
      // With nothing left to fetch the list is complete; a null slot is only possible where an
      // accessor was queued.
      return Promises.resolvedPromise(Arrays.asList<Variable>(*variables))
    }

    val valueManager = childrenManager.valueManager
    if (valueManager.isObsolete) {
      return Promises.cancelledPromise()
    }

    // This promise is completed by the success or error handler after GetObjects returns.
    val result = AsyncPromise<List<Variable>>()
    // Example: three descriptors whose second has the unknown objectId 42 give slots [v0, null,
    // v2] and the request GetObjects([42]). FillUnresolvedVariables then gets the slots and
    // descriptors, and its success or failure settles result.
    valueManager.vm.commandProcessor.send(GetObjects(unresolvedObjects))
      .then(FillUnresolvedVariables(valueManager, this, variables, propertyDescriptors, updateCacheStamp))
      .onSuccess(ResolveVariablesPromise(result))
      .onError(RejectVariablesPromise(result))
    // Returned before the GetObjects response arrives.
    return result
  }
}
