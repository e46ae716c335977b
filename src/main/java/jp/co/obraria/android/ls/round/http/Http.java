/*
 * Fetches an identifier from a REST endpoint off the main thread and hands it back to the calling
 * context. doInBackground builds a GET URL from the API base, contents and the device query, sends
 * the device model and version as headers, and gathers the body into responseJSON. onPostExecute
 * parses that body with JsonParser, wraps the result in an Identify, passes it to the context's
 * onGenerateIdentify, and stores it with Writer only when an id was found. The context must
 * implement LsidHandler, since both steps cast it.
 */
package jp.co.obraria.android.ls.round.http;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.obraria.android.ls.round.Device;
import jp.co.obraria.android.ls.round.Settings;
import jp.co.obraria.android.ls.round.id.Contents;
import jp.co.obraria.android.ls.round.id.Identify;
import jp.co.obraria.android.ls.round.id.LsidHandler;
import jp.co.obraria.android.ls.round.storage.Writer;

import org.json.JSONException;
import org.json.JSONObject;

public class Http extends AsyncTask<Uri.Builder, Void, String> {

    private Context context;
    private Device device;
    private Contents contents;
    private StringBuffer responseJSON;

    public Http(Context context, Device device, Contents contents) {
        this.context = context;
        this.device = device;
        this.contents = contents;
        this.responseJSON = new StringBuffer();
    }

    /**
     * The path is the API base, then /api/user/find/jp/gl/, then the string form of contents and
     * the device query joined with no separator between them.
     */
    private String makeRestURI(LsidHandler context, Device device) {
        return String.format("%s/api/user/find/jp/gl/%s%s", Settings.getApiUrl(),
                contents, device.buildHttpQuery());
    }

    @Override
    protected String doInBackground(Uri.Builder ... builder) {
        String restUrl = makeRestURI((LsidHandler) context, device);
        HttpURLConnection conn = null;
        try {
            URL url = new URL(restUrl);
            conn = (HttpURLConnection) url.openConnection();
            // Connecting and each read of the response are limited alike.
            conn.setConnectTimeout(3000);	// 3s
            conn.setReadTimeout(3000);	// 3s
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("X-DEVICE-MODEL", device.getModel());
            conn.setRequestProperty("X-DEVICE-VERSION", device.getVersion());
            // In debug builds a Basic Authorization header is added, with the user and password
            // joined by a colon and Base64-encoded on a single line.
            if (Settings.DEBUG) {
                String id = "<username>";
                String pw = "<password>";
                String encodeAuthorization = Base64.encodeToString((id + ":" + pw).getBytes(), Base64.NO_WRAP);
                conn.setRequestProperty("Authorization",
                        "Basic " + encodeAuthorization);
            }
            conn.connect();
            // Any status other than 200 throws, so it takes the same failure path as a network
            // error.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                String inputLine;
                while ((inputLine = reader.readLine()) != null) {
                    responseJSON.append(inputLine);
                }
            } else {
                throw new Exception();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Clears any partly read body, so a failure never returns half a response.
            responseJSON.setLength(0);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        // After any failure this is an empty string.
        return responseJSON.toString();
    }

    @Override
    protected void onPostExecute(String result) {
        String id = null;
        try {
            // An empty body from a failed request cannot be parsed and throws, which leaves id
            // null.
            JSONObject json = new JSONObject(result);
            id = JsonParser.parse(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The handler is called even when id is null, so it also learns of failures; only a found
        // id is saved.
        Identify identify = new Identify(id);
        ((LsidHandler) context).onGenerateIdentify(identify);
        if( id!=null ) {
            Writer.write(context, identify);
        }
    }
}
