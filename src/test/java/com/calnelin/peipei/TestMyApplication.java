package com.calnelin.peipei;

import com.facebook.soloader.SoLoader;

/**
 * Robolectric runs the app through this class: Fresco's native loader can't start on the JVM.
 * At each test's end its backend calls are cancelled, so that no late answer reaches the next test.
 */
public class TestMyApplication extends MyApplication {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        getRequestQueue().cancelAll(request -> true);
        getRequestQueue().stop();
        super.onTerminate();
    }
}
