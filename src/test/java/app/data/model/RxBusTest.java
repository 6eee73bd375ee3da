/*
 * Tests of the singleton buses: sticky versus plain posts on RxBus, and per-key subjects on
 * LegacyRxBus.
 */
package app.data.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import io.reactivex.Observable;
import io.reactivex.observers.TestObserver;
import org.junit.After;
import org.junit.Test;

public class RxBusTest {

    /**
     * The singleton outlives each test, so sticky events are dropped to keep tests independent.
     */
    @After
    public void clear() {
        RxBus.getInstance().removeAllStickyEvents();
    }

    @Test
    public void stickyEventReachesLaterSubscriberUntilRemoved() {
        RxBus bus = RxBus.getInstance();
        bus.postSticky(new StringHolder("first"));
        // A second sticky post of the same class replaces the first, so a late subscriber gets
        // only "latest".
        bus.postSticky(new StringHolder("latest"));

        TestObserver<StringHolder> late = bus.toObservableSticky(StringHolder.class).test();
        late.assertValueCount(1);
        assertEquals("latest", late.values().get(0).text);

        // Removal returns the event it dropped; afterwards new sticky subscribers and
        // getStickyEvent see nothing.
        assertEquals("latest", bus.removeStickyEvent(StringHolder.class).text);
        bus.toObservableSticky(StringHolder.class).test().assertNoValues();
        assertNull(bus.getStickyEvent(StringHolder.class));
    }

    @Test
    public void plainPostReachesOnlySubscribersOfItsType() {
        RxBus bus = RxBus.getInstance();
        TestObserver<StringHolder> strings = bus.toObservable(StringHolder.class).test();
        TestObserver<EmptyData> empties = bus.toObservable(EmptyData.class).test();
        bus.post(new StringHolder("x"));
        strings.assertValueCount(1);
        empties.assertNoValues();
        // a plain post is not kept for later subscribers
        bus.toObservableSticky(StringHolder.class).test().assertNoValues();
    }

    @Test
    public void legacyBusPostsToEverySubjectOfItsKeyUntilUnregistered() {
        LegacyRxBus bus = LegacyRxBus.getInstance();
        Observable<String> first = bus.register("sync");
        Observable<String> second = bus.register("sync");
        TestObserver<String> a = first.test();
        TestObserver<String> b = second.test();

        bus.postToKey("sync", "done");
        // A post to a key nobody registered reaches no subject.
        bus.postToKey("other", "ignored");
        a.assertValues("done");
        b.assertValues("done");

        // After unregistering, first keeps what it already received, and only second gets the
        // later post.
        bus.unregister("sync", first);
        bus.postToKey("sync", "again");
        a.assertValues("done");
        b.assertValues("done", "again");
        // Clears every subject left under the key on the shared bus.
        bus.unregisterAll("sync");
    }
}
