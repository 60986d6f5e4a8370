/*
 * Runs the car's ADB client against PhoneStandIn over local TCP. It covers key approval, file
 * push, the app list as each source on the phone is added, and a full mirroring session. Each test
 * starts its own PhoneStandIn on a free port with a fresh key, and connects through adb().
 */
package app.teldetia.car.phone;

import static org.junit.Assert.*;

import app.teldetia.car.adb.AdbConnection;
import app.teldetia.car.adb.AdbKey;
import app.teldetia.car.adb.AdbSync;
import app.teldetia.car.adb.TcpTransport;
import phone.PhoneStandIn;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ADB to the phone stand-in: handshake and AUTH, sync push, the three app list sources, the mirroring session. */
@RunWith(RobolectricTestRunner.class)
public class PhoneLinkTest {
    private PhoneStandIn phone;
    private AdbKey key;
    /**
     * Counts how many times the connection reports that the phone was asked to accept the key.
     */
    private final AtomicInteger asked = new AtomicInteger();

    @Before public void phone() throws Exception {
        phone = PhoneStandIn.start(0);
        phone.autoAllowMs = 0;
        // A new temporary directory makes the key unknown to this phone.
        key = AdbKey.loadOrCreate(Files.createTempDirectory("adb").toFile());
    }

    @After public void stop() { phone.close(); }

    private AdbConnection adb() throws Exception {
        AdbConnection c = new AdbConnection(TcpTransport.connect("127.0.0.1", phone.port(), 2000), key, "car@test");
        // The callback bumps asked, which lets the tests count the approval prompts.
        c.connect(5000, 5000, asked::incrementAndGet);
        return c;
    }

    /**
     * Paths are relative to the module directory the tests run from.
     */
    private static byte[] asset(String name) throws IOException { return Files.readAllBytes(Path.of("src/main/assets", name)); }

    @Test public void newKeyIsAskedForOnceAndADeniedKeyFails() throws Exception {
        adb().close("done");
        AdbConnection again = adb();
        // The second connection reuses the accepted key, so the phone asked only once.
        assertEquals(1, asked.get());
        assertEquals("Acme P7", again.prop("ro.product.model"));
        again.close("done");

        key = AdbKey.loadOrCreate(Files.createTempDirectory("adb").toFile());
        phone.autoAllowMs = -1;
        // With autoAllowMs set to -1 the phone waits for an answer. This thread waits for the
        // second prompt, the one from the fresh key, and then refuses it, so adb() must throw.
        new Thread(() -> { while (asked.get() < 2) Thread.onSpinWait(); phone.allow(false); }).start();
        try { adb(); fail("a denied key connected"); } catch (IOException expected) { }
    }

    @Test public void pushSkipsAnEqualSizeAndReportsARefusal() throws Exception {
        AdbConnection c = adb();
        byte[] jar = asset("scrcpy-server-5.0.1-teldetia.jar");
        PhoneSession.pushIfChanged(c, jar, PhoneSession.SERVER_PATH);
        // The second push finds a file of the same size and sends nothing, so exactly one "stored"
        // line appears.
        PhoneSession.pushIfChanged(c, jar, PhoneSession.SERVER_PATH);
        assertArrayEquals(jar, phone.file(PhoneSession.SERVER_PATH));
        assertEquals(1, phone.lines().stream().filter(l -> l.contains("stored " + PhoneSession.SERVER_PATH)).count());
        try {
            // Writing under /system is refused, and the phone's message must come through in the
            // IOException.
            AdbSync.push(c, jar, "/system/app/x.jar", 0644);
            fail("pushed into /system");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Permission denied"));
        }
    }

    @Test public void appsComeFromPackageManagerThenServerThenHelper() throws Exception {
        AdbConnection c = adb();
        // With neither the server nor the helper on the phone, the list holds 5 apps, and the
        // fifth is not marked system.
        List<PhoneApps.App> apps = PhoneApps.list(c);
        assertEquals(5, apps.size());
        assertEquals("Navigator", apps.get(2).label);
        assertFalse(apps.get(4).system);

        PhoneSession.pushIfChanged(c, asset("scrcpy-server-5.0.1-teldetia.jar"), PhoneSession.SERVER_PATH);
        // Once the server jar is present, its list takes over and the fifth entry becomes
        // settings, marked as a system app.
        apps = PhoneApps.list(c);
        assertEquals("com.android.settings", apps.get(4).pkg);
        assertTrue(apps.get(4).system);

        PhoneApps.pushHelper(c, asset("teldetia-car-apps.jar"));
        apps = PhoneApps.list(c);
        assertNull(PhoneApps.lastProblem);
        assertTrue(apps.get(0).updated > 0);
        // Only packages that exist get an icon, so the map holds one entry.
        Map<String, byte[]> icons = PhoneApps.icons(c, List.of("org.example.music", "no.such.app"));
        assertEquals(1, icons.size());
        assertEquals((byte) 0x89, icons.get("org.example.music")[0]);
        assertEquals("org.example.radio/.RadioActivity", PhoneApps.launchComponent(c, "org.example.radio"));
    }

    @Test public void sessionReadsTheStreamsAndItsControlReachesThePhone() throws Exception {
        PhoneSession.Options o = new PhoneSession.Options();
        // Odd sizes are asked for on purpose: the video comes back as 640x480 and later 320x240,
        // one pixel smaller in each dimension.
        o.width = 641;
        o.height = 481;
        PhoneSession s = new PhoneSession(adb(), asset("scrcpy-server-5.0.1-teldetia.jar"), o, new Quiet());
        s.start();
        // Waits up to 5 seconds, in 100 ms steps, for two frames and a display id.
        for (int i = 0; i < 50 && (s.frames() < 2 || s.carDisplayId() < 0); i++) Thread.sleep(100);
        assertEquals("Acme P7", s.deviceName());
        assertEquals("acme", s.brand());
        assertEquals(640, s.videoWidth());
        assertEquals(480, s.videoHeight());
        assertTrue(s.carDisplayId() >= 2);
        s.startApp("org.example.radio");
        s.resize(321, 241);
        for (int i = 0; i < 50 && s.videoWidth() != 320; i++) Thread.sleep(100);
        assertEquals("org.example.radio", phone.lastApp());
        assertEquals(240, s.videoHeight());
        s.close("done");
    }

    @Test public void sessionWithAJarThatIsNoServerSaysWhy() throws Exception {
        PhoneSession s = new PhoneSession(adb(), "not a server".getBytes(StandardCharsets.UTF_8), new PhoneSession.Options(), new Quiet());
        // A jar that cannot start fails start() with the message key PHONE_HELPER_START and not a
        // generic error.
        try { s.start(); fail("started"); } catch (IOException e) { assertEquals("PHONE_HELPER_START", e.getMessage()); }
    }

    /**
     * Ignores every session callback, since these tests check results through PhoneStandIn and the
     * session getters.
     */
    private static final class Quiet implements PhoneSession.Listener {
        @Override public void phoneLine(String line) { }
        @Override public void inputRefused() { }
        @Override public void audioUnavailable(String what) { }
        @Override public void ended(PhoneSession session, String what) { }
        @Override public void clipboard(String text) { }
    }
}
