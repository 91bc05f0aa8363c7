package com.example.zuizhongban.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The countdown ring (no screen uses it yet), through its public calls. */
@RunWith(RobolectricTestRunner.class)
public class CountDownProgressViewTest {
    @Test
    public void restartingOrStoppingMidwayIsNotReportedAsTheEnd() {
        CountDownProgressView view = new CountDownProgressView(RuntimeEnvironment.getApplication());
        List<Integer> seen = new ArrayList<>();
        view.setProgressListener(seen::add);
        view.start(); // the looper is not run: the 3 s countdown has only begun
        view.reStart();
        view.stop();
        assertFalse(seen.toString(), seen.contains(0));

        view.start();
        shadowOf(Looper.getMainLooper()).idle(); // Robolectric runs the frames to the end
        assertEquals(0, (int) seen.get(seen.size() - 1));
    }
}
