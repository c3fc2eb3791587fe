package com.drarirex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the company's web service: the four calls of the app (POST, JSON body, JSON
 * answer) at the address of the string ws_url on this machine. It holds users, their companies
 * and each company's queued messages, read from stubs/webservice.json, and answers from what it
 * holds and what was sent.
 */
public class WebServiceStub {

    private final HttpServer server;
    private final JSONObject data;
    /** token -> {tokensecret, ciaid} of each token pair issued */
    private final Map<String, String[]> tokens = new ConcurrentHashMap<>();
    /** idnumber -> failyn of each message reported */
    public final Map<Long, Boolean> reported = new ConcurrentHashMap<>();

    public WebServiceStub(String wsUrl) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/webservice.json")), StandardCharsets.UTF_8));
        URI uri = URI.create(wsUrl);
        server = HttpServer.create(new InetSocketAddress("localhost", uri.getPort()), 0);
        server.createContext(uri.getPath(), this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** the service forgets every token it issued */
    public void revokeTokens() {
        tokens.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
        JSONObject answer = null;
        try {
            answer = answer(call, new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // a body that is not JSON, or lacks a field: 400
        }
        byte[] bytes = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 400 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(String call, JSONObject body) throws Exception {
        switch (call) {
            case "login.json": {
                JSONObject user = user(body);
                if (user == null) {
                    return refused("activeyn", false, "Invalid domain, user name or password.");
                }
                JSONArray cialist = new JSONArray();
                JSONArray ciaids = user.getJSONArray("cialist");
                for (int i = 0; i < ciaids.length(); i++) {
                    cialist.put(new JSONObject().put("ciaid", ciaids.getString(i)));
                }
                return new JSONObject().put("activeyn", true).put("cialist", cialist);
            }
            case "loginsync2.json": {
                JSONObject user = user(body);
                if (user == null || !user.getJSONArray("cialist").toString().contains(JSONObject.quote(body.optString("ciaid")))) {
                    return refused("activeyn", false, "Invalid user or company.");
                }
                String token = UUID.randomUUID().toString();
                String secret = UUID.randomUUID().toString();
                tokens.put(token, new String[]{secret, body.getString("ciaid")});
                return new JSONObject().put("activeyn", true).put("token", token).put("tokensecret", secret);
            }
            case "GetMessages.json": {
                if (!validToken(body)) {
                    return refused("validtoken", "0", "Token invalid.");
                }
                JSONArray messagelist = new JSONArray();
                JSONArray queued = data.getJSONObject("messages").optJSONArray(body.getString("ciaid"));
                for (int i = 0; queued != null && i < queued.length(); i++) {
                    if (!reported.containsKey(queued.getJSONObject(i).getLong("idnumber"))) {
                        messagelist.put(queued.getJSONObject(i));
                    }
                }
                return new JSONObject().put("validtoken", "1").put("messagelist", messagelist);
            }
            case "UpdateMessage.json": {
                if (!validToken(body)) {
                    return refused("validtoken", "0", "Token invalid.");
                }
                long idnumber = body.getLong("idnumber");
                JSONArray queued = data.getJSONObject("messages").optJSONArray(body.getString("ciaid"));
                for (int i = 0; queued != null && i < queued.length(); i++) {
                    if (queued.getJSONObject(i).getLong("idnumber") == idnumber) {
                        reported.put(idnumber, body.getBoolean("failyn"));
                        return new JSONObject().put("validtoken", "1");
                    }
                }
                return refused("validtoken", "0", "Message " + idnumber + " not found.");
            }
            default:
                return null;
        }
    }

    /** the active user whose domain, user name and password match */
    private JSONObject user(JSONObject body) throws Exception {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getBoolean("active") && user.getString("domain").equals(body.optString("domain"))
                    && user.getString("username").equals(body.optString("username"))
                    && user.getString("password").equals(body.optString("password"))) {
                return user;
            }
        }
        return null;
    }

    private boolean validToken(JSONObject body) {
        String[] pair = tokens.get(body.optString("token"));
        return pair != null && pair[0].equals(body.optString("tokensecret")) && pair[1].equals(body.optString("ciaid"));
    }

    private static JSONObject refused(String key, Object value, String message) throws Exception {
        return new JSONObject().put(key, value).put("message", message);
    }
}
