/*
 * Builds the list of apps installed on a connected phone over adb, trying three sources in order:
 * a helper run through app_process, the scrcpy server's app listing, and the package manager's
 * launcher-activity query, whose package names are turned into readable labels. Shell output for
 * the first two sources and for icons goes through run, which collects lines until an END line or
 * a timer closes the stream. lastProblem is static state that list resets and then fills with the
 * helper's error or a diagnostic note. The helper jar at HELPER_PATH has to be on the phone, which
 * pushHelper handles, before the helper steps in list and icons can give results.
 */
package app.teldetia.car.phone;

import app.teldetia.car.adb.AdbConnection;
import app.teldetia.car.adb.AdbStream;
import app.teldetia.car.core.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The list of the phone's installed apps (name + package name).
 *
 * Step one is our own helper AppsHelper through app_process, which gives
 * labels and icons. If it yields nothing, step two asks scrcpy for its app
 * list, and step three asks Android itself through cmd package, taking the
 * names from the packages.
 */
public final class PhoneApps {

    /** Our own helper that lists apps and pulls icons through app_process. */
    public static final String HELPER_PATH = "/data/local/tmp/teldetia-car-apps.jar";

    /** Classpath: the server and our helper. */
    private static final String CLASSPATH =
            PhoneSession.SERVER_PATH + ":" + HELPER_PATH;

    /** Why the helper did not answer. */
    public static volatile String lastProblem;

    /** What scrcpy prints per app: " * Name [package]" or " - Name [package]". */
    private static final Pattern SCRCPY_LINE =
            Pattern.compile("^\\s*([*-])\\s+(.+?)\\s+\\[([^\\]\\s]+)\\]\\s*$");

    /** A component in cmd package output: pkg/Activity. */
    private static final Pattern COMPONENT = Pattern.compile(
            "([A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z0-9_]+)+)/([A-Za-z0-9_.$]+)");

    /**
     * Readable names for well-known packages, used instead of a name
     * guessed from the package.
     */
    private static final String[][] KNOWN = {
            {"com.google.android.apps.maps", "Google Maps"},
            {"com.waze", "Waze"},
            {"com.spotify.music", "Spotify"},
            {"org.telegram.messenger", "Telegram"},
            {"com.whatsapp", "WhatsApp"},
            {"com.viber.voip", "Viber"},
            {"com.google.android.youtube", "YouTube"},
            {"com.google.android.apps.youtube.music", "YouTube Music"},
            {"ru.yandex.yandexnavi", "Yandex Navigator"},
            {"ru.yandex.yandexmaps", "Yandex Maps"},
            {"com.samsung.android.dialer", "Phone"},
            {"com.samsung.android.messaging", "Messages"},
            {"com.android.chrome", "Chrome"},
            {"com.sec.android.app.sbrowser", "Samsung Internet"},
            {"com.google.android.gm", "Gmail"},
            {"com.instagram.android", "Instagram"},
            {"com.facebook.katana", "Facebook"},
            {"com.android.settings", "Settings"},
            {"com.sec.android.app.camera", "Camera"},
            {"com.google.android.dialer", "Phone"},
            {"com.google.android.apps.messaging", "Messages"},
            {"com.sec.android.gallery3d", "Gallery"},
            {"com.google.android.apps.photos", "Photos"},
            {"com.android.vending", "Play Store"},
            {"com.sec.android.app.music", "Samsung Music"},
            {"com.samsung.android.app.notes", "Samsung Notes"},
            {"com.google.android.calendar", "Calendar"},
            {"com.samsung.android.calendar", "Calendar"},
            {"com.google.android.apps.youtube.kids", "YouTube Kids"},
            {"deezer.android.app", "Deezer"},
            {"com.apple.android.music", "Apple Music"},
            {"com.sygic.aura", "Sygic"},
            {"cz.aponia.bor3", "Mapy"},
            {"net.osmand", "OsmAnd"},
            {"net.osmand.plus", "OsmAnd+"},
            {"com.here.app.maps", "HERE WeGo"},
    };

    /**
     * Holds only static members, so it is never instantiated.
     */
    private PhoneApps() {
    }

