/*
 * Runs the car side: one long-lived hub finds a phone over USB or Wi-Fi, keeps an adb connection
 * and a mirroring session on it, and accepts screen-sharing computers through a ScreenServer. A
 * daemon worker runs phoneLoop, which alternates findTransport and runPhone; runPhone repeats
 * runSession until the connection closes. Between tries the worker sleeps on the wake monitor, and
 * poke cuts that sleep short. Phone and computer each own a VideoOut and AudioOut pair, and
 * applySurface gives the one drawing surface to whichever source is selected. State sits in
 * volatile fields the screen reads, and each change reaches registered Ui objects by posts to the
 * main looper.
 */
package app.teldetia.car.ui;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import app.teldetia.car.adb.AdbConnection;
import app.teldetia.car.adb.AdbKey;
import app.teldetia.car.adb.AdbStream;
import app.teldetia.car.adb.AdbSync;
import app.teldetia.car.adb.AdbTransport;
import app.teldetia.car.adb.TcpTransport;
import app.teldetia.car.core.Log;
import app.teldetia.car.phone.PhoneApps;
import app.teldetia.car.phone.PhoneSession;
import app.teldetia.car.screen.ScreenLink;
import app.teldetia.car.screen.ScreenProtocol;
import app.teldetia.car.screen.ScreenServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Everything on the car: keeps the phone connected, shows whichever screen the driver
 * picked (phone or a pairing computer), keeps the apps and favourites, and takes the
 * driver's touches. The screen opens and closes; this one instance stays.
 */
public final class CarHub implements ScreenServer.Host, VideoOut.Listener
{
    /**
     * Values of source; setSource accepts SOURCE_COMPUTER only while a computer link exists.
     */
    public static final int SOURCE_PHONE = 0;
    public static final int SOURCE_COMPUTER = 1;

    /**
     * Broadcast action placed on the USB permission PendingIntent; the intent is limited to this
     * package with setPackage.
     */
    static final String ACTION_USB_PERMISSION = "app.teldetia.car.USB_PERMISSION";

    /**
     * Created lazily by get under the class lock and built from the application context, so no
     * activity is held by it.
     */
    private static CarHub instance;

    private final Context appContext;
    private final Prefs prefs;
    /**
     * Main-thread handler: changed, toast and videoSizeToUi post through it, so Ui callbacks
     * always run on the main thread, whichever thread caused them.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so the main-thread loops over the screens stay consistent while screens add
     * or remove themselves; addUi uses addIfAbsent so one screen never gets each callback twice.
     */
    private final CopyOnWriteArrayList<Ui> uis = new CopyOnWriteArrayList<>();

    private final VideoOut phoneVideo;
    private final VideoOut computerVideo;
    private final AudioOut phoneAudio;
    private final AudioOut computerAudio;

    /**
     * Guarded by the instance lock through the synchronized startComputers and stopComputers; null
     * while computers are not accepted.
     */
    private ScreenServer screens;
    private Thread worker;
    private volatile boolean running;

    // Phone
    private volatile PhoneSession session;
    /**
     * key, serverJar and helperJar are loaded once at the top of phoneLoop, before any connection
     * is tried, and are read only by the worker and the threads it starts.
     */
    private AdbKey key;
    private byte[] serverJar;
    private byte[] helperJar;
    /**
     * Set by runPhone only after the device passed the car-module check and cleared in its finally
     * block; saveReportToPhone and reloadApps read it to reach the phone.
     */
    private volatile AdbConnection adb;
    /**
     * Makes findTransport send the system permission request only once, until usbAttached clears
     * the flag.
     */
    private volatile boolean usbAskedFor;
    /**
     * Wall-clock milliseconds of the last network scan; findTransport scans again only once more
     * than 30000 ms have passed.
     */
    private volatile long lastScan;
    /**
     * Always one of the ST_ constants; written only through state(), which also decides when
     * phoneReason is replaced.
     */
    private volatile String phoneState = ST_NO_PHONE;
    private volatile String phoneReason;
    private volatile String phoneModel = "";
    private volatile String phoneVia = "";
    private volatile String phoneAddress = "";
    /**
     * Replaced as a whole by loadApps and runPhone, never changed in place, so readers on other
     * threads see either the old list or the new one.
     */
    private volatile List<PhoneApps.App> apps = new ArrayList<>();
    private volatile boolean appsLoading;

    // Computers
    private volatile ScreenLink computer;
    private volatile String pin;
    private volatile String pinComputer;

    /**
     * Written on the main thread and read by input, keyboard and video callbacks from other
     * threads, which route by it.
     */
    private volatile int source = SOURCE_PHONE;
    private volatile Surface surface;
    private volatile int viewW;
    private volatile int viewH;
    /**
     * The starting 160 is replaced in the constructor by the display's real density.
     */
    private volatile int densityDpi = 160;

    /** Repeat the phone's own screen: the phone has no separate car display. */
    private volatile boolean forceMirror;
    /** Counts the phone sessions started. */
    private volatile int sessionNumber;

    /**
     * Monitor shared by pause and poke: the worker waits on it between tries, and poke wakes it
     * early.
     */
    private final Object wake = new Object();
    private volatile String computerNotice;

    /** How long to give Android to open an app on the car's display before looking closer. */
    private static final long APP_WAIT_MS = 8000;

    /** Launch components by package, found once and reused. */
    private final Map<String, String> launchComponents = new ConcurrentHashMap<>();
    /** Addresses found on the Wi-Fi that are not phones (the car's own module). */
    private final Set<String> skipped = Collections.synchronizedSet(new HashSet<String>());
    /** Phone and port already asked to switch on Wi-Fi debugging, to ask only once. */
    private volatile String wifiAskedFor = "";
    /** Close reason that makes the phone session start again. */
    private static final String RESTART = "RESTART";
    /** Why the phone's apps could not be listed, if so. */
    private volatile String appsProblem;
    /** Real icons by package, as the phone draws them. */
    private final Map<String, Bitmap> icons =
            Collections.synchronizedMap(new HashMap<String, Bitmap>());
    /**
     * Disk cache of icons as <package>.png; icon() falls back to it when the in-memory map has no
     * bitmap.
     */
    private final File iconDir;

    // States for the screen.
    public static final String ST_NO_PHONE = "no-phone";
    public static final String ST_SAMSUNG_NO_DEBUG = "samsung-no-debug";
    public static final String ST_USB_PERMISSION = "usb-permission";
    public static final String ST_CONNECTING = "connecting";
    public static final String ST_ALLOW = "allow";
    public static final String ST_STARTING = "starting";
    public static final String ST_SHOWING = "showing";
    public static final String ST_ERROR = "error";
    /**
     * ST_SEARCHING is the one state in which state() keeps the earlier phoneReason when given
     * null, so the last error stays readable while searching.
     */
    public static final String ST_SEARCHING = "searching";

    /** The screen re-reads the state of the car when any of this changes. */
    public interface Ui
    {
        /**
         * Delivered on the main thread by changed(); an implementation re-reads whatever getters
         * it needs, since no detail of the change is passed.
         */
        void hubChanged();
        /**
         * Receives the picture size of the selected source only, posted on the main thread.
         */
        void hubVideoSize(int w, int h);
        void hubToast(String text);
    }

