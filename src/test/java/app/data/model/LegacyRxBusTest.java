/*
 * Checks that LegacyRxBus delivers a posted event only to observables of that event's class. The
 * StringHolder post must not reach the BleEvent subscriber.
 */
package app.data.model;

import com.calnefen.rydrawing.ble.event.BleEvent;

import io.reactivex.Observable;
import io.reactivex.observers.TestObserver;
import org.junit.Test;

public class LegacyRxBusTest {

    @Test
    public void eventPostedByItsClassReachesToObservableOfThatClass() {
        LegacyRxBus bus = LegacyRxBus.getInstance();
        Observable<BleEvent> events = bus.toObservable(BleEvent.class);
        TestObserver<BleEvent> subscriber = events.test();

        BleEvent event = new BleEvent(4);
        event.primaryValue = 0;
        bus.post(event);
        bus.post(new StringHolder("other class"));

        subscriber.assertValues(event);
        // Removes this observable from the shared singleton bus.
        bus.unregister(BleEvent.class, events);
    }
}
