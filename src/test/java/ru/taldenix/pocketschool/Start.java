/*
 * Renders the launcher screen to a PNG instead of asserting behaviour. It starts the book server
 * through TestBooks, builds and sets up LoginActivity on a 360x640 dp xhdpi screen with native
 * graphics, advances the main looper two seconds, draws the window's decor view into a bitmap and
 * writes it to target/launcher.png.
 */
package ru.taldenix.pocketschool;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import ru.taldenix.pocketschool.activities.LoginActivity;

/**
 * The start command (not a test: surefire runs it only when asked, `mvn -B test -Dtest=Start`):
 * starts the stand-in server and the launcher activity under Robolectric, and saves the first
 * screen as target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    @Test
    public void launcher() throws Exception {
        // Started before the activity so the server is already listening while the activity is set
        // up.
        TestBooks.startServer();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // the title appears 2 s after start
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        View decor = activity.getWindow().getDecorView();
        // setup() has laid the decor out, so its size is the whole screen, 720x1280 px from the dp
        // size and xhdpi density.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/launcher.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // compress returns false if encoding fails, which fails the run instead of leaving a
            // broken file.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("Launcher screen saved: " + png.getAbsolutePath());
    }
}
