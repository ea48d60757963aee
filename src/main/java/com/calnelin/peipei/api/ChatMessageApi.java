/*
 * Posts a chat message event for a user to the server without reporting back. sendChatMessage
 * sends uid, scount and mtype as form fields and returns at once. Unlike the other API classes,
 * this one has no result handler, so callers learn nothing about success or failure.
 */
package com.calnelin.peipei.api;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calnelin.peipei.MyApplication;
import com.calnelin.peipei.api.base.FormRequest;

import java.util.HashMap;
import java.util.Map;

public class ChatMessageApi {
    // Fire-and-forget: the response and any error are ignored.
    public void sendChatMessage(final int uid, final int scount, final int mtype) {
        try {
            FormRequest request = new FormRequest(Request.Method.POST,
                    "https://www.api.example/chat/msg",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) { }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) { }
                    }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("uid", String.valueOf(uid));
                    params.put("scount", String.valueOf(scount));
                    params.put("mtype", String.valueOf(mtype));
                    return params;
                }
            };

            // The initial timeout is 20000 ms, with default retries. If the first attempt times
            // out after the server has already received it, the resent POST can deliver the same
            // message twice.
            request.setRetryPolicy(new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            MyApplication.getInstance().getRequestQueue().add(request);
        } catch (Exception e) { e.printStackTrace(); }
    }
}
