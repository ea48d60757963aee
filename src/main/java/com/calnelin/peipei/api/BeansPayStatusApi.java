/*
 * Asks the server whether a beans coin order has been paid, using a query endpoint chosen by
 * payment channel. queryPayStatus picks the URL from payType, posts the order number as a form
 * field and routes the body to parseResponse. parseResponse maps data to a BeansCoinPayStatus for
 * onSuccess. A server message, a parse error or a network error is reported through onError
 * instead.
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
import com.calnelin.peipei.model.BeansCoinPayStatus;
import com.calnelin.peipei.util.UserSession;

import java.util.HashMap;
import java.util.Map;

public class BeansPayStatusApi extends ApiResultHandler<BeansCoinPayStatus> {
    /**
     * A reply such as code 500 with msg text ends the parse at the check below and passes that
     * text straight to onError.
     */
    private void parseResponse(String response) {
        try {
            JsonObject responseJson = new JsonParser().parse(response).getAsJsonObject();
            if (responseJson.get("code").getAsInt() != 200) {
                onError(responseJson.get("msg").getAsString());
                return;
            }

            // A missing or null data field gives onSuccess a null status. A data value of the
            // wrong shape throws and is reported as parser_error.
            BeansCoinPayStatus coinStatus = new Gson().fromJson(responseJson.get("data"), BeansCoinPayStatus.class);
            onSuccess(coinStatus);
        } catch (Exception e) {
            e.printStackTrace();
            onError(UserSession.getContext().getResources().getString(R.string.parser_error));
        }
    }

    /**
     * Matching on payType is exact and case-sensitive: only "alipay" and "wxpay" select their
     * endpoints. A null payType throws inside the try and is reported as a network error.
     */
    public void queryPayStatus(String orderSn, String payType) {
        try {
            String requestUrl = "";

            // the query endpoint depends on the payment channel
            if (payType.equals("alipay")) {
                requestUrl = "https://www.api.example/beans/order/alipay/query";
            } else if (payType.equals("wxpay")) {
                requestUrl = "https://www.api.example/beans/order/wxpay/query";
            }

            FormRequest request = new FormRequest(Request.Method.POST,
                    requestUrl,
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
                    // orderSn has no final modifier and compiles here only because it is never
                    // reassigned in this method. Reassigning it would break the anonymous
                    // getParams override's capture of it.
                    params.put("orderSn", orderSn);
                    return params;
                }
            };

            // No retry policy is set here, so this request keeps whatever policy FormRequest or
            // Volley gives it, rather than the 20000 ms used by the order-creation calls.
            MyApplication.getInstance().getRequestQueue().add(request);
        } catch (Exception e) {
            onError(UserSession.getContext().getResources().getString(R.string.network_requests_error));
        }
    }
}
