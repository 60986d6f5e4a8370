/*
 * The start of the app here: runs the car (CarHost, on Robolectric) and takes typed lines, one
 * command each, as the driver and the car would act; prints the app's log and its state changes.
 *   show | tap TEXT | hold TEXT | toggle SETTING | touch X Y [X2 Y2] | type TEXT | key back|home|open|play|next|previous|recent
 *   shot FILE.png | boot | usb HOST:PORT | usb allow | usb samsung | wait SECONDS | quit
 * Started by: java --add-opens java.base/java.io=ALL-UNNAMED -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" host.Start
 */
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import app.teldetia.car.ui.CarHub;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    public static void main(String[] args) {
        org.junit.runner.Result r = new JUnitCore().run(Start.class);
        r.getFailures().forEach(f -> System.out.println("car: " + f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        PrintStream out = System.out;
        // The app's own log lines, without the framework's.
        ShadowLog.stream = new PrintStream(new OutputStream() {
            private final java.io.ByteArrayOutputStream line = new java.io.ByteArrayOutputStream();
            @Override public void write(int b) {
                if (b != '\n') { line.write(b); return; }
                String s = new String(line.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
                if (s.contains("TeldetiaCar")) out.println(s);
                line.reset();
            }
        }, true, "UTF-8");
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (Exception ignored) { }
            lines.add("quit");
        });
        reader.setDaemon(true);
        reader.start();

        CarHost car = new CarHost().launch();
        CarHub hub = CarHub.get(car.app);
        final String[] seen = {""};
        hub.addUi(new CarHub.Ui() {
            @Override public void hubChanged() {
                String s = "state: phone " + hub.phoneState() + (hub.phoneReason() != null ? " (" + hub.phoneReason() + ")" : "")
                        + ", source " + (hub.source() == CarHub.SOURCE_PHONE ? "phone" : "computer")
                        + (hub.pin() != null ? ", PIN " + hub.pin() : "") + (hub.pictureShown() ? ", picture" : "");
                if (!s.equals(seen[0])) out.println(seen[0] = s);
            }
            @Override public void hubVideoSize(int w, int h) { out.println("video: " + w + "x" + h); }
            @Override public void hubToast(String text) { out.println("toast: " + text); }
        });
        out.println("car: started; type show, tap TEXT, hold TEXT, toggle SETTING, touch X Y [X2 Y2], type TEXT, key NAME, shot FILE, boot, usb HOST:PORT, usb allow, usb samsung, wait S, quit");
        while (true) {
            String l = lines.poll(20, TimeUnit.MILLISECONDS);
            car.step();
            if (l == null || (l = l.trim()).isEmpty()) continue;
            String[] w = l.split("\\s+");
            String rest = l.substring(w[0].length()).trim();
            boolean ok = true;
            switch (w[0]) {
                case "show":
                    for (String t : car.texts()) out.println("  " + t.replace('\n', ' '));
                    for (String n : car.notifications()) out.println("  notification " + n);
                    break;
                case "tap": ok = car.tap(rest); break;
                case "hold": ok = car.hold(rest); break;
                case "toggle": ok = car.toggle(rest); break;
                case "type": ok = car.type(rest); break;
                case "touch":
                    float x = Float.parseFloat(w[1]), y = Float.parseFloat(w[2]);
                    ok = car.touch(x, y, w.length > 4 ? Float.parseFloat(w[3]) : x, w.length > 4 ? Float.parseFloat(w[4]) : y);
                    break;
                case "key": ok = car.key(rest); break;
                case "shot": {
                    View v = car.ui.get().getWindow().getDecorView();
                    Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
                    v.draw(new Canvas(b));
                    try (FileOutputStream f = new FileOutputStream(rest)) { b.compress(Bitmap.CompressFormat.PNG, 100, f); }
                    break;
                }
                case "boot": car.boot(); break;
                case "usb":
                    if (rest.equals("allow")) car.allowUsb(); else if (rest.equals("samsung")) car.plugSamsung(); else car.plugUsb(rest);
                    break;
                case "wait": car.run((long) (Double.parseDouble(rest) * 1000)); break;
                case "quit": car.quit(); out.println("car: stopped"); return;
                default: ok = false;
            }
            out.println(ok ? "ok" : "? " + l);
        }
    }
}
