package com.calvoro.driver.iambob;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import backend.BackendServer;
import com.android.volley.RequestQueue;
import com.calvoro.driver.iambob.app.AppController;
import com.calvoro.driver.iambob.app.UrlConfig;
import com.calvoro.driver.iambob.utility.MyUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * The backend stand-in for the tests: a fresh one for each test, always on the same port of
 * 127.0.0.1 (app classes copy UrlConfig's fields into their own statics once), with every
 * endpoint field of UrlConfig pointed at it.
 */
public final class TestBackend {

    private static BackendServer server;
    private static int port;

    private TestBackend() {
    }

    public static BackendServer start() throws Exception {
        if (server != null) {
            server.stop();
        }
        server = new BackendServer();
        port = server.start(port == 0 ? portBelowEphemeralRange() : port);
        for (Field field : UrlConfig.class.getFields()) {
            if (field.getType() == String.class && !Modifier.isFinal(field.getModifiers())) {
                String value = (String) field.get(null);
                int rider = value.indexOf("/backend/rider/");
                if (rider >= 0) {
                    field.set(null, server.baseUrl() + value.substring(rider + "/backend/rider/".length()));
                }
            }
        }
        return server;
    }

    /**
     * A free port below the ephemeral range (32768 up), so that no other process's bind(0) or
     * outgoing connection takes it while the server is stopped between two tests.
     */
    private static int portBelowEphemeralRange() {
        for (int p = 20000 + new Random().nextInt(12000); ; p = 20000 + (p - 19999) % 12000) {
            try (ServerSocket probe = new ServerSocket(p, 1, InetAddress.getLoopbackAddress())) {
                return p;
            } catch (IOException taken) {
                // try the next one
            }
        }
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** A driver as another phone makes one: registered, not yet approved. */
    public static void registeredDriver(String phone) throws IOException {
        call("driver_registration.php?fname=Ravi&lname=ravi@example.com&phone=" + phone);
    }

    /** A driver as another phone and the office make one: registered and approved. */
    public static void approvedDriver(String phone) throws IOException {
        registeredDriver(phone);
        server.approveDriver(phone);
    }

    /** An approved driver signed in on this phone, as OtpActivity leaves it. */
    public static long signedIn(String phone) throws IOException {
        approvedDriver(phone);
        long id = Long.parseLong(server.driver(phone).get("id"));
        Context context = RuntimeEnvironment.getApplication();
        MyUtils.set_String_sharedPreference_value(context, "driver_phone_number", phone);
        MyUtils.set_Long_sharedPreference_value(context, "driver_id", id);
        MyUtils.set_String_sharedPreference_value(context, "driver_login_status", "1");
        return id;
    }

    /** The driver goes on duty (Active) as the home screen's switch would tell the backend. */
    public static void onDuty(String phone) throws IOException {
        call("update_driver_status.php?driver_status=Active&phone=" + phone);
    }

    /**
     * From now on, the URL of each backend call the app queues, and the same URL after "done "
     * once the app's listener has had its reply (so a test can wait for a reply that changes
     * nothing, or see that no call was made).
     */
    public static List<String> recordCalls() throws ReflectiveOperationException {
        Method queue = AppController.class.getDeclaredMethod("getRequestQueue");
        queue.setAccessible(true);
        List<String> calls = new CopyOnWriteArrayList<>();
        ((RequestQueue) queue.invoke(AppController.getInstance())).addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                calls.add(request.getUrl());
            } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                calls.add("done " + request.getUrl());
            }
        });
        return calls;
    }

    private static void call(String endpoint) throws IOException {
        try (InputStream in = new URL(server.baseUrl() + endpoint).openStream()) {
            in.readAllBytes();
        }
    }
}
