/*
 * Builds a text report for the user to read or send, section by section in a fixed order: app, car
 * hardware, screen, H.264/H.265 and AAC decoders, USB devices, Wi-Fi and networks, Bluetooth,
 * sound, input devices, phone session and saved computers, and the end of the journal. Most system
 * probes sit in their own try block, so a failing one writes a question mark with the exception
 * and the report goes on. The phone section reads live state from the CarHub passed in. The
 * Bluetooth probe waits on a latch, so a call can block for up to three seconds.
 */
package app.teldetia.car.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.input.InputManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Range;
import android.view.Display;
import android.view.InputDevice;
import android.view.WindowManager;

import app.teldetia.car.core.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A plain-text report about the head unit, its codecs, connections, the phone session and the journal. */
public final class Diagnostics
{
    /**
     * Only static members; never instantiated.
     */
    private Diagnostics()
    {
    }

    @SuppressWarnings("deprecation")
    public static String collect(Context ctx, CarHub hub)
    {
        StringBuilder b = new StringBuilder();
        b.append("Teldetia Car check, ")
         .append(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date())).append('\n');
        try {
            // If the package lookup fails, the version line is left out.
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            b.append("App ").append(pi.versionName).append('\n');
        } catch (Exception e) {
        }

        b.append("\n[Car]\n");
        b.append("Maker ").append(Build.MANUFACTURER)
         .append(", model ").append(Build.MODEL)
         .append(", product ").append(Build.PRODUCT)
         .append(", device ").append(Build.DEVICE)
         .append(", board ").append(Build.BOARD)
         .append(", hardware ").append(Build.HARDWARE).append('\n');
        b.append("Android ").append(Build.VERSION.RELEASE)
         .append(" (API ").append(Build.VERSION.SDK_INT).append("), build ")
         .append(Build.DISPLAY).append('\n');
        b.append("CPU ").append(join(Build.SUPPORTED_ABIS))
         .append(", cores ").append(Runtime.getRuntime().availableProcessors())
         .append(", app memory ").append(Runtime.getRuntime().maxMemory() / 1048576).append(" MB\n");

        b.append("\n[Screen]\n");
        try {
            WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            Display d = wm.getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            // Real metrics include the system bars, so this is the full panel size.
            d.getRealMetrics(dm);
            b.append(dm.widthPixels).append('x').append(dm.heightPixels)
             .append(", density ").append(dm.densityDpi)
             .append(" dpi, refresh ").append(Math.round(d.getRefreshRate())).append(" Hz")
             .append(", rotation ").append(d.getRotation() * 90).append('\n');
        } catch (Exception e) {
            b.append("? ").append(e).append('\n');
        }

