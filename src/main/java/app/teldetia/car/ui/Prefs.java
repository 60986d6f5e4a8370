/*
 * Wraps the private SharedPreferences file "teldetia-car" in typed getters and setters, each with
 * its own key and default. Unsaved values read back as their defaults: -1 for language, null for
 * favorites and unknown computer tokens, and "" for addresses. Setters use apply, so a new value
 * is readable at once while the disk write finishes later. setLanguage also updates L.lang so the
 * change takes effect immediately. Computer tokens are stored as "token.<id>" and "tokenName.<id>"
 * pairs, which forgetComputers and computerCount find by prefix.
 */
package app.teldetia.car.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** The car's own settings. */
public final class Prefs {

    public static final int SIZE_SMALL = 0;
    public static final int SIZE_MEDIUM = 1;
    public static final int SIZE_LARGE = 2;

    private final SharedPreferences sp;

    public Prefs(Context context) {
        sp = context.getSharedPreferences("teldetia-car", Context.MODE_PRIVATE);
    }

    /** -1 means no language has been chosen yet. */
    public int language() {
        // -1 is outside RU..UK. Left in L.lang, it would show English.
        return sp.getInt("language", -1);
    }

    public void setLanguage(int lang) {
        sp.edit().putInt("language", lang).apply();
        // L.lang is set in memory so text built after this call uses the new language without a
        // restart. The value is not range-checked: 9 is stored as is, and L.t treats it as
        // English.
        L.lang = lang;
    }

    /** What the car's screen shows: 0 phone, 1 desktop, 2 mirror. */
    public static final int SCREEN_PHONE = 0;
    public static final int SCREEN_DESKTOP = 1;
    public static final int SCREEN_MIRROR = 2;

    public int screenMode() {
        if (sp.contains("screenMode")) {
            int mode = sp.getInt("screenMode", SCREEN_PHONE);
            // setScreenMode stores any int, so values like 3 or -1 read back here as SCREEN_PHONE.
            return mode < 0 || mode > SCREEN_MIRROR ? SCREEN_PHONE : mode;
        }
        /* No screenMode saved yet: derived from the older carScreen switch. */
        if (sp.getBoolean("carScreen", true)) {
            return SCREEN_PHONE;
        }
        return SCREEN_MIRROR;
    }

    public void setScreenMode(int mode) {
        sp.edit().putInt("screenMode", mode).apply();
    }

    /** True unless the screen mode is mirroring. */
    public boolean carScreen() {
        // Computed, not stored: both phone and desktop modes return true.
        return screenMode() != SCREEN_MIRROR;
    }

    /** 0 small, 1 medium, 2 large. */
    public int appSize() {
        // Stored values are returned without a range check.
        return sp.getInt("appSize", SIZE_MEDIUM);
    }

    public void setAppSize(int size) {
        sp.edit().putInt("appSize", size).apply();
    }

    public boolean phoneSound() {
        return sp.getBoolean("phoneSound", true);
    }

    public void setPhoneSound(boolean enabled) {
        sp.edit().putBoolean("phoneSound", enabled).apply();
    }

    public boolean smooth() {
        return sp.getBoolean("smooth", true);
    }

    public void setSmooth(boolean enabled) {
        sp.edit().putBoolean("smooth", enabled).apply();
    }

    public int keyboardSize() {
        return sp.getInt("keyboardSize", SIZE_MEDIUM);
    }

    public void setKeyboardSize(int size) {
        sp.edit().putInt("keyboardSize", size).apply();
    }

    public int keyboardPosition() {
        return sp.getInt("kbPos", 1);
    }

    public void setKeyboardPosition(int position) {
        sp.edit().putInt("kbPos", position).apply();
    }

    public boolean reopenLastApp() {
        return sp.getBoolean("reopenLast", true);
    }

    public void setReopenLastApp(boolean enabled) {
        sp.edit().putBoolean("reopenLast", enabled).apply();
    }

    /** The app last saved as open on the car's screen. */
    public String lastApp() {
        return sp.getString("lastApp", "");
    }

    public void setLastApp(String packageName) {
        sp.edit().putString("lastApp", packageName).apply();
    }

    public boolean autoWifi() {
        return sp.getBoolean("autoWifi", true);
    }

