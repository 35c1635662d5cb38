/*
 * Covers push registration at splash, topic subscriptions, the settings switches and incoming FCM
 * data messages. It uses the test server from the base class, the "MainActivity" preference file
 * and Robolectric's log and notification shadows. Topic subscribe and unsubscribe calls are seen
 * only as "FirebaseMessaging" log lines. finishTasks drains AsyncTasks so that those lines and the
 * server posts have arrived before they are read.
 */
package com.dallatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;

import com.google.firebase.messaging.RemoteMessage;

import example.news.NewsServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Registration, topics, settings, notifications, opening from one. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagingTest extends ServerTest {
    /**
     * Endpoint that receives the registration token post.
     */
    private static final String TOKEN_PATH = "/mobileCross/saveAndroidToken.php";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Holds the registration id, the stored app version, and the flag kept under the key "true".
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    /** Waits until every AsyncTask queued so far has run, then returns the topic calls logged. */
    private static List<String> topicCalls() throws InterruptedException {
        finishTasks();
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseMessaging")) {
            // Each message is cut at its first comma, so the topic calls below compare as text
            // such as "subscribe cat_all"; every logged message must contain a comma.
            calls.add(item.msg.substring(0, item.msg.indexOf(',')));
        }
        return calls;
    }

    @Test
    public void splashWithPlayServicesRegistersOncePerVersion() throws Exception {
        // An installed package of this name makes Play Services look present; the fixed ANDROID_ID
        // lets the post be checked.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");

        // A post that fails keeps nothing, so the next launch registers again.
        server.stop();
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The Crashlytics log line signals that the failed post has finished, and no id may have
        // been stored.
        waitFor(() -> !ShadowLog.getLogsForTag("Crashlytics").isEmpty());
        assertFalse(prefs().contains("gcm_registration_id"));

        server = new NewsServer();
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Both conditions are awaited because the post can reach the server before the id is
        // written to preferences.
        waitFor(() -> server.last(TOKEN_PATH) != null && prefs().contains("gcm_registration_id"));
        NewsServer.Request post = server.last(TOKEN_PATH);
        assertEquals("POST", post.method);
        assertEquals(prefs().getString("gcm_registration_id", ""), post.params.get("token"));
        assertEquals("3", post.params.get("version"));
        assertEquals("12", post.params.get("appVersion"));
        assertEquals("a1b2c3", post.params.get("android_id"));
        assertEquals(12, prefs().getInt("appVersion", 0));
        assertTrue(prefs().getBoolean("true", false));

        // With the stored version already 12, a further launch does not register again, so the
        // cleared flag stays false.
        prefs().edit().putBoolean("true", false).commit();
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertFalse(prefs().getBoolean("true", false));
    }

    @Test
    public void splashWithoutPlayServicesShowsTheErrorDialogAndStillOpensMain() {
        // Without the Play Services package an error dialog shows. MainActivity still starts 3 s
        // later, no token is posted and no id is stored.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertNull(server.last(TOKEN_PATH));
        assertFalse(prefs().contains("gcm_registration_id"));
    }

    @Test
    public void firstStartWithRegistrationSubscribesTopicsOnce() throws Exception {
        // A stored id on first start subscribes the four topics and clears the "true" flag, which
        // is checked against a default of true. A second start subscribes nothing.
        prefs().edit().putString("gcm_registration_id", "tok-1").commit();
        startMain(new Intent());
        assertEquals(List.of("subscribe cat_all", "subscribe cat_sport", "subscribe cat_mix", "subscribe cat_weather"), topicCalls());
        assertFalse(prefs().getBoolean("true", true));

        ShadowLog.clear();
        startMain(new Intent());
        assertEquals(List.of(), topicCalls());
    }

    @Test
    public void settingsToggleTopicsAndBackCloses() throws Exception {
        PrefsActivity activity = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_container);
        for (String key : new String[]{"notification", "notif_sound", "notif_vibrate", "cat_all", "cat_sport", "cat_mix", "cat_weather"}) {
            assertTrue(key, ((SwitchPreference) fragment.findPreference(key)).isChecked());
        }
        // Drains and discards the calls from opening the screen, so the next check sees only the
        // toggles. The sound switch produces no topic call.
        topicCalls();
        ShadowLog.clear();

        ((SwitchPreference) fragment.findPreference("cat_sport")).setChecked(false);
        ((SwitchPreference) fragment.findPreference("notif_sound")).setChecked(false);
        ((SwitchPreference) fragment.findPreference("cat_sport")).setChecked(true);
        assertEquals(List.of("unsubscribe cat_sport", "subscribe cat_sport"), topicCalls());

        activity.findViewById(R.id.btnBack).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * Arguments alternate key and value. The newest notification is returned only if the count
     * grew, so null means nothing was posted.
     */
    private Notification deliver(String... pairs) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) data.put(pairs[i], pairs[i + 1]);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        int before = shadowOf(manager).size();
        Robolectric.setupService(FCMMessagingService.class).onMessageReceived(new RemoteMessage(data));
        List<Notification> all = shadowOf(manager).getAllNotifications();
        return all.size() > before ? all.get(all.size() - 1) : null;
    }

    @Test
    public void dataMessagePostsNotificationThatOpensMainActivity() {
        // The data title becomes the notification text. In the tap intent, article_id is carried
        // as "id", and window_type and type are copied.
        Notification notification = deliver("title", "Storm warning", "notif_id", "7", "notif_type", "1",
                "window_type", "1", "article_id", "42", "type", "3");
        assertEquals("Example News", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Storm warning", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(app.getString(R.string.default_notification_channel_id), notification.getChannelId());
        assertEquals(R.drawable.ic_48_transparent, notification.getSmallIcon().getResId());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("1", open.getStringExtra("window_type"));
        assertEquals("42", open.getStringExtra("id"));
        assertEquals("3", open.getStringExtra("type"));
    }

    @Test
    public void repeatedIdDisabledSettingAndEmptyMessageShowNothing() {
        // A repeated notif_id, an empty message and a disabled "notification" setting each post
        // nothing.
        assertNotNull(deliver("title", "a", "notif_id", "5"));
        assertNull(deliver("title", "a again", "notif_id", "5"));
        assertNull(deliver());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notification", false).commit();
        assertNull(deliver("title", "b", "notif_id", "6"));
    }

    @Test
    public void notificationExtrasOpenArticleCategoryOrHome() throws Exception {
        Intent tap = shadowOf(deliver("title", "a", "notif_id", "8", "window_type", "1", "article_id", "42").contentIntent).getSavedIntent();
        // Tapping an article notification loads the article with share shown. Window type 2 loads
        // a category, and id 0 loads the home page.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, tap).setup();
        assertEquals("https://www.news.example/android/article/42", loadedUrl(controller.get()));
        assertTrue(shareVisible(controller.get()));

        assertEquals("https://www.news.example/android/category/7",
                loadedUrl(startMain(new Intent().putExtra("id", "7").putExtra("window_type", "2"))));
        assertEquals("https://www.news.example/android/", loadedUrl(startMain(new Intent().putExtra("id", "0"))));

        // A second article tapped while the screen runs gets its own share link.
        controller.newIntent(new Intent().putExtra("id", "43").putExtra("window_type", "1"));
        // Waits for the share-link task to finish before the shared text is read.
        finishTasks();
        assertEquals("https://www.news.example/s/17", sharedText(controller.get()));

        // A category intent sent to the running screen loads category 9.
        controller.newIntent(new Intent().putExtra("id", "9").putExtra("window_type", "2"));
        assertEquals("https://www.news.example/android/category/9", loadedUrl(controller.get()));
    }
}
