/*
 * The on-screen keyboard: five rows of code-built keys. The top row holds Esc, Tab, the modifiers
 * of the target's platform, the arrows and the keys that move and hide the keyboard; below it come
 * three rows of letters or symbols and a row with the symbols, layout and space keys. Letters and
 * symbols reach the listener as text. Enter, Backspace, Tab, Esc, the arrows and any key pressed
 * while a modifier is on reach it as a HID usage code with the modifier bits of ScreenProtocol.
 * Each letter is tied to the US key it sits on in its layout, so Ctrl with a Cyrillic letter sends
 * the code a real keyboard would. Modifiers and Shift hold for one key only.
 */
package app.teldetia.car.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.teldetia.car.screen.ScreenProtocol;

import java.util.ArrayList;
import java.util.Locale;

/** On-screen keyboard for the phone or the computer. */
public final class KeyboardView extends LinearLayout {

    public interface Listener {
        void kbText(String text);
        /** code is a HID usage code, meta the ScreenProtocol.MOD_ bits. */
        void kbKey(int code, int meta);
        void kbHide();
        void kbMoved(int position);
    }

    /**
     * Letter layouts: the name shown on the keys that pick it, three rows of letters and, for each
     * row, the US keys the letters sit on, character for character.
     */
    private static final String[] LATIN = {"ABC",
            "qwertyuiop", "asdfghjkl", "zxcvbnm,.",
            "qwertyuiop", "asdfghjkl", "zxcvbnm,."};
    private static final String[] ROMANIAN = {"ABC",
            "qwertyuiopăî", "asdfghjklșțâ", "zxcvbnm,.",
            "qwertyuiop[]", "asdfghjkl;'\\", "zxcvbnm,."};
    private static final String[] RUSSIAN = {"АБВ",
            "йцукенгшщзхъ", "фывапролджэ", "ячсмитьбюё",
            "qwertyuiop[]", "asdfghjkl;'", "zxcvbnm,.`"};
    private static final String[] UKRAINIAN = {"АБВ",
            "йцукенгшщзхї", "фівапролджєґ", "ячсмитьбю'",
            "qwertyuiop[]", "asdfghjkl;'\\", "zxcvbnm,.`"};

    /** Symbol pages; Shift turns to the second. Between them they hold all ASCII punctuation. */
    private static final String[][] SYMBOLS = {
            {"1234567890", "-/:;()$&@\"", ".,?!'#%*+="},
            {"[]{}<>^_~`", "\\|€£№§°«»…", ".,?!'#%*+="}};

    /**
     * US characters by HID code from 0x04: PLAIN without Shift, SHIFTED with it. '\0' fills the
     * codes no character here has (Enter to Tab, 0x32).
     */
    private static final String PLAIN =
            "abcdefghijklmnopqrstuvwxyz1234567890\0\0\0\0 -=[]\\\0;'`,./";
    private static final String SHIFTED =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZ!@#$%^&*()\0\0\0\0\0_+{}|\0:\"~<>?";

    private Listener listener;
    private String[][] layouts = {LATIN};
    private int layout;
    private boolean symbols;
    /** On letters, Shift for the next key; on symbols, the second page. */
    private boolean shift;
    /** Modifier bits held for the next key. */
    private int mods;
    private int platform;
    private int position = 1;
    /** Label size in px, 0 until the first real size is known. */
    private float textPx;

    private final ArrayList<TextView> keys = new ArrayList<TextView>();
    /** Letter keys; each tag is its lower-case letter. */
    private final ArrayList<TextView> letters = new ArrayList<TextView>();
    /** Modifier keys; each tag is its bit. */
    private final ArrayList<TextView> modKeys = new ArrayList<TextView>();
    private TextView shiftKey;

