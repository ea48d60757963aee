package com.calnelin.peipei.api.base;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.calnelin.peipei.MyApplication;
import com.calnelin.peipei.R;
import com.calnelin.peipei.util.UserSession;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/**
 * Posts a list call and hands the "data" list of its {code, msg, data} reply to the handler, as
 * the api classes do: a non-200 code gives msg, a bad reply parser_error, no answer
 * network_requests_error.
 */
public class ListCall {

    public static <T> void post(String url, final Map<String, String> params, final Type listType,
                                final ApiResultHandler<List<T>> handler) {
        try {
            FormRequest request = new FormRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JsonObject jo = new JsonParser().parse(response).getAsJsonObject();
                                if (jo.get("code").getAsInt() != 200) {
                                    handler.onError(jo.get("msg").getAsString());
                                    return;
                                }
                                List<T> values = new Gson().fromJson(jo.get("data"), listType);
                                handler.onSuccess(values);
                            } catch (Exception e) {
                                e.printStackTrace();
                                handler.onError(UserSession.getContext().getResources().getString(R.string.parser_error));
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            handler.onError(UserSession.getContext().getResources().getString(R.string.network_requests_error));
                        }
                    }) {
                @Override
                protected Map<String, String> getParams() {
                    return params;
                }
            };
            request.setRetryPolicy(new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            MyApplication.getInstance().getRequestQueue().add(request);
        } catch (Exception e) {
            handler.onError(UserSession.getContext().getResources().getString(R.string.network_requests_error));
        }
    }
}
