/*
 * Posts one uid to the love/add endpoint and reports whether the server accepted it. addLove
 * queues the form POST, and parseResponse accepts only code 200, which it passes on as the success
 * value, sending the server's msg to onError for other codes. Malformed replies, network failures
 * and errors while queueing report localized strings through onError.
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
 * 加关注 api 请求
 */
public class LoveAddRequest extends ApiResultHandler<Integer>{

    private void parseResponse(String response){

        try{
            JsonObject jo = (new JsonParser()).parse(response).getAsJsonObject();

            int code = jo.get("code").getAsInt();
            if (code != 200) {
                onError(jo.get("msg").getAsString());
            }else{
                // The Integer handed to onSuccess is always 200; the reply's data, if any, is
                // ignored.
                onSuccess(code);
            }

        }catch (Exception e){
            e.printStackTrace();
            // Covers non-JSON text, a non-object reply, or a missing code or msg field, each of
            // which throws from Gson.
            onError(UserSession.getContext().getResources().getString(R.string.parser_error));
        }
    }

    public void addLove(final int uid){
        try{
            FormRequest request = new FormRequest(Request.Method.POST, "https://www.api.dating.example/love/add",
                    new Response.Listener<String>(){
                        @Override
                        public void onResponse(String response){
                            parseResponse(response);
                        }
                    },
                    new Response.ErrorListener(){
                        @Override
                        public void onErrorResponse(VolleyError error){
                            onError(UserSession.getContext().getResources().getString(R.string.network_requests_error));
                        }
                    }){

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();

                    // uid is captured as a final local because getParams runs later, when Volley
                    // sends the request.
                    params.put("uid", String.valueOf(uid));

                    return params;
                }
            };

            // 20000 ms first timeout; retry count and backoff keep Volley's defaults.
            request.setRetryPolicy(new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            MyApplication.getInstance().getRequestQueue().add(request);
        }catch (Exception e){
            onError(UserSession.getContext().getResources().getString(R.string.network_requests_error));
        }
    }
}
