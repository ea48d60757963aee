/*
 * Sends a WeChat code to the server's login endpoint and turns the reply into a User.
 * loginWithWechat queues a form POST carrying the code, and parseLoginResponse maps the data
 * object of a 200 reply to User for onSuccess. Other codes pass the server's msg to onError, and
 * unreadable replies or network failures pass localized error strings.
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
import com.calnelin.peipei.model.User;
import com.calnelin.peipei.util.UserSession;

import java.util.HashMap;
import java.util.Map;

/***
 * Wechat Login Request
 * Login with wechat authorize code
 */
public class WechatLoginRequest extends ApiResultHandler<User>{

    private void parseLoginResponse(String response){
        try{
            JsonObject jo = (new JsonParser()).parse(response).getAsJsonObject();
            // A missing code field makes get return null and getAsInt throw, which ends in
            // parser_error.
            int code = jo.get("code").getAsInt();

            if (code != 200){ //用户登录失败
                onError(jo.get("msg").getAsString());
            }else{
                // getAsJsonObject casts data, so a data value that is JSON null or not an object
                // throws and takes the parser_error path, while a missing data field yields a null
                // User.
                User user = (new Gson()).fromJson(jo.getAsJsonObject("data"), User.class);
                onSuccess(user);
            }
        }catch (Exception e){
            e.printStackTrace();
            onError(UserSession.getContext().getResources().getString(R.string.parser_error));
        }
    }

    public void loginWithWechat(final String code){

        try {
            FormRequest request = new FormRequest(Request.Method.POST, "https://www.api.dating.example/users/login_wechat",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            parseLoginResponse(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            onError(UserSession.getContext().getResources().getString(R.string.network_requests_error));
                        }
                    }) {

                @Override
                protected Map<String, String> getParams() {

                    Map<String, String> params = new HashMap<>();

                    // The code is sent as given, without a null or empty check.
                    params.put("code", code);

                    return params;
                }
            };

            // No retry policy is set here, so the request keeps its default one.
            MyApplication.getInstance().getRequestQueue().add(request);
        }catch (Exception e){
            onError(UserSession.getContext().getResources().getString(R.string.network_requests_error));
        }
    }

}
