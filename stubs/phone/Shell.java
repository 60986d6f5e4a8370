/*
 * Stand-in for an Android phone: its shell. Runs the commands the car sends (getprop, stat, ip,
 * cmd package, am start, dumpsys activity, app_process for the mirroring server and the apps
 * helper), joined by ';', through the pipes grep -E, head -n and tail -n, with 2>/dev/null and
 * 2>&1; answers come from the stand-in's own state.
 */
package phone;

import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Shell {
    static final String SERVER_CLASS = "com.genymobile.scrcpy.Server", HELPER_CLASS = "app.teldetia.car.helper.AppsHelper";
    private static final Pattern QUOTED = Pattern.compile("'([^']*)'|\"([^\"]*)\"|(\\S+)");

    private Shell() {}

    /** Runs line on stream c and closes it, unless the mirroring server keeps it. */
    static void run(PhoneStandIn p, Chan c, String line) {
        StringBuilder out = new StringBuilder();
        // Splitting on ';' ignores quotes, unlike sh, so a semicolon inside a quoted argument also
        // ends a command.
        for (String cmd : line.split(";")) {
            String[] pipe = cmd.trim().split("\\s*\\|\\s*");
            if (pipe[0].isEmpty()) continue;
            List<String> w = words(pipe[0]);
            boolean quiet = w.remove("2>/dev/null");
            w.remove("2>&1");
            if (w.size() >= 3 && w.get(0).startsWith("CLASSPATH=") && w.get(1).equals("app_process")) {
                c.print(out.toString());
                appProcess(p, c, w.get(0).substring(10).split(":"), w.subList(2, w.size()));
                return;
            }
            String[] r = command(p, w);
            // Stderr follows stdout and passes through the pipes whether or not 2>&1 was given,
            // whereas sh pipes only stdout unless 2>&1 redirects stderr.
            String text = r[0] + (quiet ? "" : r[1]);
            for (int i = 1; i < pipe.length; i++) text = filter(words(pipe[i]), text);
            out.append(text);
        }
        c.print(out.toString());
        c.close();
    }

    private static List<String> words(String s) {
        List<String> w = new ArrayList<>();
        Matcher m = QUOTED.matcher(s);
        while (m.find()) w.add(m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3));
        return w;
    }

    /** grep -E, head -n, tail -n over text. */
    private static String filter(List<String> w, String text) {
        List<String> lines = new ArrayList<>(Arrays.asList(text.split("\n")));
        if (text.isEmpty()) lines.clear();
        String op = w.isEmpty() ? "" : w.get(0);
        int n = w.size() > 2 && w.get(1).equals("-n") ? Integer.parseInt(w.get(2)) : 10;
        if (op.equals("grep")) {
            // The last word is the pattern and is always read as a Java regex, with any grep flag
            // ignored.
            Pattern re = Pattern.compile(w.get(w.size() - 1));
            lines.removeIf(l -> !re.matcher(l).find());
        } else if (op.equals("head")) lines = lines.subList(0, Math.min(n, lines.size()));
        else if (op.equals("tail")) lines = lines.subList(Math.max(0, lines.size() - n), lines.size());
        else return "/system/bin/sh: " + op + ": inaccessible or not found\n";
        return lines.isEmpty() ? "" : String.join("\n", lines) + "\n";
    }

    /** {stdout, stderr} of one command. */
    private static String[] command(PhoneStandIn p, List<String> w) {
        String name = w.get(0), last = w.get(w.size() - 1);
        switch (name) {
            case "getprop":
                return new String[]{w.size() > 1 ? p.props.getOrDefault(last, "") + "\n" : "", ""};
            case "stat": {
                byte[] f = p.file(last);
                // Any stat option is ignored and only the size is printed, as toybox stat gives
                // for -c %s but not for a plain stat.
                return f != null ? new String[]{f.length + "\n", ""}
                        : new String[]{"", "stat: '" + last + "': No such file or directory\n"};
            }
            case "ip":
                // The wlan0 address is the loopback one, where a phone reports its Wi-Fi network
                // address.
                return last.equals("wlan0") ? new String[]{"23: wlan0: <BROADCAST,MULTICAST,UP,LOWER_UP> mtu 1500\n"
                        + "    inet 127.0.0.1/8 brd 127.255.255.255 scope global wlan0\n", ""}
                        : new String[]{"", "Device \"" + last + "\" does not exist.\n"};
            case "cmd":
                if (w.size() > 2 && w.get(1).equals("package")) return pm(p, w);
                break;
            case "am":
                if (w.size() > 1 && w.get(1).equals("start")) return amStart(p, w);
                break;
            case "dumpsys":
                if (w.size() > 2 && w.get(1).equals("activity") && w.get(2).equals("activities")) return dumpsys(p);
                break;
        }
        return new String[]{"", "/system/bin/sh: " + name + ": inaccessible or not found\n"};
    }

    private static String[] pm(PhoneStandIn p, List<String> w) {
        String header = "priority=0 preferredOrder=0 match=0x108000 specificIndex=-1 isDefault=true\n";
        if (w.get(2).equals("query-activities")) {
            StringBuilder b = new StringBuilder();
            for (Apps.App a : p.apps) b.append(w.contains("--components") ? "" : header).append(a.component()).append('\n');
            return new String[]{b.toString(), ""};
        }
        if (w.get(2).equals("resolve-activity")) {
            Apps.App a = p.app(w.get(w.size() - 1));
            return new String[]{a == null ? "No activity found\n" : header + a.component() + "\n", ""};
        }
        return new String[]{"", "Unknown command: " + w.get(2) + "\n"};
    }

    private static String[] amStart(PhoneStandIn p, List<String> w) {
        int d = w.indexOf("--display"), n = w.indexOf("-n");
        int display = d > 0 && d + 1 < w.size() ? Integer.parseInt(w.get(d + 1)) : 0;
        String cmp = n > 0 && n + 1 < w.size() ? w.get(n + 1) : "";
        Apps.App a = p.app(cmp.contains("/") ? cmp.substring(0, cmp.indexOf('/')) : cmp);
        String intent = "Intent { act=android.intent.action.MAIN cat=[android.intent.category.LAUNCHER] flg=0x10200000 cmp=" + cmp + " }";
        if (a == null || !a.component().equals(cmp))
            return new String[]{"Starting: " + intent + "\n", "Error type 3\nError: Activity class {" + cmp + "} does not exist.\n"};
        if (!p.startApp(a.pkg(), display))
            return new String[]{"Starting: " + intent + "\n", "Error: Display " + display + " does not exist\n"};
        return new String[]{"Starting: " + intent + "\n", ""};
    }

    private static String[] dumpsys(PhoneStandIn p) {
        StringBuilder b = new StringBuilder("ACTIVITY MANAGER ACTIVITIES (dumpsys activity activities)\n");
        for (Map.Entry<Integer, Deque<String>> e : p.displays.entrySet()) {
            b.append("Display #").append(e.getKey()).append(" (activities from top to bottom):\n");
            synchronized (e.getValue()) {
                for (String pkg : e.getValue())
                    b.append("  * Task{#").append(p.tasks.get(pkg)).append(" type=standard A=10123:").append(pkg)
                     .append(" U=0 visible=true}\n    * ActivityRecord{u0 ").append(p.app(pkg).component()).append("}\n");
            }
        }
        return new String[]{b.toString(), ""};
    }

    /** app_process: runs the server or the helper when its jar was pushed, as Android would. */
    private static void appProcess(PhoneStandIn p, Chan c, String[] classpath, List<String> w) {
        int at = w.size() > 1 && w.get(0).equals("/") ? 1 : 0;
        String cls = w.get(at);
        List<String> args = w.subList(at + 1, w.size());
        try { Thread.sleep(300); } catch (InterruptedException e) { return; }   // the VM starts
        boolean server = false, helper = false;
        for (String jar : classpath) {
            byte[] f = p.file(jar);
            String text = f == null ? "" : new String(f, StandardCharsets.UTF_8);
            // A jar counts as the server or helper when its bytes contain this text, whereas
            // Android's app_process loads the class from the dex inside the jar.
            server |= text.contains("mirroring server");
            helper |= text.contains("app-list helper");
        }
        if (cls.equals(SERVER_CLASS) && server) Mirror.serve(p, c, args);
        else if (cls.equals(HELPER_CLASS) && helper) helper(p, c, args);
        else {
            c.print("Error: Could not find or load main class " + cls + "\n"
                    + "Caused by: java.lang.ClassNotFoundException: Didn't find class \"" + cls + "\"\n");
            try { Thread.sleep(200); } catch (InterruptedException ignored) { }   // the VM shuts down
            c.close();
        }
    }

    /** The apps helper: list, or icons PKG... */
    private static void helper(PhoneStandIn p, Chan c, List<String> args) {
        StringBuilder b = new StringBuilder();
        String op = args.isEmpty() ? "" : args.get(0);
        if (op.equals("list"))
            for (Apps.App a : p.apps)
                b.append("APP\t").append(a.pkg()).append('\t').append(a.system() ? 1 : 0).append('\t')
                 .append(p.installed).append('\t').append(a.label()).append('\n');
        else if (op.equals("icons"))
            for (String pkg : args.subList(1, args.size())) {
                Apps.App a = p.app(pkg);
                b.append(a == null ? "NOICON\t" + pkg : "ICON\t" + pkg + "\t" + Base64.getEncoder().encodeToString(a.icon())).append('\n');
            }
        else b.append("ERROR unknown command ").append(op).append('\n');
        c.print(b.append("END\n").toString());
        c.close();
    }
}
