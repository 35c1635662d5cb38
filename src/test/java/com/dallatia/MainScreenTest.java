/*
 * Each test starts MainActivity through startMain and drives it through views, menu ids, the page
 * bridge and the web view client. It then checks the URL loaded, the intents started, or dialogs
 * and toasts. Connectivity is faked by swapping the shadow's active network, and several checks
 * read the next started intent, which also removes it from Robolectric's queue.
 */
package com.dallatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen's controls, the bridge and WebViewActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends ServerTest {
    /**
     * Category, article and search URLs are built by appending to this base.
     */
    private static final String HOME = "https://www.news.example/android/";
    private final ConnectivityManager connectivity = (ConnectivityManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    /**
     * Captured at construction, while the default network is active, so setOnline can restore it
     * after having set null.
     */
    private final NetworkInfo online = connectivity.getActiveNetworkInfo();

    /**
     * Offline means no active network at all, not a disconnected one.
     */
    private void setOnline(boolean on) {
        shadowOf(connectivity).setActiveNetworkInfo(on ? online : null);
    }

    private static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.activity_main_webview);
    }

    /**
     * Opens without animation so the state is immediate; the assertion makes sure the drawer
     * really opened before the test relies on it closing.
     */
    private static DrawerLayout openDrawer(MainActivity activity) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        return drawer;
    }

    /** Lets the drawer's slide animation run to its end (Robolectric draws no frames to drive it). */
    private static boolean drawerOpenAfterIdle(DrawerLayout drawer) {
        // 50 steps of 20 ms give about one second of simulated time, and computeScroll advances
        // the drawer's slide each step.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
        return drawer.isDrawerOpen(GravityCompat.START);
    }

    /**
     * The activity wraps its intents in a chooser, so the real intent is the EXTRA_INTENT inside
     * it; this consumes the chooser from the started queue.
     */
    private static Intent startedChooserTarget(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void drawerItemsLoadHomeOrCategoryOrOpenOutsideCategoryInBrowser() {
        MainActivity activity = startMain(new Intent());
        DrawerLayout drawer = openDrawer(activity);
        // Item 7 loads category 7 and also closes the drawer; item 0 below loads the home page.
        drawerMenu(activity).performIdentifierAction(7, 0);
        assertEquals(HOME + "category/7", loadedUrl(activity));
        assertFalse(drawerOpenAfterIdle(drawer));

        drawerMenu(activity).performIdentifierAction(0, 0);
        assertEquals(HOME, loadedUrl(activity));

        // With no network, item 12 starts an outside ACTION_VIEW intent for the site's category
        // query URL instead of loading in the web view.
        setOnline(false);
        drawerMenu(activity).performIdentifierAction(12, 0);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://www.news.example/?mod=cat&ID=12"), browser.getData());
    }

    @Test
    public void headerButtonsOpenPagesSettingsMailAndImagePicker() {
        MainActivity activity = startMain(new Intent());
        activity.findViewById(R.id.nav_search).performClick();
        assertEquals(HOME + "search", loadedUrl(activity));
        activity.findViewById(R.id.main_logo).performClick();
        assertEquals(HOME, loadedUrl(activity));

        // Settings starts PrefsActivity directly, without a chooser.
        activity.findViewById(R.id.btnSettings).performClick();
        assertEquals(PrefsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.btnMailTo).performClick();
        Intent mail = startedChooserTarget(activity);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:"), mail.getData());
        assertEquals("info@news.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // peek keeps the for-result record so receiveResult can route the picked image back.
        // startedChooserTarget then consumes that same start to read the picker's intent.
        activity.findViewById(R.id.btnSendImage).performClick();
        Intent picker = shadowOf(activity).peekNextStartedActivityForResult().intent;
        Intent pick = startedChooserTarget(activity);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // The returned content URI comes back as EXTRA_STREAM of a new mailto chooser.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/images/5")));
        Intent imageMail = startedChooserTarget(activity);
        assertEquals(Intent.ACTION_SENDTO, imageMail.getAction());
        assertEquals(Uri.parse("content://media/images/5"), imageMail.getParcelableExtra(Intent.EXTRA_STREAM));

        // Request code 9000 with RESULT_CANCELED must show the Play Services toast.
        activity.onActivityResult(9000, Activity.RESULT_CANCELED, null);
        assertEquals("Google Play Services must be installed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pullToRefreshReloadsOnlineAndShowsOfflineDialogOffline() throws Exception {
        MainActivity activity = startMain(new Intent());
        // The layout has no getter for its refresh listener, so the private mListener field is
        // read by reflection; this depends on that field name in the support library in use.
        Field listenerField = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listenerField.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener listener = (SwipeRefreshLayout.OnRefreshListener)
                listenerField.get(activity.findViewById(R.id.swipeContainer));
        listener.onRefresh();
        assertEquals(1, shadowOf(webView(activity)).getReloadInvocations());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        setOnline(false);
        // Offline, the reload count stays at 1 and the offline dialog shows instead.
        listener.onRefresh();
        assertEquals(1, shadowOf(webView(activity)).getReloadInvocations());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void offlineDialogRetryLoadsTheSamePageOnceOnline() {
        MainActivity activity = startMain(new Intent());
        setOnline(false);
        // Offline, opening article 42 only shows the dialog, and the home page stays loaded.
        activity.openArticle("42");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("لا يوجد اتصال للانترنت, حاول مرة اخرى", shadowOf(dialog).getMessage().toString());
        assertEquals(HOME, loadedUrl(activity));

        setOnline(true);
        // After going online, the positive button retries; idling the main looper runs the posted
        // load, which gives the same article URL.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HOME + "article/42", loadedUrl(activity));
    }

    @Test
    public void pageBridgeOpensArticleSearchesAndOpensWebViewActivity() throws Exception {
        MainActivity activity = startMain(new Intent());
        // The bridge is registered under the name "Android"; call invokes its methods
        // reflectively, as page script would.
        Object bridge = shadowOf(webView(activity)).getJavascriptInterface("Android");
        call(bridge, "getArticle", "42");
        assertEquals(HOME + "article/42", loadedUrl(activity));
        // An article turns the share control on, and a search turns it off again.
        assertTrue(shareVisible(activity));

        call(bridge, "sendToSearch", "gaza");
        assertEquals(HOME + "search?searchText=gaza", loadedUrl(activity));
        assertFalse(shareVisible(activity));

        // getFusha does not load in this web view; it starts WebViewActivity with the URL.
        call(bridge, "getFusha", "https://www.news.example/fusha");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());

        // The started intent is replayed into a real WebViewActivity. It loads the URL with
        // JavaScript enabled, and clicking the first child of the web view's parent finishes it.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
        WebView pageView = page.findViewById(R.id.webView1);
        assertEquals("https://www.news.example/fusha", shadowOf(pageView).getLastLoadedUrl());
        assertTrue(pageView.getSettings().getJavaScriptEnabled());
        ((ViewGroup) pageView.getParent()).getChildAt(0).performClick();
        assertTrue(page.isFinishing());
    }

    private static void call(Object bridge, String method, String argument) throws Exception {
        Method m = bridge.getClass().getMethod(method, String.class);
        // Lets invoke reach the public method even when the bridge's class itself is not public.
        m.setAccessible(true);
        m.invoke(bridge, argument);
    }

    @Test
    public void webViewActivityWithoutUrlFinishes() {
        // With no URL extra the activity finishes right away.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, new Intent()).setup().get();
        assertTrue(page.isFinishing());
    }

    @Test
    public void backClosesDrawerThenGoesBackKeepingShareInStepThenLeaves() {
        MainActivity activity = startMain(new Intent());
        // Robolectric's WebView keeps no history by itself: each load is entered as the page loads.
        WebView view = webView(activity);
        // The history is home, then article 42, then search.
        shadowOf(view).pushEntryToHistory(loadedUrl(activity));
        activity.openArticle("42");
        shadowOf(view).pushEntryToHistory(loadedUrl(activity));
        activity.findViewById(R.id.nav_search).performClick();
        shadowOf(view).pushEntryToHistory(loadedUrl(activity));
        assertFalse(shareVisible(activity));

        DrawerLayout drawer = openDrawer(activity);
        // With the drawer open, back only closes it; search stays loaded.
        activity.onBackPressed();
        assertFalse(drawerOpenAfterIdle(drawer));
        assertEquals(HOME + "search", loadedUrl(activity));

        // Each following back calls goBack once, and the share control follows the page: shown on
        // the article, hidden on home. On the home page back no longer goes back and finishes the
        // activity.
        activity.onBackPressed();
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertTrue(shareVisible(activity));
        activity.onBackPressed();
        assertEquals(2, shadowOf(view).getGoBackInvocations());
        assertFalse(shareVisible(activity));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherHostsOpenOutsideAndTheSitesOwnStaysInTheWebView() {
        MainActivity activity = startMain(new Intent());
        WebView view = webView(activity);
        // A foreign host returns true and starts an ACTION_VIEW intent.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://video.example/clip"));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(Uri.parse("https://video.example/clip"), outside.getData());

        // The site's own URL returns false, so the web view loads it and nothing is started.
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, HOME + "article/7"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
