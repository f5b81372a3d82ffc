/*
 * Keeps observers in the order they were added, in a list created on first use. Each published
 * event is handed to every observer on the caller's thread.
 */
package analytics

open class ObservableSource {

    private val observers: MutableList<EventObserver> by lazy {
        ArrayList<EventObserver>()
    }

    fun addObserver(observer: EventObserver) {
        observers.add(observer)
    }

    fun notifyObservers(event: AnalyticsEvent) { //call onEvent on each observer
        for (observer in observers) {
            observer.onEvent(event)
        }
    }



}
