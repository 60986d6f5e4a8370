/*
 * Stand-in for an Android phone: its installed apps, read from stubs/phone/apps.txt (package,
 * launch activity, system flag, icon colour, label). Icons are PNGs of one solid square in the
 * app's colour.
 */
package phone;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

final class Apps {
    static final Path FILE = Path.of("stubs", "phone", "apps.txt");

    record App(String pkg, String activity, boolean system, int colour, String label) {
        String component() { return pkg + "/" + activity; }

        /** The launcher icon: a 48x48 PNG of one square in the app's colour. */
        byte[] icon() {
            BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 48; y++) for (int x = 0; x < 48; x++) img.setRGB(x, y, colour);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try { ImageIO.write(img, "png", out); } catch (IOException e) { throw new UncheckedIOException(e); }
            return out.toByteArray();
        }
    }

    private Apps() {}

    static List<App> load() {
        List<App> apps = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(FILE, StandardCharsets.UTF_8)) {
                String[] f = line.split("\t", 5);
                if (line.startsWith("#") || f.length < 5) continue;
                apps.add(new App(f[0], f[1], f[2].equals("1"), Integer.parseInt(f[3], 16), f[4]));
            }
        } catch (IOException e) {
            throw new UncheckedIOException("the phone stand-in needs " + FILE.toAbsolutePath(), e);
        }
        return apps;
    }
}
