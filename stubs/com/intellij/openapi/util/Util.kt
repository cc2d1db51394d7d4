// Stand-in for the host IDE's keys, user data holders, disposer, the OS flags and small functional types.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.concurrent.ConcurrentHashMap

class Key<T>(private val name: String) {
  override fun toString() = name

  companion object {
    @JvmStatic fun <T> create(name: String) = Key<T>(name)
  }
}

interface UserDataHolder {
  fun <T> getUserData(key: Key<T>): T?
  fun <T> putUserData(key: Key<T>, value: T?)
}

open class UserDataHolderBase : UserDataHolder {
  private val data = ConcurrentHashMap<Key<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  override fun <T> getUserData(key: Key<T>): T? = data[key] as T?

  override fun <T> putUserData(key: Key<T>, value: T?) {
    if (value == null) data.remove(key) else data[key] = value
  }

  fun <T> replace(key: Key<T>, oldValue: T?, newValue: T?): Boolean = when {
    oldValue == null -> newValue == null || data.putIfAbsent(key, newValue) == null
    newValue == null -> data.remove(key, oldValue)
    else -> data.replace(key, oldValue, newValue)
  }

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> putUserDataIfAbsent(key: Key<T>, value: T): T = data.putIfAbsent(key, value) as T? ?: value
}

fun interface Computable<T> {
  fun compute(): T
}

@Target(AnnotationTarget.TYPE, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY)
annotation class NlsSafe

object Disposer {
  private val children = HashMap<Disposable, MutableList<Disposable>>()
  private val disposed = java.util.Collections.newSetFromMap(java.util.WeakHashMap<Disposable, Boolean>())

  @JvmStatic fun newDisposable(): Disposable = object : Disposable { override fun dispose() {} }
  @JvmStatic fun newDisposable(parent: Disposable, debugName: String): Disposable = newDisposable().also { register(parent, it) }

  @JvmStatic fun register(parent: Disposable, child: Disposable) {
    synchronized(this) {
      // A child registered under a parent that is already disposed is disposed at once, whereas
      // the IDE's Disposer throws.
      if (parent in disposed) { dispose(child); return }
      children.getOrPut(parent) { ArrayList() }.add(child)
    }
  }

  @JvmStatic fun isDisposed(disposable: Disposable) = synchronized(this) { disposable in disposed }

  @JvmStatic fun dispose(disposable: Disposable) {
    val toDispose = synchronized(this) {
      if (!disposed.add(disposable)) return
      children.remove(disposable).orEmpty()
    }
    toDispose.asReversed().forEach { dispose(it) }
    disposable.dispose()
  }
}

object SystemInfo {
  @JvmField val isMac = System.getProperty("os.name").startsWith("Mac")
}

/**
 * No equals is defined, so two pairs are equal only when they are the same object; the IDE's Pair
 * compares both members.
 */
class Pair<A, B>(@JvmField val first: A, @JvmField val second: B)

abstract class NotNullLazyValue<T : Any> {
  abstract val value: T

  companion object {
    @JvmStatic fun <T : Any> atomicLazy(compute: () -> T): NotNullLazyValue<T> = object : NotNullLazyValue<T>() {
      override val value: T by lazy(compute)
    }
  }
}

object Comparing {
  @JvmStatic fun strEqual(s1: String?, s2: String?) = s1 == s2
}
