/*
 * Drives MainActivity against the NewsServer from ServerTest and checks four jobs that depend on
 * it: the drawer filled from the categories reply, the share link from the short URL lookup, the
 * update check, and deep links resolved through getAndroidLink. The expected URLs follow from how
 * NewsServer builds its replies, so changing either side means updating these asserts. Failures
 * are made by stopping the server or by adding a path to its failing set, which it answers with
 * 404.
 */
package com.dallatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Menu;

import example.news.NewsServer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The drawer's categories, the share link, the update check, deep links. */
@RunWith(RobolectricTestRunner.class)
public class SiteServerJobsTest extends ServerTest {

    @Test
    public void firstLoadAddsHomeAndServerCategoriesAndLoadsHome() {
        MainActivity activity = startMain(new Intent());
        Menu menu = drawerMenu(activity);
        // Home plus the categories from the reply give five items; home has item id 0 and starts
        // checked.
        assertEquals(5, menu.size());
        assertEquals(0, menu.getItem(0).getItemId());
        assertTrue(menu.getItem(0).isChecked());
        assertEquals("رياضة", menu.findItem(7).getTitle().toString());
        assertEquals("https://www.news.example/android/", loadedUrl(activity));
        // Category 12 is marked sendOutSide: it opens in the browser, not in the WebView.
        activity.onNavigationItemSelected(menu.findItem(12));
        assertEquals(Uri.parse("https://www.news.example/?mod=cat&ID=12"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void unparseableCategoriesKeepHomeAloneAndDefaultMenuAddsThemWithoutOutsideMarking() throws Exception {
        // The server is stopped before the activity starts, so the categories request gets no
        // reply and only home is left in the drawer.
        server.stop();
        MainActivity activity = startMain(new Intent());
        Menu menu = drawerMenu(activity);
        assertEquals(1, menu.size());
        assertEquals("https://www.news.example/android/", loadedUrl(activity));

        // Assigning the field makes stopServer stop this new server after the test.
        server = new NewsServer();
        activity.loadDefaultMenu();
        assertEquals(5, menu.size());
        // Category 12 from the default menu is not sent outside, so no activity starts and the
        // WebView loads the category page.
        activity.onNavigationItemSelected(menu.findItem(12));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("https://www.news.example/android/category/12", loadedUrl(activity));

        // An error status instead of categories leaves home alone too.
        server.failing.add("/android/mainCategories");
        assertEquals(1, drawerMenu(startMain(new Intent())).size());
    }

    @Test
    public void openArticleSharesShortLinkOrFullLinkWhenServerIsDown() throws Exception {
        MainActivity activity = startMain(new Intent());
        assertFalse(shareVisible(activity));
        // A slow short link lookup: background tasks are held for up to 3 s.
        CountDownLatch slow = new CountDownLatch(1);
        // This task is queued first, so the lookup that openArticle queues can only run after it
        // ends.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                slow.await(3, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        long start = System.nanoTime();
        activity.openArticle("42");
        // openArticle must return within 1 s while the lookup is held back, and until the lookup
        // ends the share text is the full article link.
        assertTrue("the UI thread waited for the network", System.nanoTime() - start < TimeUnit.SECONDS.toNanos(1));
        assertTrue(shareVisible(activity));
        assertEquals("https://www.news.example/android/article/42", loadedUrl(activity));
        assertEquals("https://www.news.example/?mod=articles&ID=42", sharedText(activity));
        slow.countDown();
        finishTasks();
        // NewsServer writes the id in base 36: 42 is 1*36 + 6, which gives "16".
        assertEquals("https://www.news.example/s/16", sharedText(activity));

        // With the server stopped, the lookup fails and the share text stays the full link of
        // article 43.
        server.stop();
        activity.openArticle("43");
        finishTasks();
        assertEquals("https://www.news.example/?mod=articles&ID=43", sharedText(activity));
    }

    @Test
    public void updateCheckPostsVersionAndTokenAndShowsTheDialogTheServerAsksFor() throws Exception {
        // The app reports version 12 (checked below), so 12 < 13 makes NewsServer reply
        // recommendUpdate true, and with lowestSupportedVersion at 1 it replies forceUpdate false.
        server.newestVersion = 13;
        // The update check is expected to send the token stored under gcm_registration_id in the
        // MainActivity preferences.
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .edit().putString("gcm_registration_id", "tok-1").commit();
        startMain(new Intent());
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("12", server.last("/mobileCross/checkAndroidUpdates.php").params.get("appVersion"));
        assertEquals("tok-1", server.last("/mobileCross/checkAndroidUpdates.php").params.get("token"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("لاحقًا", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // The reset makes the wait below see only the dialog from the second activity.
        ShadowAlertDialog.reset();
        // Now 12 < 13 also sets forceUpdate, and the dialog's negative button is expected to have
        // empty text.
        server.lowestSupportedVersion = 13;
        startMain(new Intent());
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("", ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void upToDateVersionShowsNoUpdateDialog() throws Exception {
        startMain(new Intent());
        // Version 12 equals newestVersion 12, so the reply has both recommendUpdate and
        // forceUpdate false.
        waitFor(() -> server.last("/mobileCross/checkAndroidUpdates.php") != null);
        // The reply reaches the main thread shortly after the server has answered.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void deepLinksLoadThePageTheServerAnswers() throws Exception {
        // NewsServer maps mod=articles with an ID to "article/42"; the app is expected to load
        // that under /android/ and show the share item for an article.
        MainActivity article = startMain(new Intent(Intent.ACTION_VIEW, Uri.parse("dallatia://www.news.example/?mod=articles&ID=42")));
        waitFor(() -> loadedUrl(article) != null);
        assertEquals("https://www.news.example/?mod=articles&ID=42", server.last("/mobileCross/getAndroidLink.php").params.get("url"));
        assertEquals("https://www.news.example/android/article/42", loadedUrl(article));
        assertTrue(shareVisible(article));

        // mod=cat gives "category/7", and the share item stays hidden for a category.
        MainActivity category = startMain(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.news.example/?mod=cat&ID=7")));
        waitFor(() -> loadedUrl(category) != null);
        assertEquals("https://www.news.example/android/category/7", loadedUrl(category));
        assertFalse(shareVisible(category));

        // A URL with no query gives "home", which loads /android/.
        MainActivity home = startMain(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.news.example/")));
        waitFor(() -> loadedUrl(home) != null);
        assertEquals("https://www.news.example/android/", loadedUrl(home));

        // With no reply to the lookup the home page loads.
        server.stop();
        MainActivity failed = startMain(new Intent(Intent.ACTION_VIEW, Uri.parse("dallatia://www.news.example/?mod=articles&ID=42")));
        waitFor(() -> loadedUrl(failed) != null);
        assertEquals("https://www.news.example/android/", loadedUrl(failed));
    }
}
