/*
 * Loads one page of blacklist entries from the server. fetchBlacklist posts the page number and
 * page size as form fields, and the body goes to parseResponse. parseResponse accepts only code
 * 200, converts the data array into Blacklist entries and passes the list to onSuccess. A server
 * message, a parse failure or a transport failure is passed to onError as a string.
 */
package com.calnelin.peipei.api;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.calnelin.peipei.MyApplication;
import com.calnelin.peipei.R;
import com.calnelin.peipei.api.base.ApiResultHandler;
import com.calnelin.peipei.api.base.FormRequest;
import com.calnelin.peipei.model.Blacklist;
import com.calnelin.peipei.util.UserSession;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BlacklistApi extends ApiResultHandler<List<Blacklist>> {
    /**
     * The response must be a JSON object. A bare array or a non-JSON body fails at parsing or at
     * getAsJsonObject and becomes a parser_error.
     */
    private void parseResponse(String response) {
        try {
            JsonObject responseJson = new JsonParser().parse(response).getAsJsonObject();
            if (responseJson.get("code").getAsInt() != 200) {
                onError(responseJson.get("msg").getAsString());
                return;
            }

            // The TypeToken carries the List<Blacklist> element type through erasure. An empty
            // data array yields an empty list, so an empty page reaches onSuccess rather than
            // onError.
            List<Blacklist> blacklistEntries = new Gson().fromJson(
                    responseJson.get("data"), new TypeToken<List<Blacklist>>(){}.getType());
            onSuccess(blacklistEntries);
        } catch (Exception e) {
            e.printStackTrace();
            onError(UserSession.getContext().getResources().getString(R.string.parser_error));
        }
    }

    /**
     * pageNo and pageSize are sent as given, with no range check. For example, pageNo 2 and
     * pageSize 20 become the fields "2" and "20"; how pages are numbered is decided by the server.
     */
    public void fetchBlacklist(final int pageNo, final int pageSize) {
        try {
            FormRequest request = new FormRequest(Request.Method.POST,
                    "https://www.api.example/blacklist/list",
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
                    params.put("pageNo", String.valueOf(pageNo));
                    params.put("pageSize", String.valueOf(pageSize));
                    return params;
                }
            };

            // The initial timeout is 20000 ms, with Volley's default retry count and backoff
            // multiplier. That gives one retry after a timeout, and the retry waits twice as long,
            // 40000 ms.
            request.setRetryPolicy(new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            MyApplication.getInstance().getRequestQueue().add(request);
        } catch (Exception e) {
            onError(UserSession.getContext().getResources().getString(R.string.network_requests_error));
        }
    }
}
