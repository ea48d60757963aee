/*
 * Fetches the beans coin price list from the server and reports it through the inherited result
 * callbacks. fetchBeansCoinPrices queues a form POST and adds no parameters of its own. When the
 * body arrives, parseResponse turns it into a list of BeansCoinPrice and passes it to onSuccess. A
 * non-200 code, an unparsable body or a transport failure is passed to onError as a message
 * string.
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
import com.calnelin.peipei.model.BeansCoinPrice;
import com.calnelin.peipei.util.UserSession;

import java.util.List;

public class BeansCoinPriceApi extends ApiResultHandler<List<BeansCoinPrice>> {
    /**
     * Expects a JSON object with an integer code, a msg and a data array. Code 200 is the only
     * success value; for example, code 401 forwards the server's msg text unchanged to onError.
     */
    private void parseResponse(String response) {
        try {
            JsonObject responseJson = new JsonParser().parse(response).getAsJsonObject();
            if (responseJson.get("code").getAsInt() != 200) {
                onError(responseJson.get("msg").getAsString());
                return;
            }

            // The anonymous TypeToken keeps the List element type, so Gson builds BeansCoinPrice
            // objects rather than generic maps. If data is missing or null, Gson returns null, and
            // null is what reaches onSuccess.
            List<BeansCoinPrice> prices = new Gson().fromJson(
                    responseJson.get("data"),
                    new TypeToken<List<BeansCoinPrice>>(){}.getType());
            onSuccess(prices);
        } catch (Exception e) {
            e.printStackTrace();
            onError(UserSession.getContext().getResources().getString(R.string.parser_error));
        }
    }

    public void fetchBeansCoinPrices() {
        try {
            FormRequest request = new FormRequest(Request.Method.POST,
                    "https://www.api.example/beans_coin/price/list",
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
                    });

            // The initial timeout is 20000 ms, with Volley's default retry count and backoff
            // multiplier. One retry is made after a timeout, and it waits 40000 ms before the
            // error listener fires.
            request.setRetryPolicy(new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            MyApplication.getInstance().getRequestQueue().add(request);
        } catch (Exception e) {
            onError(UserSession.getContext().getResources().getString(R.string.network_requests_error));
        }
    }
}
