/*
 * Looks up an approximate location for the IP address the request comes from, using the amap.com
 * IP service. fetchLocation queues a GET, and parseLocationResponse maps the whole JSON reply onto
 * AMapIPLocation and passes it to onSuccess, while network and parse failures go to onError as
 * localized strings.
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
import com.calnelin.peipei.model.AMapIPLocation;
import com.calnelin.peipei.util.UserSession;

/***
 * 根据IP地址获取地理位置
 */
public class IpLocationRequest extends ApiResultHandler<AMapIPLocation> {

    private void parseLocationResponse(String response){

        try{
            JsonObject jo = (new JsonParser()).parse(response).getAsJsonObject();

            // No status field is checked: any reply that parses as a JSON object reaches
            // onSuccess, so callers must inspect the mapped fields themselves. Only non-JSON or
            // non-object replies take the parser_error path.
            onSuccess((new Gson()).fromJson(jo, AMapIPLocation.class));
        }catch (Exception e){
            e.printStackTrace();
            onError(UserSession.getContext().getResources().getString(R.string.parser_error));
        }
    }

    public void fetchLocation(){

        try {

            // The service key travels in the query string; no form fields are sent and the request
            // keeps its default retry policy.
            FormRequest request = new FormRequest(Request.Method.GET, "https://restapi.amap.com/v3/ip?key=YOUR_AMAP_API_KEY",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            parseLocationResponse(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            onError(UserSession.getContext().getResources().getString(R.string.network_requests_error));
                        }
                    });

            MyApplication.getInstance().getRequestQueue().add(request);

        }catch (Exception e){
            onError(UserSession.getContext().getResources().getString(R.string.network_requests_error));
        }
    }
}
