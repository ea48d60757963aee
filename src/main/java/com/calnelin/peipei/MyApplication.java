/*
 * Sets up process-wide state when the app starts and hands out one shared Volley request queue.
 * onCreate stores the instance that getInstance returns, then initializes the user session and
 * Fresco image loading; getInstance returns null until onCreate has run. The queue is created on
 * the first call to getRequestQueue and reused for every later call.
 */
package com.calnelin.peipei;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.calnelin.peipei.util.UserSession;

import java.net.MalformedURLException;
import java.net.URL;

public class MyApplication extends Application {
    private static MyApplication instance;
    private RequestQueue requestQueue;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        UserSession.init(this);
        Fresco.initialize(this);
    }

    /**
     * One Volley queue for every backend call. When the system property peipei.server is set
     * (e.g. http://127.0.0.1:8090), each request goes to that server with its path and query kept.
     */
    public synchronized RequestQueue getRequestQueue() {
        // The null check runs inside the synchronized method, so two threads asking at once still
        // get a single queue.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this, new HurlStack(new HurlStack.UrlRewriter() {
                @Override
                public String rewriteUrl(String originalUrl) {
                    // The property is read for every request rather than once, so setting or
                    // clearing it later affects the next request.
                    String server = System.getProperty("peipei.server");
                    if (server == null || server.isEmpty()) {
                        return originalUrl;
                    }
                    try {
                        // getFile keeps the path and query but drops the scheme, host, port and
                        // any fragment; "/x?y=1" is appended to the server string as it stands, so
                        // a server value ending in a slash yields a double slash.
                        return server + new URL(originalUrl).getFile();
                    } catch (MalformedURLException e) {
                        // A URL that cannot be parsed is sent unchanged instead of failing the
                        // request.
                        return originalUrl;
                    }
                }
            }));
        }
        return requestQueue;
    }
}
