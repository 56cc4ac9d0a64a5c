/*
 * Prepares the host on the folder named by the system property, launches Main and draws its decor
 * view into an ARGB bitmap saved as a PNG. It then reports the visible fragment: the pager's
 * current page when the layout has a pager, otherwise the fragment in the content container.
 */
package callenia.music;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start: launches Main under Robolectric on the music folder given as -Dmusic.folder,
 * writes the screen to target/start.png and prints which screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Without -Dmusic.folder the property is null, and new File(null) throws a
        // NullPointerException.
        Host.prepare(new File(System.getProperty("music.folder")).getAbsoluteFile());
        final Main main = Host.launchMain();

        final View screen = main.getWindow().getDecorView();
        // The decor view must already be laid out. Bitmap.createBitmap throws for a width or
        // height of zero.
        final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }

        Fragment shown = main.getFragmentManager().findFragmentById(android.R.id.content);
        final ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // When a pager is present, the page it shows is what the user sees, so its fragment
        // replaces the one found in the content container.
        if (pager != null) {
            shown = ((MainPagerAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem());
        }
        // This throws if no fragment was found in either place.
        System.out.println("Main shows " + shown.getClass().getSimpleName() + "; screen written to target/start.png");
    }
}
