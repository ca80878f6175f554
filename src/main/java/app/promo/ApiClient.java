/*
 * Sends form-encoded requests to an account server and decodes the JSON replies into maps. request
 * builds the full address from getServerUrl and adds a bearer token from SettingsStore when one is
 * stored. It also adds a per-request code from buildClientCode, which DES-encrypts a timestamped
 * string under a key that buildKey derives from the request path. Every failure reaches the caller
 * as an ApiException2 whose numeric code tells which kind it was.
 */
package app.promo;

import android.content.Context;

import app.prefs.DesCipher;

import app.storage.SettingsStore;

import app.util.Utils;

import account.AccountUtils;

import java.net.URLEncoder;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.fasterxml.jackson.databind.ObjectMapper;

import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class ApiClient {
    /** The account server: system property "account.api.url"; null keeps the region's own host. */
    static String serverUrl = System.getProperty("account.api.url");

    /**
     * Returns the decoded JSON object; with no parameters the builder keeps OkHttp's default GET,
     * otherwise the call becomes a POST.
     */
    public static Map<String, Object> request(Context context, String url, Map<String, String> parameters) throws ApiException2 {
        try {
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(getServerUrl(context) + url);

            SettingsStore settings = new SettingsStore(context);
            String accessToken = settings.getSetting("OWLFILES_ACCESS_TOKEN");
            if (!Utils.isNullOrEmpty(accessToken)) {
                requestBuilder.header("Authorization", "Bearer " + accessToken);
            }

            // The code is keyed by the path, e.g. "/ws/coupon/retrieve_coupon" gives the key
            // "puoc/sw/".
            String clientCode = buildClientCode(url);
            requestBuilder.header("AlrinexCode", clientCode);

            if (parameters.size() > 0) {
                // Joins the pairs as key=value separated by '&' with no trailing '&', e.g.
                // {account_id=5} gives "account_id=5"; keys and values are appended as given.
                StringBuilder sb = new StringBuilder();
                int index = 0;
                Iterator iter = parameters.keySet().iterator();
                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    String value = parameters.get(key);
                    if (index == parameters.size() - 1) {
                        sb.append(key + "=" + value);
                    } else {
                        sb.append(key + "=" + value + "&");
                    }

                    index++;
                }

                RequestBody body = RequestBody.create(sb.toString(), MediaType.parse("application/x-www-form-urlencoded; charset=utf-8"));
                requestBuilder.post(body);
            }

            OkHttpClient client;
            // A new client with 30-second connect, read and write limits is built on every call.
            client = new OkHttpClient.Builder()
                    .connectTimeout(30L, TimeUnit.SECONDS)
                    .readTimeout(30L, TimeUnit.SECONDS)
                    .writeTimeout(30L, TimeUnit.SECONDS)
                    .build();

            Response response = client.newCall(requestBuilder.build()).execute();
            if (!response.isSuccessful()) {
                response.close();
            }
            // The status code is still read after the close above; 401 maps to 1002, 418 to 1003,
            // and any other non-success status to 1001.
            if (response.code() == 401) {
                throw new ApiException2(1002, "Invalid access token");
            }

            if (response.code() == 418) {
                throw new ApiException2(1003, "Invalid client time or data");
            }

            if (!response.isSuccessful()) {
                throw new ApiException2(1001, "Failed to send request: "
                        + response.code());
            }

            ObjectMapper m = new ObjectMapper();
            return m.readValue(response.body().string(), Map.class);
        } catch (Exception e) {
            // Errors raised above pass through unchanged, while any other exception, such as an
            // I/O or JSON failure, is wrapped with code 1001.
            if (e instanceof ApiException2) {
                throw (ApiException2) e;
            }
            throw new ApiException2(1001, e);
        }
    }

    /**
     * The system property wins when it is set; otherwise one of two fixed hosts is chosen from
     * AccountUtils.isOverseas, and the choice is logged.
     */
    public static String getServerUrl(Context context) {
        if (serverUrl != null) {
            return serverUrl;
        }
        if (AccountUtils.isOverseas(context)) {
            Utils.logDebug("====>>> Use CN Server");
            return "https://api-cn.example:58080";
        } else {
            Utils.logDebug("====>>> Use Global Server");
            return "https://api-global.example:58080";
        }
    }

    // Takes the first 8 characters, padding with 'A', and reverses them
    public static String buildKey(String key) {
        // "abc" becomes "abcAAAAA" and then "AAAAAcba"; the result is always exactly 8 characters.
        StringBuilder sb = new StringBuilder();
        int len = key.length();
        for (int i=0; i<8; i++) {
            if (i < len) {
                sb.append(key.charAt(i));
            } else {
                sb.append('A');
            }
        }

        return sb.reverse().toString();
    }

    public static String buildClientCode(String key) {
        String clientCode = "";
        try {
            key = buildKey(key);

            // The clear text ends with the current time in epoch milliseconds, so the code differs
            // from call to call.
            String clearStr = "OFANDROID||*||" + new Date().getTime();
            clientCode = DesCipher.encrypt(clearStr, key);
            clientCode = URLEncoder.encode(clientCode, "UTF-8");
        } catch (Exception e) {
            Utils.logThrowable(e);
        }

        return clientCode;
    }
}
