/*
 * Uploads a batch of Picture records as a JSON array and hands the server's resulting list to
 * onSuccess. addPictures serializes the list with Gson once, before queueing, and overrides the
 * body and content type so the POST carries JSON rather than form fields. parseResponse maps the
 * data array of a 200 reply to a list of Picture; other codes, parse failures and network errors
 * end in onError.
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
import com.calnelin.peipei.model.Picture;
import com.calnelin.peipei.util.UserSession;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/***
 * 添加个人写真
 */
public class PictureAddRequest extends ApiResultHandler<List<Picture>>{

    private void parseResponse(String response){

        try {
            JsonObject jo = (new JsonParser()).parse(response).getAsJsonObject();

            int code = jo.get("code").getAsInt();
            if (code != 200) {

                onError(jo.get("msg").getAsString());
            }else{
                // ArrayList in the token makes Gson build an ArrayList, which satisfies the List
                // declared below.
                Type listType = new TypeToken<ArrayList<Picture>>(){}.getType();
                List<Picture> pictures = (new Gson()).fromJson(jo.get("data"), listType);
                onSuccess(pictures);
            }

        }catch (Exception e){
            e.printStackTrace();

            onError(UserSession.getContext().getResources().getString(R.string.parser_error));
        }
    }

    public void addPictures(final List<Picture> pictures){

        try{
            // Serializing here fixes the body at call time, so later changes to the caller's list
            // are not sent; an empty list becomes "[]" and a null one becomes "null".
            final String json = (new Gson()).toJson(pictures);

            FormRequest request = new FormRequest(Request.Method.POST, "https://www.api.dating.example/picture/add",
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
                public byte[] getBody(){
                    // String.getBytes() uses the platform default charset, which is UTF-8 on
                    // Android.
                    return json.getBytes();
                }

                @Override
                public String getBodyContentType(){
                    // Replaces the form content type so the server reads the body as JSON.
                    return "application/json";
                }
            };

            request.setRetryPolicy(new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            MyApplication.getInstance().getRequestQueue().add(request);
        } catch (Exception e){
            onError(UserSession.getContext().getResources().getString(R.string.network_requests_error));
        }
    }
}
