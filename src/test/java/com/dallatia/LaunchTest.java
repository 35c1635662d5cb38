/*
 * Drives the splash screen on Robolectric's main looper, where its delayed launch runs only when
 * the test advances the clock. The intent the splash started is then passed to startMain, and the
 * URL the main screen loaded is checked.
 */
package com.dallatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The launch, and the README's start command: launches SplashActivity, lets its 3 s pass, starts
 * the MainActivity it opened and prints what the main screen loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends ServerTest {

    @Test
    public void splashOpensMainActivityAfterThreeSeconds() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // 2900 ms stays just under the 3 s delay, so nothing may have started yet; the next 200 ms
        // crosses it. peek leaves the intent queued, and getNextStartedActivity then consumes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(null, shadowOf(splash).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        String loaded = loadedUrl(startMain(next));
        System.out.println("MainActivity loaded " + loaded);
        // The splash's intent must lead MainActivity to the home page.
        assertEquals("https://www.news.example/android/", loaded);
    }
}
