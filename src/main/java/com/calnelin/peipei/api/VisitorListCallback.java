package com.calnelin.peipei.api;

import com.google.gson.reflect.TypeToken;
import com.calnelin.peipei.api.base.ApiResultHandler;
import com.calnelin.peipei.api.base.ListCall;
import com.calnelin.peipei.model.Visitors;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/***
 * One page of the users who visited the signed-in user, newest first
 */
public class VisitorListCallback extends ApiResultHandler<List<Visitors>> {

    public void request(int pageNo, int pageSize) {
        Map<String, String> params = new HashMap<>();
        params.put("pageNo", String.valueOf(pageNo));
        params.put("pageSize", String.valueOf(pageSize));
        ListCall.post("https://www.api.dating.example/visitors/list", params,
                new TypeToken<List<Visitors>>(){}.getType(), this);
    }
}
