package com.calnelin.peipei.api;

import com.google.gson.reflect.TypeToken;
import com.calnelin.peipei.api.base.ApiResultHandler;
import com.calnelin.peipei.api.base.ListCall;
import com.calnelin.peipei.model.User;

import java.util.HashMap;
import java.util.List;

/***
 * The next batch of users to meet, other than the signed-in user
 */
public class UserListCallback extends ApiResultHandler<List<User>> {

    public void request() {
        ListCall.post("https://www.api.dating.example/users/list", new HashMap<String, String>(),
                new TypeToken<List<User>>(){}.getType(), this);
    }
}
