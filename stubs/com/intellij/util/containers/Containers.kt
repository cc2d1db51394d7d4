// Stand-in for the host IDE's collection helpers: concatenation, weak concurrent maps, int-keyed concurrent maps.
package com.intellij.util.containers

import java.util.Collections
import java.util.Enumeration
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap

fun Collection<*>?.isNullOrEmpty(): Boolean = this == null || isEmpty()

object ContainerUtil {
  @JvmStatic fun <T> concat(list1: List<T>, list2: List<T>): List<T> = list1 + list2
  @JvmStatic fun <T> nullize(list: List<T>?): List<T>? = if (list.isNullOrEmpty()) null else list
  // This returns a WeakHashMap behind a single lock. The IDE returns a weak map built for
  // concurrent access.
  @JvmStatic fun <K, V> createConcurrentWeakMap(): ConcurrentMap<K, V> = SynchronizedWeakMap()
}

private class SynchronizedWeakMap<K, V>(private val map: MutableMap<K, V> = Collections.synchronizedMap(WeakHashMap())) : MutableMap<K, V> by map, ConcurrentMap<K, V> {
  override fun putIfAbsent(key: K, value: V): V? = synchronized(map) { map[key] ?: run { map[key] = value; null } }
  override fun remove(key: K, value: V): Boolean = synchronized(map) { (map[key] == value && key in map).also { if (it) map.remove(key) } }
  override fun replace(key: K, oldValue: V, newValue: V): Boolean = synchronized(map) { (map[key] == oldValue && key in map).also { if (it) map[key] = newValue } }
  override fun replace(key: K, value: V): V? = synchronized(map) { if (key in map) map.put(key, value) else null }
}

/**
 * ConcurrentIntObjectMap is a class over boxed Integer keys here, while the IDE's
 * ConcurrentIntObjectMap is an interface.
 */
class ConcurrentIntObjectMap<V : Any> {
  private val map = ConcurrentHashMap<Int, V>()
  fun get(key: Int): V? = map[key]
  fun putIfAbsent(key: Int, value: V): V? = map.putIfAbsent(key, value)
  fun remove(key: Int): V? = map.remove(key)
  fun containsKey(key: Int) = map.containsKey(key)
  fun clear() = map.clear()
  fun elements(): Enumeration<V> = Collections.enumeration(map.values)
}
