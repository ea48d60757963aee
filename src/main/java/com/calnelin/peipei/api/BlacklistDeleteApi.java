/*
 * Removes a user from the blacklist on the server and reports the outcome. deleteBlacklistEntry
 * posts the uid, and parseResponse reads only the code. A 200 reply is passed to onSuccess as the
 * Integer result. Any other code, an unreadable body or a network failure is sent to onError.
 */
package com.calnelin.peipei.api;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.calnelin.peipei.MyApplication;
import com.calnelin.peipei.R;
import com.calnelin.peipei.api.base.ApiResultHandler;
import com.calnelin.peipei.api.base.FormRequest;
import com.calnelin.peipei.util.UserSession;

import java.util.HashMap;
import java.util.Map;

public class BlacklistDeleteApi extends ApiResultHandler<Integer> {
    private void parseResponse(String response) {
        try {
            JsonObject responseJson = new JsonParser().parse(response).getAsJsonObject();
            // The code is read once and kept, because the success value passed on is the code
            // itself.
            int statusCode = responseJson.get("code").getAsInt();

            if (statusCode != 200) {
                onError(responseJson.get("msg").getAsString());
                return;
            }

            // This line is reached only when statusCode equals 200, so onSuccess always receives
            // 200. Any data field in the reply is ignored.
            onSuccess(statusCode);
        } catch (Exception e) {
            e.printStackTrace();
            onError(UserSession.getContext().getResources().getString(R.string.parser_error));
        }
    }

    /**
     * uid is final so the anonymous getParams override can read it. It is sent as decimal text;
     * for example, uid 42 becomes "42".
     */
    public void deleteBlacklistEntry(final int uid) {
        try {
            FormRequest request = new FormRequest(Request.Method.POST,
                    "https://www.api.example/blacklist/delete",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            parseResponse(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            onError(UserSession.getContext().getResources().getString(R.string.network_requests_error));
                        }
                    }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("uid", String.valueOf(uid));
                    return params;
                }
            };

            // No retry policy is set here, unlike the list and price calls, which raise the
            // initial timeout to 20000 ms.
            MyApplication.getInstance().getRequestQueue().add(request);
        } catch (Exception e) {
            onError(UserSession.getContext().getResources().getString(R.string.network_requests_error));
        }
    }
}
