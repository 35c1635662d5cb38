/*
 * Settings screen that hosts a preference fragment. While it is open, changes to preference keys
 * that start with "cat" are turned into Firebase topic subscriptions, with the key itself used as
 * the topic name. Each subscribe or unsubscribe call runs in its own AsyncTask. The listener is
 * registered on the default preferences in onCreate and removed in onDestroy, so only changes made
 * while this activity exists reach Firebase.
 */
package com.dallatia;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.firebase.messaging.FirebaseMessaging;

public class PrefsActivity extends AppCompatActivity {
    /**
     * Kept in a field because SharedPreferences holds its listeners weakly; the same instance is
     * also needed to unregister.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener listener;
    private String currentRegistrationId;

    private void subscribeTopic(final String topic) {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>(){

            protected String runSubscribe(Void... params) {
                String msg = "";
                try {
                    // subscribeToTopic only starts an asynchronous request, so the message reports
                    // that the request was issued, not that it succeeded.
                    FirebaseMessaging.getInstance().subscribeToTopic(topic);
                    msg = "Subscribed to " + topic;
                } catch (Exception ex) {
                    msg = ex.toString();
                }
                return msg;
            }

            protected void onPostResult(String msg) {
                // Forwards to the base onPostExecute, which does nothing, so the message is not
                // shown anywhere.
                super.onPostExecute(msg);
            }

            @Override
            protected String doInBackground(Void[] objects) {
                return runSubscribe(objects);
            }

            @Override
            protected void onPostExecute(String result) {
                onPostResult(result);
            }
        };

        // The three nulls become the Void array that doInBackground ignores.
        task.execute(null, null, null);
    }

    private void unsubscribeTopic(final String topic){
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>(){

            protected String runUnsubscribe(Void... params) {
                String msg = "";
                try {
                    // On success no message is set, so the task yields an empty string.
                    FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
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
                return runUnsubscribe(objects);
            }

            @Override
            protected void onPostExecute(String result) {
                onPostResult(result);
            }
        };

        task.execute(null, null, null);
    }

    /**
     * Get preferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * Reads the token that the splash screen stores under "gcm_registration_id" in the
     * MainActivity-named file, and returns "" when none is saved.
     */
    private String getRegistrationId() {
        SharedPreferences prefs = getPrefs();
        String registrationId = prefs.getString("gcm_registration_id", "");
        if (registrationId == null || registrationId.isEmpty()) {
            registrationId = "";
        }
        return registrationId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pref_main);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decor = getWindow().getDecorView();
            // Forces right-to-left layout, but only on Lollipop and later because it sits inside
            // this branch.
            decor.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

            getWindow().setStatusBarColor(Color.rgb(0, 80, 127));
        }

        ImageView btnBack = (ImageView)findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Fires for every key changed in the default preferences, not only the category switches.
        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                currentRegistrationId = getRegistrationId();
                try {
                    // The default of true means a key that has been removed counts as enabled and
                    // is subscribed. A key holding a non-boolean value makes getBoolean throw, and
                    // the empty catch swallows that.
                    if(sharedPreferences.getBoolean(key, true)) {
                        // subscribe
                        if(key.startsWith("cat")) {
                            subscribeTopic(key);
                        }
                    } else {
                        // Unsubscribe
                        if(key.startsWith("cat")) {
                            unsubscribeTopic(key);
                        }
                    }
                } catch (Exception e) {
                }
            }
        };
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefs.registerOnSharedPreferenceChangeListener(listener);

        // Uses replace so the container holds a single settings fragment.
        getFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new SettingsFragment())
                .commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the same instance that was registered in onCreate, which removal requires.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(listener);
    }

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // A PreferenceFragment writes to the default shared preferences, which is the file the
            // activity's listener watches.
            addPreferencesFromResource(R.xml.prefs);


        }
    }
}
