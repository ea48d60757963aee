/*
 * Sends a POST with no form fields to the activation endpoint and returns at once; neither Volley
 * callback acts on the reply, so the caller gets no result or error back.
 */
package com.calnelin.peipei.api;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calnelin.peipei.MyApplication;
import com.calnelin.peipei.api.base.FormRequest;

/***
 * Request Api to add an activation
 */
public class ActivationRequest {

    /***
     * 新建激活
     */
    public void addActivation() {

        try {
            // The three-argument constructor is used without a getParams or body override, so
            // nothing is sent but the bare POST.
            FormRequest request = new FormRequest(Request.Method.POST, "https://www.api.dating.example/activation/add",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }
                    });

            MyApplication.getInstance().getRequestQueue().add(request);

        } catch (Exception e) {
            // Only failures while building or queueing the request land here; network errors go to
            // the empty error listener.
            e.printStackTrace();
        }
    }
}
