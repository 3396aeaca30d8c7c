/*
 * Installs an AndroidLogger for the test application, then loads the bundled venue_map_sample
 * venue with an AndroidCallback bound to the main looper. The test checks that the finished
 * callback ran exactly once, on the main looper's thread. It also checks that the load was logged
 * into a single file under the cache directory's VMSDK-Logs folder. Because setLogPlatform is a
 * static setting, the @After step puts a SimpleLogger back so that later tests do not log through
 * this Android logger.
 */
package com.fenterio.vmms.android.model;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.fenterio.vmms.util.logging.BaseLogger;
import com.fenterio.vmms.util.logging.SimpleLogger;
import com.fenterio.vmms.vmd.MapDelegate;
import com.fenterio.vmms.vmd.model.CustomMapInfo;
import com.fenterio.vmms.vmd.model.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AndroidPlatformTest {

    @After
    public void restoreTheDefaultLogger() {
        BaseLogger.setLogPlatform(new SimpleLogger());
    }

    @Test
    public void logsIntoTheAppsDirectoryAndDeliversTheLoadedMapOnTheMainLooper() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BaseLogger.setLogPlatform(new AndroidLogger(app));
        List<Thread> finishedOn = new ArrayList<>();

        // The result arrives asynchronously, so the loop below polls for up to about 10 seconds
        // (1000 × 10 ms). On each pass it idles the main looper so that a posted callback can run.
        Map.load(new VMDAssetFileCollection(app.getAssets(), "venue_map_sample"), new MapDelegate() {
            @Override
            public void didFinishLoadingMap(Map map, CustomMapInfo customMapInfo) {
                VMDAssetFileCollectionTest.assertSampleVenue(map);
                finishedOn.add(Thread.currentThread());
            }

            @Override
            public void didFailToLoadMapWithError(Exception error) {
                throw new AssertionError(error);
            }
        }, new AndroidCallback(new Handler(Looper.getMainLooper())));
        for (int i = 0; i < 1000 && finishedOn.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // One entry means the delegate was called once, and it must have been called on the main
        // thread.
        assertEquals(List.of(Looper.getMainLooper().getThread()), finishedOn);
        File[] logs = new File(app.getCacheDir(), "VMSDK-Logs").listFiles();
        // All logging in this test must have gone to exactly one file.
        assertEquals(1, logs.length);
        assertTrue(new String(Files.readAllBytes(logs[0].toPath())).contains("Loading VMMS map custom info"));
    }
}
