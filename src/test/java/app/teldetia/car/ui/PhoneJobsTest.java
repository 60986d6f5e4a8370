package app.teldetia.car.ui;

import static org.junit.Assert.*;

import host.CarHost;
import phone.PhoneStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The phone jobs, with the phone stand-in on Wi-Fi (the address in Settings) or on the cable. */
@RunWith(RobolectricTestRunner.class)
public class PhoneJobsTest {
    private PhoneStandIn phone;
    private CarHost car;

    @Before public void phone() throws Exception { phone = PhoneStandIn.start(0); }

    @After public void stop() {
        if (car != null) car.quit();
        phone.close();
    }

    /** Steps the car until the phone stand-in has printed a line that holds text. */
    private boolean phoneSays(String text, long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; car.run(100))
            for (String l : phone.lines()) if (l.contains(text)) return true;
        return false;
    }

    private boolean picture(long ms) throws InterruptedException {
        CarHub hub = CarHub.get(car.app);
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; car.run(100))
            if (hub.pictureShown()) return true;
        return false;
    }

    /** Over Wi-Fi: the allow state once, the picture, the phone's apps, one started on tap. */
    @Test public void wifiPhoneShowsItsAppsAndStartsOne() throws Exception {
        phone.autoAllowMs = -1;
        car = new CarHost().launch();
        car.tap("English");
        car.tap("Settings");
        assertTrue(car.tap("Change"));
        car.type("127.0.0.1:" + phone.port());
        car.tap("OK");
        car.tap("✕");
        assertTrue(car.await("Tap «Allow» on the phone", 10000));
        phone.allow(true);
        assertTrue(picture(15000));
        assertEquals(CarHub.ST_SHOWING, CarHub.get(car.app).phoneState());
        assertTrue(car.await("Navigator", 10000));
        assertTrue(car.tap("Music"));
        assertTrue(phoneSays("started org.example.music on display", 10000));
        assertEquals("org.example.music", phone.lastApp());
    }

    /** On the cable: USB permission, ADB, the Wi-Fi switch, then touch, back, keyboard and media keys reach the phone. */
    @Test public void usbPhoneIsDriven() throws Exception {
        car = new CarHost().launch();
        car.tap("English");
        car.plugUsb("127.0.0.1:" + phone.port());
        assertTrue(car.await("Allow access to the phone", 5000));
        car.allowUsb();
        assertTrue(phoneSays("adbd restarts in TCP mode on port 5555", 15000));
        assertTrue(picture(20000));
        car.tap("✕");
        assertTrue(car.touch(300, 200, 300, 200));
        assertTrue(phoneSays("touch up", 5000));
        assertTrue(car.tap("Back"));
        assertTrue(phoneSays("phone: back", 5000));
        assertTrue(car.key("next"));
        assertTrue(phoneSays("key up 87", 5000));
        assertTrue(car.key("recent"));
        assertTrue(phoneSays("key up 187", 5000));
        assertTrue(car.tap("Keyboard"));
        assertTrue(car.tap("q"));
        assertTrue(car.tap("⌫"));
        assertTrue(phoneSays("text «q»", 5000));
        assertTrue(phoneSays("key up 67 meta 0", 5000));
    }

    /** The car check is saved to the phone, where it can be read. */
    @Test public void carCheckIsSavedToThePhone() throws Exception {
        car = new CarHost().launch();
        car.tap("English");
        car.tap("Settings");
        car.tap("Change");
        car.type("127.0.0.1:" + phone.port());
        car.tap("OK");
        assertTrue(picture(20000));
        assertTrue(car.tap("Check the car"));
        assertTrue(car.await("[Screen]", 5000));
        assertTrue(car.tap("Save to the phone"));
        assertTrue(phoneSays("stored /sdcard/Download/Teldetia-Car-check.txt", 5000));
        assertTrue(new String(phone.file("/sdcard/Download/Teldetia-Car-check.txt"), "UTF-8").contains("[Screen]"));
    }
}
