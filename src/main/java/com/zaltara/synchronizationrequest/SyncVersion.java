/*
 * Asks the web service for its version number by sending an empty POST to serviceURL +
 * "GetVersion" and reading the integer WS_VERSION from the JSON reply. A non-200 status, a reply
 * without that key text, or any failure yields 0. The connection is always disconnected in
 * finally.
 */
package com.zaltara.synchronizationrequest;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncVersion {

    protected String serviceURL = "";

    public SyncVersion(String url) {
        this.serviceURL = url;
    }

    public int getVersion() {
        HttpURLConnection conn = null;
        try {

            // The operation name is appended directly, so serviceURL must already end with
            // whatever separator the service expects.
            String WS_URL = this.serviceURL + "GetVersion";

            conn = (HttpURLConnection) new URL(WS_URL).openConnection();

            // set header parameters.
            conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded;charset=UTF-8");
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");

            conn.connect();

            int statusCode = conn.getResponseCode();

            if(statusCode == HttpURLConnection.HTTP_OK)
            {
                String response = "";
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();

                String line;
                // Lines are concatenated without separators, which leaves JSON content intact.
                while ((line = in.readLine()) != null)
                    sb.append(line);

                in.close();

                response = sb.toString();

                // A plain text check guards the parse; for example {"WS_VERSION":4} returns 4,
                // while a body without that text returns 0 without parsing.
                if(response.contains("WS_VERSION")) {
                    JSONObject object = new JSONObject(sb.toString());
                    return object.getInt("WS_VERSION");
                }
            }

            return 0;
        } catch (JSONException ex) {
            Log.e("CONSUMAN Mobile", String.valueOf(ex.getMessage()));
        } catch (Exception ex) {
            Log.e("WS", "Error al obtener la version");
        }
        finally {
            if (conn != null)
                conn.disconnect();
        }

        return 0;
    }
}
