package app.teldetia.car.ui;

import static org.junit.Assert.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test public void starts() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(a);
        byte[] b = new byte[10];
        assertEquals(10, a.getAssets().open("teldetia-car-apps.jar").read(b));
        assertNotNull(a.getDrawable(app.teldetia.car.R.drawable.ic_stat));
    }
}
