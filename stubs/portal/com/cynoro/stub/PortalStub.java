/*
 * Serves one HTTPS endpoint where the query field "app" picks the work: names starting with chat_
 * decode the form field "data" and go to chat, names ending in _login pass the form fields to
 * login, and any other name gets an HTML page built from the URI path. All three read and change
 * the single JSON tree loaded by start, and handle holds the instance lock around them, so
 * requests are applied one at a time. A JSON or runtime failure becomes a 400 answer carrying the
 * exception's text. start must run before the app's first request; later calls do nothing.
 */
package com.cynoro.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the club's portal server (https://portal.example), which can't be had here. It
 * starts with the companies, members and chat rooms of stubs/portal/portal.json and keeps every
 * change (messages, removals, push settings, linked social accounts) in memory. It answers the
 * app's logins (group_login, social_login, phone_login), the chat's requests (chat_*, each with
 * a Base64 JSON "data" payload) and serves plain member pages whose links open the app's screens.
 * It listens on 127.0.0.1:443; the test run maps portal.example to this machine (pom.xml, README).
 */
public class PortalStub {
    /**
     * A room member with status 1 or more may read the room (chat refuses status 0), but only this
     * status may send.
     */
    static final int STATUS_ACTIVE = 2;
    /**
     * Set only once the server is listening; a failure earlier in start leaves it null, so the
     * next call tries again.
     */
    private static PortalStub running;

    /**
     * The only store: logins, sent messages, removals and push settings are written straight into
     * this tree.
     */
    private final JSONObject data;

    PortalStub(JSONObject data) {
        this.data = data;
    }

