package com.obdaro.android.tools.rx;

import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * An event bus by name: every publishBus call with one name gets the same bus. Observers get the
 * events sent after they subscribe.
 */
public class RxBus<T> {

    /**
     * Buses live for the process and are never removed. Access is guarded by the class lock in
     * publishBus.
     */
    private static final Map<String, RxBus<?>> BUSES = new HashMap<>();

    /**
     * Serialized so that send may be called from several threads.
     */
    private final Subject<T, T> subject = new SerializedSubject<>(PublishSubject.<T>create());

    private RxBus() {
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T> RxBus<T> publishBus(String name) {
        RxBus<?> bus = BUSES.get(name);
        if (bus == null) {
            bus = new RxBus<T>();
            BUSES.put(name, bus);
        }
        // The cast is unchecked, so a name must always be used with one event type.
        return (RxBus<T>) bus;
    }

    public void send(T event) {
        subject.onNext(event);
    }

    public Observable<T> asObservable() {
        return subject.asObservable();
    }
}
