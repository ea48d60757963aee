/*
 * Deletes one picture on the server by its id and reports whether the call went through.
 * deletePicture posts pid, and parseResponse checks the code. For code 200 it calls onSuccess with
 * true. A server msg, a malformed reply or a network error is passed to onError.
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

public class PictureDeleteApi extends ApiResultHandler<Boolean> {
    /**
     * Only the code and, on failure, the msg are read; data is never examined.
     */
    private void parseResponse(String response) {
        try {
            JsonObject responseJson = new JsonParser().parse(response).getAsJsonObject();
            if (responseJson.get("code").getAsInt() != 200) {
                onError(responseJson.get("msg").getAsString());
                return;
            }

            // The Boolean result is always true, because a failed delete is reported through
            // onError rather than as onSuccess(false).
            onSuccess(true);
        } catch (Exception e) {
            e.printStackTrace();
            onError(UserSession.getContext().getResources().getString(R.string.parser_error));
        }
    }

    /**
     * pid is final so the anonymous getParams override can capture it. It is sent as decimal text.
     */
    public void deletePicture(final int pid) {
        try {
            FormRequest request = new FormRequest(Request.Method.POST,
                    "https://www.api.example/picture/delete",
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
                    params.put("pid", String.valueOf(pid));
                    return params;
                }
            };

            // No retry policy is set here, so the timeout differs from the calls that use 20000
            // ms.
            MyApplication.getInstance().getRequestQueue().add(request);
        } catch (Exception e) {
            onError(UserSession.getContext().getResources().getString(R.string.network_requests_error));
        }
    }
}
