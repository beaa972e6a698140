package net.zenritra.barcode;

import android.app.Activity;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start (mvn test -Pstart [-Dpicture=FILE.png]), kept out of the test run: starts the
 * app in Robolectric as a device would, shows the picture to its camera, prints what the screen
 * shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost.device(true);
        Activity activity = AppHost.launch();
        String picture = System.getProperty("picture", "");
        if (!picture.isEmpty()) {
            BufferedImage image = ImageIO.read(new File(picture));
            int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
            AppHost.showPicture(activity, pixels, image.getWidth(), image.getHeight());
            AppHost.settle();
        }
        System.out.println("== Screen: " + activity.getClass().getSimpleName());
        System.out.print(AppHost.screenTexts());
        AppHost.screenshot("target/screen.png");
        System.out.println("== Screenshot: target/screen.png");
    }
}
