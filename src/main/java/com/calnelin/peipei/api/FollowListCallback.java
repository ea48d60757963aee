package com.calnelin.peipei.api;

import com.google.gson.reflect.TypeToken;
import com.calnelin.peipei.api.base.ApiResultHandler;
import com.calnelin.peipei.api.base.ListCall;
import com.calnelin.peipei.model.Follow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/***
 * One page of the users the signed-in user liked (love/add), newest first
 */
public class FollowListCallback extends ApiResultHandler<List<Follow>> {

    public void request(int pageNo, int pageSize) {
        Map<String, String> params = new HashMap<>();
        params.put("pageNo", String.valueOf(pageNo));
        params.put("pageSize", String.valueOf(pageSize));
        ListCall.post("https://www.api.dating.example/love/list", params,
                new TypeToken<List<Follow>>(){}.getType(), this);
    }
}
