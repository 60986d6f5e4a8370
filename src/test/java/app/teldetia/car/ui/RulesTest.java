/*
 * Pins down the hub's mapping of USB HID key usages and modifier bits to Android keys, and the
 * language class's locale choice, text pick, language names and reason messages.
 */
package app.teldetia.car.ui;

import static org.junit.Assert.*;

import android.view.KeyEvent;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The hub's key translation and the language rules. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test public void hidKeysToAndroid() {
        assertEquals(KeyEvent.KEYCODE_A, CarHub.androidKey(0x04));
        assertEquals(KeyEvent.KEYCODE_Z, CarHub.androidKey(0x1d));
        assertEquals(KeyEvent.KEYCODE_1, CarHub.androidKey(0x1e));
        assertEquals(KeyEvent.KEYCODE_0, CarHub.androidKey(0x27));
        assertEquals(KeyEvent.KEYCODE_DEL, CarHub.androidKey(0x2a));
        assertEquals(KeyEvent.KEYCODE_DPAD_UP, CarHub.androidKey(0x52));
        // 0x32 has no mapping, so androidKey returns 0 instead of a key code.
        assertEquals(0, CarHub.androidKey(0x32));
        // Modifier bits combine: 3 sets Ctrl and Shift with their left-side flags, and 8 on its
        // own gives Meta.
        assertEquals(KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON | KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON,
                CarHub.androidMeta(3));
        assertEquals(KeyEvent.META_META_ON | KeyEvent.META_META_LEFT_ON, CarHub.androidMeta(8));
    }

    @Test public void languages() {
        // The default locale is shared by the whole JVM, so it is saved here and put back in
        // finally, even when an assertion fails.
        Locale was = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("be"));
            assertEquals(L.RU, L.fromSystem());
            Locale.setDefault(new Locale("mo"));
            assertEquals(L.RO, L.fromSystem());
            Locale.setDefault(Locale.GERMAN);
            assertEquals(L.EN, L.fromSystem());
        } finally {
            Locale.setDefault(was);
        }
        L.lang = L.UK;
        assertEquals("c", L.t("a", "b", "", "c"));
        assertEquals("Українська", L.name(L.UK));
        L.lang = L.EN;
        // "PHONE_LOST: timeout" and "phone_lost" give different messages, and null gives an empty
        // string.
        assertEquals("Connection to the phone lost", L.reason("PHONE_LOST: timeout"));
        assertEquals("Phone showing stopped", L.reason("phone_lost"));
        assertEquals("", L.reason(null));
    }
}
