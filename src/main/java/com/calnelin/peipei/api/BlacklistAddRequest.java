/*
 * Asks the server to blacklist one user by uid. addToBlacklist queues a form POST, and
 * parseResponse reads only the code field of the JSON reply: 200 counts as success, anything else
 * hands the server's msg to onError. Network failures and exceptions while building or parsing
 * report localized error strings through onError instead.
 */
package com.calnelin.peipei.api;

import com.android.volley.DefaultRetryPolicy;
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

/***
 * Add a person to blacklist
 */
public class BlacklistAddRequest extends ApiResultHandler<Integer>{

    private void parseResponse(String response){
        try {
            JsonObject jo = (new JsonParser()).parse(response).getAsJsonObject();

            int code = jo.get("code").getAsInt();
            if (code != 200){
                onError(jo.get("msg").getAsString());
            }else{
                // The success value is the status code itself, so it is always 200 here; no data
                // field is read.
                onSuccess(code);
            }
        }catch (Exception e){
            e.printStackTrace();
            // Reached for non-JSON text, a non-object reply, or a missing or non-numeric code,
            // since each throws from the Gson parser or accessors.
            onError(UserSession.getContext().getResources().getString(R.string.parser_error));
        }
    }

    public void addToBlacklist(final int uid){
        try {
            FormRequest request = new FormRequest(Request.Method.POST, "https://www.api.dating.example/blacklist/add",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            parseResponse(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            onError(UserSession.getContext().getResources().getString(R.string.network_requests_error));
                        }
                    }) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();

                    params.put("uid", String.valueOf(uid));

                    return params;
                }
            };

            // 20000 ms first timeout with Volley's default retry count and backoff multiplier.
            request.setRetryPolicy(new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            MyApplication.getInstance().getRequestQueue().add(request);
        }catch (Exception e){
            // Only failures while constructing or queueing the request reach this catch; later
            // transport errors go to the error listener.
            onError(UserSession.getContext().getResources().getString(R.string.network_requests_error));
        }
    }
}
