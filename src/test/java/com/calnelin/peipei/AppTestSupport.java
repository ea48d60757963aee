package com.calnelin.peipei;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import com.calnelin.peipei.api.WechatLoginRequest;
import com.calnelin.peipei.model.User;
import com.calnelin.peipei.style.drawer.activity.MainNavigationActivity;
import com.calnelin.peipei.util.UserSession;
import com.yuntongxun.ecsdk.ECMessage;
import com.yuntongxun.ecsdk.OnChatReceiveListener;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import java.util.concurrent.CopyOnWriteArrayList;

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

    /** The app's start for the signed-in user: the launcher activity, resumed and visible. */
    public static MainNavigationActivity openMain() {
        return Robolectric.buildActivity(MainNavigationActivity.class).setup().get();
    }

    /** A drawer item chosen as a tap on it does, with the drawer open. */
    public static void select(MainNavigationActivity main, int itemId) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(itemId, 0);
        settle(drawer);
    }

    /** Lets the drawer's slide finish (Robolectric draws no frames). */
    public static void settle(DrawerLayout drawer) {
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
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

    /** A receive listener of another IM client that keeps the messages it gets live. */
    public static OnChatReceiveListener receiveInto(final List<ECMessage> received) {
        return (OnChatReceiveListener) Proxy.newProxyInstance(OnChatReceiveListener.class.getClassLoader(),
                new Class<?>[]{OnChatReceiveListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("OnReceivedMessage")) received.add((ECMessage) args[0]);
                    return method.getReturnType() == int.class ? 0 : null;
                });
    }

    /** What a call handed its caller: await value() or error(). */
    public static final class Answer<T> {
        private T value;
        private String error;
        private boolean done;

        public void ok(T value) {
            this.value = value;
            done = true;
        }

        public void fail(String error) {
            this.error = error;
            done = true;
        }

        public T value() {
            await(() -> done);
            if (error != null) {
                throw new AssertionError("onError: " + error);
            }
            return value;
        }

        public String error() {
            await(() -> done);
            if (error == null) {
                throw new AssertionError("onSuccess: " + value);
            }
            return error;
        }
    }

    /**
     * A server in place of the backend that answers every request with this reply and keeps each
     * request as "path token body"; peipei.server points at it until startServer() is called.
     */
    public static List<String> answerAll(final String reply) throws Exception {
        final List<String> requests = new CopyOnWriteArrayList<>();
        HttpServer recorder = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        recorder.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("token") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        recorder.start();
        System.setProperty("peipei.server", "http://127.0.0.1:" + recorder.getAddress().getPort());
        return requests;
    }

    private AppTestSupport() {
    }
}
