/*
 * Launches the car app under Robolectric with no phone connected. The tests check the dock and
 * notification on start, start at boot, settings that survive a restart, the help and car-check
 * screens, and how a phone without USB debugging is reported.
 */
package app.teldetia.car.ui;

import static org.junit.Assert.*;

import host.CarHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs that need no phone: start, start with the car, settings, help, the car check, a Samsung without debugging. */
@RunWith(RobolectricTestRunner.class)
public class CarJobsTest {
    private CarHost car;

    /**
     * car stays null if a test fails before creating it.
     */
    @After public void stop() { if (car != null) car.quit(); }

    @Test public void startShowsDockStatusAndNotification() throws Exception {
        car = new CarHost().launch();
        assertTrue(car.tap("English"));
        for (String t : new String[] {"Apps", "Home", "Back", "Settings", "Connect the phone"}) assertNotNull(t, car.find(t));
        assertTrue(car.notifications().contains("ic_stat Teldetia Car: Waiting for a phone or a computer"));
    }

    @Test public void bootStartsTheService() {
        car = new CarHost();
        assertNull(car.service);
        // No launch: booting alone must create the service and its single notification.
        car.boot();
        assertNotNull(car.service);
        assertEquals(1, car.notifications().size());
    }

    @Test public void settingsAreKeptAcrossStarts() throws Exception {
        car = new CarHost().launch();
        car.tap("Română");
        assertTrue(car.tap("Setări"));
        assertTrue(car.tap("Mai mari"));
        assertTrue(car.toggle("Imagine fluidă"));
        assertTrue(car.tap("Schimbă"));
        assertTrue(car.type("192.168.43.20:5555"));
        assertTrue(car.tap("OK"));
        // Quits and relaunches so that the values are read back from storage rather than from
        // memory.
        car.quit();

        car = new CarHost().launch();
        assertNotNull(car.find("Aplicații"));
        Prefs p = CarHub.get(car.app).prefs();
        assertEquals(L.RO, p.language());
        assertEquals("192.168.43.20:5555", p.manualPhone());
        assertFalse(p.smooth());
        // The Romanian choices come back: the language, the manual address, smooth picture turned
        // off and an app size of 2.
        assertEquals(2, p.appSize());
    }

    @Test public void helpCarCheckAndSamsungAdvice() throws Exception {
        car = new CarHost().launch();
        car.tap("English");
        assertTrue(car.tap("How to connect"));
        assertNotNull(car.find("Android phone, once"));
        assertTrue(car.tap("Settings"));
        assertTrue(car.tap("Check the car"));
        assertTrue(car.await("[Screen]", 5000));
        assertTrue(car.tap("Save to the phone"));
        // The save ends up on the car only, which the status line reports.
        assertTrue(car.await("saved on the car only", 5000));

        // A phone that is plugged in without USB debugging must give advice and move the phone
        // state to its no-debug value.
        car.plugSamsung();
        assertTrue(car.await("USB debugging is off", 5000));
        assertEquals(CarHub.ST_SAMSUNG_NO_DEBUG, CarHub.get(car.app).phoneState());
    }
}
