/*
 * Looks up one dating application by id and returns it as a DatingApply. findDating posts the id,
 * and parseResponse checks for code 200, maps the data object and hands it to onSuccess. Every
 * failure path, whether a server message, a parse error or a network error, ends in onError with a
 * text message.
 */
package com.calnelin.peipei.api;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.calnelin.peipei.MyApplication;
import com.calnelin.peipei.R;
import com.calnelin.peipei.api.base.ApiResultHandler;
import com.calnelin.peipei.api.base.FormRequest;
import com.calnelin.peipei.model.DatingApply;
import com.calnelin.peipei.util.UserSession;

import java.util.HashMap;
import java.util.Map;

public class DatingFindApi extends ApiResultHandler<DatingApply> {
    /**
     * A non-200 code is treated as a server-side error, and its msg is passed on as-is. A reply
     * whose msg is missing or not a primitive throws at this point and falls to the parser_error
     * branch instead.
     */
    private void parseResponse(String response) {
        try {
            JsonObject responseJson = new JsonParser().parse(response).getAsJsonObject();
            if (responseJson.get("code").getAsInt() != 200) {
                onError(responseJson.get("msg").getAsString());
                return;
            }

            // DatingApply.class is enough here because the target type is not generic. A list in
            // data would throw and be reported as a parser error, and a missing data field yields
            // null.
            DatingApply apply = new Gson().fromJson(
                    responseJson.get("data"), DatingApply.class);
            onSuccess(apply);
        } catch (Exception e) {
            e.printStackTrace();
            onError(UserSession.getContext().getResources().getString(R.string.parser_error));
        }
    }

    /**
     * id is final so the anonymous getParams override can capture it; for example, id 35 is sent
     * as the form field id with the value "35".
     */
    public void findDating(final int id) {
        try {
            FormRequest request = new FormRequest(Request.Method.POST,
                    "https://www.api.example/dating/find",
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
                    params.put("id", String.valueOf(id));
                    return params;
                }
            };

            // The request is queued without a custom retry policy, so its timeout is whatever
            // FormRequest or the queue applies.
            MyApplication.getInstance().getRequestQueue().add(request);
        } catch (Exception e) {
            onError(UserSession.getContext().getResources().getString(R.string.network_requests_error));
        }
    }
}