    /** Starts the portal once per process, with the TLS key that the build made. */
    public static synchronized void start() throws Exception {
        // Repeated calls return here, so the JSON and the key are read once per process.
        if (running != null) {
            return;
        }
        String json = new String(Files.readAllBytes(Paths.get("stubs/portal/portal.json")), StandardCharsets.UTF_8);
        PortalStub portal = new PortalStub(new JSONObject(json));
        // Both portal.tls.password and portal.tls.keystore must be set; a missing password throws
        // NullPointerException here.
        char[] password = System.getProperty("portal.tls.password").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("portal.tls.keystore"))) {
            keys.load(in, password);
        }
        // Naming SunJSSE makes the key manager come from the JDK, whichever provider is listed
        // first.
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, password);
        // Inside Robolectric, Conscrypt is the first provider and the JDK's own engine fails there
        SSLContext tls = Security.getProvider("Conscrypt") != null ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
        // Null trust managers and random source make the context use its provider's defaults.
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        // The root context matches every path, so page requests such as /x/17/sec/qr also reach
        // handle.
        server.createContext("/", portal::handle);
        server.start();
        // Assigned last, so a half-started server is never taken as running.
        running = portal;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        String type = "application/json; charset=utf-8";
        try {
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            Map<String, String> params = form(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            // A request without "app" gives the text "null", which matches neither prefix nor
            // suffix and so gets a page.
            String app = String.valueOf(query.get("app"));
            // Login links social ids and chat adds messages and settings in the shared tree, so
            // requests must not interleave.
            synchronized (this) {
                if (app.startsWith("chat_")) {
                    // The MIME decoder skips line breaks inside the payload; a missing "data"
                    // field throws and is answered with 400.
                    answer = chat(app, new JSONObject(new String(Base64.getMimeDecoder().decode(params.get("data")), StandardCharsets.UTF_8))).toString().getBytes(StandardCharsets.UTF_8);
                } else if (app.endsWith("_login")) {
                    answer = login(app, params).toString().getBytes(StandardCharsets.UTF_8);
                } else {
                    type = "text/html; charset=utf-8";
                    // Splitting "/m/17/abc" gives ["", "m", "17", "abc"], so page reads the member
                    // number at index 2 and the secret at 3.
                    answer = page(app, exchange.getRequestURI().getPath().split("/")).getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (JSONException | RuntimeException e) {
            // No Content-Type is set on this path; the body is the exception's toString, e.g. the
            // message of a missing JSON key.
            answer = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(400, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
            return;
        }
        // The header must be set before sendResponseHeaders, which sends the headers.
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /**
     * group_login answers with the companies of the form's app_name; every other login looks up
     * one member of those companies, or by phone.
     */
    JSONObject login(String app, Map<String, String> params) throws JSONException {
        JSONArray companies = new JSONArray();
        List<String> companyIds = new ArrayList<>();
        for (JSONObject company : list(data, "companies")) {
            // Without app_name no company matches, so group_login answers NO_COMPANY and social
            // logins find no one.
            if (company.getString("app").equals(params.get("app_name"))) {
                companies.put(new JSONObject().put("title", company.getString("title")).put("id", company.getString("id")));
                companyIds.add(company.getString("id"));
            }
        }
        if (app.equals("group_login")) {
            // One company gives SINGLE_COMPANY with its title and id, two or more give MULTY with
            // the list, none gives NO_COMPANY with an empty array.
            if (companies.length() == 1) {
                return new JSONObject().put("apiMsg", "SINGLE_COMPANY").put("apiTitle", companies.getJSONObject(0).getString("title"))
                        .put("apiId", companyIds.get(0));
            }
            return new JSONObject().put("apiMsg", companies.length() > 1 ? "MULTY" : "NO_COMPANY").put("apiArr", companies);
        }
        // An absent social_member_id becomes the text "null", which is compared and later stored
        // as it is.
        String socialId = String.valueOf(params.get("social_member_id"));
        JSONObject found = null;
        for (JSONObject member : list(data, "members")) {
            // phone_login matches mobile and comp_id exactly, without the app_name check; other
            // logins need a member of one of app_name's companies with the same social id or,
            // ignoring case, the same email.
            if (app.equals("phone_login") ? member.getString("mobile").equals(params.get("mobile")) && member.getString("company").equals(params.get("comp_id"))
                    : companyIds.contains(member.getString("company"))
                    && (member.getString("social").equals(socialId) || member.getString("email").equalsIgnoreCase(String.valueOf(params.get("email"))))) {
                // The loop keeps going, so the last matching member in portal.json wins.
                found = member;
            }
        }
        if (found == null) {
            return new JSONObject().put("apiNum", "-1");
        }
        if (!found.getBoolean("active")) {
            return new JSONObject().put("apiNum", "-7");
        }
        // The social account is linked to the member for the next time
        found.put("social", socialId);
        return new JSONObject().put("apiNum", String.valueOf(found.getInt("num"))).put("apiSec", found.getString("sec"));
    }

    JSONObject chat(String app, JSONObject request) throws JSONException {
        // toString lets secure_num and company_id arrive as JSON numbers or strings alike.
        JSONObject member = member(request.getInt("member_id"), request.get("secure_num").toString());
        JSONObject room = null;
        for (JSONObject candidate : list(data, "rooms")) {
            if (candidate.getInt("id") == request.getInt("room_id") && candidate.getString("company").equals(request.get("company_id").toString())) {
                room = candidate;
            }
        }
        // Rights are keyed by the member's num as text; an unknown member, an unknown room or a
        // member the room doesn't list all get the defaults below.
        JSONObject rights = room == null || member == null ? null : room.getJSONObject("members").optJSONObject(member.get("num").toString());
        if (rights == null) {
            rights = new JSONObject().put("status", 0).put("moderator", false).put("push", false);
        }
        // Answered even without access, so a caller can learn its status; read_only_text is empty
        // when no room matched.
        if (app.equals("chat_member")) {
            return new JSONObject().put("is_moderator", rights.getBoolean("moderator")).put("status", rights.getInt("status"))
                    .put("content", room == null ? "" : room.getString("read_only_text"));
        }
        if (room == null || rights.getInt("status") < 1) {
            throw new IllegalArgumentException("no access to this room");
        }
        // Every request past this point must carry a "data" object, even chat_push_status.
        JSONObject asked = request.getJSONObject("data");
        // The list holds the stored message objects, so changing one changes the room, but adding
        // must go to the room's array.
        List<JSONObject> messages = list(room, "messages");
        switch (app) {
            case "chat_messages":
                return messages(messages, asked);
            case "chat_send":
                if (rights.getInt("status") != STATUS_ACTIVE) {
                    throw new IllegalArgumentException("read only");
                }
                JSONObject message = asked.getJSONObject("message");
                // The new id is the last message's id plus one, e.g. 41 gives 42, or 1 in an empty
                // room; the time is in the server's zone.
                JSONObject sent = new JSONObject().put("id", messages.isEmpty() ? 1 : messages.get(messages.size() - 1).getInt("id") + 1)
                        .put("date_added", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
                        .put("member_id", member.getInt("num")).put("message", message.getString("content"))
                        .put("images", message.getJSONArray("images")).put("is_removed", 0);
                // A message without "content" or "images" threw above, so nothing half-built is
                // stored.
                room.getJSONArray("messages").put(sent);
                return new JSONObject().put("id", sent.getInt("id")).put("date_added", sent.getString("date_added"));
            case "chat_push_on":
            case "chat_push_off":
                rights.put("push", app.equals("chat_push_on"));
                // Stores the rights under the member's num, so the setting lasts for later
                // requests.
                room.getJSONObject("members").put(member.get("num").toString(), rights);
                // fall through: the answer is the new setting
            case "chat_push_status":
                return new JSONObject().put("push", rights.getBoolean("push"));
            case "chat_remove":
            case "chat_recover":
                // Both removal and recovery need a moderator; the message only gets a flag, never
                // leaves the list.
                if (!rights.getBoolean("moderator")) {
                    throw new IllegalArgumentException("not a moderator");
                }
                for (JSONObject candidate : messages) {
                    if (candidate.getInt("id") == asked.getInt("id")) {
                        candidate.put("is_removed", app.equals("chat_remove") ? 1 : 0);
                        return new JSONObject().put("id", candidate.getInt("id")).put("is_removed", candidate.getInt("is_removed"));
                    }
                }
        }
        // Also reached by chat_remove or chat_recover when no message has the asked id.
        throw new IllegalArgumentException("unknown request " + app);
    }

    /**
     * The newest "limit" messages, or those before "id" ("direction": "beforeId"), or every one
     * from "min_date" on (a date has whole seconds, so that second's messages come again); oldest
     * first.
     */
    private JSONObject messages(List<JSONObject> messages, JSONObject asked) throws JSONException {
        int end = messages.size();
        int start = 0;
        if (asked.has("min_date")) {
            // The fixed-width date text sorts in time order; with messages at 10:00:00, 10:00:05
            // and 10:01:00 of one day and min_date 10:00:05, start stops at 1 and the last two
            // come back.
            while (start < end && messages.get(start).getString("date_added").compareTo(asked.getString("min_date")) < 0) {
                start++;
            }
        } else {
            if ("beforeId".equals(asked.optString("direction"))) {
                // Drops messages from the end while their id is at least the asked one; with ids 1
                // to 10, id 7 and limit 3, end becomes 6 and start 3, giving 4, 5 and 6.
                while (end > 0 && messages.get(end - 1).getInt("id") >= asked.getInt("id")) {
                    end--;
                }
            }
            // A limit larger than what is left gives start 0; "limit" is required here but ignored
            // after min_date.
            start = Math.max(0, end - asked.getInt("limit"));
        }
        JSONArray page = new JSONArray();
        for (JSONObject message : messages.subList(start, end)) {
            // Looked up without the secret, only for the name; a writer no longer in portal.json
            // gets an empty name.
            JSONObject writer = member(message.getInt("member_id"), null);
            // Copies the message so member_name is not written into the stored one.
            page.put(new JSONObject(message.toString()).put("member_name", writer == null ? "" : writer.getString("name")));
        }
        // For min_date, has_older is true when any message is older than that date.
        return new JSONObject().put("messages", page).put("has_older", start > 0);
    }

    /** A plain page of the portal: a member's home, card or QR page, joining, or the terms. */
    private String page(String app, String[] path) throws JSONException {
        StringBuilder html = new StringBuilder("<html><body dir=\"rtl\">");
        // A member page needs at least four path parts and the right secret; a number part that
        // isn't an integer throws and gives 400.
        JSONObject member = path.length > 3 ? member(Integer.parseInt(path[2]), path[3]) : null;
        if (member == null) {
            html.append(app.equals("join") ? "<h1>הצטרפות למועדון</h1>" : app.equals("app_terms") ? "<h1>תנאי השימוש</h1>" : "<h1>פורטל המועדון</h1>");
        } else if (path.length > 4) {
            // A fifth path part "qr" gives the QR heading, any other the member card.
            html.append("<h1>").append(path[4].equals("qr") ? "QR" : "כרטיס חבר").append(" ").append(member.getInt("num")).append("</h1>");
        } else {
            html.append("<h1>שלום ").append(member.getString("name")).append("</h1>");
            for (JSONObject room : list(data, "rooms")) {
                // Lists each room the member appears in, whatever the status there, even 0.
                if (room.getJSONObject("members").has(member.get("num").toString())) {
                    // The link carries the member's number and secret and the room's company, id
                    // and module.
                    html.append("<p><a href=\"/?app=chat&member_id=").append(member.getInt("num")).append("&member_sec=").append(member.getString("sec"))
                            .append("&company_id=").append(room.getString("company")).append("&room_id=").append(room.getInt("id"))
                            .append("&room_module=").append(room.getInt("module")).append("\">").append(room.getString("title")).append("</a></p>");
                }
            }
            html.append("<p><a href=\"/?app=fuel_calculator\">מחשבון דלק</a></p><p><a href=\"/?app=car_accident\">דיווח תאונה</a></p>");
        }
        return html.append("</body></html>").toString();
    }

    private JSONObject member(int num, String sec) throws JSONException {
        for (JSONObject member : list(data, "members")) {
            // A null secret skips the check; the first matching member is returned, unlike login,
            // which keeps the last.
            if (member.getInt("num") == num && (sec == null || member.getString("sec").equals(sec))) {
                return member;
            }
        }
        return null;
    }

    private static List<JSONObject> list(JSONObject owner, String key) throws JSONException {
        // A missing key or an element that isn't an object throws JSONException.
        JSONArray array = owner.getJSONArray(key);
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private static Map<String, String> form(String text) throws IOException {
        Map<String, String> fields = new HashMap<>();
        // A null query or body gives an empty map; pairs without a name or an '=' are skipped and
        // a repeated name keeps the last value.
        for (String pair : text == null ? new String[0] : text.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                // URLDecoder turns '+' into a space, so a Base64 "data" value must arrive
                // percent-encoded.
                fields.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return fields;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Stops at the stream's end (-1); a read into a non-empty buffer does not give 0 before
        // that.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
