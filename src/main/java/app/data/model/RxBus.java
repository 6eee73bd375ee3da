package app.data.model;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide bus. Sticky events are keyed by exact runtime class, so each class keeps only its
 * latest sticky event.
 */
public final class RxBus {

    private volatile static RxBus instance;

    private final Subject<Object> subject;

    private final ConcurrentHashMap<Object, Object> stickyEvents;

    private RxBus() {
        subject = PublishSubject.create().toSerialized();
        stickyEvents = new ConcurrentHashMap<>();
    }

    /**
     * Double-checked locking; instance is volatile so other threads never see a half-built bus.
     */
    public static RxBus getInstance() {
        if (instance == null) {
            synchronized (RxBus.class) {
                if (instance == null) {
                    instance = new RxBus();
                }
            }
        }
        return instance;
    }

    /**
     * Pass any object to RxBus.
     *
     * @param o object to post
     */
    public void post(Object o) {
        subject.onNext(o);
    }

    /**
     * Pass any object to RxBus and keep it as the sticky event of its class.
     *
     * @param o object to post
     */
    public void postSticky(Object o) {
        synchronized (stickyEvents) {
            // Keyed by the runtime class, so asking for a supertype later finds nothing; a null o
            // throws here.
            stickyEvents.put(o.getClass(), o);
        }
        subject.onNext(o);
    }

    /**
     * Remove all sticky events.
     */
    public void removeAllStickyEvents() {
        synchronized (stickyEvents) {
            stickyEvents.clear();
        }
    }

    /**
     * Remove the sticky event of the given type.
     *
     * @param eventType event type to remove
     * @return the removed event, or null
     */
    public <T> T removeStickyEvent(Class<T> eventType) {
        synchronized (stickyEvents) {
            // cast passes null through, so an absent type yields null.
            return eventType.cast(stickyEvents.remove(eventType));
        }
    }

    /**
     * Get sticky event if exists
     *
     * @param eventType event type to get
     */
    public <T> T getStickyEvent(Class<T> eventType) {
        synchronized (stickyEvents) {
            return eventType.cast(stickyEvents.get(eventType));
        }
    }

    /**
     * Get an observable of the events of the given type.
     *
     * @param eventType event type
     * @param <T>       event type
     * @return observable
     */
    public <T> Observable<T> toObservable(final Class<T> eventType) {
        return subject.ofType(eventType);
    }

    /**
     * Get an observable of the events of the given type that first also emits
     * the stored sticky event of that type, if any.
     *
     * @param eventType event type
     */
    public <T> Observable<T> toObservableSticky(final Class<T> eventType) {
        // Holding the lock keeps postSticky from replacing the stored event between the lookup and
        // building the observable.
        synchronized (stickyEvents) {
            Observable<T> observable = subject.ofType(eventType);
            // Exact-class lookup; a sticky event posted as a subclass is not found.
            final Object event = stickyEvents.get(eventType);
            if (event != null) {
                return observable.mergeWith(Observable.just(eventType.cast(event)));
            } else {
                return observable;
            }
        }
    }
}