    /**
     * One app entry with final fields. system is true for a helper flag of "1" or a scrcpy "*"
     * marker, and is always false from the shell fallback.
     */
    public static final class App {
        public final String pkg;
        public final String label;
        public final boolean system;
        /** Update time as reported by the helper, 0 if unknown. */
        public final long updated;

        public App(String pkg, String label, boolean system, long updated) {
            this.pkg = pkg;
            this.label = label;
            this.system = system;
            this.updated = updated;
        }
    }

    /** Put the helper on the phone if it changed. */
    public static void pushHelper(AdbConnection c, byte[] jar) throws IOException {
        // Writes to HELPER_PATH, which is also the second classpath entry, so the helper commands
        // in list and icons load their class from the jar pushed here.
        PhoneSession.pushIfChanged(c, jar, HELPER_PATH);
    }

    public static List<App> list(AdbConnection c) throws IOException {
        List<App> apps = new ArrayList<>();
        // Cleared at the start of each call, so a problem from an earlier call does not linger.
        // Only the helper step sets it; failures of the later fallbacks do not.
        lastProblem = null;

        // 1. Our helper: labels and system flags in one go.
        long t = System.nanoTime();
        // Allows up to 40 s; run stops early once the helper prints END.
        List<String> lines =
                run(c, "CLASSPATH=" + CLASSPATH + " app_process / app.teldetia.car.helper"
                + ".AppsHelper list", 40000);
        Log.i("Apps helper: " + lines.size() + " lines in "
                + (System.nanoTime() - t) / 1_000_000L + " ms");
        for (String line : lines) {
            // Lines that are neither APP nor ERROR, such as stray log output, are ignored.
            if (line.startsWith("APP\t")) {
                // Format: APP \t package \t system \t updated \t label.
                String[] parts = line.split("\t", 5);
                if (parts.length == 5) {
                    long updated = 0;
                    // A non-numeric update time leaves 0, the value meaning unknown.
                    try { updated = Long.parseLong(parts[3]); } catch (NumberFormatException ignored) {}
                    // A blank label falls back to the package name, and the system flag is set
                    // only when the field is exactly "1".
                    apps.add(new App(parts[1], parts[4].trim().isEmpty() ? parts[1]
                            : parts[4].trim(), "1".equals(parts[2]), updated));
                }
            } else if (line.startsWith("ERROR")) {
                Log.w("Apps helper: " + line);
                // substring(5) drops the "ERROR" prefix. When several ERROR lines arrive, the last
                // one wins.
                lastProblem = line.substring(5).trim();
            }
        }

        // 2. The helper gave no apps - ask scrcpy for its list.
        if (apps.isEmpty()) {
            // This runs only when the helper printed no ERROR line but still gave no apps.
            if (lastProblem == null) {
                // The helper reported no error - record its first lines for
                // diagnostics.
                StringBuilder sb = new StringBuilder();
                // Joins at most five lines with " | ", including a trailing separator.
                for (int i = 0, n = Math.min(5, lines.size()); i < n; i++)
                    sb.append(lines.get(i)).append(" | ");
                lastProblem = "helper gave nothing ("
                        + lines.size() + " lines) " + sb;
            }
            Log.w("Apps helper gave nothing, asking scrcpy for names. Its first lines: "
                    + lines.subList(0, Math.min(20, lines.size())));
            // Runs the scrcpy server from the same server jar in list mode, with a 25 s budget.
            lines = run(c, "CLASSPATH=" + PhoneSession.SERVER_PATH + " app_process /"
                    + " com.genymobile.scrcpy.Server " + PhoneSession.SERVER_VERSION + " list_apps=true cleanup=false"
                    + " log_level=info", 25000);
            apps = parseScrcpyList(lines);
            if (apps.isEmpty()) {
                Log.w("scrcpy gave no apps either: "
                        + lines.subList(Math.max(0, lines.size() - 20), lines.size()));
            }
        }

        // 3. Last resort: Android itself, names from the packages.
        if (apps.isEmpty()) {
            Log.w("Asking Android itself for the apps (names from the packages)");
            apps = listWithShell(c);
        }

        // Sorting applies to whichever source filled the list, so callers always get the same
        // ordering.
        sort(apps);
        Log.i("Phone apps: " + apps.size());
        return apps;
    }

