/*
 * Stand-in for the Android system of the car that hosts the app, built on Robolectric (which plays
 * the framework): it launches the launcher activity, starts the services the app asks for, hands
 * the picture's SurfaceView a surface, offers a video decoder in place of the car's hardware one,
 * keeps the main looper running on real time, and does what a user does on the screen (tap a
 * text, touch the picture, type into a dialog, press keys) and what the car does (boot, a phone on
 * the USB cable). Used by the start (Start) and by the tests.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.MediaFormat;
import android.media.session.MediaSession;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.teldetia.car.adb.AdbConnection;
import app.teldetia.car.ui.CarHub;
import app.teldetia.car.ui.CarService;
import app.teldetia.car.ui.MainActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;

public final class CarHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<MainActivity> ui;
    public ServiceController<CarService> service;
    private int starts;
    private long last = System.nanoTime();
    private SurfaceView shown;
    private final Surface surface = new Surface(new SurfaceTexture(1));
    private UsbDevice usbPhone;

    public CarHost() {
        endLastProcess();
        // The car's decoder takes the H.264 the app queues; it renders nothing of its own.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(1 << 20, 16, (in, out) -> in.position(in.limit())));
    }

    /**
     * A new CarHost is a new process of the app: the hub the last one left (it lives as long as its
     * process, in a static) stops its worker, its computer server and its phone link, and is forgotten.
     */
    private static void endLastProcess() {
        try {
            java.lang.reflect.Field f = CarHub.class.getDeclaredField("instance");
            f.setAccessible(true);
            CarHub old = (CarHub) f.get(null);
            if (old == null) return;
            old.stopComputers();
            for (String name : new String[] {"running", "adb"}) {
                java.lang.reflect.Field g = CarHub.class.getDeclaredField(name);
                g.setAccessible(true);
                Object v = g.get(old);
                if (v instanceof AdbConnection) ((AdbConnection) v).close("process ended");
                else if (v instanceof Boolean) g.set(old, false);
            }
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The driver taps the app's icon in the car's launcher. */
    public CarHost launch() {
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MainActivity.class);
        ui = Robolectric.buildActivity(MainActivity.class, i).setup();
        step();
        return this;
    }

    /** Runs the main looper for the real time gone by, and the system's own duties. */
    public void step() {
        long now = System.nanoTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(Math.max(0, now - last)));
        last = now;
        Intent s;
        while ((s = shadowOf(app).getNextStartedService()) != null) {
            if (!CarService.class.getName().equals(s.getComponent().getClassName())) continue;
            if (service == null) service = Robolectric.buildService(CarService.class, s).create();
            service.withIntent(s).startCommand(0, ++starts);
        }
        if (ui != null && !ui.get().isFinishing()) giveSurface(ui.get().getWindow().getDecorView());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Keeps stepping for ms of real time. */
    public void run(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            step();
            Thread.sleep(20);
        }
    }

    /** Steps until the screen shows text, at most ms; true when it does. */
    public boolean await(String text, long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            step();
            if (find(text) != null) return true;
            Thread.sleep(20);
        }
        return false;
    }

    private void giveSurface(View v) {
        if (v instanceof SurfaceView && v != shown && v.isAttachedToWindow()) {
            shown = (SurfaceView) v;
            SurfaceHolder h = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {SurfaceHolder.class},
                    (p, m, a) -> m.getName().equals("getSurface") ? surface : null);
            for (SurfaceHolder.Callback cb : new ArrayList<>(shadowOf(shown).getFakeSurfaceHolder().getCallbacks())) {
                cb.surfaceCreated(h);
                cb.surfaceChanged(h, 1, Math.max(1, v.getWidth()), Math.max(1, v.getHeight()));
            }
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) giveSurface(((ViewGroup) v).getChildAt(i));
    }

    // === What the screen shows ===

    private List<View> roots() {
        List<View> r = new ArrayList<>();
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) r.add(d.getWindow().getDecorView());
        if (ui != null) r.add(ui.get().getWindow().getDecorView());
        return r;
    }

    private static String text(View v) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) return ((TextView) v).getText().toString();
        return v.getContentDescription() != null ? v.getContentDescription().toString() : null;
    }

    private static void collect(View v, List<View> out) {
        if (!v.isShown()) return;
        if (text(v) != null) out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** The texts on screen, the top window (a dialog) first. */
    public List<String> texts() {
        List<View> vs = new ArrayList<>();
        for (View r : roots()) collect(r, vs);
        List<String> t = new ArrayList<>();
        for (View v : vs) t.add(text(v));
        return t;
    }

    /** The view with this text: an exact match first, else the first that contains it. */
    public View find(String text) {
        List<View> vs = new ArrayList<>();
        for (View r : roots()) collect(r, vs);
        for (View v : vs) if (text(v).equalsIgnoreCase(text)) return v;
        for (View v : vs) if (text(v).toLowerCase().contains(text.toLowerCase())) return v;
        return null;
    }

    /** Taps the view showing text (or the clickable one that holds it); false when none shows. */
    public boolean tap(String text) {
        return press(text, false);
    }

    /** A long press on the view showing text (or the one that holds it); false when none shows. */
    public boolean hold(String text) {
        return press(text, true);
    }

    private boolean press(String text, boolean longPress) {
        java.util.function.Predicate<View> pressable = longPress ? View::isLongClickable : View::isClickable;
        View v = find(text);
        while (v != null && !pressable.test(v) && v.getParent() instanceof View) v = (View) v.getParent();
        if (v == null || !pressable.test(v)) return false;
        if (longPress) v.performLongClick(); else v.performClick();
        step();
        return true;
    }

    /** Taps the On/Off button of the setting with this title; false when none shows. */
    public boolean toggle(String title) {
        View t = find(title);
        if (t == null || !(t.getParent().getParent() instanceof ViewGroup)) return false;
        ViewGroup row = (ViewGroup) t.getParent().getParent();
        row.getChildAt(row.getChildCount() - 1).performClick();
        step();
        return true;
    }

    /** Types into the field of the dialog (or screen) that shows one. */
    public boolean type(String text) {
        for (View r : roots()) {
            EditText e = field(r);
            if (e != null) { e.setText(text); step(); return true; }
        }
        return false;
    }

    private static EditText field(View v) {
        if (v instanceof EditText && v.isShown()) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = field(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }

    /** A finger on the picture: x,y then optionally moved to x2,y2, then lifted. */
    public boolean touch(float x, float y, float x2, float y2) {
        if (shown == null) return false;
        long t = SystemClock.uptimeMillis();
        shown.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4 && (x2 != x || y2 != y); i++)
            shown.dispatchTouchEvent(MotionEvent.obtain(t, t + 16 * i, MotionEvent.ACTION_MOVE,
                    x + (x2 - x) * i / 4, y + (y2 - y) * i / 4, 0));
        shown.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x2, y2, 0));
        step();
        return true;
    }

    /** The car's keys: back and home on the screen, media keys to the app's media session. */
    public boolean key(String name) throws Exception {
        switch (name) {
            case "back": ui.get().onBackPressed(); break;
            case "home": ui.pause().stop(); break;
            case "open": ui.restart().start().resume(); break;
            case "recent":
                ui.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_APP_SWITCH));
                ui.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_APP_SWITCH));
                break;
            case "play": case "next": case "previous": {
                Field f = CarService.class.getDeclaredField("media");
                f.setAccessible(true);
                MediaSession m = (MediaSession) f.get(service.get());
                int code = name.equals("play") ? KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                        : name.equals("next") ? KeyEvent.KEYCODE_MEDIA_NEXT : KeyEvent.KEYCODE_MEDIA_PREVIOUS;
                // As the system's media session service hands a button to the active session.
                Field stub = MediaSession.class.getDeclaredField("mCbStub");
                stub.setAccessible(true);
                Object cb = stub.get(m);
                java.lang.reflect.Method press = cb.getClass().getMethod("onMediaButton", String.class, int.class,
                        int.class, android.content.Intent.class, int.class, android.os.ResultReceiver.class);
                for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
                    press.invoke(cb, "android", 0, 1000, new android.content.Intent(android.content.Intent.ACTION_MEDIA_BUTTON)
                            .putExtra(android.content.Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code)), 0, null);
                break;
            }
            default: return false;
        }
        step();
        return true;
    }

    /** The car has booted. */
    public void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        step();
    }

    /** A phone (the stand-in at host:port) goes on the USB cable, its ADB interface switched on. */
    public void plugUsb(String phone) {
        UsbCable.phone = phone;
        UsbInterface adb = new UsbInterface(0, 0, "ADB Interface", 255, 66, 1);
        adb.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, 2, 512, 0), new UsbEndpoint(0x01, 2, 512, 0)});
        UsbConfiguration c = new UsbConfiguration(1, "adb", 0x80, 250);
        c.setInterfaces(new UsbInterface[] {adb});
        usbPhone = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x18d1, 0x4ee7, 0, 0, 0, "Phone",
                "Phone stand-in", "1.0", new UsbConfiguration[] {c}, "1", false, false, false, false, false).build(serial);
        attach(usbPhone);
    }

    /** A Samsung phone goes on the cable with USB debugging off: it offers no ADB interface. */
    public void plugSamsung() {
        UsbConfiguration c = new UsbConfiguration(1, "mtp", 0x80, 250);
        UsbInterface mtp = new UsbInterface(0, 0, "MTP", 6, 1, 1);
        mtp.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, 2, 512, 0), new UsbEndpoint(0x01, 2, 512, 0)});
        c.setInterfaces(new UsbInterface[] {mtp});
        attach(new UsbDevice.Builder("/dev/bus/usb/001/003", 0x04e8, 0x6860, 0, 0, 0, "Samsung", "Galaxy", "1.0",
                new UsbConfiguration[] {c}, "2", false, false, false, false, false).build(serial));
    }

    private final IUsbSerialReader serial = new IUsbSerialReader.Stub() {
        @Override public String getSerial(String pkg) { return "1"; }
    };

    private void attach(UsbDevice d) {
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(d, false);
        Intent i = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, d);
        ui.newIntent(i);
        app.sendBroadcast(i);
        step();
    }

    /** The driver allows the app to use the phone on the cable (the system's USB dialog). */
    public void allowUsb() {
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usbPhone, true);
        app.sendBroadcast(new Intent("app.teldetia.car.USB_PERMISSION").setPackage(app.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, usbPhone).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        step();
    }

    /** The notifications the app has posted, as icon, title and text. */
    public List<String> notifications() {
        List<String> r = new ArrayList<>();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications())
            r.add(app.getResources().getResourceEntryName(n.getSmallIcon().getResId()) + " "
                    + n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        return r;
    }

    public void quit() {
        if (ui != null) ui.pause().stop().destroy();
        if (service != null) service.destroy();
    }
}
