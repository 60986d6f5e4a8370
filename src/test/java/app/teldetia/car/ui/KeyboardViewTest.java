/*
 * Builds a KeyboardView with a listener that logs every call as a string. Each test taps keys by
 * their visible label and compares the log, tracing text, HID codes with modifier bits, the
 * Cyrillic layout mapped to US keys, the platform's modifier keys, and the move and hide keys.
 */
package app.teldetia.car.ui;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.teldetia.car.screen.ScreenProtocol;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The on-screen keyboard's keys: text, HID keys with modifiers, layouts, platform, move and hide. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardViewTest {
    private final List<String> got = new ArrayList<>();
    private final KeyboardView kb = new KeyboardView(RuntimeEnvironment.getApplication());

    {
        kb.setListener(new KeyboardView.Listener() {
            @Override public void kbText(String text) { got.add("text " + text); }
            @Override public void kbKey(int code, int meta) { got.add("key " + code + " " + meta); }
            @Override public void kbHide() { got.add("hide"); }
            @Override public void kbMoved(int position) { got.add("moved " + position); }
        });
    }

    /**
     * Depth-first search for the first view whose text equals the label, or null.
     */
    private TextView find(View v, String label) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(label)) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), label);
                if (t != null) return t;
            }
        return null;
    }

    private void tap(String... labels) {
        // performClick returns true when a click listener ran. A missing label fails with a
        // NullPointerException.
        for (String l : labels) assertTrue(l, find(kb, l).performClick());
    }

    @Test public void lettersShiftAndKeys() {
        // Shift turns the label "w" into "W" and lets go after one key, so "e" stays lower case.
        // Enter is HID 40 and Backspace 42, and "123" switches to the symbols so that "1" goes as
        // text.
        tap("q", "⇧", "W", "e", "Enter", "⌫", "123", "1", "Ctrl", "↑");
        assertEquals(List.of("text q", "text W", "text e", "key 40 0", "key 42 0", "text 1",
                "key " + ScreenProtocol.HID_UP + " " + ScreenProtocol.MOD_CTRL), got);
    }

    @Test public void modifierSendsTheUsKeyUnderTheLetter() {
        kb.setLayouts(L.RU);
        // With Ctrl on, "ф" sends the US key under it, "a" (HID 0x04). Ctrl then lets go, so the
        // second tap goes as text, and "ABC" switches to Latin.
        tap("Ctrl", "ф", "ф", "ABC", "q");
        assertEquals(List.of("key 4 " + ScreenProtocol.MOD_CTRL, "text ф", "text q"), got);
    }

    @Test public void platformMoveAndHide() {
        // The phone's modifiers are only Ctrl and Alt, and the Mac platform adds Cmd, which sends
        // the META bit.
        assertNull(find(kb, "Cmd"));
        kb.setPlatform(ScreenProtocol.PLATFORM_MAC);
        tap("Cmd", "Space");
        kb.setPosition(2);
        // From the right (2), the move key turns to (2 + 1) % 3 = 0, the left.
        tap("⇄", "▼");
        assertEquals(List.of("key " + ScreenProtocol.HID_SPACE + " " + ScreenProtocol.MOD_META, "moved 0", "hide"), got);
    }
}
