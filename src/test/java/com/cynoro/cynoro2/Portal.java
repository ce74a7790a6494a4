package com.cynoro.cynoro2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.util.Base64;

import com.cynoro.stub.PortalStub;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Test helper: the stub portal, its answers on the main looper, posts of another member, and the host. */
public final class Portal {

    public static void start() throws Exception {
        PortalStub.start();
    }

    /** Runs the main looper, where Volley delivers the portal's answers, until the condition holds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("the portal's answer did not come", condition.call());
    }

    /** FileProvider keeps the roots of the first test's folders for the process; each test has its own. */
    public static void forgetFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Posts a chat request of room 7 as another member would, and returns the answer. */
    public static JSONObject chat(String app, int member, int sec, JSONObject data) throws Exception {
        JSONObject request = new JSONObject().put("member_id", member).put("secure_num", sec)
                .put("company_id", 11).put("room_module", 3).put("room_id", 7).put("data", data);
        String form = "data=" + URLEncoder.encode(Base64.encodeToString(request.toString().getBytes(StandardCharsets.UTF_8), Base64.DEFAULT), "UTF-8");
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://portal.example/?app=" + app).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            for (int b; (b = in.read()) >= 0; ) {
                answer.write(b);
            }
        }
        return new JSONObject(answer.toString("UTF-8"));
    }
}
