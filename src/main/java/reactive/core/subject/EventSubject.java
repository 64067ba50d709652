package reactive.core.subject;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * An Observable of events that the owner emits; each subscriber gets the events emitted after it
 * subscribed.
 */
public final class EventSubject<T> extends Observable<T> {
    private final Subject<T> subject = PublishSubject.<T>create().toSerialized();

    private EventSubject() {
    }

    public static <T> EventSubject<T> create() {
        return new EventSubject<>();
    }

    public void emit(T event) {
        subject.onNext(event);
    }

    @Override
    protected void subscribeActual(Observer<? super T> observer) {
        subject.subscribe(observer);
    }
}
