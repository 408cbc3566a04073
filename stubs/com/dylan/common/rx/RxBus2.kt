// Replacement for the author's helper library com.dylan.common: the event bus that the app's screens and services use.
package com.dylan.common.rx

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

class RxBus2 private constructor() {
    companion object {
        private val bus = RxBus2()

        @JvmStatic
        fun getDefault(): RxBus2 = bus
    }

    // Serialized, so posts from any thread (services, timers) are safe.
    private val subject: Subject<Any> = PublishSubject.create<Any>().toSerialized()

    fun post(event: Any) {
        subject.onNext(event)
    }

    /**
     * Delivers every posted event of [eventType] to [onEvent] on the main thread. The subscription
     * is added to [composite] (a new one when it is null), which is returned.
     */
    fun <T> register(eventType: Class<T>, onEvent: (T) -> Unit, composite: CompositeDisposable?): CompositeDisposable {
        val disposables = composite ?: CompositeDisposable()
        disposables.add(subject.ofType(eventType)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onEvent(it) }, { it.printStackTrace() }))
        return disposables
    }

    fun unregister(disposable: Disposable?) {
        disposable?.dispose()
    }
}