    /**
     * Private so get is the only way in. The saved language wins; a negative saved value means the
     * system language is used.
     */
    private CarHub(Context context)
    {
        appContext = context;
        prefs = new Prefs(context);
        int lang = prefs.language();
        L.lang = lang < 0 ? L.fromSystem() : lang;

        phoneVideo = new VideoOut("phone", this);
        computerVideo = new VideoOut("computer", this);
        // The computer's picture comes in BT.709 limited range.
        computerVideo.setColorBt709Limited(true);
        phoneAudio = new AudioOut(context, "phone");
        computerAudio = new AudioOut(context, "computer");
        // Created up front so loadApps can write icon files without checking for the folder; an
        // existing folder is left as is.
        iconDir = new File(context.getFilesDir(), "icons");
        iconDir.mkdirs();

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The starting view is taken as landscape: the longer side as width, the shorter as
        // height. Metrics of 1080x1920 give viewW 1920 and viewH 1080. setViewSize replaces these
        // once the screen reports its real area.
        viewW = Math.max(dm.widthPixels, dm.heightPixels);
        viewH = Math.min(dm.widthPixels, dm.heightPixels);
        densityDpi = dm.densityDpi;
    }

    /**
     * Synchronized so two threads cannot build two hubs; any later context argument is ignored
     * once the instance exists.
     */
    public static synchronized CarHub get(Context context)
    {
        if (instance == null)
            instance = new CarHub(context.getApplicationContext());
        return instance;
    }

    public Prefs prefs() { return prefs; }

    // ------------------------------------------------------------------ UI

    public void addUi(Ui ui) { uis.addIfAbsent(ui); }
    public void removeUi(Ui ui) { uis.remove(ui); }

    // ----------------------------------------------------------- lifecycle

