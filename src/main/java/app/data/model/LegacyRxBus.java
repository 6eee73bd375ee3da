package app.data.model;

import androidx.annotation.NonNull;
import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One list of subjects per key; each post to a key reaches every subject registered under it.
 */
@Deprecated
public final class LegacyRxBus {

    private volatile static LegacyRxBus instance;

    private ConcurrentHashMap<Object, List<Subject>> subscribers = new ConcurrentHashMap<>();

    private final ConcurrentHashMap<Object, Object> extras;

    private final Subject<Object> subject;

    private LegacyRxBus() {
        extras = new ConcurrentHashMap<>();
        subject = PublishSubject.create().toSerialized();
    }

    public static LegacyRxBus getInstance() {
        if (instance == null) {
            synchronized (LegacyRxBus.class) {
                if (instance == null) {
                    instance = new LegacyRxBus();
                }
            }
        }
        return instance;
    }

    public <T> Observable<T> createSubject() {
        return PublishSubject.<T>create().toSerialized();
    }

    /**
     * Send something to subscribers
     *
     * @param event object to post
     */
    public void post(@NonNull Object event) {
        // Keys by the Class object, the key of register(X.class) and toObservable(X.class).
        postToKey(event.getClass(), event);
    }

    /**
     * Send something to subscribers
     *
     * @param key   subject key for subscribers
     * @param event object to post
     */
    public synchronized void postToKey(@NonNull Object key, @NonNull Object event) {
        List<Subject> subjects = subscribers.get(key);
        // A key with no subjects is ignored and the event dropped.
        if (subjects != null && !subjects.isEmpty()) {
            for (Subject s : subjects) {
                s.onNext(event);
            }
        }
    }

    /**
     * @param key subject key for consumers
     * @param <T> t
     * @return observable
     */
    public synchronized <T> Observable<T> register(@NonNull Object key) {
        List<Subject> subjects = subscribers.get(key);
        if (subjects == null) {
            subjects = new ArrayList<>();
            subscribers.put(key, subjects);
        }
        // Each call adds a fresh subject, so two registrations under one key get separate subjects
        // that both receive each post.
        Subject subject = PublishSubject.create().toSerialized();
        subjects.add(subject);
        return subject;
    }

    /**
     * register for an event class as the key: the observable is typed with the class, so a chain
     * (compose, observeOn ...) can end in a Consumer of that event
     */
    public <T> Observable<T> register(@NonNull Class<T> key) {
        return register((Object) key);
    }

    /**
     * @param key     subject key for consumers
     * @param subject observable
     */
    public synchronized void addSubject(@NonNull Object key, @NonNull Observable subject) {
        List<Subject> subjects = subscribers.get(key);
        if (subjects == null) {
            subjects = new ArrayList<>();
            subscribers.put(key, subjects);
        }
        // Repeat adds of one subject are ignored; a subject that is not a Subject throws
        // ClassCastException on the cast.
        if (!subjects.contains(subject)) {
            subjects.add((Subject) subject);
        }
    }

    /**
     * Register a subject keyed by the given event class, the key post uses for its events.
     *
     * @param eventType (must not be null) class of the events to receive
     * @param <T>    result type
     * @return observable
     */
    public <T> Observable<T> toObservable(@NonNull Class<T> eventType) {
        return register(eventType);
    }

    /**
     * @param key        subject key for consumers
     * @param subscriber observable
     */
    public synchronized void unregister(@NonNull Object key, @NonNull Observable subscriber) {
        List<Subject> subjects = subscribers.get(key);
        if (subjects != null) {
            subjects.remove(subscriber);
            // The key is dropped once its last subject is gone.
            if (subjects.isEmpty()) {
                subscribers.remove(key);
            }
        }
    }

    /**
     * Remove this map's mapping for key
     *
     * @param key subject key for consumers
     */
    public synchronized void unregisterAll(@NonNull Object key) {
        List<Subject> subjects = subscribers.get(key);
        if (subjects != null) {
            // Subjects in the dropped list are not completed; they just stop receiving posts.
            subscribers.remove(key);
        }
    }
}