        b.append("\n[Video decoders]\n");
        try {
            // REGULAR_CODECS lists codecs usable by ordinary apps.
            MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            for (MediaCodecInfo ci : list.getCodecInfos()) {
                if (ci.isEncoder())
                    continue;
                for (String type : ci.getSupportedTypes()) {
                    // One codec may declare several types, so a decoder gets one line for each
                    // matching type.
                    if (!type.equalsIgnoreCase("video/avc") && !type.equalsIgnoreCase("video/hevc"))
                        continue;
                    // substring(6) removes the 6-character "video/" prefix, leaving "avc" or
                    // "hevc".
                    b.append(type.substring(6)).append(' ').append(ci.getName());
                    // A capability failure only marks this one line with the exception class name.
                    try {
                        MediaCodecInfo.CodecCapabilities caps = ci.getCapabilitiesForType(type);
                        MediaCodecInfo.VideoCapabilities vc = caps.getVideoCapabilities();
                        b.append(", up to ").append(vc.getSupportedWidths().getUpper())
                         .append('x').append(vc.getSupportedHeights().getUpper());
                        // getSupportedFrameRatesFor throws for an unsupported size, so it is
                        // called only after this check.
                        if (vc.isSizeSupported(1920, 1080)) {
                            Range<Double> fps = vc.getSupportedFrameRatesFor(1920, 1080);
                            b.append(", 1080p up to ").append(Math.round(fps.getUpper())).append(" fps");
                        }
                        // FEATURE_LowLatency needs API 30 and isHardwareAccelerated needs API 29.
                        if (Build.VERSION.SDK_INT >= 30 &&
                            caps.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency))
                            b.append(", low-latency");
                        if (Build.VERSION.SDK_INT >= 29)
                            b.append(ci.isHardwareAccelerated() ? ", hardware" : ", software");
                    } catch (Exception e) {
                        b.append(" (").append(e.getClass().getSimpleName()).append(')');
                    }
                    b.append('\n');
                }
            }
            // A second pass over the same list, so AAC decoders follow all video lines.
            for (MediaCodecInfo ci : list.getCodecInfos()) {
                if (ci.isEncoder())
                    continue;
                for (String type : ci.getSupportedTypes()) {
                    if (type.equalsIgnoreCase("audio/mp4a-latm"))
                        b.append("AAC decoder ").append(ci.getName()).append('\n');
                }
            }
        } catch (Exception e) {
            b.append("? ").append(e).append('\n');
        }

        b.append("\n[USB]\n");
        PackageManager pm = ctx.getPackageManager();
        // This check is outside any try block; a negative answer is marked as coming from the
        // declared feature list.
        b.append("USB host: ").append(pm.hasSystemFeature(PackageManager.FEATURE_USB_HOST)
            ? "yes" : "no (by the feature list)").append('\n');
        try {
            UsbManager um = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
            for (UsbDevice d : um.getDeviceList().values()) {
                // Stays as the text when reading the names throws SecurityException because USB
                // permission is missing.
                String names = "(names need permission)";
                try {
                    names = nz(d.getManufacturerName()) + " " + nz(d.getProductName());
                } catch (SecurityException e) {
                }
                // Vendor and product ids print as four hex digits, so 4660 becomes 1234.
                b.append(String.format(Locale.US, "%04x:%04x class %d, %s, adb %s\n",
                    d.getVendorId(), d.getProductId(), d.getDeviceClass(), names,
                    UsbTransport.isPhoneWithAdb(d) ? "yes" : "no"));
            }
        } catch (Exception e) {
            b.append("? ").append(e).append('\n');
        }

        b.append("\n[Wi-Fi and network]\n");
        try {
            WifiManager wm =
                (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            b.append("Wi-Fi on: ").append(wm.isWifiEnabled())
             .append(", 5 GHz: ").append(wm.is5GHzBandSupported());
            WifiInfo wi = wm.getConnectionInfo();
            // A network id of -1 means no current network, and then frequency, speed and signal
            // are left out.
            if (wi != null && wi.getNetworkId() != -1)
                b.append(", connected at ").append(wi.getFrequency()).append(" MHz, ")
                 .append(wi.getLinkSpeed()).append(" Mbps, signal ").append(wi.getRssi()).append(" dBm");
            b.append('\n');
        } catch (Exception e) {
            b.append("Wi-Fi ? ").append(e).append('\n');
        }
        b.append(PhoneFinder.describeNetworks(ctx));

        b.append("\n[Bluetooth]\n");
        b.append(bluetooth(ctx)).append('\n');

        b.append("\n[Sound]\n");
        try {
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            // getProperty returns strings that may be null, and null is appended as the text
            // "null".
            b.append("Output ").append(am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE))
             .append(" Hz, buffer ").append(am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER))
             .append(" frames, media volume ").append(am.getStreamVolume(AudioManager.STREAM_MUSIC))
             .append('/').append(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)).append('\n');
        } catch (Exception e) {
            b.append("? ").append(e).append('\n');
        }

        b.append("\n[Input devices]\n");
        try {
            InputManager im = (InputManager) ctx.getSystemService(Context.INPUT_SERVICE);
            for (int id : im.getInputDeviceIds()) {
                InputDevice d = im.getInputDevice(id);
                if (d == null)
                    continue;
                b.append(d.getName()).append(": ");
                int s = d.getSources();
                // Each source constant includes a class bit shared by other sources, so the whole
                // mask is compared rather than tested for nonzero.
                if ((s & InputDevice.SOURCE_TOUCHSCREEN) == InputDevice.SOURCE_TOUCHSCREEN)
                    b.append("touchscreen ");
                if ((s & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD)
                    b.append("keys ");
                if ((s & InputDevice.SOURCE_ROTARY_ENCODER) == InputDevice.SOURCE_ROTARY_ENCODER)
                    b.append("knob ");
                b.append('\n');
            }
        } catch (Exception e) {
            b.append("? ").append(e).append('\n');
        }

        b.append("\n[Phone]\n");
        // The reason appears in parentheses only when it is not null.
        b.append("State ").append(hub.phoneState())
         .append(hub.phoneReason() != null ? (" (" + hub.phoneReason() + ")") : "")
         .append(", model ").append(hub.phoneModel())
         .append(", via ").append(hub.phoneVia())
         .append(' ').append(hub.phoneAddress()).append('\n');
        b.append("Picture ").append(hub.videoWidth()).append('x').append(hub.videoHeight())
         .append(", apps ").append(hub.apps().size()).append('\n');
        int sm = hub.prefs().screenMode();
        // Mode 0 and mode 1 are named here; any other value prints as "repeat".
        b.append("Screen mode ").append(sm == Prefs.SCREEN_PHONE ? "separate (no desktop)"
                 : sm == Prefs.SCREEN_DESKTOP ? "phone desktop (DeX)" : "repeat")
         .append(", waiting for an app ").append(hub.waitingForApp()).append('\n');
        b.append("Computer ").append(hub.computer() != null ? hub.computer().computerName : "none")
         .append(", saved ").append(hub.prefs().computerCount()).append('\n');

        b.append("\n[Journal]\n");
        // Only the last 60000 characters are kept, so the newest journal lines survive.
        String log = Log.dump();
        if (log.length() > 60000)
            log = log.substring(log.length() - 60000);
        b.append(log);
        return b.toString();
    }

    /** One line about Bluetooth: whether the adapter is on and whether the HID device profile answers. */
    private static String bluetooth(Context ctx)
    {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null)
                return "No Bluetooth adapter visible to apps";
            StringBuilder s = new StringBuilder();
            s.append("Adapter on: ").append(adapter.isEnabled());
            final CountDownLatch got = new CountDownLatch(1);
            final boolean[] has = {false};
            boolean ok = adapter.getProfileProxy(ctx, new BluetoothProfile.ServiceListener()
                {
                    @Override
                    public void onServiceConnected(int profile, BluetoothProfile proxy)
                    {
                        has[0] = true;
                        got.countDown();
                        try {
                            // Only the profile's presence matters, so the proxy is closed at once.
                            BluetoothAdapter.getDefaultAdapter().closeProfileProxy(profile, proxy);
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onServiceDisconnected(int profile)
                    {
                    }
                }, BluetoothProfile.HID_DEVICE);
            if (ok)
                got.await(3, TimeUnit.SECONDS);
            s.append(", HID device profile: ").append(!ok ? "no" : (has[0] ? "yes" : "asked, no answer in 3 s"));
            return s.toString();
        } catch (SecurityException e) {
            // SecurityException is reported apart, as missing Bluetooth permission.
            return "Bluetooth: no permission (" + e.getMessage() + ")";
        } catch (Exception e) {
            return "Bluetooth: " + e;
        }
    }

    private static String join(String[] a)
    {
        StringBuilder sb = new StringBuilder();
        for (String s : a) {
            if (sb.length() > 0)
                sb.append(' ');
            sb.append(s);
        }
        return sb.toString();
    }

    private static String nz(String s)
    {
        // Null becomes an empty string, so a missing USB name adds nothing.
        return s == null ? "" : s;
    }
}
