package com.velderel;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: `mvn -q test -Dtest=AppStart` launches the app on its host (Robolectric) with the
 * stand-ins of stubs/, prints what the main screen shows and writes target/screens/start.png.
 * Its name keeps it out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * Nothing is asserted, so this passes whenever start-up does not throw.
     */
    @Test
    public void start() throws Exception {
        Activity activity = Host.launch(true).get();
        // Host.screen gives the visible text, the same text the tests search.
        System.out.println(Host.screen(activity));
        System.out.println("screenshot: " + Host.screenshot(activity, "start").getAbsolutePath());
    }
}
