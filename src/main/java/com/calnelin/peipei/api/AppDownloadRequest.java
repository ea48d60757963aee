/*
 * Fetches download details for one app by id. fetchAppDownload queues a form POST carrying the id;
 * the reply string goes to parseResponse, which reads the JSON envelope and maps its data field to
 * AppDownloadResult for onSuccess. A non-200 code, a malformed reply or a network failure each end
 * in onError with a message string. Results arrive later through the callbacks, not as a return
 * value.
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
import com.calnelin.peipei.model.AppDownloadResult;
import com.calnelin.peipei.util.UserSession;

import java.util.HashMap;
import java.util.Map;

/**
 * App Download Api Request
 */
public class AppDownloadRequest extends ApiResultHandler<AppDownloadResult> {

    private void parseResponse(String response){
        try {
            JsonObject jo = (new JsonParser()).parse(response).getAsJsonObject();

            int code = jo.get("code").getAsInt();

            // Any code but 200 hands the server's msg text to onError; if msg is missing, the null
            // lookup throws and the parser_error message is sent instead.
            if (code != 200){ //app download request failed
                onError(jo.get("msg").getAsString());
            }else{
                // A missing data field makes Gson return null, so onSuccess can receive null.
                AppDownloadResult result = (new Gson()).fromJson(jo.get("data"), AppDownloadResult.class);
                onSuccess(result);
            }

        }catch (Exception e){
            e.printStackTrace();
            onError(UserSession.getContext().getResources().getString(R.string.parser_error));
        }

    }

    public void fetchAppDownload(final int id) {
        try{
            FormRequest request = new FormRequest(Request.Method.POST, "https://www.api.dating.example/app_list/app_download",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            parseResponse(response);
                        }
                    },
                    new Response.ErrorListener(){
                        @Override
                        public void onErrorResponse(VolleyError error){
                            onError(UserSession.getContext().getResources().getString(R.string.network_requests_error));
                        }
                    }) {

                @Override
                protected Map<String, String> getParams(){
                    // Volley calls getParams when it builds the request, after fetchAppDownload
                    // has returned, which is why id is captured as a final local.
                    Map<String, String> params = new HashMap<String, String>();

                    params.put("id", String.valueOf(id));

                    return params;
                }
            };
            // Sets a 20000 ms first timeout with Volley's default retry count and backoff
            // multiplier; with the usual values of one retry and a multiplier of 1, the retry
            // waits up to 40000 ms.
            request.setRetryPolicy(new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            MyApplication.getInstance().getRequestQueue().add(request);
        }catch(Exception e){
            onError(UserSession.getContext().getResources().getString(R.string.network_requests_error));
        }
    }
}