    public KeyboardView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(UiKit.PANEL);
        int p = (int) (UiKit.u * 0.4f);
        setPadding(p, p, p, p);
        // Taps between keys stop here instead of reaching the picture.
        setClickable(true);
        build();
    }

    public void setListener(Listener listener) { this.listener = listener; }

    /** Layouts for the interface language: its own letters first, Latin always there. */
    public void setLayouts(int lang) {
        layouts = lang == L.RU ? new String[][]{RUSSIAN, LATIN}
                : lang == L.UK ? new String[][]{UKRAINIAN, LATIN}
                : lang == L.RO ? new String[][]{ROMANIAN}
                : new String[][]{LATIN};
        layout = 0;
        symbols = false;
        shift = false;
        mods = 0;
        build();
    }

    /** A ScreenProtocol.PLATFORM_ code, or 0 for the phone; it picks the modifier keys. */
    public void setPlatform(int platform) {
        this.platform = platform;
        mods = 0;
        build();
    }

    /** 0 left, 2 right, anything else centre. */
    public void setPosition(int position) {
        this.position = position == 0 || position == 2 ? position : 1;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A fifth of the height per row and 40 % of that for labels. Applied after this layout
        // pass, since a new text size asks for another one.
        textPx = h / 5f * 0.4f;
        post(new Runnable() {
            @Override public void run() {
                for (TextView k : keys) k.setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx);
            }
        });
    }

    private void build() {
        removeAllViews();
        keys.clear();
        letters.clear();
        modKeys.clear();
        shiftKey = null;

        LinearLayout r = row();
        key(r, "Esc", 1.4f, press(ScreenProtocol.HID_ESC));
        key(r, "Tab", 1.4f, press(ScreenProtocol.HID_TAB));
        String[] names;
        int[] bits;
        switch (platform) {
            case ScreenProtocol.PLATFORM_MAC:
                names = new String[]{"Ctrl", "Opt", "Cmd"};
                bits = new int[]{ScreenProtocol.MOD_CTRL, ScreenProtocol.MOD_ALT, ScreenProtocol.MOD_META};
                break;
            case ScreenProtocol.PLATFORM_WINDOWS:
                names = new String[]{"Ctrl", "Win", "Alt"};
                bits = new int[]{ScreenProtocol.MOD_CTRL, ScreenProtocol.MOD_META, ScreenProtocol.MOD_ALT};
                break;
            case ScreenProtocol.PLATFORM_LINUX:
                names = new String[]{"Ctrl", "Super", "Alt"};
                bits = new int[]{ScreenProtocol.MOD_CTRL, ScreenProtocol.MOD_META, ScreenProtocol.MOD_ALT};
                break;
            default:   // the phone
                names = new String[]{"Ctrl", "Alt"};
                bits = new int[]{ScreenProtocol.MOD_CTRL, ScreenProtocol.MOD_ALT};
        }
        for (int i = 0; i < names.length; i++) {
            final int bit = bits[i];
            TextView k = key(r, names[i], 1.4f, new View.OnClickListener() {
                @Override public void onClick(View v) { mods ^= bit; refresh(); }
            });
            k.setTag(bit);
            modKeys.add(k);
        }
        key(r, "←", 1, press(ScreenProtocol.HID_LEFT));
        key(r, "↑", 1, press(ScreenProtocol.HID_UP));
        key(r, "↓", 1, press(ScreenProtocol.HID_DOWN));
        key(r, "→", 1, press(ScreenProtocol.HID_RIGHT));
        key(r, "⇄", 1, new View.OnClickListener() {
            // Left, centre, right and round again.
            @Override public void onClick(View v) {
                position = (position + 1) % 3;
                if (listener != null) listener.kbMoved(position);
            }
        });
        key(r, "▼", 1, new View.OnClickListener() {
            @Override public void onClick(View v) { if (listener != null) listener.kbHide(); }
        });

        String[] lay = layouts[layout];
        for (int i = 0; i < 3; i++) {
            r = row();
            if (i == 2) shiftKey = key(r, "⇧", 1.5f, new View.OnClickListener() {
                @Override public void onClick(View v) {
                    shift = !shift;
                    if (symbols) build(); else refresh();
                }
            });
            String s = symbols ? SYMBOLS[shift ? 1 : 0][i] : lay[1 + i];
            for (int j = 0; j < s.length(); j++) {
                String ch = String.valueOf(s.charAt(j));
                // A symbol's code is its own; a letter's is that of the US key under it.
                TextView k = key(r, ch, 1, type(ch, hid(symbols ? s.charAt(j) : lay[4 + i].charAt(j))));
                if (!symbols) {
                    k.setTag(ch);
                    letters.add(k);
                }
            }
            if (i == 0) key(r, "⌫", 1.5f, press(ScreenProtocol.HID_BACKSPACE));
            if (i == 1) key(r, "Enter", 1.5f, press(ScreenProtocol.HID_ENTER));
        }

        r = row();
        key(r, symbols ? lay[0] : "123", 1.5f, new View.OnClickListener() {
            @Override public void onClick(View v) { symbols = !symbols; shift = false; build(); }
        });
        // The layout key names the layout it turns to.
        if (!symbols && layouts.length > 1)
            key(r, layouts[(layout + 1) % layouts.length][0], 1.5f, new View.OnClickListener() {
                @Override public void onClick(View v) { layout = (layout + 1) % layouts.length; build(); }
            });
        key(r, L.t("Пробел", "Space", "Spațiu", "Пробіл"), 6,
                type(" ", ScreenProtocol.HID_SPACE));
        refresh();
    }

    private LinearLayout row() {
        LinearLayout r = new LinearLayout(getContext());
        addView(r, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        return r;
    }

    private TextView key(LinearLayout row, String label, float weight, View.OnClickListener click) {
        TextView k = UiKit.text(getContext(), label, 2.2f, UiKit.TEXT);
        k.setGravity(Gravity.CENTER);
        k.setMaxLines(1);
        k.setIncludeFontPadding(false);
        k.setPadding(0, 0, 0, 0);
        if (textPx > 0) k.setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx);
        k.setBackground(UiKit.round(label.length() == 1 ? UiKit.CARD : UiKit.LINE, UiKit.u * 0.8f));
        k.setOnClickListener(click);
        UiKit.pressEffect(k);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, weight);
        int m = (int) (UiKit.u * 0.25f);
        lp.setMargins(m, m, m, m);
        row.addView(k, lp);
        keys.add(k);
        return k;
    }

    /** Relabels the letters for Shift and lights the modifiers that are on. */
    private void refresh() {
        for (TextView k : letters) {
            String s = (String) k.getTag();
            k.setText(shift ? s.toUpperCase(Locale.ROOT) : s);
        }
        for (TextView k : modKeys) light(k, (mods & (Integer) k.getTag()) != 0);
        if (shiftKey != null) light(shiftKey, shift);
    }

    private static void light(TextView k, boolean on) {
        k.setBackground(on ? UiKit.roundStroke(UiKit.ACCENT_SOFT, UiKit.ACCENT, UiKit.u * 0.8f)
                : UiKit.round(UiKit.LINE, UiKit.u * 0.8f));
    }

    /** Shift counts as a modifier only on letters. */
    private int shiftBit() { return shift && !symbols ? ScreenProtocol.MOD_SHIFT : 0; }

    /** Text, or with a modifier on the key's code; code -1 means it has none and goes as text. */
    private View.OnClickListener type(final String ch, final int code) {
        return new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (listener != null) {
                    if (mods != 0 && code >= 0)
                        listener.kbKey(code & 0xFF, mods | shiftBit()
                                | ((code & 0x100) != 0 ? ScreenProtocol.MOD_SHIFT : 0));
                    else
                        listener.kbText(shiftBit() != 0 ? ch.toUpperCase(Locale.ROOT) : ch);
                }
                release();
            }
        };
    }

    private View.OnClickListener press(final int code) {
        return new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (listener != null) listener.kbKey(code, mods | shiftBit());
                release();
            }
        };
    }

    /** After a key the modifiers and the letters' Shift let go; the symbol page stays. */
    private void release() {
        mods = 0;
        if (!symbols) shift = false;
        refresh();
    }

    /** HID code of a US character, with 0x100 set when it needs Shift; -1 for other characters. */
    static int hid(char c) {
        if (c == 0) return -1;
        int i = PLAIN.indexOf(c);
        if (i >= 0) return 0x04 + i;
        i = SHIFTED.indexOf(c);
        return i >= 0 ? (0x04 + i) | 0x100 : -1;
    }
}
