/*
 * Creates a beans purchase order on the server and hands back the payment details for it.
 * createBeansOrder posts bid and platform as form fields, and the response listener passes the raw
 * body to parseResponse. That method checks the code, maps data onto an OrderPay and calls
 * onSuccess. Server messages, parse failures and transport failures go to onError.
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
import com.calnelin.peipei.model.OrderPay;
import com.calnelin.peipei.util.UserSession;

import java.util.HashMap;
import java.util.Map;

public class BeansOrderCreateApi extends ApiResultHandler<OrderPay> {
    /**
     * Only code 200 counts as success. Any other code stops here and forwards msg, so an error
     * reply never reaches the OrderPay mapping.
     */
    private void parseResponse(String response) {
        try {
            JsonObject responseJson = new JsonParser().parse(response).getAsJsonObject();
            if (responseJson.get("code").getAsInt() != 200) {
                onError(responseJson.get("msg").getAsString());
                return;
            }

            // data is mapped as a single object. An array or a primitive there makes Gson throw,
            // which lands in the catch below as a parser error. A missing data field gives
            // onSuccess a null OrderPay.
            OrderPay orderPay = new Gson().fromJson(responseJson.get("data"), OrderPay.class);
            onSuccess(orderPay);
        } catch (Exception e) {
            e.printStackTrace();
            onError(UserSession.getContext().getResources().getString(R.string.parser_error));
        }
    }

    /**
     * bid and platform are final because the anonymous getParams override reads them after this
     * method has returned, when the request body is built.
     */
    public void createBeansOrder(final int bid, final String platform) {
        try {
            FormRequest request = new FormRequest(Request.Method.POST,
                    "https://www.api.example/beans/order/create",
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
                    // Numeric ids are sent as decimal text; for example, bid 12 becomes the field
                    // value "12".
                    params.put("bid", String.valueOf(bid));
                    params.put("platform", platform);
                    return params;
                }
            };

            // The initial timeout is 20000 ms, with default retries and backoff: 20000 ms for the
            // first attempt and 40000 ms for the retry, about 60 seconds in total before the error
            // listener reports a network failure. A retry after a timeout resends the POST, so the
            // server may see the same create request twice.
            request.setRetryPolicy(new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            MyApplication.getInstance().getRequestQueue().add(request);
        } catch (Exception e) {
            onError(UserSession.getContext().getResources().getString(R.string.network_requests_error));
        }
    }
}
