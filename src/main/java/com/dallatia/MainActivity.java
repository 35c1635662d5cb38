/*
 * Hosts the news site in a WebView and adds native navigation, sharing, notification and deep-link
 * handling around it. onCreate wires the drawer, the WebView clients and the "Android" JavaScript
 * bridge. It then loads a deep link, a notification target or the home page. Page loads from the
 * drawer, header, bridge, notifications and deep links go through loadUrl, which checks
 * connectivity, shows the offline dialog when there is none and builds the category drawer on its
 * first online call. The fields showingArticle, shareIntent and history are shared state:
 * page-opening methods set them and call invalidateOptionsMenu so onCreateOptionsMenu shows or
 * hides the share item, and onBackPressed rewinds them as the WebView goes back.
 */
package com.dallatia;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.wang.avi.AVLoadingIndicatorView;

import java.net.URL;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the drawer listener itself, so onNavigationItemSelected receives drawer clicks once
 * onCreate registers this activity on the NavigationView.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    private WebView webView;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private Intent shareIntent;
    /**
     * Every in-app page path is appended to this prefix, for example baseUrl + "article/42"; links
     * to other hosts are handed to outside apps by the WebView client.
     */
    private String baseUrl = "https://www.news.example/android/";
    /**
     * Read by onCreateOptionsMenu to decide whether the share item is visible; the methods that
     * change it follow up with invalidateOptionsMenu so the menu is rebuilt.
     */
    private boolean showingArticle = false;
    /**
     * Guards the one-time drawer build in loadUrl; it stays false until the first call made while
     * online.
     */
    private boolean homeMenuAdded = false;
    private SwipeRefreshLayout swipeRefreshLayout;
    private AVLoadingIndicatorView loadingIndicator;
    private FrameLayout loadingContainer;
    /**
     * Category ids whose sendOutSide flag is "true"; onNavigationItemSelected opens these on the
     * website in a browser instead of the WebView. Only loadCategoriesMenu fills it.
     */
    private Deque<Integer> outsideCategoryIds = new ArrayDeque<>();
    private FirebaseAnalytics analytics;
    /**
     * Holds the update dialog shown by showUpdateDialog.
     */
    Dialog dialog;
    /**
     * Request code that ties the image picker started from the header to the branch in
     * onActivityResult that mails the picked image.
     */
    private int pickImageRequestCode = 1;
    /**
     * Used as a stack, with push, peek and pop at the head. Entries are pushed as pages open
     * in-app: an article id for an article and "0" for any other page. onBackPressed pops it to
     * decide whether the page being returned to needs the share item.
     */
    private Deque<String> history = new ArrayDeque<>();

    /* subscribe to different topics to
    * use them for notification
    */
    private void subscribeToTopics() {
        // Runs the topic subscriptions off the UI thread; the task returns an empty string and
        // onPostExecute adds nothing beyond the default.
        class subscribe extends AsyncTask<Void, Void, String> {


            String result = "";

            @Override
            protected String doInBackground(Void... arg0) {

                String[] categories = {"cat_all", "cat_sport", "cat_mix", "cat_weather"};
                // A failing subscription is swallowed so the remaining topics are still tried.
                for (String category : categories) {
                    try {
                        FirebaseMessaging.getInstance().subscribeToTopic(category);
                    } catch (Exception e) {
                    }
                }

                return result;

            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
            }
        }
        new subscribe().execute(null, null, null);
    }


    /**
     * sets up pull-to-refresh on the swipe container,
     * reloading the web view or showing the offline dialog
     */
    private void setupSwipeRefresh() {
        // Looked up here, so this must run after setContentView; onCreate calls it after the
        // layout is set.
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadingIndicator.show();
                loadingContainer.setVisibility(View.VISIBLE);
                loadingContainer.bringToFront();
                // Offline, the dialog's retry loads the current URL again through loadUrl rather
                // than reloading it.
                if (!isNetworkAvailable(MainActivity.this)) {
                    showOfflineDialog(webView.getUrl());
                } else {
                    webView.reload();
                }
                // Ends the swipe spinner at once; the loading overlay shows the reload instead,
                // and the chrome client hides it once progress passes 70.
                swipeRefreshLayout.setRefreshing(false);
            }
        });

    }

    /**
     * Wires the header views. The search button and the logo both clear the share state and push
     * "0" before loading, the same way drawer navigation does.
     */
    private void setupHeaderButtons() {
        final ImageView main_logo = (ImageView) findViewById(R.id.main_logo);
        ImageView search_link = (ImageView) findViewById(R.id.nav_search);
        ImageView settings_button = (ImageView) findViewById(R.id.btnSettings);
        ImageView email_button = (ImageView) findViewById(R.id.btnMailTo);
        ImageView sendImage = (ImageView) findViewById(R.id.btnSendImage);
        email_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_SENDTO with a bare mailto: URI limits the chooser to mail apps; the
                // recipient and subject come from the extras.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:"));
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@news.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "خبر من مستخدم اندرويد");
                drawerLayout.closeDrawers();
                startActivity(Intent.createChooser(emailIntent, "Send mail..."));
            }
        });



        sendImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
               Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                drawerLayout.closeDrawers();
                // The picked image comes back to onActivityResult under pickImageRequestCode.
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), pickImageRequestCode);
            }
        });



        settings_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerLayout.closeDrawers();
                Intent i;
                try {
                    i = new Intent(MainActivity.this, PrefsActivity.class);
                    startActivity(i);
                } catch (Exception e) {
                    // A failure to start the preferences screen is logged instead of crashing the
                    // click handler.
                    Crashlytics.logException(new Exception("PrefsActivity button Intent" + e.toString()));
                }
            }
        });
        search_link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showingArticle = false;
                history.push("0");
                invalidateOptionsMenu();
                if (!isNetworkAvailable(MainActivity.this)) {
                    showOfflineDialog(baseUrl + "search");
                } else {
                    loadingIndicator.show();
                    loadingContainer.setVisibility(View.VISIBLE);
                    loadingContainer.bringToFront();
                    drawerLayout.closeDrawers();
                    loadUrl(navigationView.getMenu(), baseUrl + "search");
                }
            }
        });
        main_logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showingArticle = false;
                history.push("0");
                invalidateOptionsMenu();
                // Unlike the search button, the logo does not close the drawer before loading.
                if (!isNetworkAvailable(MainActivity.this)) {
                    showOfflineDialog(baseUrl);
                } else {
                    loadingIndicator.show();
                    loadingContainer.setVisibility(View.VISIBLE);
                    loadingContainer.bringToFront();
                    loadUrl(navigationView.getMenu(), baseUrl);
                }
            }
        });

    }

    /**
     * Fetches the category list and adds one drawer item per category, using the array index as
     * the group id and the category's id as the item id, so onNavigationItemSelected receives the
     * server id. Each object needs "id", "Name" and "sendOutSide"; for example
     * {"id":"7","Name":"x","sendOutSide":"true"} at index 3 becomes item 7 in group 3 and puts 7
     * in outsideCategoryIds.
     */
    private void loadCategoriesMenu() {

        UrlFetchTask utask = new UrlFetchTask(baseUrl + "mainCategories");

        String json = "";

        try {

            // block execution to get categories synchronously.
            json = utask.execute().get();
            JSONObject jObj = new JSONObject(json);

            JSONArray category = jObj.getJSONArray("categories");
            Menu topMenu = navigationView.getMenu();

            if (category != null) {
                for (int i = 0; i < category.length(); i++) {
                    if (category.getJSONObject(i).getString("sendOutSide").equals("true")) {
                        // A category marked for outside is still added to the drawer; only the
                        // click handling differs.
                        outsideCategoryIds.push(Integer.valueOf(category.getJSONObject(i).getString("id")));
                    }
                    topMenu.add(i, Integer.valueOf(category.getJSONObject(i).getString("id")), 0, category.getJSONObject(i).getString("Name"));
                }
            }
        } catch (InterruptedException | ExecutionException e) {
            Crashlytics.logException(new Exception("getMenu" + e.toString() + " json is =: " + json));
        } catch (JSONException | NullPointerException e) {
            Crashlytics.logException(new Exception("getMenu" + e.toString() + " json is =: " + json));
            // Only a parse failure or an error status (a null body) falls back to a second fetch;
            // an interrupted or failed fetch leaves the drawer without categories.
            loadDefaultMenu();

        }
    }

    // builds the url to open for a notification: without an id the home page,
    // window type 1 opens an article and window type 2 a category
    public String resolveUrl(String windowType, String Id) {
        String finalurl;
        // A null or empty value defaults to post 0 or window type 1. Non-numeric text makes
        // Integer.parseInt throw NumberFormatException. For windowType "2" and Id "15" the result
        // is baseUrl + "category/15"; with Id "0" or empty it is baseUrl whatever the type.
        int postID = (Id != null && !Id.isEmpty()) ? Integer.parseInt(Id) : 0;
        int windowType_i = (windowType != null && !windowType.isEmpty()) ? Integer.parseInt(windowType) : 1;
        if (postID == 0) {
            finalurl = baseUrl;
        } else {
            switch (windowType_i) {
                case 1:
                    finalurl = baseUrl + "article/" + Id;
                    // An article shows the share item and records its id for back navigation.
                    showingArticle = true;
                    history.push(Id);
                    invalidateOptionsMenu();
                    break;

                case 2:
                    finalurl = baseUrl + "category/" + Id;
                    showingArticle = false;
                    history.push("0");
                    invalidateOptionsMenu();
                    break;

                // With a non-zero id, window type 0 and any unlisted type load the home page and
                // leave the share state and history untouched.
                case 0:
                    finalurl = baseUrl;
                    break;

                default:
                    finalurl = baseUrl;
                    break;
            }
        }
        return finalurl;
    }

    // load the accepted url to the webview
    public void loadUrl(Menu menu, String finalurl) {
        // Offline, nothing is built or loaded; the dialog's retry calls back here with the same
        // URL.
        if (!isNetworkAvailable(this)) {
            showOfflineDialog(finalurl);
        } else {
            // The drawer is filled on the first online load only: first the home item in group 102
            // with id 0, which onNavigationItemSelected maps to baseUrl, then the server
            // categories. loadCategoriesMenu blocks until its fetch completes, so this first page
            // load waits for it.
            if (!homeMenuAdded) {
                menu.add(102, 0, 0, "الرئيسية");
                MenuItem home = menu.getItem(0);
                home.setCheckable(true).setChecked(true);
                loadCategoriesMenu();
                // Set after the category build whether or not it succeeded, so later loads do not
                // fetch the categories again.
                homeMenuAdded = true;

            }
            webView.loadUrl(finalurl);
        }
    }

    /**
     * Called from the page through the "Android" bridge; the text is appended to the URL encoded.
     */
    public void searchFor(String searchText) {

        // Clears the share state the same way the header search button does, and pushes "0" onto
        // history.
        showingArticle = false;
        history.push("0");
        invalidateOptionsMenu();
        if (!isNetworkAvailable(MainActivity.this)) {
            showOfflineDialog(baseUrl + "search?searchText=" + Uri.encode(searchText));
        } else {
            // Uri.encode percent-encodes the text, so "a b" becomes searchText=a%20b.
            loadUrl(navigationView.getMenu(), baseUrl + "search?searchText=" + Uri.encode(searchText));
        }

    }

    /**
     * this function handles item selection of
     * navigation drawer menu.
     * Item 0 loads the home page, item 1 the search page,
     * any other id its category page; categories marked to be
     * sent outside are opened in the browser.
     *
     * @param item is the selected menu item
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {


        String finalURL;

        // Ids come from the drawer build: 0 is the home item, and other ids are server category
        // ids.
        int id = item.getItemId();
        // Handle navigation view item clicks here.
        switch (id) {
            case 0:
                finalURL = baseUrl;
                break;


            case 1:
                finalURL = baseUrl + "search";
                break;


            default:

                finalURL = baseUrl + "category/" + id;
                break;
        }


        showingArticle = false;
        history.push("0");
        invalidateOptionsMenu();
        // Outside categories skip the WebView and open the site's category page in a browser,
        // using the site host rather than baseUrl; history and share state were already reset
        // above.
        if (outsideCategoryIds.contains(id)) {
            openInBrowser("https://www.news.example/?mod=cat&ID=" + id);
        } else if (!isNetworkAvailable(MainActivity.this)) {
            showOfflineDialog(finalURL);
        } else {
            loadingIndicator.show();
            loadingContainer.setVisibility(View.VISIBLE);
            loadingContainer.bringToFront();
            loadUrl(navigationView.getMenu(), finalURL);
        }

        // The drawer is closed in every branch, including the browser and offline ones.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /*
     * Opens an article after proper checking
     */
    public void openArticle(String postID) {

        // The share intent is built before the load so the share item has a link as soon as the
        // menu is rebuilt; initShareButton also triggers that rebuild.
        showingArticle = true;
        history.push(postID);
        initShareButton(postID);
        if (!isNetworkAvailable(MainActivity.this)) {
            showOfflineDialog(baseUrl + "article/" + postID);
        } else {
            loadUrl(navigationView.getMenu(), baseUrl + "article/" + postID);
        }
    }
    /**
     * generate the short link for given post id in the background
     * and put it into the share intent once it arrives
     * @param id is the is the post id
     * @param intent is the share intent, which keeps the full link on failure
     */

    private void getShortUrl(String id, final Intent intent) {
        // Expects a JSON array whose first object has a "short_url" string.
        UrlFetchTask utask = new UrlFetchTask(baseUrl + "getShortUrl/" + id) {
            @Override
            protected void deliverResult(String json) {
                // Any parse or fetch failure leaves result empty, so the intent keeps the full
                // article link set by initShareButton.
                String result = "";
                try {
                    JSONArray jObj = new JSONArray(json);
                    result = jObj.getJSONObject(0).getString("short_url");

                } catch (Exception e) {
                    Crashlytics.logException(new Exception("getShortUrl" + e.toString()));
                }
                if (!result.equals("")) {
                    // Writes into the intent it was given. Once initShareButton has replaced
                    // shareIntent, a late reply for an earlier article only changes that older
                    // intent.
                    intent.putExtra(Intent.EXTRA_TEXT, result);
                }
            }
        };
        // The UI thread does not wait for the network; the result comes back to deliverResult.
        utask.execute();
    }

    /**
     * checks if there is network connectivity to
     * download data
     *
     * @param context is for accessing the connectivity service
     * @return true if there is network connectivity
     * and false if there is no connectivity
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which counts as offline, as
        // does a network that is present but not yet connected.
        NetworkInfo nwInfo = cm.getActiveNetworkInfo();
        return (nwInfo != null && nwInfo.isConnected());
    }

    private void showOfflineDialog(final String url) {

        // The dialog is not cancelable, so the user must retry or exit. Retry calls loadUrl, which
        // shows a fresh copy of this dialog if the device is still offline.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("لا يوجد اتصال للانترنت, حاول مرة اخرى")
                .setCancelable(false)
                .setPositiveButton("حاول مجددا", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        loadUrl(navigationView.getMenu(), url);
                    }
                })
                .setNegativeButton("خروج", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Exit ends the whole process, not only this activity.
                        System.exit(0);
                    }
                });

        final AlertDialog alert = builder.create();
        alert.show();
    }

    // 1 = recommended update that can be postponed, 2 = forced update
    private void showUpdateDialog(int updateVersion) {


        // The positive button opens the store page for this package and then ends the process.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setPositiveButton("تحديث الآن",

                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {

                        Intent intentMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dallatia"));
                        startActivity(intentMarket);
                        System.exit(0);
                    }
                });

        String message = "";
        if (updateVersion == 1)
        {
            message = "تتوفر تحديثات جديدة لتطبيق الأخبار";

            // Type 1 adds a button that only dismisses the dialog.
            alertDialogBuilder.setNegativeButton("لاحقًا",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {

                        }
                    });

        } else if (updateVersion == 2)
        {
            // Type 2 adds no dismiss button, and the dialog is not cancelable, so updating is the
            // only way out. Any other value leaves the message empty, with only the update button.
            message = "لمواصلة استخدام التطبيق، الرجاء التحديث";
        }

        alertDialogBuilder.setMessage(message);

        alertDialogBuilder.setCancelable(false);
        // The shown dialog is kept in the dialog field.
        dialog = alertDialogBuilder.show();
    }

    private void openInBrowser(String externalLink) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(externalLink));
        startActivity(i);
    }

    // asks the server whether this app version should or must be updated
    private void checkForUpdates(final SharedPreferences mSharedPref) {


        int appVersion;
        try {
            // The installed versionCode is sent along with the saved registration token; an empty
            // token is sent when none was stored.
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A NameNotFoundException for this app's own package is turned into an unchecked
            // exception.
            throw new RuntimeException("Could not get package name: " + e);
        }
        String token = mSharedPref.getString("gcm_registration_id", "");

        Ion.with(this)
                .load("https://www.news.example/mobileCross/checkAndroidUpdates.php")
                .setBodyParameter("appVersion", String.valueOf(appVersion))
                .setBodyParameter("token", token)
                .asString()
                .setCallback(new FutureCallback<String>() {

            @Override
            public void onCompleted(Exception e, String result) {
                // Expects {"updateStatus":{"recommendUpdate":...,"forceUpdate":...}}. A failed
                // request gives a null result, which throws here and, like a malformed reply, is
                // ignored with no dialog.
                try {
                    JSONObject jObj = new JSONObject(result).getJSONObject("updateStatus");
                    String recommendUpDate = jObj.getString("recommendUpdate");
                    String forceUpdate = jObj.getString("forceUpdate");
                    // Boolean.valueOf is true only for "true" in any letter case, so any other
                    // text counts as false.
                    boolean update_recommend = Boolean.valueOf(recommendUpDate);
                    boolean update_force = Boolean.valueOf(forceUpdate);


                    // A forced update takes precedence over a recommended one.
                    if (update_force) {
                        showUpdateDialog(2);

                    } else if (update_recommend) {
                        showUpdateDialog(1);

                    }
                } catch (Exception e1) {

                }
            }

        });

    }

    // asks the server which page of the site a deep link points to and loads it
    private void handleDeepLink(String url) {
// conver the app links to web links
        if (url.startsWith("dallatia://")) {
            url = url.replaceFirst("dallatia", "https");
        }
        Ion.with(this)
                .load("https://www.news.example/mobileCross/getAndroidLink.php")
                .setBodyParameter("url", url)
                .asString()
                .setCallback(new FutureCallback<String>() {

            @Override
            public void onCompleted(Exception e, String s) {
                try {
                    // The reply is a path relative to baseUrl: "home", "article/<id>" or
                    // "category/...". Any other path is loaded as given with the share state left
                    // as it was; a failed lookup without a reply loads the home page.
                    if (s == null || s.startsWith("home")) {
                        loadUrl(navigationView.getMenu(), baseUrl);
                    } else {

                        if (s.startsWith("article")) {
                            showingArticle = true;
                            // For "article/42" the id is "42"; a deep link does not push it onto
                            // history.
                            String articleId = s.split("/")[1];
                            initShareButton(articleId);
                        }
                        if (s.startsWith("category")) {
                            showingArticle = false;
                        }
                        // Any exception in this callback is swallowed, and the current page stays
                        // as it was.
                        loadingIndicator.show();
                        loadingContainer.setVisibility(View.VISIBLE);
                        loadingContainer.bringToFront();
                        invalidateOptionsMenu();
                        loadUrl(navigationView.getMenu(), baseUrl + s);
                    }
                } catch (Exception ex) {

                }
            }
        });
    }

    // fallback used when the categories response could not be parsed:
    // fetches the categories again and adds them without the outside links
    public void loadDefaultMenu() {
        UrlFetchTask utask = new UrlFetchTask(baseUrl + "mainCategories");
        String json = "";
        // This fallback has no further fallback: failures are only logged, and the drawer keeps
        // whatever the first pass added.
        try {
            // block execution to get categories synchronously.
            json = utask.execute().get();
            JSONObject jObj = new JSONObject(json);
            JSONArray category = jObj.getJSONArray("categories");
            Menu topMenu = navigationView.getMenu();

            // check returned json array
            if (category != null) {
                // Uses the same index-as-group scheme as loadCategoriesMenu, so the rebuilt items
                // line up with the groups that pass created.
                for (int i = 0; i < category.length(); i++) {
                    // Drops a category that the first pass added before it failed.
                    topMenu.removeGroup(i);
                    topMenu.add(i, Integer.valueOf(category.getJSONObject(i).getString("id")), 0, category.getJSONObject(i).getString("Name"));
                }
            }
        } catch (InterruptedException | ExecutionException | JSONException | NullPointerException e) {
            Crashlytics.logException(new Exception("getDefaultMenu" + e.toString() + " json is =: " + json));
        }
    }

    // builds the share intent for the given article id,
    // with the full article link until its short url arrives
    public void initShareButton(String articleId) {

        // The full article link on the site host is the first share text; getShortUrl may replace
        // it later.
        String shareUrl = "https://www.news.example/?mod=articles&ID=" + articleId;

        this.shareIntent = new Intent(Intent.ACTION_SEND);
        this.shareIntent.setType("text/plain");
        this.shareIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
        // getShortUrl returns before its reply arrives, so the menu is rebuilt with the full link
        // already in place.
        getShortUrl(articleId, this.shareIntent);
        invalidateOptionsMenu();
    }

    protected void onActivityResult(int requestCode, int result, Intent intent) {
        // Request code 9000 only shows a toast when cancelled. The picker branch runs only when
        // result data is present, whatever the result code.
        super.onActivityResult(requestCode, result, intent);
        if (requestCode == 9000) {
            if (result == RESULT_CANCELED) {
                Toast.makeText(this, "Google Play Services must be installed.", Toast.LENGTH_LONG).show();
            }
        }
         else if (requestCode == pickImageRequestCode && intent != null) {
            Uri selectedImageUri = intent.getData();
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse("mailto:"));
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@news.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "صورة من مستخدم اندرويد");
            // The picked image's content URI is attached as a stream to a new mail draft with the
            // same recipient as the header mail button.
            emailIntent.putExtra(Intent.EXTRA_STREAM, selectedImageUri);
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));

        }
    }

    @Override
    public void onBackPressed() {


        // Back first closes the drawer, then steps back in the WebView, and leaves the activity
        // only when the WebView has no back entry.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (webView.canGoBack()) {
                if (!history.isEmpty()) {
                    // Popping drops the entry of the page being left, and the new head describes
                    // the page being returned to. For example, after home, article "42" and then a
                    // category, the stack reads "0","42","0" from the head. Back pops "0", sees
                    // "42" and rebuilds the share intent for article 42.
                    history.pop();
                }

                // An empty stack or a "0" head hides the share item.
                if (!history.isEmpty() && !history.peek().equals("0")) {
                    showingArticle = true;
                    initShareButton(history.peek());
                    invalidateOptionsMenu();

                } else {
                    showingArticle = false;
                    invalidateOptionsMenu();
                }
                webView.goBack();
            } else {

                super.onBackPressed();
            }

        }
    }

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById below, including those in
        // setupHeaderButtons and setupSwipeRefresh.
        setContentView(R.layout.activity_main);
        analytics = FirebaseAnalytics.getInstance(MainActivity.this);

        FirebaseApp.initializeApp(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        this.drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        );


        drawerLayout.addDrawerListener(drawerToggle);
        // syncState draws the toggle icon for the drawer's current open or closed state.
        drawerToggle.syncState();
        this.navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);


        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {

            try {
                actionBar.setTitle("");
            } catch (Exception e) {
                Crashlytics.logException(new Exception("OnCreate actionBar.setTitle" + e.toString()));
            }
        }
        // Forces right-to-left layout for the whole window regardless of the device locale.
        MainActivity.this.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        MainActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        MainActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // setStatusBarColor exists only from Lollipop on, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MainActivity.this.getWindow().setStatusBarColor(Color.rgb(0, 80, 127));
        }
        webView = (WebView) findViewById(R.id.activity_main_webview);
        loadingIndicator = (AVLoadingIndicatorView) findViewById(R.id.avi);
        loadingContainer = (FrameLayout) findViewById(R.id.aviC);

        WebSettings webSettings = webView.getSettings();

        // Configure cache settings
        webSettings.setAppCacheEnabled(true);
        // Cached pages live in the app's private cache directory; LOAD_DEFAULT uses cached entries
        // while they are valid and the network otherwise.
        webSettings.setAppCachePath(getCacheDir().getPath());
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // Enable support for Local DOM Store API
        webSettings.setDomStorageEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any load error reported here, not only loss of connectivity, shows the offline
                // dialog with the failing URL ready for retry.
                showOfflineDialog(failingUrl);

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean ret = false;
                try {
                    if (!TextUtils.equals(new URL(url).getHost(), "www.news.example")) {

                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                        ret = true;
                    }

                } catch (Exception e) {
                    Crashlytics.logException(new Exception("WebView overrideurlloading " + url + " " + e.toString()));

                }
                return ret;
            }



        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                super.onProgressChanged(view, newProgress);
                // The overlay is hidden once the page passes 70 percent, before loading has fully
                // completed.
                if (view.getProgress() > 70) {


                    loadingIndicator.hide();

                    loadingContainer.setVisibility(View.GONE);
                }

            }

        });


        // JavaScript must be on for the page to call the "Android" bridge registered below.
        webSettings.setJavaScriptEnabled(true);
        // Bridge methods are called on a WebView background thread, so the methods that touch
        // views or activity state post their work to the UI thread.
        webView.addJavascriptInterface(new Object() {

            @JavascriptInterface
            public void getFusha(String siteUrl) {

                try {
                    Intent newIntent = new Intent(MainActivity.this, WebViewActivity.class);
                    newIntent.putExtra("https://www.arab48.com", siteUrl);
                    startActivity(newIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }

            }

            @JavascriptInterface
            public void getArticle(String id) {

                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingIndicator.show();
                        loadingContainer.setVisibility(View.VISIBLE);
                        loadingContainer.bringToFront();
                        // openArticle updates history and the share state before loading the
                        // article page.
                        MainActivity.this.openArticle(id);
                    }
                });

            }
            @JavascriptInterface
            public void sendToSearch(String searchText) {

                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingIndicator.show();
                        loadingContainer.setVisibility(View.VISIBLE);
                        loadingContainer.bringToFront();
                        MainActivity.this.searchFor(searchText);
                    }
                });

            }

        }, "Android");

        // Private preferences named after the class; they hold the first-run flag and the
        // registration token read here and in checkForUpdates.
        SharedPreferences mSharedPref = getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        if (isNetworkAvailable(this)) {
            // The update check runs only when the device is online at start-up; its dialog appears
            // whenever the reply arrives.
            checkForUpdates(mSharedPref);
        }


        setupHeaderButtons();


        setupSwipeRefresh();

        try {
            Uri data = getIntent().getData();
            // A deep link wins: the method returns here, skipping notification handling and the
            // first-run block below.
            if (data != null && !data.toString().isEmpty()) {
                handleDeepLink(data.toString());
                return;
            }
        } catch (Exception e) {
            Crashlytics.logException(new Exception("handle links coming from google" + e.toString()));
        }
        Bundle extras = getIntent().getExtras();
        Intent in = getIntent();
        // Notification extras carry "id" and an optional "window_type". initShareButton runs for
        // every id, while resolveUrl decides whether the share item shows.
        if (extras != null && in.hasExtra("id")) {


            String url;
            final String postID = in.getStringExtra("id");
            String windowType = in.getStringExtra("window_type");
            initShareButton(postID);
            url = resolveUrl(windowType, postID);
            analytics.logEvent("opened_notification", null);

            if (!isNetworkAvailable(this)) {

                showOfflineDialog(url);
            } else {

                loadUrl(navigationView.getMenu(), url);
            }
        } else

        {

            // Offline, both branches end in the offline dialog, the second one through loadUrl;
            // the branch taken on first run also shows the loading overlay.
            if (!(isNetworkAvailable(this)) && !(mSharedPref.getBoolean(Constants.ENABLED.toString(), true))) {
                showOfflineDialog(baseUrl);
            } else {
                this.loadingIndicator.show();
                loadingContainer.setVisibility(View.VISIBLE);
                loadingContainer.bringToFront();
                loadUrl(navigationView.getMenu(), baseUrl);
            }

            // The flag defaults to true and is written false here, so this block runs only until
            // the preferences are cleared. Topic subscription also needs a stored registration
            // token.
            if ((mSharedPref.getBoolean(Constants.ENABLED.toString(), true))) {


                SharedPreferences.Editor editor = mSharedPref.edit();
                editor.putBoolean(Constants.ENABLED.toString(), false);
                editor.apply();
                if (!mSharedPref.getString("gcm_registration_id", "").isEmpty()) {
                    try {
                        subscribeToTopics();
                    } catch (Exception e) {
                        Crashlytics.logException(new Exception("SubsribeToTopics " + e.toString()));
                        subscribeToTopics();
                    }
                }


            }


        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.top_menu, menu);

        // Runs again after each invalidateOptionsMenu, so the share item's visibility follows
        // showingArticle at that moment.
        MenuItem item = menu.findItem(R.id.menu_share);

        if (showingArticle) {
            item.setVisible(true);

        } else {

            item.setVisible(false);
        }
        MenuItemCompat.setActionProvider(item, new ShareActionProvider(this) {
            @Override
            public View onCreateActionView() {
                return null;
            }
        });
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Same extras as in onCreate, but offline the page is not loaded.
        Bundle extras = intent.getExtras();
        if (extras != null && intent.hasExtra("id")) {
            String url;
            final String postID = intent.getStringExtra("id");
            String windowType = intent.getStringExtra("window_type");
            initShareButton(postID);
            url = resolveUrl(windowType, postID);
            // Offline, the share state from the notification is still updated, but no dialog
            // appears.
            if (isNetworkAvailable(this)) {
                this.loadUrl(navigationView.getMenu(), url);
            }
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // shareIntent is whatever initShareButton last built, holding the short link if its reply
        // arrived in time.
        if (id == R.id.menu_share) {
            try {
                analytics.logEvent("article_share", null);
                startActivity(Intent.createChooser(shareIntent, "شارك..."));
            } catch (Exception e) {
                Crashlytics.logException(new Exception("Share analytics" + e.toString()));
            }

        }

        return super.onOptionsItemSelected(item);
    }

    public void onPause() {
        super.onPause();
        // Forwarding the lifecycle lets the WebView pause and resume its work along with the
        // activity.
        webView.onPause();
    }

    public void onResume() {
        super.onResume();
        webView.onResume();
    }
}
