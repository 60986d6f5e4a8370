/*
 * Selects interface text at run time. Callers pass all four translations to t or f, and the shared
 * static lang picks one of them; any value other than RU, RO or UK falls back to English.
 * fromSystem maps the device locale to one of the four codes. name gives the label shown on each
 * language's button, and reason turns an error code into a translated message through t. Each
 * lookup reads lang when it is called, so a change to lang affects only text produced afterwards,
 * not strings already built.
 */
package app.teldetia.car.ui;

import java.util.Locale;

/**
 * The car's own interface languages: Russian, English, Romanian and
 * Ukrainian, with English for anything else.
 */
public final class L {

    /**
     * The codes follow the parameter order of t and f (ru, en, ro, uk), and they are the values
     * Prefs stores under "language".
     */
    public static final int RU = 0;
    public static final int EN = 1;
    public static final int RO = 2;
    public static final int UK = 3;

    /** Volatile: read and set from different threads. */
    public static volatile int lang = EN;

    private L() {
    }

    /**
     * Returns one of its own arguments unchanged, so a null translation for the active language
     * comes back as null.
     */
    public static String t(String ru, String en, String ro, String uk) {
        switch (lang) {
            case RU:
                return ru;
            case RO:
                return ro;
            case UK:
                return uk;
            default:
                return en;
        }
    }

    /** {@code String.format(t(...), args)} in one call, at every place that formats. */
    public static String f(String ru, String en, String ro, String uk,
                           Object... args) {
        // Locale.ROOT keeps number formatting independent of the device, so %.1f with 2.5 gives
        // "2.5" even where the device locale uses a decimal comma. The chosen template must match
        // args, or String.format throws.
        return String.format(Locale.ROOT, t(ru, en, ro, uk), args);
    }

    /** What the car defaults to before the driver has chosen anything. */
    public static int fromSystem() {
        // The local variable shadows the static field lang, which this method neither reads nor
        // changes. It only returns a code, and the caller decides whether to store it.
        String lang = Locale.getDefault().getLanguage();
        // Belarusian and Kazakh locales also get Russian, and "mo" is treated like "ro". Every
        // other language, including an empty one, gets English.
        if (lang.equals("ru") || lang.equals("be") || lang.equals("kk")) {
            return RU;
        }
        if (lang.equals("ro") || lang.equals("mo")) {
            return RO;
        }
        if (lang.equals("uk")) {
            return UK;
        }
        return EN;
    }

    /** Shown on its own button, so always in its own tongue. */
    public static String name(int lang) {
        // Switches on its parameter, not the static lang, so each button's label stays the same
        // whatever language is active.
        switch (lang) {
            case RU:
                return "Русский";
            case RO:
                return "Română";
            case UK:
                return "Українська";
            default:
                return "English";
        }
    }

    /**
     * A readable message for an error code reported when showing the phone
     * stops; an empty string for null.
     */
    public static String reason(String error) {
        if (error == null) {
            return "";
        }
        /* Only the part before the first colon names the case. */
        int cut = error.indexOf(':');
        // For "PHONE_LOST: timeout", cut is 10 and key is "PHONE_LOST". A colon at index 0, or no
        // colon at all, leaves the whole string as the key.
        String key = cut > 0 ? error.substring(0, cut) : error;
        // The string switch matches exactly and is case-sensitive. Any unknown key, including the
        // empty one, gets the generic "stopped" message.
        switch (key) {
            case "PHONE_HELPER_START":
                return t("На телефоне не запустился помощник",
                        "The helper did not start on the phone",
                        "Asistentul nu a pornit pe telefon",
                        "На телефоні не запустився помічник");
            case "PHONE_NO_VIRTUAL_DISPLAY":
                return t("Телефон не даёт сделать отдельный экран для машины. "
                                + "В настройках выберите «Повтор экрана телефона».",
                        "The phone refuses a separate car screen. "
                                + "In Settings choose «Repeat the phone screen».",
                        "Telefonul refuză un ecran separat pentru mașină. "
                                + "În Setări alegeți «Repetă ecranul telefonului».",
                        "Телефон не дає зробити окремий екран для машини. "
                                + "У налаштуваннях виберіть «Повтор екрана телефона».");
            case "PHONE_HELPER_SILENT":
                return t("Помощник на телефоне не ответил",
                        "The helper on the phone did not answer",
                        "Asistentul de pe telefon nu a răspuns",
                        "Помічник на телефоні не відповів");
            case "PHONE_AUDIO_OLD_ANDROID":
                return t("Звук телефона идёт на машину с Android 11. "
                                + "Ваш телефон старше: звук по Bluetooth.",
                        "Phone sound reaches the car from Android 11 on. "
                                + "This phone is older: use Bluetooth for sound.",
                        "Sunetul telefonului ajunge la mașină de la Android 11. "
                                + "Telefonul e mai vechi: folosiți Bluetooth.",
                        "Звук телефона йде на машину з Android 11. "
                                + "Ваш телефон старіший: звук через Bluetooth.");
            case "PHONE_AUDIO_FAILED":
                return t("Телефон не отдал звук. Разблокируйте телефон "
                                + "и подключитесь снова.",
                        "The phone gave no sound. Unlock the phone "
                                + "and connect again.",
                        "Telefonul nu a dat sunet. Deblocați telefonul "
                                + "și conectați din nou.",
                        "Телефон не віддав звук. Розблокуйте телефон "
                                + "і під'єднайтеся знову.");
            case "PHONE_LOST":
                return t("Связь с телефоном потеряна",
                        "Connection to the phone lost",
                        "Conexiunea cu telefonul s-a pierdut",
                        "Зв'язок із телефоном втрачено");
            case "PHONE_ENCODER":
                return t("Телефон не смог начать показ экрана",
                        "The phone could not start showing its screen",
                        "Telefonul nu a putut începe afișarea ecranului",
                        "Телефон не зміг почати показ екрана");
            default:
                return t("Показ телефона прервался",
                        "Phone showing stopped",
                        "Afișarea telefonului s-a oprit",
                        "Показ телефона перервався");
        }
    }
}
