/*
 * Loads one page of the app catalogue. fetchAppList queues a POST whose form fields carry the page
 * number and size; parseResponse then turns a 200 reply's data array into a List of AppList
 * through a Gson TypeToken and passes it to onSuccess. Server-reported failures pass msg to
 * onError, while unreadable replies and network failures pass localized parser or network error
 * strings.
 */
package com.calnelin.peipei.api;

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
import com.calnelin.peipei.model.AppList;
import com.calnelin.peipei.util.UserSession;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/***
 * The request used to fetch all apps
 */
public class AppListRequest extends ApiResultHandler<List<AppList>>{

    private void parseResponse(String response){
        try {
            JsonObject jo = (new JsonParser()).parse(response).getAsJsonObject();

            int code = jo.get("code").getAsInt();
            if (code != 200) {
                onError(jo.get("msg").getAsString());
            } else {
                // The anonymous TypeToken subclass keeps the generic element type at runtime,
                // which a plain List.class would lose; Gson would then build maps instead of
                // AppList objects.
                Type listType = new TypeToken<List<AppList>>(){}.getType();
                // An empty data array yields an empty list; a missing data field yields null.
                List<AppList> appLists = (new Gson()).fromJson(jo.get("data"), listType);
                onSuccess(appLists);
            }

        } catch (Exception e) {
            e.printStackTrace();

            onError(UserSession.getContext().getResources().getString(R.string.parser_error));
        }
    }

    /**
     * No paging defaults or bounds are applied; both values go to the server as given, e.g. pageNo
     * 2 and pageSize 20 become the strings "2" and "20".
     */
    public void fetchAppList(final int pageNo, final int pageSize){
        try {

            FormRequest request = new FormRequest(Request.Method.POST, "https://www.api.dating.example/app_list/get_app_list",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            parseResponse(response);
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

                    params.put("pageNo", String.valueOf(pageNo));
                    params.put("pageSize", String.valueOf(pageSize));

                    return params;
                }
            };

            // No retry policy is set, so this request keeps its default timeout rather than the
            // 20000 ms used by the download request.
            MyApplication.getInstance().getRequestQueue().add(request);
        } catch (Exception e) {
            onError(UserSession.getContext().getResources().getString(R.string.network_requests_error));
        }
    }
}
