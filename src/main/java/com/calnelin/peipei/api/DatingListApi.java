/*
 * Fetches a page of dating applications of a given type. listDating posts type, pageNo and
 * pageSize as form fields. parseResponse turns the data array of a code 200 reply into a List of
 * DatingApply for onSuccess. A non-200 code forwards the server's msg, and parse or transport
 * failures use the localized parser_error and network_requests_error strings.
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
import com.calnelin.peipei.model.DatingApply;
import com.calnelin.peipei.util.UserSession;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatingListApi extends ApiResultHandler<List<DatingApply>> {
    /**
     * The reply uses the same envelope as the other calls: an object with code, msg and data,
     * where only code 200 leads to mapping data.
     */
    private void parseResponse(String response) {
        try {
            JsonObject responseJson = new JsonParser().parse(response).getAsJsonObject();
            if (responseJson.get("code").getAsInt() != 200) {
                onError(responseJson.get("msg").getAsString());
                return;
            }

            // The TypeToken subclass preserves the DatingApply element type. A null or missing
            // data field gives onSuccess a null list rather than an empty one.
            List<DatingApply> applies = new Gson().fromJson(
                    responseJson.get("data"), new TypeToken<List<DatingApply>>(){}.getType());
            onSuccess(applies);
        } catch (Exception e) {
            e.printStackTrace();
            onError(UserSession.getContext().getResources().getString(R.string.parser_error));
        }
    }

    /**
     * All three arguments are final so getParams can capture them. type is sent as given, while
     * the two ints become decimal text; for example, pageNo 1 and pageSize 10 give "1" and "10".
     */
    public void listDating(final String type, final int pageNo, final int pageSize) {
        try {
            FormRequest request = new FormRequest(Request.Method.POST,
                    "https://www.api.example/dating/list",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            parseResponse(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            onError(UserSession.getContext().getResources().getString(R.string.network_requests_error));
                        }
                    }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("pageNo", String.valueOf(pageNo));
                    params.put("pageSize", String.valueOf(pageSize));
                    params.put("type", type);
                    return params;
                }
            };

            // The initial timeout is 20000 ms, with the default retry count and backoff, so a
            // timed-out first attempt is retried once with a 40000 ms timeout.
            request.setRetryPolicy(new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            MyApplication.getInstance().getRequestQueue().add(request);
        } catch (Exception e) {
            onError(UserSession.getContext().getResources().getString(R.string.network_requests_error));
        }
    }
}
