/*
 * Posts a pack id to the sticker_packs/add endpoint and hands the reply's data, mapped to
 * StickerPacks, to onSuccess. addStickerPack queues the form POST; parseResponse checks the JSON
 * envelope's code, passing msg to onError for anything but 200. Unparseable replies, network
 * failures and errors while queueing each send a localized message to onError.
 */
package com.calnelin.peipei.api;

import com.android.volley.DefaultRetryPolicy;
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
import com.calnelin.peipei.model.StickerPacks;
import com.calnelin.peipei.util.UserSession;

import java.util.HashMap;
import java.util.Map;

/***
 * Add sticker to my packs pack api request
 */
public class StickerPacksRequest extends ApiResultHandler<StickerPacks>{

    private void parseResponse(String response){
        try{
            JsonObject jo = (new JsonParser()).parse(response).getAsJsonObject();

            int code = jo.get("code").getAsInt();
            if (code != 200) {
                onError(jo.get("msg").getAsString());
            } else {
                // data is mapped as a single object: if it is missing Gson returns null and
                // onSuccess gets null, and if it is an array Gson throws and the parser_error path
                // runs.
                StickerPacks stickerPacks = (new Gson()).fromJson(jo.get("data"), StickerPacks.class);
                onSuccess(stickerPacks);
            }
        }catch (Exception e){
            e.printStackTrace();
            onError(UserSession.getContext().getResources().getString(R.string.parser_error));
        }
    }

    public void addStickerPack(final int packId){
        try{
            FormRequest request = new FormRequest(Request.Method.POST, "https://www.api.dating.example/sticker_packs/add",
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

                    // The server expects the key pack_id; packId is captured as a final local
                    // since getParams runs when Volley sends the request.
                    params.put("pack_id", String.valueOf(packId));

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
