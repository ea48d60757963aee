/*
 * Creates a dating appointment with another user. addDating packs the invitee's uid, a message,
 * the activity, time, duration, address and coordinates into form fields and queues a POST.
 * parseResponse treats code 200 as success and reports it as the Integer 200, and any other code
 * as an error carrying the server's msg. Network and parse failures report localized strings
 * through onError.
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
 * Add a dating appointment
 */
public class DatingAddRequest extends ApiResultHandler<Integer>{

    private void parseResponse(String response){
        try{
            JsonObject jo = (new JsonParser()).parse(response).getAsJsonObject();

            int code = jo.get("code").getAsInt();
            if( code != 200){
                onError(jo.get("msg").getAsString());
            }else{
                onSuccess(code);
            }
        }catch (Exception e){
            e.printStackTrace();
            onError(UserSession.getContext().getResources().getString(R.string.parser_error));
        }
    }

    /**
     * No argument is checked here; strings are sent as given and numbers are turned into text by
     * String.valueOf.
     */
    public void addDating(final int uid, final String leaveMessage,
                          final String project, final long datingTime,
                          final int timeLength, final String address,
                          final double longitude, final double latitude){
        try {
            FormRequest request = new FormRequest(Request.Method.POST, "https://www.api.dating.example/dating/add",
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

                    // Keys are snake_case while the Java parameters are camelCase, so leaveMessage
                    // goes out as leave_message, datingTime as dating_time and so on.
                    params.put("uid", String.valueOf(uid));
                    params.put("leave_message", leaveMessage);
                    params.put("project", project);
                    // The long is sent as plain digits in whatever unit the caller used; nothing
                    // converts it.
                    params.put("dating_time", String.valueOf(datingTime));
                    params.put("time_length", String.valueOf(timeLength));
                    params.put("address", address);
                    // String.valueOf on a double switches to scientific notation for very small
                    // magnitudes, e.g. 0.0001 becomes "1.0E-4", while 116.39 stays "116.39".
                    params.put("longitude", String.valueOf(longitude));
                    params.put("latitude", String.valueOf(latitude));

                    return params;
                }
            };

            // Uses a 20000 ms first timeout with Volley's default retry count and backoff
            // multiplier.
            request.setRetryPolicy(new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            MyApplication.getInstance().getRequestQueue().add(request);
        }catch (Exception e){
            onError(UserSession.getContext().getResources().getString(R.string.network_requests_error));
        }
    }
}
