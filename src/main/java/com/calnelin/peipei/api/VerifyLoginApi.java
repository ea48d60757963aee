/*
 * Calls the login verification endpoint and returns the User the server sends back. verifyLogin
 * adds no form fields of its own. parseResponse maps the data object of a code 200 reply to a User
 * for onSuccess. A non-200 code, a parse failure or a network failure is passed to onError.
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
import com.calnelin.peipei.model.User;
import com.calnelin.peipei.util.UserSession;

public class VerifyLoginApi extends ApiResultHandler<User> {
    private void parseResponse(String response) {
        try {
            JsonObject responseJson = new JsonParser().parse(response).getAsJsonObject();
            if (responseJson.get("code").getAsInt() != 200) {
                onError(responseJson.get("msg").getAsString());
                return;
            }

            // getAsJsonObject casts data, so a data value that is an array, a string or JSON null
            // throws and becomes parser_error. A missing data key instead gives onSuccess a null
            // User.
            User user = new Gson().fromJson(responseJson.getAsJsonObject("data"), User.class);
            onSuccess(user);
        } catch (Exception e) {
            e.printStackTrace();
            onError(UserSession.getContext().getResources().getString(R.string.parser_error));
        }
    }

    public void verifyLogin() {
        try {
            FormRequest request = new FormRequest(Request.Method.POST,
                    "https://www.api.example/users/verify_login",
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

            // This call uses a 5000 ms initial timeout instead of 20000 ms. With the one default
            // retry at 10000 ms, the error listener fires after about 15 seconds.
            request.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            MyApplication.getInstance().getRequestQueue().add(request);
        } catch (Exception e) {
            onError(UserSession.getContext().getResources().getString(R.string.network_requests_error));
        }
    }
}