    /** Parse the scrcpy app list (log_level=info lines) into apps. */
    static List<App> parseScrcpyList(List<String> lines) {
        List<App> apps = new ArrayList<>();
        for (String line : lines) {
            Matcher m = SCRCPY_LINE.matcher(line);
            if (m.matches()) {
                apps.add(new App(m.group(3), m.group(2).trim(), m.group(1).equals("*"), 0));
            }
        }
        return apps;
    }

    /**
     * Android itself through cmd package: the launcher activities.
     *
     * Tries --components first and falls back to the plain brief output.
     */
    static List<App> listWithShell(AdbConnection c) throws IOException {
        // 2>&1 puts error text into out, so it appears in the logs below when nothing parses. If
        // this form yields nothing, the plain --brief form is tried next.
        String out = c.shell("cmd package query-activities --brief --components"
                + " -a android.intent.action.MAIN -c android.intent.category.LAUNCHER 2>&1", 30000);
        List<App> apps = parseComponents(out);
        if (apps.isEmpty()) {
            // Logs at most the first 300 characters; Math.min keeps substring within bounds for
            // shorter output.
            Log.w("query-activities --components: " + out.substring(0, Math.min(300, out.length())));
            out = c.shell("cmd package query-activities --brief"
                    + " -a android.intent.action.MAIN -c android.intent.category.LAUNCHER 2>&1", 30000);
            apps = parseComponents(out);
        }
        if (apps.isEmpty()) {
            Log.w("query-activities: " + out.substring(0, Math.min(300, out.length())));
        }
        return apps;
    }

    /** Package/component rows from a pm query into apps with mapped names. */
    public static List<App> parseComponents(String out) {
        List<App> apps = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        Matcher m = COMPONENT.matcher(out);
        while (m.find()) {
            String pkg = m.group(1);
            if (seen.add(pkg)) apps.add(new App(pkg, nameFromPackage(pkg), false, 0));
        }
        return apps;
    }

    /**
     * Which component to start for this package? Takes the answer of
     * "cmd package resolve-activity" for the launcher intent.
     *
     * @return "pkg/Activity" or null if there is no launchable one
     */
    public static String launchComponent(AdbConnection c, String pkg) throws IOException {
        // This goes straight into the adb command string, so only accept the
        // safe package charset.
        if (!pkg.matches("[A-Za-z0-9._]+")) return null;
        // Uses a short 8 s budget because only one package is resolved.
        String out = c.shell("cmd package resolve-activity --brief"
                + " -a android.intent.action.MAIN -c android.intent.category.LAUNCHER "
                + pkg + " 2>&1", 8000);
        String component = null;
        Matcher m = COMPONENT.matcher(out);
        while (m.find()) {
            // Ignores components of other packages and keeps the last exact match as the full
            // "pkg/Activity" text. A package without a dot can never match COMPONENT, so it gets
            // null.
            if (m.group(1).equals(pkg)) component = m.group(0);
        }
        if (component == null) {
            Log.w("No launch activity for " + pkg + ": " + out.trim().replace('\n', ' '));
        }
        return component;
    }

    /**
     * A readable name for a package: from the table of known packages, else
     * from the last part of the package name that is not generic filler.
     */
    public static String nameFromPackage(String pkg) {
        // An exact match in the known table wins over any guessed name.
        for (String[] k : KNOWN) {
            if (k[0].equals(pkg)) return k[1];
        }
        String[] parts = pkg.split("\\.");
        // The last segment is the default, used when every segment is filler; e.g.
        // "com.android.app" gives "App".
        String name = parts[parts.length - 1];
        // Take the last part that is not generic filler.
        for (int i = parts.length - 1; i >= 0; i--) {
            String p = parts[i].toLowerCase(Locale.ROOT);
            // Compares whole segments in lower case, so "Pro" and "pro" are both skipped. For
            // example, "org.example_app.android" skips "android" and picks "example_app".
            if (!p.matches("android|app|apps|mobile|client|main|launcher|free|pro|lite"
                    + "|activity|ui|phone|com|org|net|ru|sec|samsung|google|ua|md|ro|io|co|de")) {
                name = parts[i];
                break;
            }
        }
        // Underscores become spaces and only the first letter is raised, so "example_app" becomes
        // "Example app".
        name = name.replace('_', ' ');
        if (!name.isEmpty()) return Character.toUpperCase(name.charAt(0)) + name.substring(1);
        // Reached when the chosen name is empty, such as for an empty package string, and returns
        // the input unchanged.
        return pkg;
    }

