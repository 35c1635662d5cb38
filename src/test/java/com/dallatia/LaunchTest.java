package com.dallatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import example.news.NewsServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 1, and the README's start command: launches SplashActivity, lets its 3 s pass, starts the
 * MainActivity it opened and prints what the main screen loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private NewsServer server;

    @Before
    public void startServer() throws Exception {
        server = new NewsServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void splashOpensMainActivityAfterThreeSeconds() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(null, shadowOf(splash).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        String loaded = shadowOf((WebView) main.findViewById(R.id.activity_main_webview)).getLastLoadedUrl();
        System.out.println("MainActivity loaded " + loaded);
        assertEquals("https://www.news.example/android/", loaded);
    }
}
