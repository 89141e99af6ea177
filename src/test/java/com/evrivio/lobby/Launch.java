package com.evrivio.lobby;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: MainActivity launched under Robolectric with the stand-ins, run for a while, then
 * paused and closed; the app's log lines go to the output. Run by `mvn test -Dtest=Launch`, with
 * -Dlaunch.seconds=N for a longer run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() throws Exception {
        // Robolectric prints no log lines unless given a stream.
        ShadowLog.stream = System.out;
        ActivityController<MainActivity> app = AppHarness.launch();
        // launch.seconds defaults to 5, so 5000 ms of looper time.
        AppHarness.runFor(1000L * Integer.getInteger("launch.seconds", 5));
        app.pause().stop().destroy();
        // One more second lets the work posted during shutdown run.
        AppHarness.runFor(1000);
    }
}