    /** Load the phone's icons through our helper, 16 packages per call. */
    public static Map<String, byte[]> icons(AdbConnection c, List<String> pkgs) throws IOException {
        Map<String, byte[]> icons = new LinkedHashMap<>();
        // Each batch of 16 is a separate helper run with its own 40 s budget.
        int batch = 16;
        for (int off = 0; off < pkgs.size(); off += batch) {
            StringBuilder cmd = new StringBuilder(
                    "CLASSPATH=" + CLASSPATH + " app_process / app.teldetia.car.helper.AppsHelper icons");
            for (int i = off; i < Math.min(pkgs.size(), off + batch); i++) {
                // Only send package names with known safe charsets into the
                // adb command string.
                String p = pkgs.get(i);
                // Names with other characters are dropped silently, so a batch may send fewer than
                // 16, or none at all.
                if (p.matches("[A-Za-z0-9._]+")) cmd.append(' ').append(p);
            }
            for (String line : run(c, cmd.toString(), 40000)) {
                if (line.startsWith("ICON\t")) {
                    String[] parts = line.split("\t", 3);
                    if (parts.length == 3) {
                        try {
                            // Undecodable base64 is logged and skipped. A package reported twice
                            // keeps its newer bytes but its first position in the map.
                            icons.put(parts[1], Base64.getDecoder().decode(parts[2].trim()));
                        } catch (IllegalArgumentException ignored) {
                            Log.w("Bad icon for " + parts[1]);
                        }
                    }
                } else if (line.startsWith("NOICON") || line.startsWith("ERROR")) {
                    Log.w("Icons: " + line);
                }
            }
        }
        return icons;
    }

    static void sort(List<App> apps) {
        Collections.sort(apps, new Comparator<App>() {
            @Override public int compare(App a, App b) {
                // Compares case-insensitively with Locale.ROOT. Equal labels, such as the two
                // packages mapped to "Phone", fall back to package order, so the result is
                // deterministic.
                int ci = a.label.toLowerCase(Locale.ROOT).compareTo(b.label.toLowerCase(Locale.ROOT));
                return ci != 0 ? ci : a.pkg.compareTo(b.pkg);
            }
        });
    }

    /** Run a shell command and collect lines until END or a timeout. */
    private static List<String> run(AdbConnection c, final String cmd, final int timeoutMs) throws IOException {
        List<String> lines = new ArrayList<>();
        // The 10000 ms here bounds opening the stream; timeoutMs separately bounds reading from
        // it.
        final AdbStream stream = c.open("shell:" + cmd, 10000);
        // readLine can block indefinitely while the phone stays silent, so this thread sleeps for
        // timeoutMs and then closes the stream to end the read.
        Thread killer = new Thread(new Runnable() {
            @Override public void run() {
                try {
                    Thread.sleep(timeoutMs);
                    stream.close();    // ends the blocked read below
                } catch (InterruptedException ignored) { }
            }
        });
        // As a daemon, a still-sleeping timer does not keep the JVM alive.
        killer.setDaemon(true);
        killer.start();
        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(stream.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
                // The END line is kept in the result before reading stops.
                if (line.equals("END")) break;
            }
        } finally {
            // Interrupting wakes the sleeping timer so it exits without closing anything, and the
            // stream is closed here whether reading ended normally or by an exception.
            killer.interrupt();
            stream.close();
        }
        return lines;
    }
}
