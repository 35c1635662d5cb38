/*
 * Fetches a URL on a background thread. A 200 or 201 response returns the first line of its body,
 * other status codes return null, and a failure returns the exception's text. The result is passed
 * to the base onPostExecute, which does nothing with it.
 */
package com.dallatia;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class UrlFetchTask extends AsyncTask<Void, Void, String> {
    private String url;

    public UrlFetchTask(String url) {
        this.url = url;
    }

    protected String runRequest(Void... params) {
        return fetchUrl(url);
    }

    protected void deliverResult(String msg) {
        super.onPostExecute(msg);
    }

    @Override
    protected String doInBackground(Void[] objects) {
        return runRequest(objects);
    }

    @Override
    protected void onPostExecute(String result) {
        deliverResult(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    public String fetchUrl(String url) {
        HttpURLConnection conn = null;
        try {
            URL u = new URL(url);
            conn = (HttpURLConnection) u.openConnection();
            conn.connect();

            int statusCode = conn.getResponseCode();

            switch (statusCode) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_CREATED:
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    // Only the first line is read, so a multi-line body is cut at the first line
                    // break and an empty body yields null.
                    String currentLine = in.readLine();
                    in.close();
                    return currentLine;
            }
        } catch (Exception e) {
            // Errors come back as ordinary strings, so callers cannot tell them apart from a
            // response body by type.
            return e.toString();
        } finally {
            if (conn != null) {
                try {conn.disconnect();} catch (Exception e) { }
            }
        }
        return null;
    }
}
