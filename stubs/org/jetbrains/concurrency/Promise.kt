// Stand-in for the script-debugger library's promises: covariant Promise, AsyncPromise running callbacks synchronously on completion.
package org.jetbrains.concurrency

import com.intellij.util.Function
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.function.Consumer

interface Promise<out T> {
  enum class State { PENDING, SUCCEEDED, REJECTED }

  val state: State

  fun <R> then(done: (T) -> R): Promise<R>
  fun <R> then(done: Function<in T, out R>): Promise<R> = then { done.`fun`(it) }
  fun <R> thenAsync(done: (T) -> Promise<R>): Promise<R>
  fun <R> thenAsync(done: Function<in T, out Promise<R>>): Promise<R> = thenAsync { done.`fun`(it) }
  fun onSuccess(handler: (T) -> Unit): Promise<T>
  fun onSuccess(handler: Consumer<in T>): Promise<T> = onSuccess { handler.accept(it) }
  fun onError(handler: (Throwable) -> Unit): Promise<T>
  fun onError(handler: Consumer<in Throwable>): Promise<T> = onError { handler.accept(it) }
  fun onProcessed(handler: (T?) -> Unit): Promise<T>

  /**
   * On timeout this returns null, and it wraps errors in RuntimeException. The library's
   * blockingGet throws TimeoutException or ExecutionException instead.
   */
  fun blockingGet(timeout: Int, unit: TimeUnit = TimeUnit.MILLISECONDS): T?
}

/**
 * The log flag is ignored and a plain RuntimeException is returned, while the library returns a
 * MessageError that keeps the flag.
 */
fun createError(message: String, @Suppress("UNUSED_PARAMETER") log: Boolean = false): RuntimeException = RuntimeException(message)

open class AsyncPromise<T> : Promise<T> {
  private val callbacks = ArrayList<(AsyncPromise<T>) -> Unit>()
  private val done = CountDownLatch(1)
  @Volatile private var result: T? = null
  @Volatile private var error: Throwable? = null
  @Volatile private var currentState = Promise.State.PENDING
  override val state: Promise.State get() = currentState

  val isDone: Boolean get() = state != Promise.State.PENDING

  fun setResult(value: T?): Boolean = complete(Promise.State.SUCCEEDED, value, null)
  fun setError(error: Throwable): Boolean = complete(Promise.State.REJECTED, null, error)
  fun setError(message: String): Boolean = setError(createError(message))

  private fun complete(newState: Promise.State, value: T?, failure: Throwable?): Boolean {
    val toRun = synchronized(callbacks) {
      if (state != Promise.State.PENDING) return false
      result = value
      error = failure
      currentState = newState
      ArrayList(callbacks).also { callbacks.clear() }
    }
    done.countDown()
    toRun.forEach { it(this) }
    return true
  }

  private fun whenDone(callback: (AsyncPromise<T>) -> Unit) {
    synchronized(callbacks) {
      if (state == Promise.State.PENDING) { callbacks.add(callback); return }
    }
    callback(this)
  }

  @Suppress("UNCHECKED_CAST")
  private fun value() = result as T

  override fun <R> then(done: (T) -> R): Promise<R> {
    val next = AsyncPromise<R>()
    whenDone { p ->
      if (p.state == Promise.State.SUCCEEDED) {
        try { next.setResult(done(p.value())) } catch (e: Throwable) { next.setError(e) }
      }
      else next.setError(p.error!!)
    }
    return next
  }

  override fun <R> thenAsync(done: (T) -> Promise<R>): Promise<R> {
    val next = AsyncPromise<R>()
    whenDone { p ->
      if (p.state == Promise.State.SUCCEEDED) {
        try { done(p.value()).onSuccess { next.setResult(it) }.onError { next.setError(it) } } catch (e: Throwable) { next.setError(e) }
      }
      else next.setError(p.error!!)
    }
    return next
  }

  override fun onSuccess(handler: (T) -> Unit): Promise<T> { whenDone { if (it.state == Promise.State.SUCCEEDED) handler(it.value()) }; return this }
  override fun onError(handler: (Throwable) -> Unit): Promise<T> { whenDone { if (it.state == Promise.State.REJECTED) handler(it.error!!) }; return this }
  override fun onProcessed(handler: (T?) -> Unit): Promise<T> { whenDone { handler(it.result) }; return this }

  override fun blockingGet(timeout: Int, unit: TimeUnit): T? {
    if (!done.await(timeout.toLong(), unit)) return null
    error?.let { throw if (it is RuntimeException) it else RuntimeException(it) }
    return result
  }
}

fun <T> Promise<T>.thenRun(runnable: () -> Unit): Promise<Unit> = then { runnable() }

fun <T> resolvedPromise(result: T): Promise<T> = AsyncPromise<T>().also { it.setResult(result) }

object Promises {
  @JvmStatic fun <T> resolvedPromise(result: T): Promise<T> = org.jetbrains.concurrency.resolvedPromise(result)
  @JvmStatic fun resolvedPromise(): Promise<Any?> = resolvedPromise(null)
  @JvmStatic fun <T> rejectedPromise(error: String): Promise<T> = AsyncPromise<T>().also { it.setError(error) }
  @JvmStatic fun <T> cancelledPromise(): Promise<T> = rejectedPromise("Cancelled")
}

interface Obsolescent {
  val isObsolete: Boolean
}

abstract class ObsolescentConsumer<T>(private val obsolescent: Obsolescent) : Obsolescent, Consumer<T> {
  override val isObsolete: Boolean get() = obsolescent.isObsolete
}

abstract class AsyncValueLoader<T> {
  @Volatile private var promise: AsyncPromise<T>? = null

  protected abstract fun load(promise: AsyncPromise<T>): Promise<T>

  fun get(): Promise<T> {
    synchronized(this) {
      promise?.let { return it }
      val newPromise = AsyncPromise<T>()
      promise = newPromise
      val loaded = load(newPromise)
      if (loaded !== newPromise) loaded.onSuccess { newPromise.setResult(it) }.onError { newPromise.setError(it) }
      return newPromise
    }
  }

  fun set(result: T) {
    val pending = synchronized(this) {
      val current = promise
      if (current == null || current.isDone) AsyncPromise<T>().also { promise = it } else current
    }
    pending.setResult(result)
  }

  fun markDirty() = synchronized(this) { if (promise?.isDone == true) promise = null }
}

/**
 * ownerClass is ignored and promises are cached in a weak map keyed by owner. The library's
 * manager keeps each promise in a field of the owner class.
 */
abstract class PromiseManager<T, V>(@Suppress("UNUSED_PARAMETER") ownerClass: Class<T>? = null) {
  private val promises = java.util.WeakHashMap<T, Promise<V>>()

  abstract fun load(key: T): Promise<V>

  fun get(key: T): Promise<V> {
    synchronized(promises) { promises[key]?.let { return it } }
    val loaded = load(key)
    synchronized(promises) { promises.putIfAbsent(key, loaded)?.let { return it } }
    return loaded.onError { synchronized(promises) { promises.remove(key, loaded) } }
  }
}
