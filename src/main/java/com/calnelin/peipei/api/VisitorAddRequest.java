/*
 * Posts one uid to the visitors/add endpoint and reports only whether the server accepted it.
 * addVisitor queues the form POST; parseResponse reads the JSON code, passing 200 to onSuccess and
 * the server's msg to onError otherwise. Network failures, unparseable replies and exceptions
 * while queueing report localized strings through onError.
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
 * Add a visitor api request
 */
public class VisitorAddRequest extends ApiResultHandler<Integer> {

    private void parseResponse(String response){
        try{
            JsonObject jo = (new JsonParser()).parse(response).getAsJsonObject();

            int code = jo.get("code").getAsInt();
            if(code != 200){
                onError(jo.get("msg").getAsString());
            }else{
                // The success value is the code, always 200 at this point; the reply's data is not
                // read.
                onSuccess(code);
            }
        }catch (Exception e){
            e.printStackTrace();
            // Reached when the body is not a JSON object or lacks code, or when a non-200 reply
            // lacks msg.
            onError(UserSession.getContext().getResources().getString(R.string.parser_error));
        }
    }

    public void addVisitor(final int uid){

        try{
            FormRequest request = new FormRequest(Request.Method.POST, "https://www.api.dating.example/visitors/add",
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

                    // uid goes out as its decimal text, e.g. 42 becomes "42".
                    params.put("uid", String.valueOf(uid));

                    return params;
                }
            };

            // 20000 ms first timeout with Volley's default retry count and backoff multiplier.
            request.setRetryPolicy(new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            MyApplication.getInstance().getRequestQueue().add(request);
        }catch (Exception e){
            onError(UserSession.getContext().getResources().getString(R.string.network_requests_error));
        }
    }
}
