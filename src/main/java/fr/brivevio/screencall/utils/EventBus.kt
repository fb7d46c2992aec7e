/*
 * Process-wide publish/subscribe bus: every posted event goes through one shared subject, and each
 * subscriber gets only events of its requested type. Nothing is replayed, so events posted before
 * subscribing are missed.
 */
package fr.brivevio.screencall.utils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

class EventBus {

    companion object {
        // Serialized, since the web server's threads post too.
        val publisher = PublishSubject.create<Any>().toSerialized()

        inline fun <reified T: Any> subscribe(): Observable<T> {
            // Filtering by runtime type first means the cast never fails.
            return publisher.filter { it is T }.map { it as T }
        }

        inline fun <reified T: Any> subscribeOnUI(noinline onNext: (t: T) -> Unit): Disposable {
            return subscribe<T>()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onNext)
        }

        fun post(event: Any) {
            publisher.onNext(event)
        }
    }


}
