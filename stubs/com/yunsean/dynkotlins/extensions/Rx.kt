// Replacement for the author's Kotlin helper library com.yunsean.dynkotlins: the Rx call chain (withNext / next / nextOnMain, then error, complete, subscribe or subscribeOnMain).
package com.yunsean.dynkotlins.extensions

import android.util.Log
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

interface Observer2Subscriber {
    fun addDisposable(disposable: Disposable)
    fun removeDisposable(disposable: Disposable)
}

/** A request with its callbacks; nothing runs until subscribe or subscribeOnMain. */
class RxChain<T> internal constructor(private val observable: Observable<T>, private val onNext: (T) -> Unit, private val nextOnMain: Boolean) {
    private var onError: ((Throwable) -> Unit)? = null
    private var onComplete: (() -> Unit)? = null

    fun error(onError: (Throwable) -> Unit): RxChain<T> {
        this.onError = onError
        return this
    }

    fun complete(onComplete: () -> Unit): RxChain<T> {
        this.onComplete = onComplete
        return this
    }

    /** Runs the request off the main thread; the callbacks run on the thread that emits (or on the main thread after nextOnMain). */
    fun subscribe(onSubscribe: (Disposable) -> Unit) {
        var source = observable.subscribeOn(Schedulers.io())
        if (nextOnMain) source = source.observeOn(AndroidSchedulers.mainThread())
        onSubscribe(run(source))
    }

    /** Runs the request off the main thread and the callbacks on the main thread. */
    fun subscribeOnMain(onSubscribe: (Disposable) -> Unit) {
        onSubscribe(run(observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())))
    }

    private fun run(source: Observable<T>): Disposable =
            source.subscribe({ onNext(it) }, { e -> onError?.invoke(e) ?: Log.e("RxChain", "Unhandled error", e) }, { onComplete?.invoke() })
}

/** A request that runs at once (off the main thread, callbacks on the main thread); its error handler may be attached afterwards. */
class NextChain<T> internal constructor(observable: Observable<T>, onNext: (T) -> Unit) {
    private var onError: ((Throwable) -> Unit)? = null
    private var pendingError: Throwable? = null

    init {
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onNext(it) }, { e -> failed(e) })
    }

    private fun failed(e: Throwable) {
        val handler = synchronized(this) {
            if (onError == null) pendingError = e
            onError
        }
        if (handler != null) handler(e) else Log.e("NextChain", "Error before a handler was attached", e)
    }

    fun error(onError: (Throwable) -> Unit) {
        val early = synchronized(this) {
            this.onError = onError
            pendingError.also { pendingError = null }
        }
        if (early != null) AndroidSchedulers.mainThread().scheduleDirect { onError(early) }
    }
}

fun <T> Observable<T>.withNext(onNext: (T) -> Unit): RxChain<T> = RxChain(this, onNext, false)

@JvmName("withNextOf")
fun <T> withNext(observable: Observable<T>, onNext: (T) -> Unit): RxChain<T> = RxChain(observable, onNext, false)

fun <T> Observable<T>.nextOnMain(onNext: (T) -> Unit): RxChain<T> = RxChain(this, onNext, true)

fun <T> Observable<T>.next(onNext: (T) -> Unit): NextChain<T> = NextChain(this, onNext)

fun <T> Observable<T>.error(onError: (Throwable) -> Unit): RxChain<T> = RxChain(this, {}, false).error(onError)

fun <T> Observable<T>.subscribeOnMain(onSubscribe: (Disposable) -> Unit) = RxChain(this, {}, false).subscribeOnMain(onSubscribe)
