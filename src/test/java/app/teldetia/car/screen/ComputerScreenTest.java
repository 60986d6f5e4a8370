/*
 * Drives the whole car app under Robolectric with the looper paused against ComputerStandIn over
 * local UDP and TCP. until() steps the car's loop while a condition is polled. The tests cover PIN
 * pairing, the reuse of tokens, sending input, switching sources, refusing a second pairing at the
 * same time, lockout after wrong PINs, forgetting computers and turning the feature off.
 */
package app.teldetia.car.screen;

import static org.junit.Assert.*;

import app.teldetia.car.ui.CarHub;

import computer.ComputerStandIn;

import host.CarHost;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/** Job 10 (and the keyboard's raw keys to a computer): ScreenServer pairing, ScreenLink, the dock. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ComputerScreenTest {
    private CarHost car;
    private CarHub hub;
    /**
     * A random id per test instance, so each test pairs as a computer the car has not seen before.
     */
    private final String id = UUID.randomUUID().toString();

    @Before public void start() {
        car = new CarHost().launch();
        hub = CarHub.get(car.app);
        // Picks the interface language first, since the labels tapped later are English.
        car.tap("English");
    }

    @After public void stop() { car.quit(); }

    private boolean until(BooleanSupplier ok) throws InterruptedException {
        // The looper is paused, so car.step() must run the car's pending work on each 20 ms poll.
        // The result is false after 5 seconds.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            car.step();
            if (ok.getAsBoolean()) return true;
        }
        return false;
    }

    private ComputerStandIn connect(String token) throws Exception {
        // A null token asks for pairing, while a saved token should connect at once.
        return ComputerStandIn.connect("127.0.0.1", ComputerStandIn.TCP_PORT, "Desk", id, token, 640, 368);
    }

    /**
     * Returns any PIN other than the real one, so a wrong guess can never match by chance.
     */
    private String wrong(String pin) { return pin.equals("1111") ? "2222" : "1111"; }

    @Test public void pairShowDriveAndSwitch() throws Exception {
        assertEquals(ComputerStandIn.TCP_PORT, ComputerStandIn.discover("127.0.0.1", ComputerStandIn.UDP_PORT, 2000));
        ComputerStandIn pc = connect(null);
        assertEquals(ComputerStandIn.NEED_PIN, pc.status());
        // The PIN is shown with its digits spaced apart: "1234" splits and joins into "1 2 3 4".
        assertTrue(until(() -> hub.pin() != null && car.find(String.join(" ", hub.pin().split(""))) != null));
        assertFalse(pc.pair(wrong(hub.pin())));
        assertTrue(pc.pair(hub.pin()));
        assertTrue(until(() -> hub.source() == CarHub.SOURCE_COMPUTER && hub.pictureShown()));

        assertTrue(car.tap("Keyboard"));
        assertTrue(car.tap("q"));
        assertTrue(ComputerStandIn.await("text «q»", 3000));
        // The keyboard must still reach the computer after the views are rebuilt.
        car.ui.configurationChange();   // as when the screen turns: the views are built again
        assertTrue(car.tap("w"));
        assertTrue(ComputerStandIn.await("text «w»", 3000));
        assertTrue(car.touch(300, 200, 300, 200));
        assertTrue(ComputerStandIn.await("touch down pointer 0", 3000));

        assertTrue(car.tap("Phone"));
        assertTrue(until(() -> hub.source() == CarHub.SOURCE_PHONE));
        // "Desk" is the name this computer gave when it connected, and it appears as a source in
        // the dock.
        assertTrue(car.tap("Desk"));
        assertTrue(until(() -> hub.source() == CarHub.SOURCE_COMPUTER));
        hub.disconnectComputer();
        assertTrue(until(() -> hub.computer() == null && hub.source() == CarHub.SOURCE_PHONE));
        assertTrue(ComputerStandIn.await("the car closed the session", 3000));

        // The token from pairing lets the computer reconnect without a PIN.
        ComputerStandIn again = connect(pc.token());
        assertEquals(ComputerStandIn.OK, again.status());
        again.close();
    }

    @Test public void secondComputerPairingAtOnceIsBusy() throws Exception {
        ComputerStandIn first = connect(null);
        String firstPin = hub.pin();
        ComputerStandIn second = ComputerStandIn.connect("127.0.0.1", ComputerStandIn.TCP_PORT, "Laptop",
                UUID.randomUUID().toString(), null, 640, 368);
        // A second computer connecting while the first pairing is pending gets BUSY and cannot
        // pair.
        String secondPin = hub.pin();
        assertTrue(first.pair(firstPin));
        assertFalse(second.pair(secondPin));
        assertEquals(ComputerStandIn.BUSY, second.status());
        first.close();
    }

    @Test public void threeWrongPinsForgetAndSettingOff() throws Exception {
        ComputerStandIn pc = connect(null);
        assertTrue(until(() -> hub.pin() != null));
        String bad = wrong(hub.pin());
        assertFalse(pc.pair(bad));
        assertFalse(pc.pair(bad));
        assertFalse(pc.pair(bad));
        // After three wrong PINs the car refuses the computer and clears the PIN from the screen.
        assertEquals(ComputerStandIn.REFUSED, pc.status());
        assertTrue(until(() -> hub.pin() == null));

        pc = connect(null);
        assertTrue(until(() -> hub.pin() != null));
        assertTrue(pc.pair(hub.pin()));
        String token = pc.token();
        pc.close();
        assertTrue(until(() -> hub.computer() == null));
        assertTrue(car.tap("Settings"));
        assertTrue(car.tap("Forget computers"));
        pc = connect(token);
        // Once computers are forgotten the old token no longer works and a PIN is needed again.
        assertEquals(ComputerStandIn.NEED_PIN, pc.status());
        pc.close();

        assertTrue(car.toggle("Accept a computer screen"));
        assertFalse(hub.prefs().computers());
        // With the setting off, discovery gets no answer and returns -1. The TCP attempt either
        // fails to connect or is not asked for a PIN.
        assertEquals(-1, ComputerStandIn.discover("127.0.0.1", ComputerStandIn.UDP_PORT, 500));
        try {
            assertNotEquals(ComputerStandIn.NEED_PIN, connect(null).status());
        } catch (java.io.IOException refused) { /* nothing listens */ }
    }
}
