package com.calnelin.peipei;

import com.facebook.soloader.SoLoader;

/**
 * Robolectric runs the app through this class: Fresco's native loader can't start on the JVM.
 */
public class TestMyApplication extends MyApplication {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