    public synchronized void start()
    {
        // A second start while running returns at once, so there is never a second worker.
        if (running)
            return;
        running = true;
        Log.i("Teldetia Car starts on " + Build.MANUFACTURER + " " + Build.MODEL
                + ", Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
        // The worker runs phoneLoop for as long as running stays true; as a daemon it does not
        // keep the process alive.
        worker = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                phoneLoop();
            }
        }, "teldetia-phone-connect");
        worker.setDaemon(true);
        worker.start();
        // Computers are accepted from the start only when the setting allows it; otherwise
        // startComputers is called later.
        if (prefs.computers())
            startComputers();
    }

    /** Accept computers. */
    public synchronized void startComputers()
    {
        // A second call while the server exists keeps the running one.
        if (screens == null)
        {
            screens = new ScreenServer(this);
            screens.start();
        }
    }

    public synchronized void stopComputers()
    {
        // Stopped and then nulled, so a later startComputers builds a fresh server.
        if (screens != null)
        {
            screens.stop();
            screens = null;
        }
    }

    /**
     * Wakes the worker out of pause at once, so after a USB attach or a restart it does not wait
     * out its 0.5 to 8 s delay.
     */
    public void poke()
    {
        synchronized (wake)
        {
            wake.notifyAll();
        }
    }

    // --------------------------------------------------------------- input

    /** USB came back: allow the request again and try the phone without waiting. */
    public void usbAttached()
    {
        // Clearing the flag lets findTransport send the USB permission request again on its next
        // pass.
        usbAskedFor = false;
        poke();
    }

    public void askUsbAgain() { usbAttached(); }

    /** Drop the phone session and search again: USB, Wi-Fi, anything. */
    public void restartPhone()
    {
        // Clearing forceMirror lets the next session try a separate car screen again.
        forceMirror = false;
        PhoneSession old = session;
        // Closing with RESTART makes runPhone start a fresh session on the same adb connection
        // instead of treating the end as an error.
        if (old != null)
            old.close(RESTART);
        poke();
    }

    // --------------------------------------------------------------- state

    public String phoneState() { return phoneState; }
    public String phoneReason() { return phoneReason; }
    /**
     * Before any phone answers in this run, the model saved by the last connection is shown.
     */
    public String phoneModel() { return phoneModel.length() > 0 ? phoneModel : prefs.lastPhoneModel(); }
    public String phoneVia() { return phoneVia; }
    public String phoneAddress() { return phoneAddress; }
    public boolean phoneShowing() { PhoneSession s = session; return s != null && !s.isClosed(); }

    public int source() { return source; }
    public ScreenLink computer() { return computer; }
    public String pin() { return pin; }
    public String pinComputer() { return pinComputer; }

    public List<PhoneApps.App> apps() { return apps; }
    public boolean appsLoading() { return appsLoading; }
    /**
     * Looks in the memory map first, then decodes the PNG on disk and keeps the result in the map
     * so later calls skip decoding; returns null when neither has it.
     */
    public Bitmap icon(String pkg)
    {
        Bitmap b = icons.get(pkg);
        if (b == null)
        {
            File f = new File(iconDir, pkg + ".png");
            if (f.exists())
            {
                b = BitmapFactory.decodeFile(f.getPath());
                if (b != null) icons.put(pkg, b);
            }
        }
        return b;
    }

    /** Up to five apps the driver pinned, with defaults filled in on the first run. */
    public List<PhoneApps.App> favoriteApps()
    {
        // Takes one reference to apps, so a replacement by loadApps cannot change the list in the
        // middle of the loop.
        List<PhoneApps.App> all = apps;
        Map<String, PhoneApps.App> byPkg = new HashMap<>();
        for (PhoneApps.App a : all)
            byPkg.put(a.pkg, a);
        List<String> wanted = prefs.favorites();
        // A null from prefs means favourites were never saved, so the defaults apply; a saved
        // empty list stays empty.
        if (wanted == null)
            wanted = Prefs.DEFAULT_FAVORITES;
        List<PhoneApps.App> result = new ArrayList<>();
        // Keeps the saved order, drops packages not on the current phone and stops at five; saved
        // [a, b, x, c] with x missing gives [a, b, c].
        for (String pkg : wanted)
        {
            PhoneApps.App a = byPkg.get(pkg);
            if (a != null && result.size() < 5)
                result.add(a);
        }
        return result;
    }

    public boolean isFavorite(String pkg)
    {
        // Follows the same rule as favoriteApps, so a saved package that is not on this phone
        // counts as not a favourite.
        for (PhoneApps.App a : favoriteApps())
            if (a.pkg.equals(pkg))
                return true;
        return false;
    }

    /**
     * Starts from the list favoriteApps shows, so saved packages missing on this phone drop out of
     * the saved list on the next toggle.
     */
    public void toggleFavorite(String pkg)
    {
        List<String> ids = new ArrayList<>();
        for (PhoneApps.App a : favoriteApps())
            ids.add(a.pkg);
        if (ids.contains(pkg))
            ids.remove(pkg);
        else
        {
            // With five already shown, the last drops out to make room: [a, b, c, d, e] plus f
            // becomes [a, b, c, d, f].
            if (ids.size() >= 5)
                ids.remove(ids.size() - 1);
            ids.add(pkg);
        }
        prefs.setFavorites(ids);
        changed();
    }

    // ----------------------------------------------------- screen/source

    /** The screen hands its surface over to the hub. */
    public void setSurface(Surface s)
    {
        // The surface may be null while the screen is away; applySurface passes whatever is set to
        // the active video and detaches the other.
        surface = s;
        applySurface();
    }

    /** The size of the area the picture is drawn into, in pixels. */
    public void setViewSize(int w, int h, int dpi)
    {
        // Zero or negative sizes come while the view is not laid out yet and are ignored.
        if (w <= 0 || h <= 0)
            return;
        // The dpi is stored even when the size is unchanged, but only a size change is passed on
        // to the phone or the computer.
        boolean changed = w != viewW || h != viewH;
        viewW = w;
        viewH = h;
        densityDpi = dpi;
        if (changed)
        {
            // On a separate car screen resize the phone's display for it.
            PhoneSession ps = session;
            // Only a session with its own car display is resized; when mirroring, the phone keeps
            // its own size.
            if (ps != null && !ps.isClosed() && ps.options().carScreen)
                ps.resize(viewW, viewH);
            // Tell the computer the new size of the driver's screen.
            ScreenLink l = computer;
            if (l != null)
                l.viewSize(viewW, viewH, dpi);
        }
    }

    /**
     * The computer cannot be chosen without a live link, and choosing the current source again
     * returns early, so the screen is not refreshed for nothing.
     */
    public void setSource(int newSource)
    {
        if (newSource == SOURCE_COMPUTER && computer == null)
            return;
        if (source == newSource)
            return;
        source = newSource;
        applySurface();
        changed();
    }

    private void applySurface()
    {
        Surface s = surface;
        // The other video is detached first, so one VideoOut holds the surface at a time. If the
        // chosen video already knows its size, the screen gets that size now rather than at the
        // next videoSize callback.
        if (source == SOURCE_COMPUTER)
        {
            phoneVideo.setSurface(null);
            computerVideo.setSurface(s);
            int w = computerVideo.width();
            if (w > 0)
                videoSizeToUi(w, computerVideo.height());
        }
        else
        {
            computerVideo.setSurface(null);
            phoneVideo.setSurface(s);
            int w = phoneVideo.width();
            if (w > 0)
                videoSizeToUi(w, phoneVideo.height());
        }
    }

    /**
     * Asks the VideoOut of the selected source, so a picture from the other source does not count.
     */
    public boolean pictureShown()
    {
        return source == SOURCE_COMPUTER ? computerVideo.showing() : phoneVideo.showing();
    }

    public int videoWidth() { return source == SOURCE_COMPUTER ? computerVideo.width() : phoneVideo.width(); }
    public int videoHeight() { return source == SOURCE_COMPUTER ? computerVideo.height() : phoneVideo.height(); }

    // ---------------------------------------------------------- the driver

    public void touch(int action, int x, int y, int pointer)
    {
        // Touches go to the selected source only. For the phone, ACTION_CANCEL is sent as
        // ACTION_UP, so the phone sees the gesture end.
        if (source == SOURCE_COMPUTER)
        {
            ScreenLink l = computer;
            if (l != null)
                l.touch(action, x, y, pointer);
        }
        else
        {
            PhoneSession s = session;
            if (s != null && !s.isClosed())
                s.touch(action == MotionEvent.ACTION_CANCEL ? MotionEvent.ACTION_UP : action,
                        x, y, pointer);
        }
    }

    public void home()
    {
        PhoneSession s = session;
        // Home reaches the phone only while the phone is the selected source; with a computer
        // shown it is dropped.
        if (source == SOURCE_PHONE && s != null)
            s.key(KeyEvent.KEYCODE_HOME);
    }

    public boolean phoneConnected() { PhoneSession s = session; return s != null && !s.isClosed(); }
    /** Whether the phone shows its own home screen and navigation. */
    public boolean phoneHasHome()
    {
        // With a live session: true when the phone is mirrored or its car display has system
        // decorations. Without one, the saved screen mode decides, and any mode but 0 counts.
        PhoneSession s = session;
        return s != null && !s.isClosed() ? !s.options().carScreen || s.options().systemDecorations
                : prefs.screenMode() != Prefs.SCREEN_PHONE;
    }
    /** Whether the car screen still shows no app: none was started, or it has not appeared within the wait. */
    public boolean waitingForApp()
    {
        // True only while the phone is shown on a separate undecorated car display with no picture
        // yet, and either no app was started (appStartedAt is 0) or more than APP_WAIT_MS has
        // passed. Started at t, it gives false at t+5000 and true at t+9000.
        PhoneSession s = session;
        if (s == null || s.isClosed() || source != SOURCE_PHONE || !ST_SHOWING.equals(phoneState))
            return false;
        PhoneSession.Options o = s.options();
        if (!o.carScreen || o.systemDecorations || phoneVideo.showing())
            return false;
        long t = s.appStartedAt();
        return t == 0 || System.nanoTime() / 1_000_000L - t > APP_WAIT_MS;
    }

    /** Number of the current phone session. */
    public int sessionNumber() { return sessionNumber; }

    /** After the wait for the app is over, look again instead of staying with the clock. */
    private void recheckLater()
    {
        // Nothing else fires when the wait runs out, so this delayed refresh lets the screen see
        // waitingForApp turn true; the extra 300 ms puts it safely past APP_WAIT_MS.
        main.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                changed();
            }
        }, APP_WAIT_MS + 300);
    }

    public void back()
    {
        PhoneSession s = session;
        // With the computer shown, back sends the HID Esc code with no modifiers; otherwise the
        // phone's own back is used.
        if (source == SOURCE_COMPUTER)
        {
            ScreenLink l = computer;
            if (l != null)
                l.keyPress(ScreenProtocol.HID_ESC, 0);
        }
        else if (s != null)
            s.back();
    }

    /**
     * Sent to the phone whenever a session exists, without looking at which source is selected.
     */
    public void recentApps()
    {
        PhoneSession s = session;
        if (s != null)
            s.key(KeyEvent.KEYCODE_APP_SWITCH);
    }

    public void phoneKey(int keycode)
    {
        PhoneSession s = session;
        if (s != null && !s.isClosed())
            s.key(keycode);
    }

    /** Shows the phone and opens the app on it. */
    public void openApp(final String pkg)
    {
        // Switches to the phone and records the app as the last one even when no session is live,
        // so runSession can open it again later.
        setSource(SOURCE_PHONE);
        prefs.setLastApp(pkg);
        final PhoneSession s = session;
        if (s == null || s.isClosed())
            return;
        launchApp(s, pkg);
    }

    /** Opens the app now and watches that something opens, not only that the command left. */
    private void launchApp(final PhoneSession s, final String pkg)
    {
        // The start is marked and the refresh scheduled before the worker thread starts, so
        // waitingForApp counts the wait from the tap.
        s.markAppStarted();
        changed();
        recheckLater();
        // The shell calls block for up to 10 s, so they run on their own daemon thread.
        Thread t = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                AdbConnection a = s.adb();
                try
                {
                    // Through am first: it can put the app on the car's display.
                    String component = launchComponents.get(pkg);
                    // Resolved over adb once per package and cached for the hub's lifetime; a null
                    // result is not cached, so the lookup is tried again next time.
                    if (component == null)
                    {
                        component = PhoneApps.launchComponent(a, pkg);
                        if (component != null)
                            launchComponents.put(pkg, component);
                    }
                    if (component == null)
                    {
                        // No launch component: leave it to the helper.
                        s.startApp(pkg);
                        checkAppStarted(s, pkg);
                        return;
                    }
                    // Wait up to 3 s for the id of the car's display.
                    int displayId = -1;
                    // Only a separate car display needs an id; when mirroring, displayId stays -1
                    // and am starts the app without a display option.
                    if (s.options().carScreen)
                    {
                        // Polls every 100 ms, at most 30 times, stopping early once the id is
                        // known or the session closes.
                        for (int i = 0; i < 30 && s.carDisplayId() < 0 && !s.isClosed(); i++)
                            Thread.sleep(100);
                        displayId = s.carDisplayId();
                        if (displayId < 0)
                        {
                            // Without a display id let the helper try.
                            Log.w("Car display id not known yet: asking the helper to open " + pkg);
                            s.startApp(pkg);
                            checkAppStarted(s, pkg);
                            return;
                        }
                    }
                    // 2>&1 merges am's error output into the returned text, which is searched for
                    // failures below; --display is added only when a car display id is known.
                    String out = a.shell("am start" + (displayId >= 0 ? " --display " + displayId : "")
                            + " -a android.intent.action.MAIN -c android.intent.category.LAUNCHER"
                            + " -f 0x10200000 -n " + component + " 2>&1", 10000).trim();
                    Log.i("Open " + pkg + " on display " + displayId + ": " + out.replace('\n', ' '));
                    // A refusal is detected only by text: output containing Error or Exception.
                    // The first such line becomes the problem the driver is shown, and the helper
                    // is asked as well.
                    if (out.contains("Error") || out.contains("Exception"))
                    {
                        // am refused: keep its first error line and hand the app to the helper.
                        String why = out;
                        for (String line : out.split("\n"))
                            if (line.contains("Error") || line.contains("Exception"))
                            { why = line.trim(); break; }
                        s.setAppStartProblem(why);
                        changed();
                        Log.w("am start refused, asking the helper instead");
                        s.startApp(pkg);
                    }
                    // Runs after success and after the helper fallback alike, so an am start that
                    // reports success but shows nothing is still checked.
                    checkAppStarted(s, pkg);
                }
                catch (IOException e)
                {
                    // After a failed shell call the helper is asked, and no display check follows.
                    Log.w("Open " + pkg + ": " + e.getMessage());
                    // As last resort the helper.
                    s.startApp(pkg);
                }
                catch (InterruptedException ie) { }
            }
        }, "teldetia-open-app");
        t.setDaemon(true);
        t.start();
    }

    /** Why the phone refused to open the app, if it said so. */
    public String appProblem()
    {
        // The problem belongs to the current session; with no session there is none.
        PhoneSession s = session;
        return s != null ? s.appStartProblem() : null;
    }

    /** The wait has run out and nothing opened yet: worth telling that plainly. */
    public boolean appDidNotOpen()
    {
        // Differs from waitingForApp by requiring that an app was actually started, so no app
        // chosen and an app that did not open can be told apart.
        PhoneSession s = session;
        return waitingForApp() && s != null && s.appStartedAt() != 0;
    }

    /**
     * Checks after the opening that a picture really appeared on the car's display, and if
     * not, logs what the phone knows about the app; at most three times per session.
     */
    private void checkAppStarted(final PhoneSession s, final String pkg)
    {
        // Skipped without a separate undecorated car display, when the package name has any
        // character outside letters, digits, dot and underscore (it is put into shell commands),
        // or after three checks in this session.
        if (!s.options().carScreen || s.options().systemDecorations
                || !pkg.matches("[A-Za-z0-9._]+") || appChecks >= 3)
            return;
        Thread t = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // An interrupt during the wait ends the check silently.
                try { Thread.sleep(5000); }
                catch (InterruptedException e) { return; }
                // Gives up if the session was replaced or closed during the wait, or if a picture
                // arrived.
                if (session != s || s.isClosed() || phoneVideo.showing())
                    return;
                appChecks++;
                AdbConnection a = s.adb();
                String began = s.appStartProblem();
                Log.w("No picture 6 s after opening " + pkg + " on the car's display "
                        + s.carDisplayId() + (began != null ? ": " + began : ""));
                try
                {
                    // The app's launch activity as the phone resolves it.
                    String act = a.shell("cmd package resolve-activity --brief -a android.intent.action.MAIN"
                            + " -c android.intent.category.LAUNCHER " + pkg + " 2>&1 | tail -n 1", 6000).trim();
                    Log.i("Launch activity of " + pkg + ": " + act);
                    // And whether Android sat it on a display at all.
                    String disp = a.shell("dumpsys activity activities 2>&1 | grep -E 'Display #|"
                            + pkg.replace(".", "\\.") + "' | head -n 30", 10000).trim();
                    Log.i("Phone displays and the app's tasks:\n" + disp);
                }
                catch (IOException e) { Log.w("App check: " + e.getMessage()); }
                // Refreshes the screen so that appDidNotOpen and appProblem are read again.
                changed();
            }
        }, "teldetia-app-check");
        t.setDaemon(true);
        t.start();
    }
    /**
     * Reset to 0 by runSession at each new session; checkAppStarted stops at three.
     */
    private int appChecks;

    /**
     * Text goes to the computer when it is selected and linked, otherwise to the phone when it is
     * selected and live; in any other case it is dropped.
     */
    public void keyboardText(String text)
    {
        ScreenLink l = computer;
        if (l != null && source == SOURCE_COMPUTER)
            l.text(text);
        else
        {
            PhoneSession s = session;
            if (source == SOURCE_PHONE && s != null && !s.isClosed())
                s.typeText(text);
        }
    }

    /**
     * For the computer the raw HID code and modifiers are sent; for the phone both are translated
     * first.
     */
    public void keyboardKey(int hidKey, int modifiers)
    {
        ScreenLink l = computer;
        if (l != null && source == SOURCE_COMPUTER)
        {
            l.keyPress(hidKey, modifiers);
            return;
        }
        PhoneSession s = session;
        if (source != SOURCE_PHONE || s == null || s.isClosed())
            return;
        // HID codes with no Android counterpart come back as 0 and are dropped.
        int code = androidKey(hidKey);
        if (code != 0)
            s.key(code, androidMeta(modifiers));
    }

    /** The HID code to the Android keycode; 0 for keys with no match. */
    static int androidKey(int hid)
    {
        // Letters and digits run in the same order in both code sets, so an offset maps them: HID
        // 0x04 gives KEYCODE_A and 0x05 KEYCODE_B. HID 0x1e to 0x26 give KEYCODE_1 to KEYCODE_9,
        // and since HID puts 0 after 9, 0x27 needs its own case.
        if (hid >= 0x04 && hid <= 0x1d)
            return KeyEvent.KEYCODE_A + (hid - 0x04);
        if (hid >= 0x1e && hid <= 0x26)
            return KeyEvent.KEYCODE_1 + (hid - 0x1e);
        switch (hid)
        {
            case 0x27: return KeyEvent.KEYCODE_0;
            case ScreenProtocol.HID_ENTER: return KeyEvent.KEYCODE_ENTER;
            case ScreenProtocol.HID_ESC: return KeyEvent.KEYCODE_ESCAPE;
            case ScreenProtocol.HID_BACKSPACE: return KeyEvent.KEYCODE_DEL;
            case ScreenProtocol.HID_TAB: return KeyEvent.KEYCODE_TAB;
            case ScreenProtocol.HID_SPACE: return KeyEvent.KEYCODE_SPACE;
            case 0x2d: return KeyEvent.KEYCODE_MINUS;
            case 0x2e: return KeyEvent.KEYCODE_EQUALS;
            case 0x2f: return KeyEvent.KEYCODE_LEFT_BRACKET;
            case 0x30: return KeyEvent.KEYCODE_RIGHT_BRACKET;
            case 0x31: return KeyEvent.KEYCODE_BACKSLASH;
            case 0x33: return KeyEvent.KEYCODE_SEMICOLON;
            case 0x34: return KeyEvent.KEYCODE_APOSTROPHE;
            case 0x35: return KeyEvent.KEYCODE_GRAVE;
            case 0x36: return KeyEvent.KEYCODE_COMMA;
            case 0x37: return KeyEvent.KEYCODE_PERIOD;
            case 0x38: return KeyEvent.KEYCODE_SLASH;
            case ScreenProtocol.HID_HOME: return KeyEvent.KEYCODE_MOVE_HOME;
            case ScreenProtocol.HID_PAGE_UP: return KeyEvent.KEYCODE_PAGE_UP;
            case ScreenProtocol.HID_DELETE: return KeyEvent.KEYCODE_FORWARD_DEL;
            case ScreenProtocol.HID_END: return KeyEvent.KEYCODE_MOVE_END;
            case ScreenProtocol.HID_PAGE_DOWN: return KeyEvent.KEYCODE_PAGE_DOWN;
            case ScreenProtocol.HID_RIGHT: return KeyEvent.KEYCODE_DPAD_RIGHT;
            case ScreenProtocol.HID_LEFT: return KeyEvent.KEYCODE_DPAD_LEFT;
            case ScreenProtocol.HID_DOWN: return KeyEvent.KEYCODE_DPAD_DOWN;
            case ScreenProtocol.HID_UP: return KeyEvent.KEYCODE_DPAD_UP;
            default: return 0;
        }
    }

    /**
     * Bits 1, 2, 4 and 8 map to Ctrl, Shift, Alt and Meta, each also marked as the left-hand key;
     * modifiers 3 give Ctrl plus Shift.
     */
    static int androidMeta(int modifiers)
    {
        int m = 0;
        if ((modifiers & ScreenProtocol.MOD_CTRL) != 0) m |= KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON;
        if ((modifiers & ScreenProtocol.MOD_SHIFT) != 0) m |= KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON;
        if ((modifiers & ScreenProtocol.MOD_ALT) != 0) m |= KeyEvent.META_ALT_ON | KeyEvent.META_ALT_LEFT_ON;
        if ((modifiers & ScreenProtocol.MOD_META) != 0) m |= KeyEvent.META_META_ON | KeyEvent.META_META_LEFT_ON;
        return m;
    }

    public void disconnectComputer()
    {
        ScreenLink l = computer;
        if (l != null)
        {
            // Only closes the link; computer and the source are reset in ended when the link
            // reports its end, not here.
            l.close("car");
        }
    }

    /** Forgets every computer that ever connected and cuts the current one. */
    public void forgetComputers()
    {
        // Saved computer entries are cleared before the current link is cut.
        prefs.forgetComputers();
        disconnectComputer();
        changed();
    }

    /**
     * Saves the text to a file on the phone, into Download, and returns its path.
     * Returns null if there is no phone or the saving failed.
     */
    public String saveReportToPhone(String text)
    {
        // Uses the connection runPhone published; null or closed means there is no phone to write
        // to.
        AdbConnection c = adb;
        if (c == null || c.isClosed())
            return null;
        String remote = "/sdcard/Download/Teldetia-Car-check.txt";
        try
        {
            // 0644 is an octal literal: the owner may read and write, everyone else may only read.
            AdbSync.push(c, text.getBytes(StandardCharsets.UTF_8), remote, 0644);
            return remote;
        }
        catch (IOException e)
        {
            Log.w("Report to the phone: " + e);
            return null;
        }
    }

    // ---------------------------------------------------------------- phone

    /** Looks for the phone over USB and, failing that, over Wi-Fi, and keeps it shown. */
    private void phoneLoop()
    {
        // If the assets or the key cannot be loaded, the error state is shown and the worker ends
        // without searching.
        try
        {
            serverJar = asset("scrcpy-server-5.0.1-teldetia.jar");
            helperJar = asset("teldetia-car-apps.jar");
            key = AdbKey.loadOrCreate(new File(appContext.getFilesDir(), "adb"));
            Log.i("Car's adb key " + key.fingerprint());
        }
        catch (Exception e)
        {
            Log.e("Start", e);
            state(ST_ERROR, "START:" + e.getMessage());
            return;
        }
        // Counts consecutive sessions that ended badly; it lengthens the waits between tries.
        int failures = 0;
        while (running)
        {
            AdbTransport transport = null;
            try
            {
                transport = findTransport();
            }
            catch (Exception e)
            {
                Log.w("Phone search: " + e);
            }
            if (transport == null)
            {
                // No phone found: wait 2 s, or 4 s after more than three bad sessions; poke ends
                // the wait early.
                pause(failures > 3 ? 4000 : 2000);
                continue;
            }
            boolean good = runPhone(transport);
            // After a bad session the wait grows by 1.5 s per failure up to 8 s (1500, 3000, 4500,
            // 6000, 7500, then 8000 ms); a good session resets the count and waits 500 ms.
            failures = good ? 0 : failures + 1;
            if (running)
                pause(good ? 500 : Math.min(8000, 1500 * failures));
        }
    }

    /** Returns an open transport to the phone, or null if there isn't one right now. */
    private AdbTransport findTransport() throws IOException
    {
        // Tells a Samsung on the cable with USB debugging switched off apart, so the driver
        // is told what to do about it rather than shown an endless search.
        UsbManager usb = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);
        // The first device that looks like a phone with adb is used; a device matching only the
        // vendor check sets a flag, and the loop goes on.
        UsbDevice phone = null;
        boolean samsungWithoutDebugging = false;
        if (usb != null)
        {
            for (UsbDevice d : usb.getDeviceList().values())
            {
                if (UsbTransport.isPhoneWithAdb(d))
                {
                    phone = d;
                    break;
                }
                // A fixed vendor id with a product-id range marks a phone on the cable that offers
                // no adb interface.
                if (d.getVendorId() == 0x04e8
                        && d.getProductId() >= 0x6860 && d.getProductId() <= 0x686f)
                    samsungWithoutDebugging = true;
            }
        }

        if (phone != null)
        {
            // Without permission nothing is opened. The request goes out once, guarded by
            // usbAskedFor, and each later pass only reports ST_USB_PERMISSION until permission is
            // granted or usbAttached clears the flag.
            if (!usb.hasPermission(phone))
            {
                if (!usbAskedFor)
                {
                    usbAskedFor = true;
                    Intent i = new Intent(ACTION_USB_PERMISSION).setPackage(appContext.getPackageName());
                    // From API 31 a PendingIntent must state its mutability; it is mutable so the
                    // system can add the device and the grant result to the broadcast.
                    int flags = Build.VERSION.SDK_INT >= 31
                            ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                            : PendingIntent.FLAG_UPDATE_CURRENT;
                    usb.requestPermission(phone, PendingIntent.getBroadcast(appContext, 0, i, flags));
                    Log.i("Asked the car for the USB phone " + phone.getDeviceName());
                }
                state(ST_USB_PERMISSION, null);
                return null;
            }
            else
            {
                phoneVia = "USB";
                phoneAddress = "";
                state(ST_CONNECTING, null);
                return UsbTransport.open(usb, phone);
            }
        }
        else if (samsungWithoutDebugging)
        {
            if (!ST_SAMSUNG_NO_DEBUG.equals(phoneState))
                Log.i("A Samsung is on the cable but shows no adb: USB debugging is off (often Auto Blocker)");
            state(ST_SAMSUNG_NO_DEBUG, null);
        }
        else
            state(ST_SEARCHING, phoneReason);

        // Wi-Fi: first the known candidate addresses with a short timeout,
        // then a scan of the network at most every 30 s.
        for (String addr : PhoneFinder.candidates(appContext, prefs))
        {
            // Addresses found to be the car's own unit are not tried again while the hub lives.
            if (skipped.contains(addr))
                continue;
            // split gives host and port as an Object array; each candidate gets 1.5 s to answer
            // before the next one is tried.
            Object[] hp = PhoneFinder.split(addr);
            try
            {
                TcpTransport t = TcpTransport.connect((String) hp[0], (Integer) hp[1], 1500);
                phoneVia = "Wi-Fi";
                phoneAddress = addr;
                return t;
            }
            catch (IOException e) { /* not here */ }
        }
        // The scan runs at most every 30 s; an address it finds is tried on port 5555 with a 2 s
        // timeout.
        long now = System.currentTimeMillis();
        if (now - lastScan > 30000)
        {
            lastScan = now;
            String found = PhoneFinder.scan(400, skipped);
            if (found != null)
            {
                try
                {
                    TcpTransport t = TcpTransport.connect(found, PhoneFinder.ADB_PORT, 2000);
                    phoneVia = "Wi-Fi";
                    phoneAddress = found;
                    return t;
                }
                catch (IOException e) { /* not answering */ }
            }
        }
        return null;
    }

    /** Holds a phone session open until it breaks, then lets the loop look for it again. */
    private boolean runPhone(AdbTransport transport)
    {
        // The result tells phoneLoop whether to retry quickly. It is true after an error shown
        // from a session, or after Wi-Fi debugging was switched on. It is false for the car's own
        // unit and after an adb failure. After a close it is true only if a restart happened.
        boolean good = true;
        boolean restarted = false;
        // The adb banner names this side after the car's build model.
        AdbConnection c = new AdbConnection(transport, key, "teldetia-car@" + Build.MODEL);
        try
        {
            state(ST_CONNECTING, null);
            // While the phone shows its allow prompt the listener moves the screen to ST_ALLOW; an
            // IOException from here is sorted into a reason below.
            c.connect(6000, 120000, new AdbConnection.Listener()
            {
                @Override
                public void waitingForAllow()
                {
                    state(ST_ALLOW, null);
                }
            });
            // The car's own module can answer like a phone: tell it apart and skip it.
            String[] lines = (c.shell("getprop ro.product.manufacturer; getprop ro.product.brand;"
                    + " getprop ro.product.model", 4000) + "\n\n\n").split("\n");
            String manufacturer = lines[0].trim();
            String brand = lines[1].trim();
            String model = lines[2].trim();
            // The car's own unit is dropped: its Wi-Fi address goes on the skip list, and the
            // false result makes the loop wait longer.
            if (isCarModule(manufacturer, brand))
            {
                Log.w("Skipped " + phoneVia + " " + phoneAddress + ": it is the car's own module ("
                        + manufacturer + "/" + brand + "), not a phone");
                // Over USB phoneAddress is empty, so nothing is added to the skip list.
                if (phoneAddress.length() > 0)
                    skipped.add(phoneAddress);
                state(ST_SEARCHING, null);
                return false;
            }
            // The maker is put in front only when the model lacks it: maker Maker with model X1
            // gives Maker X1, model Maker X1 stays Maker X1, and an empty model gives Maker
            // Android.
            // Published only after the car-module check, so saveReportToPhone and reloadApps never
            // reach the car's own unit.
            adb = c;
            // The manufacturer goes in front only when the model does not start with it.
            phoneModel = (manufacturer.length() > 0 && !model.toLowerCase().startsWith(manufacturer.toLowerCase())
                    ? manufacturer + " " : "") + (model.length() > 0 ? model : "Android");
            prefs.setLastPhoneModel(phoneModel);
            Log.i("Phone " + phoneModel + " over " + transport.describe());

            // Over USB remember the phone's Wi-Fi address and, if allowed, switch on
            // Wi-Fi debugging for next time; over Wi-Fi remember the address used.
            if (transport.isUsb())
            {
                // The Wi-Fi address is saved while the cable is in, so a later Wi-Fi search tries
                // it first.
                rememberPhoneWifi(c);
                // When Wi-Fi debugging was just asked for, adbd restarts its listening, so the
                // method leaves with true and the loop reconnects after a short wait.
                if (prefs.autoWifi() && switchOnWifi(c))
                    return true;
            }
            else
                prefs.setLastPhoneAddress(phoneAddress);

            // Runs sessions until the connection closes or the hub stops; each end reason decides
            // whether to start again or to show an error.
            while (running && !c.isClosed())
            {
                String reason = runSession(c);
                // A restart starts the session again; a phone without a separate car display
                // gets its own screen repeated instead, once.
                if (RESTART.equals(reason))
                {
                    // A restart runs a fresh session on the same connection, and marks the
                    // connection as having done useful work.
                    restarted = true;
                    continue;
                }
                // The first PHONE_NO_VIRTUAL_DISPLAY switches to mirroring and retries;
                // forceMirror stays set until restartPhone, so a second such end is shown as an
                // error.
                if (reason != null && reason.startsWith("PHONE_NO_VIRTUAL_DISPLAY") && !forceMirror)
                {
                    Log.i("No separate car screen on this phone: repeat its own screen");
                    forceMirror = true;
                    toast(L.reason(reason));
                    restarted = true;
                    continue;
                }
                // Any other end is shown as an error; true keeps the retry delay short.
                state(ST_ERROR, reason);
                return true;
            }
            // Reached when the connection closed or the hub stopped; counted as good only if at
            // least one restart happened.
            good = restarted;
        }
        catch (IOException e)
        {
            // The reason is chosen by text: any message with TLS maps to ADB_TLS, else Allow or
            // auth to ADB_NOT_ALLOWED, and anything else is passed through with an ADB: prefix.
            String msg = String.valueOf(e.getMessage());
            Log.w("Phone connection: " + msg);
            String reason;
            if (msg.contains("TLS"))
                reason = "ADB_TLS";
            else if (msg.contains("Allow") || msg.contains("auth"))
                reason = "ADB_NOT_ALLOWED";
            else
                reason = "ADB:" + msg;
            state(ST_ERROR, reason);
            good = restarted;
        }
        finally
        {
            // Runs on every exit: the connection is unpublished, any session is closed with
            // PHONE_LOST, the connection is closed and the app list emptied before the screen is
            // told.
            adb = null;
            PhoneSession s = session;
            if (s != null)
                s.close("PHONE_LOST");
            session = null;
            c.close("done");
            apps = new ArrayList<>();
            changed();
        }
        return good;
    }

    /** Runs one phone session until it ends and returns why it ended. */
    private String runSession(AdbConnection c) throws IOException
    {
        // Builds the session from the settings and the current view size, so a size change between
        // sessions takes effect at the next one.
        PhoneSession.Options o = new PhoneSession.Options();
        // forceMirror overrides the setting, so after a missing virtual display the phone's own
        // screen is repeated.
        o.carScreen = prefs.carScreen() && !forceMirror;
        o.width = viewW;
        o.height = viewH;
        // For a 1920x1080 view with size 1 this gives 280 * 1080 / 1080 = 280 dpi; see dpiFor.
        o.dpi = dpiFor(prefs.appSize(), Math.min(viewW, viewH));
        o.maxSize = Math.max(viewW, viewH);
        // Frame rate is 60 with the smooth setting, else 30; bit rate is 12 Mbit/s over USB and 8
        // Mbit/s over Wi-Fi.
        o.maxFps = prefs.smooth() ? 60 : 30;
        o.bitRate = c.transport().isUsb() ? 12000000 : 8000000;
        o.audio = prefs.phoneSound();
        o.keepActive = true;
        String lastApp = prefs.lastApp();
        // Each session gets a new number and a fresh allowance of three app checks.
        sessionNumber++;
        appChecks = 0;
        o.systemDecorations = prefs.screenMode() == Prefs.SCREEN_DESKTOP;
        // The last app is opened again only on a separate car screen, when the driver wants it.
        if (!o.carScreen || !prefs.reopenLastApp() || lastApp == null || lastApp.length() <= 0)
            lastApp = null;
        // The last app is opened by launchApp once the session shows, not through the session's
        // own start option.
        o.startApp = null;
        Log.i("Screen mode " + (forceMirror ? "repeat (forced)"
                : prefs.screenMode() == Prefs.SCREEN_PHONE ? "separate, no desktop"
                : prefs.screenMode() == Prefs.SCREEN_DESKTOP ? "separate with the phone's desktop" : "repeat"));
        state(ST_STARTING, null);
        // The end reason is written by the listener on another thread under the done lock, and
        // read by the wait loop below under the same lock.
        final String[] reason = {null};
        final Object done = new Object();
        PhoneSession ps = new PhoneSession(c, serverJar, o, new PhoneSession.Listener()
        {
            @Override
            public void phoneLine(String line) { }

            @Override
            public void inputRefused()
            {
                toast(L.t("\u0422\u0435\u043b\u0435\u0444\u043e\u043d \u043d\u0435 \u043f\u0440\u0438\u043d\u0438\u043c\u0430\u0435\u0442 \u043a\u0430\u0441\u0430\u043d\u0438\u044f. \u041d\u0430 Xiaomi \u0432\u043a\u043b\u044e\u0447\u0438\u0442\u0435 \u00ab\u041e\u0442\u043b\u0430\u0434\u043a\u0430 \u043f\u043e USB (\u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u0431\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u043e\u0441\u0442\u0438)\u00bb.",
                        "The phone refuses touches. On Xiaomi turn on \u00abUSB debugging (Security settings)\u00bb.",
                        "Telefonul refuz\u0103 atingerile. Pe Xiaomi porni\u021bi \u00abDepanare USB (set\u0103ri de securitate)\u00bb.",
                        "\u0422\u0435\u043b\u0435\u0444\u043e\u043d \u043d\u0435 \u043f\u0440\u0438\u0439\u043c\u0430\u0454 \u0434\u043e\u0442\u0438\u043a\u0438. \u041d\u0430 Xiaomi \u0443\u0432\u0456\u043c\u043a\u043d\u0456\u0442\u044c \u00ab\u041d\u0430\u043b\u0430\u0433\u043e\u0434\u0436\u0435\u043d\u043d\u044f USB (\u043d\u0430\u043b\u0430\u0448\u0442\u0443\u0432\u0430\u043d\u043d\u044f \u0431\u0435\u0437\u043f\u0435\u043a\u0438)\u00bb."));
            }

            @Override
            public void audioUnavailable(String why)
            {
                toast(L.reason(why));
            }

            @Override
            public void clipboard(String text) { }

            @Override
            public void ended(PhoneSession ended, String why)
            {
                synchronized (done)
                {
                    reason[0] = why;
                    done.notifyAll();
                }
            }
        });
        // The audio sink is handed over only when phone sound is on.
        ps.setSinks(phoneVideo, o.audio ? phoneAudio : null);
        // Published before start, so touches and key frame requests reach the session as soon as
        // it runs.
        session = ps;
        try
        {
            ps.start();
        }
        catch (IOException e)
        {
            // A failed start closes the session with the exception text, so the showing steps
            // below are skipped.
            ps.close(String.valueOf(e.getMessage()));
        }
        // The last app and the app list are loaded only once the session is running.
        if (!ps.isClosed())
        {
            state(ST_SHOWING, null);
            if (lastApp != null)
                launchApp(ps, lastApp);
            loadApps(c);
        }
        synchronized (done)
        {
            // Waits in 1 s slices, so a stop of the hub (running false) is noticed within a second
            // even without a notify.
            while (reason[0] == null && running)
            {
                try { done.wait(1000); }
                catch (InterruptedException e) { break; }
            }
        }
        // Audio is ended and the session unpublished before the reason is returned, so nothing
        // keeps feeding the old session.
        phoneAudio.audioEnd();
        session = null;
        // STOPPED is returned when the hub stopped before the session reported an end.
        return reason[0] == null ? "STOPPED" : reason[0];
    }

    /** Whether the device at the end of the cable is the car's own display unit rather than a phone. */
    static boolean isCarModule(String manufacturer, String brand)
    {
        // True when either name contains one of three fixed words, or when manufacturer and brand
        // both equal this device's own, meaning adb reached the car itself; that second rule is
        // void when the build reports unknown or the manufacturer is empty. && binds before ||.
        String t = (manufacturer + " " + brand).toLowerCase();
        return t.contains("byd") || t.contains("dilink") || t.contains("denza")
                || manufacturer.equalsIgnoreCase(Build.MANUFACTURER)
                && brand.equalsIgnoreCase(Build.BRAND)
                && !Build.MANUFACTURER.equalsIgnoreCase("unknown") && manufacturer.length() > 0;
    }

    /**
     * The density for the phone's car display: a base by the app size setting, scaled by the
     * shorter side of the view against 1080 px, kept within 120..640.
     */
    static int dpiFor(int size, int measure)
    {
        // Size 0 gives base 220, size 2 gives 340, anything else 280. Integer math truncates: size
        // 1 with measure 720 gives 280 * 720 / 1080 = 186; size 2 with measure 3000 gives 944,
        // which is clamped to 640.
        int base = size == Prefs.SIZE_SMALL ? 220 : size == Prefs.SIZE_LARGE ? 340 : 280;
        return Math.max(120, Math.min(640, base * measure / 1080));
    }

    /** Remembers the phone's Wi-Fi address so that the Wi-Fi search can try it first. */
    private void rememberPhoneWifi(AdbConnection c)
    {
        // Failures only leave the saved address as it was.
        try
        {
            // The phone's address on Wi-Fi, or on its own hotspot.
            String out = c.shell("ip -f inet addr show wlan0 2>/dev/null;"
                    + " ip -f inet addr show swlan0 2>/dev/null;"
                    + " ip -f inet addr show ap0 2>/dev/null", 4000);
            // Takes the first dotted IPv4 address followed by a slash, so wlan0 wins over swlan0
            // and ap0 when several have one.
            Matcher m = Pattern.compile("inet (\\d+\\.\\d+\\.\\d+\\.\\d+)/").matcher(out);
            if (m.find())
            {
                prefs.setLastPhoneAddress(m.group(1));
                Log.i("Phone's Wi-Fi address " + m.group(1));
            }
        }
        catch (IOException e) { /* none */ }
    }

    /**
     * Asks the phone to switch on Wi-Fi debugging on port 5555. Returns true if it was asked
     * and a moment must elapse before finding it again.
     */
    private boolean switchOnWifi(AdbConnection c)
    {
        // Errors only log and return false, so runPhone goes on with the USB session.
        try
        {
            // Already listening on 5555: nothing to do; otherwise ask only once per phone and port.
            String current = c.shell("getprop service.adb.tcp.port", 3000).trim();
            // A phone already listening on 5555 needs nothing.
            if (current.equals(String.valueOf(PhoneFinder.ADB_PORT)))
                return false;
            // The key joins the model and the current port value, so the same phone in the same
            // state is asked only once while the hub lives.
            String once = phoneModel + current;
            if (wifiAskedFor.equals(once))
                return false;
            wifiAskedFor = once;
            // adbd restarts listening over TCP; its answer, if any, goes to the log.
            AdbStream s = c.open("tcpip:" + PhoneFinder.ADB_PORT, 4000);
            // At most 256 bytes of adbd's reply are read for the log.
            byte[] buf = new byte[256];
            int n = s.getInputStream().read(buf);
            String msg = n > 0 ? new String(buf, 0, n, StandardCharsets.UTF_8).trim() : "(no answer)";
            Log.i("Wi-Fi for next time: " + msg);
            s.close();
            state(ST_CONNECTING, null);
            // The wait gives adbd time to restart before the loop searches again.
            pause(2500);
            return true;
        }
        catch (IOException e)
        {
            Log.w("tcpip: " + e);
            return false;
        }
    }

    /**
     * Null while the apps load or after a successful list.
     */
    public String appsProblem() { return appsProblem; }

    /** Run the helper again and find apps (lets the driver ask after fixing it on the phone). */
    public void reloadApps()
    {
        // Ignored while a load is running, so two loads never run at once.
        AdbConnection c = adb;
        if (c != null && !c.isClosed() && !appsLoading)
            loadApps(c);
    }

    /**
     * Pushes the helper, lists the apps and then fetches missing icons, all on a daemon thread;
     * appsLoading and appsProblem tell the screen how far it got.
     */
    private void loadApps(final AdbConnection c)
    {
        // Set before the thread starts, so the screen shows the loading state at once and
        // reloadApps cannot start a second load.
        appsLoading = true;
        appsProblem = null;
        changed();
        Thread t = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    PhoneApps.pushHelper(c, helperJar);
                    List<PhoneApps.App> list = PhoneApps.list(c);
                    // An empty list keeps the helper's own last problem, or the word empty when it
                    // gave none.
                    apps = list;
                    if (list.isEmpty())
                        appsProblem = PhoneApps.lastProblem != null ? PhoneApps.lastProblem : "empty";
                    // Loading ends here, before the icons, so the list shows while icons are still
                    // coming in.
                    appsLoading = false;
                    changed();
                    // Missing icons of the favourites first, then the rest, 16 at a time.
                    List<String> wanted = new ArrayList<>();
                    // Favourites' icons come first, since they are the ones shown up front, then
                    // every other app in list order.
                    for (PhoneApps.App a : favoriteApps())
                        wanted.add(a.pkg);
                    for (PhoneApps.App a : list)
                        if (!wanted.contains(a.pkg))
                            wanted.add(a.pkg);
                    // Only packages with no PNG on disk are asked for; a stored icon is never
                    // fetched again.
                    List<String> need = new ArrayList<>();
                    for (String pkg : wanted)
                        if (!new File(iconDir, pkg + ".png").exists())
                            need.add(pkg);
                    // Batches of 16: 40 missing icons go as 0 to 15, 16 to 31 and 32 to 39. The
                    // loop stops once the connection closes.
                    for (int i = 0; i < need.size() && !c.isClosed(); i += 16)
                    {
                        Map<String, byte[]> fetched = PhoneApps.icons(c,
                                need.subList(i, Math.min(need.size(), i + 16)));
                        for (Map.Entry<String, byte[]> e : fetched.entrySet())
                        {
                            try (FileOutputStream out = new FileOutputStream(new File(iconDir, e.getKey() + ".png")))
                            {
                                out.write(e.getValue());
                            }
                            // Drops the stale bitmap from the memory cache, so icon() decodes the
                            // new file next time.
                            icons.remove(e.getKey());
                        }
                        changed();
                    }
                }
                catch (Exception e)
                {
                    Log.w("Phone apps: " + e);
                    // A failure while fetching icons keeps the already shown list; a problem is
                    // set only when there are no apps.
                    if (apps.isEmpty())
                        appsProblem = e.getMessage() != null ? e.getMessage() : String.valueOf(e);
                }
                finally
                {
                    // Runs on success and failure alike, so the loading state never stays on.
                    appsLoading = false;
                    changed();
                }
            }
        }, "teldetia-phone-apps");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Reads the whole asset into memory; the jars are later sent to the phone from these bytes.
     */
    private byte[] asset(String name) throws IOException
    {
        try (InputStream in = appContext.getAssets().open(name))
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            // read returns -1 at the end, and the loop stops on anything not positive.
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    /**
     * Returns early when poke notifies; an interrupt just ends the wait.
     */
    private void pause(long ms)
    {
        synchronized (wake)
        {
            try { wake.wait(ms); }
            catch (InterruptedException ignored) { }
        }
    }

    private void state(String newState, String reason)
    {
        // A change is a new state, or a non-null reason differing from the stored one; the same
        // state with a null reason does not count, so repeated searches log and refresh only once.
        boolean changed = !newState.equals(phoneState)
                || (reason != null && !reason.equals(phoneReason));
        phoneState = newState;
        // Stores the reason, null included, except for a null reason with ST_SEARCHING, which
        // keeps the earlier one.
        if (reason != null || !ST_SEARCHING.equals(newState))
            phoneReason = reason;
        if (changed)
        {
            Log.i("Phone: " + newState + (reason != null ? " (" + reason + ")" : ""));
            changed();
        }
    }

    // ------------------------------------------------------------ computers

    @Override
    public String carName() { return "Teldetia Car (" + Build.MODEL + ")"; }

    @Override
    public String carId() { return prefs.carId(); }

    /**
     * Returns a new array of width, height and dpi on each call.
     */
    @Override
    public int[] viewSize() { return new int[] {viewW, viewH, densityDpi}; }

    @Override
    public String tokenFor(String computerId) { return prefs.computerToken(computerId); }

    @Override
    public void saveToken(String computerId, String computerName, String token)
    {
        prefs.saveComputerToken(computerId, computerName, token);
    }

    @Override
    public void showPin(String computerName, String newPin)
    {
        pinComputer = computerName;
        pin = newPin;
        changed();
    }

    @Override
    public boolean acceptComputer(String computerName)
    {
        // Any computer is accepted while the computer setting is on.
        return prefs.computers();
    }

    @Override
    public void linkStarted(ScreenLink link)
    {
        // The pairing PIN is cleared once a link starts; the switch to the computer is posted to
        // the main thread, where the other screen changes run.
        pin = null;
        computer = link;
        link.setSinks(computerVideo, computerAudio);
        Log.i("Computer «" + link.computerName + "» shows its screen");
        main.post(new Runnable()
        {
            @Override
            public void run()
            {
                setSource(SOURCE_COMPUTER);
                changed();
            }
        });
    }

    @Override
    public void notice(ScreenLink link, int status, String message)
    {
        // An empty or null message clears the lasting notice.
        if (message == null || message.length() == 0)
        {
            computerNotice = null;
            changed();
            return;
        }
        // Status 1 marks a lasting notice.
        if (status == 1)
        {
            // A lasting notice stays on the screen; others are toasts.
            computerNotice = link.computerName + ": " + message;
            changed();
        }
        else
            toast(link.computerName + ": " + message);
    }

    public String computerNotice() { return computerNotice; }

    @Override
    public void ended(ScreenLink link, String reason)
    {
        // Only the current link's end counts; the end of a link already replaced is ignored.
        if (computer == link)
        {
            computer = null;
            computerNotice = null;
            computerAudio.audioEnd();
            computerVideo.videoEnd();
            main.post(new Runnable()
            {
                @Override
                public void run()
                {
                    setSource(SOURCE_PHONE);
                    changed();
                }
            });
            toast(L.f("Компьютер %s отключился", "Computer %s disconnected", "Calculatorul %s s-a deconectat", "Комп'ютер %s від'єднався", link.computerName));
        }
    }

    // ------------------------------------------------------------- video

    @Override
    public void videoSize(VideoOut out, int w, int h)
    {
        // Only the size of the selected source's video reaches the screen.
        if ((out == phoneVideo && source == SOURCE_PHONE) || (out == computerVideo && source == SOURCE_COMPUTER))
            videoSizeToUi(w, h);
    }

    @Override
    public void needKeyFrame(VideoOut out)
    {
        // The key frame is asked of whoever feeds that video: the phone session or the computer
        // link.
        if (out == phoneVideo)
        {
            PhoneSession s = session;
            if (s != null)
                s.requestKeyFrame();
        }
        else
        {
            ScreenLink l = computer;
            if (l != null)
                l.requestKeyFrame();
        }
    }

    /**
     * Posted to the main thread, since the size comes from video threads.
     */
    private void videoSizeToUi(final int w, final int h)
    {
        main.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (Ui ui : uis)
                    ui.hubVideoSize(w, h);
            }
        });
    }

    @Override
    public void firstFrame(VideoOut out)
    {
        // The first picture changes what the screen shows.
        changed();
    }

    // ----------------------------------------------------------- to the UI

    void changed()
    {
        // Every state change funnels through here, so screens are always called on the main
        // thread.
        main.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (Ui ui : uis)
                    ui.hubChanged();
            }
        });
    }

    /**
     * Toasts go to every registered screen, on the main thread.
     */
    void toast(final String text)
    {
        main.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (Ui ui : uis)
                    ui.hubToast(text);
            }
        });
    }
}
