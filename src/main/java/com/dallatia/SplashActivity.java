package com.dallatia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

/**
 * Launch screen. It registers the device for messaging when needed, then opens MainActivity after
 * 3 seconds.
 */
public class SplashActivity extends Activity{
    private String registrationId;

    /**
     * Checks if the app version has changed since last time and register the device again
     */
    private void checkAppVersion() {
        SharedPreferences prefs = getPrefs();
        // The MIN_VALUE default makes the first run always register.
        int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        int currentVersion = getAppVersionCode();
        if (registeredVersion != currentVersion) {
            registerDevice();
            SharedPreferences.Editor editor = prefs.edit();
            // Constants.ENABLED is Boolean true, so the key written is the string "true".
            editor.putBoolean(Constants.ENABLED.toString(), true);
            editor.apply();

        } else {
            // if the version is the same but the registrationId didn't get save at first phase
            registrationId = getSavedRegistrationId();
            // Never null here; getSavedRegistrationId maps null to "".
            if(registrationId.isEmpty()) {
                registerDevice();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(Constants.ENABLED.toString(), true);
                editor.apply();
            }
        }
    }

    /**
     * Saves the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private void saveRegistration(String regId) {
        SharedPreferences prefs = getPrefs();
        int appVersion = getAppVersionCode();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("gcm_registration_id", regId);
        editor.putInt("appVersion", appVersion);
        editor.apply();
    }

    /**
     * Get preferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * It will return the saved registrationId
     **/
    private String getSavedRegistrationId() {
        SharedPreferences prefs = getPrefs();
        String registrationId = prefs.getString("gcm_registration_id","");
        if (registrationId == null || registrationId.isEmpty()) {
            registrationId = "";
        }
        return registrationId;
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private int getAppVersionCode() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package should always resolve; the checked exception is rethrown
            // unchecked.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private void registerDevice() {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>(){

            protected String doRegister(Void... params) {
                String msg = "";
                try {
                    // Runs in doInBackground, off the main thread. Any failure becomes the
                    // returned message and nothing is saved.
                    registrationId = FirebaseInstanceId.getInstance().getToken();
                    msg = "Device registered, registration ID=" + registrationId;
                    // Send the token to the backend; its callback stores it locally once the post
                    // succeeds.
                    sendTokenToServer();

                } catch (Exception ex) {
                    msg = ex.toString();
                }
                return msg;
            }

            protected void onPostResult(String msg) {
                super.onPostExecute(msg);
            }

            @Override
            protected String doInBackground(Void[] objects) {
                return doRegister(objects);
            }

            @Override
            protected void onPostExecute(String result) {
                onPostResult(result);
            }
        };

        task.execute(null, null, null);
    }

    private void sendTokenToServer(){
        String androidId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        int appVersion = getAppVersionCode();
        String upServerUrl = getString(R.string.url_post_token);

        // Posts the token, API version, app version code and ANDROID_ID. A failure is logged and
        // nothing is saved, so the next launch registers again.
        Ion.with(this)
                .load(upServerUrl)
                .setBodyParameter("token", registrationId)
                .setBodyParameter("version", "3") // API version 3
                .setBodyParameter("appVersion", String.valueOf(appVersion))
                .setBodyParameter("android_id", androidId)
                .asString()
                        .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if (e != null) {
                            Crashlytics.logException(new Exception("Send to back End " + e.toString()));
                            e.printStackTrace();
                        } else {
                            saveRegistration(registrationId);
                        }
                    }
                });
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    public boolean checkPlayServices(Activity activity) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS) {
            if(googleAPI.isUserResolvableError(result)) {
                // 2404 is the request code passed to the resolution dialog.
                googleAPI.getErrorDialog(activity, result, 2404).show();
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash_screen);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Registration is attempted only when Play Services reports SUCCESS.
        if(checkPlayServices(this)){
            checkAppVersion();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.rgb(0, 80, 127));
        }

        Handler handler = new Handler();
        // Moves on after 3000 ms whether or not registration has finished.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(SplashActivity.this,MainActivity.class);
                SplashActivity.this.startActivity(i);
                SplashActivity.this.finish();
            }
        }, 3000);
    }
}
