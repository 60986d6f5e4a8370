/*
 * Feeds PhoneApps' parsers fixed text and checks which lines become apps, how packages without a
 * label get one and how system apps are marked.
 */
package app.teldetia.car.phone;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Reading the app lists: the server's list, cmd package's components, names from packages. */
public class PhoneAppsTest {
    @Test public void serverListMarksSystemApps() {
        // A leading "*" marks a system app and "-" a user app, while the header and "junk" lines
        // are dropped.
        List<PhoneApps.App> a = PhoneApps.parseScrcpyList(Arrays.asList(
                "[server] INFO: List of apps:", " * Settings   [com.android.settings]", " - My Maps [org.maps.free]", "junk"));
        assertEquals(2, a.size());
        assertEquals("com.android.settings", a.get(0).pkg);
        assertTrue(a.get(0).system);
        assertEquals("My Maps", a.get(1).label);
        assertFalse(a.get(1).system);
    }

    @Test public void componentsGiveEachPackageOnce() {
        // The priority line and "nodot/.X" give no app, and two activities of one package count
        // once. Labels come from the package name, so "example_app" reads "Example app".
        List<PhoneApps.App> a = PhoneApps.parseComponents(
                "priority=0\ncom.waze/.MainActivity\ncom.waze/com.waze.Other\norg.example_app.android/.Main\nnodot/.X\n");
        assertEquals(2, a.size());
        assertEquals("Waze", a.get(0).label);
        assertEquals("Example app", a.get(1).label);
    }

    @Test public void namesFromPackages() {
        assertEquals("Google Maps", PhoneApps.nameFromPackage("com.google.android.apps.maps"));
        assertEquals("Navigator", PhoneApps.nameFromPackage("com.acme.navigator.pro"));
        assertEquals("App", PhoneApps.nameFromPackage("com.android.app"));
    }
}
