package com.calnelin.peipei;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calnelin.peipei.api.WechatLoginRequest;
import com.calnelin.peipei.model.User;
import com.calnelin.peipei.util.UserSession;

import java.util.concurrent.Callable;

import stub.backend.BackendStub;

/**
 * The backend stand-in for the tests (one per test JVM, on a free loopback port, set as the
 * peipei.server setting), sign-in through it, and waiting for answers on the main looper.
 */
public final class AppTestSupport {
    private static BackendStub server;

    public static synchronized String startServer() {
        if (server == null) {
            server = BackendStub.start(0);
        }
        System.setProperty("peipei.server", server.url());
        return server.url();
    }

    /** Signs in through the WeChat login stand-in and keeps the user as the app does. */
    public static User signIn(String code) {
        startServer();
        final User[] result = new User[1];
        new WechatLoginRequest() {
            @Override
            public void onSuccess(User user) {
                result[0] = user;
            }

            @Override
            public void onError(String description) {
                fail(description);
            }
        }.loginWithWechat(code);
        await(() -> result[0] != null);
        assertNotNull(result[0].token);
        UserSession.setCurrentUser(result[0]);
        return result[0];
    }

    /** Runs the main looper until the condition holds, up to 10 s. */
    public static void await(Callable<Boolean> condition) {
        long deadline = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > deadline) {
                    fail("timed out");
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private AppTestSupport() {
    }
}
