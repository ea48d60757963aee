package com.calnelin.peipei.api.base;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.calnelin.peipei.model.User;
import com.calnelin.peipei.util.UserSession;

import java.util.HashMap;
import java.util.Map;

/**
 * A Volley string request that posts its params as a form and carries the signed-in user's token,
 * by which the server knows the caller.
 */
public class FormRequest extends StringRequest {

    public FormRequest(int method, String url, Response.Listener<String> listener,
                       Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        User user = UserSession.getCurrentUser();
        if (user != null && user.token != null) {
            headers.put("token", user.token);
        }
        return headers;
    }
}