    public void setAutoWifi(boolean enabled) {
        sp.edit().putBoolean("autoWifi", enabled).apply();
    }

    /** Where the car was told to look for the phone, if not at the gateway. */
    public String manualPhone() {
        return sp.getString("manualPhone", "");
    }

    public void setManualPhone(String address) {
        // Trims the address and turns null into "", so PhoneFinder.candidates gets a non-null
        // value that may be empty.
        sp.edit().putString("manualPhone", address == null ? "" : address.trim()).apply();
    }

    /** Where the phone was reached the last time it was reached at all. */
    public String lastPhoneAddress() {
        return sp.getString("lastPhone", "");
    }

    public void setLastPhoneAddress(String address) {
        // A null address removes the key, because putString with null acts as remove.
        // lastPhoneAddress then returns "".
        sp.edit().putString("lastPhone", address).apply();
    }

    /** The phone's model as last saved. */
    public String lastPhoneModel() {
        return sp.getString("lastPhoneModel", "");
    }

    public void setLastPhoneModel(String model) {
        sp.edit().putString("lastPhoneModel", model).apply();
    }

    /** The saved favorites in order; null until favorites have been saved. */
    public List<String> favorites() {
        // A null default separates "never saved" (null) from "saved empty": an empty list stores
        // "", which reads back as an empty list.
        String raw = sp.getString("favorites", null);
        if (raw == null) {
            return null;
        }
        List<String> out = new ArrayList<>();
        // Empty items are dropped, so "a,,b" gives [a, b]. An item that contains a comma comes
        // back as two items.
        for (String item : raw.split(",")) {
            if (item.length() > 0) {
                out.add(item);
            }
        }
        return out;
    }

    public void setFavorites(List<String> favorites) {
        StringBuilder joined = new StringBuilder();
        for (String favorite : favorites) {
            if (joined.length() > 0) {
                joined.append(',');
            }
            joined.append(favorite);
        }
        sp.edit().putString("favorites", joined.toString()).apply();
    }

    public boolean computers() {
        return sp.getBoolean("computers", true);
    }

    public void setComputers(boolean enabled) {
        sp.edit().putBoolean("computers", enabled).apply();
    }

    /** A random id for this car, made once and kept. */
    public String carId() {
        // Made on first call and saved with apply, so later calls and later runs return the same
        // id.
        String id = sp.getString("carId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            sp.edit().putString("carId", id).apply();
        }
        return id;
    }

    public String computerToken(String computerId) {
        // null when no token has been saved for this computer id.
        return sp.getString("token." + computerId, null);
    }

    public void saveComputerToken(String computerId, String name, String token) {
        // Token and name go through one editor, so they are applied together.
        sp.edit()
                .putString("token." + computerId, token)
                .putString("tokenName." + computerId, name)
                .apply();
    }

    /** Removes every saved computer token and its name. */
    public void forgetComputers() {
        SharedPreferences.Editor editor = sp.edit();
        // Removals wait in the editor until apply, after the loop, so the key set is not changed
        // while being iterated. "tokenName." keys do not start with "token.", which is why both
        // prefixes are checked.
        for (String key : sp.getAll().keySet()) {
            if (key.startsWith("token.") || key.startsWith("tokenName.")) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    public int computerCount() {
        int count = 0;
        for (String key : sp.getAll().keySet()) {
            // Counts only "token." keys, so each computer counts once even though it has two
            // entries. For keys token.a, tokenName.a and token.b the count is 2.
            if (key.startsWith("token.")) {
                count++;
            }
        }
        return count;
    }

    /** The default favorites in order: maps, then media, then messengers,
     * then browser. */
    public static final List<String> DEFAULT_FAVORITES = Arrays.asList(
            "com.waze",
            "com.google.android.apps.maps",
            "ru.yandex.yandexnavi",
            "ru.yandex.yandexmaps",
            "com.here.app.maps",
            "com.spotify.music",
            "com.google.android.apps.youtube.music",
            "com.apple.android.music",
            "deezer.android.app",
            "com.google.android.youtube",
            "org.telegram.messenger",
            "com.whatsapp",
            "com.viber.voip",
            "com.android.chrome");
}
