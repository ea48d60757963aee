/*
 * Downloads the list of flowers. fetchFlowerList queues a POST that carries no form fields, and
 * parseResponse converts the data array of a reply with code 200 into a List of Flower for
 * onSuccess. Other codes pass the server's msg to onError, while unreadable replies, network
 * errors and exceptions while queueing pass localized error strings.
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
import com.calnelin.peipei.model.Flower;
import com.calnelin.peipei.util.UserSession;

import java.lang.reflect.Type;
import java.util.List;

/***
 *  Flower List Request
 */
public class FlowerListRequest extends ApiResultHandler<List<Flower>>{

    private void parseResponse(String response){

        try {
            JsonObject jo = (new JsonParser()).parse(response).getAsJsonObject();

            int code = jo.get("code").getAsInt();
            if (code != 200) {
                onError(jo.get("msg").getAsString());
            } else {
                // TypeToken keeps the Flower element type at runtime so Gson builds Flower objects
                // rather than generic maps.
                Type listType = new TypeToken<List<Flower>>(){}.getType();
                // An empty data array gives an empty list; a missing data field gives null to
                // onSuccess.
                List<Flower> flowers = (new Gson()).fromJson(jo.get("data"), listType);
                onSuccess(flowers);
            }

        } catch (Exception e) {
            e.printStackTrace();

            onError(UserSession.getContext().getResources().getString(R.string.parser_error));
        }
    }

    public void fetchFlowerList(){
        try {
            // The three-argument constructor is used without a getParams override, so the POST
            // sends no parameters.
            FormRequest request = new FormRequest(Request.Method.POST, "https://www.api.dating.example/flower/list",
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
                    });

            // 20000 ms first timeout with Volley's default retry count and backoff multiplier.
            request.setRetryPolicy(new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            MyApplication.getInstance().getRequestQueue().add(request);
        } catch (Exception e) {
            onError(UserSession.getContext().getResources().getString(R.string.network_requests_error));
        }
    }
}
