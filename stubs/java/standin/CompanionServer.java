// Stand-in for the online 小白 service, a server that commands this device and answers with a
// model; it is not rebuilt. A plain in-memory server on 127.0.0.1 with just what the app's code
// calls: login, the device token and its page, remote commands, the private-inbox relay and
// model replies computed from what it received. See README, "Stand-ins" and "Protocol".
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs an HTTP server on a random loopback port and keeps every account, session, queued command,
 * inbox message and reply in memory, with handle serializing all requests through one lock. A page
 * login creates the account on first use of a name and sets a session cookie; cookie calls read or
 * renew the device token, queue read, next or previous commands, and post inbox replies. Calls
 * under /api/device/ are matched by Bearer token instead: the device takes each undelivered
 * command once and reports its result, stores the latest message per channel (an automatic one
 * also queues an echo reply), and collects each waiting reply for that channel once. The reply
 * call echoes the persona, style and last message back. Command and reply ids share one serial
 * counter.
 */
public final class CompanionServer {
    private static final SecureRandom RANDOM = new SecureRandom();
    private final HttpServer server;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> sessions = new LinkedHashMap<>();
    private int serial;

    /** One account: its device token, queued commands, and the private inbox it relays. */
    public static final class Account {
        final String name, password;
        String token = secret();
        final Map<String, JSONObject> commands = new LinkedHashMap<>();
        final Map<String, JSONObject> inbox = new LinkedHashMap<>();
        final Map<String, JSONObject> replies = new LinkedHashMap<>();
        final List<JSONObject> modelRequests = new ArrayList<>();

        Account(String name, String password) { this.name = name; this.password = password; }
    }

    public CompanionServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String origin() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private static String secret() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath(), method = exchange.getRequestMethod();
            JSONObject body = "POST".equals(method) ? read(exchange.getRequestBody()) : new JSONObject();
            if ("/".equals(path)) { send(exchange, 200, "text/html", PAGE); return; }
            if ("/api/login".equals(path)) { login(exchange, body); return; }
            if (path.startsWith("/api/device/")) {
                Account device = byToken(exchange.getRequestHeaders().getFirst("Authorization"));
                if (device == null) { json(exchange, 401, detail("设备未绑定")); return; }
                device(exchange, device, path.substring("/api/device/".length()), body);
                return;
            }
            Account account = sessions.get(cookie(exchange.getRequestHeaders().getFirst("Cookie")));
            if (account == null) { json(exchange, 401, detail("请先登录")); return; }
            account(exchange, account, path, body);
        } catch (JSONException | RuntimeException bad) {
            json(exchange, 400, detail("请求无效"));
        }
    }

    private void login(HttpExchange exchange, JSONObject body) throws IOException, JSONException {
        String name = body.optString("name").trim(), password = body.optString("password");
        Account account = accounts.computeIfAbsent(name, key -> new Account(key, password));
        if (name.isEmpty() || !account.password.equals(password)) {
            json(exchange, 401, detail("账号或密码不对"));
            return;
        }
        String session = secret();
        sessions.put(session, account);
        exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/; HttpOnly");
        json(exchange, 200, new JSONObject().put("name", name));
    }

    /** Calls the page makes with the login cookie. */
    private void account(HttpExchange exchange, Account account, String path, JSONObject body)
            throws IOException, JSONException {
        switch (path) {
            case "/api/chat":
                json(exchange, 200, new JSONObject().put("reply", chatReply(body.optString("text"),
                        body.optString("context"), body.optString("mode"))));
                return;
            case "/api/device/token":
            case "/api/token":
                json(exchange, 200, new JSONObject().put("token", account.token));
                return;
            case "/api/token/forget":
                account.token = secret();
                json(exchange, 200, new JSONObject().put("token", account.token));
                return;
            case "/api/commands":
                if ("POST".equals(exchange.getRequestMethod())) {
                    String action = body.optString("action");
                    if (!action.matches("read|next|previous")) { json(exchange, 400, detail("不支持的动作")); return; }
                    String id = "c" + (++serial);
                    account.commands.put(id, new JSONObject().put("id", id).put("action", action));
                    json(exchange, 200, new JSONObject().put("id", id));
                } else json(exchange, 200, new JSONObject().put("commands", new JSONArray(account.commands.values())));
                return;
            case "/api/inbox":
                json(exchange, 200, new JSONObject().put("messages", new JSONArray(account.inbox.values()))
                        .put("replies", new JSONArray(account.replies.values())));
                return;
            case "/api/inbox/reply":
                queueReply(account, body.getString("channel"), body.getString("messageId"), body.getString("text"), false);
                json(exchange, 200, new JSONObject());
                return;
            default:
                json(exchange, 404, detail("没有这个接口"));
        }
    }

    /** Calls the device makes with its Bearer token. */
    private void device(HttpExchange exchange, Account account, String path, JSONObject body)
            throws IOException, JSONException {
        if ("command".equals(path)) {
            for (JSONObject command : account.commands.values())
                if (!command.has("delivered")) {
                    command.put("delivered", true);
                    json(exchange, 200, new JSONObject().put("id", command.getString("id")).put("action", command.getString("action")));
                    return;
                }
            send(exchange, 204, null, null);
        } else if (path.startsWith("command/") && account.commands.containsKey(path.substring(8))) {
            account.commands.get(path.substring(8)).put("result", body.optString("result")).put("detail", body.optString("detail"));
            send(exchange, 204, null, null);
        } else if ("inbox".equals(path)) {
            String channel = body.getString("channel");
            JSONObject message = body.optJSONObject("message");
            if (message != null) {
                account.inbox.put(channel, message.put("channel", channel));
                if (message.optBoolean("automatic"))
                    queueReply(account, channel, message.getString("id"), "小白已收到：" + message.getString("text"), true);
            }
            JSONArray waiting = new JSONArray();
            for (JSONObject reply : account.replies.values())
                if (channel.equals(reply.getString("channel")) && !reply.has("handed")) {
                    reply.put("handed", true);
                    waiting.put(new JSONObject(reply.toString()));
                }
            json(exchange, 200, new JSONObject().put("replies", waiting));
        } else if (path.startsWith("inbox/replies/") && account.replies.containsKey(path.substring(14))) {
            account.replies.get(path.substring(14)).put("result", body.optString("result"));
            send(exchange, 204, null, null);
        } else if ("reply".equals(path)) {
            account.modelRequests.add(body);
            JSONArray messages = body.getJSONArray("messages");
            json(exchange, 200, new JSONObject().put("reply", body.optString("persona") + "（" + body.optString("style")
                    + "）回复「" + messages.getString(messages.length() - 1) + "」"));
        } else json(exchange, 404, detail("没有这个接口"));
    }

    private void queueReply(Account account, String channel, String messageId, String text, boolean automatic)
            throws JSONException {
        String id = "r" + (++serial);
        account.replies.put(id, new JSONObject().put("id", id).put("channel", channel)
                .put("messageId", messageId).put("text", text).put("automatic", automatic));
    }

    /** A plain reply computed from what the app sent: no model stands behind it. */
    static String chatReply(String text, String context, String mode) {
        String seen = context.length() > 40 ? context.substring(0, 40) + "…" : context;
        return "（" + mode + "）关于「" + text + "」" + (seen.isEmpty() ? "" : "：页面写着「" + seen + "」");
    }

    private Account byToken(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) return null;
        for (Account account : accounts.values()) if (account.token.equals(authorization.substring(7))) return account;
        return null;
    }

    private static String cookie(String header) {
        if (header != null) for (String part : header.split(";\\s*"))
            if (part.startsWith("session=")) return part.substring(8);
        return "";
    }

    private static JSONObject read(InputStream input) throws IOException, JSONException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        input.transferTo(buffer);
        String text = buffer.toString(StandardCharsets.UTF_8);
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    private static JSONObject detail(String text) {
        return new JSONObject(java.util.Collections.singletonMap("detail", text));
    }

    private static void json(HttpExchange exchange, int code, JSONObject value) throws IOException {
        send(exchange, code, "application/json", value.toString());
    }

    private static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] bytes = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
    }

    /** The account page: log in, hand the token to the app, queue commands, answer the inbox. */
    private static final String PAGE = "<!doctype html><meta charset=utf-8><title>小白服务</title>\n"
            + "<p><input id=name placeholder=账号> <input id=password type=password placeholder=密码> <button onclick=login()>登录</button></p>\n"
            + "<p><button onclick=bind()>绑定这台安卓</button> <button onclick=Garlerix.forgetDevice()>解除绑定</button>"
            + " <button onclick=Garlerix.resumeDevice()>恢复远程阅读</button></p>\n"
            + "<p><button onclick=\"command('read')\">读当前页</button> <button onclick=\"command('next')\">下一页</button>"
            + " <button onclick=\"command('previous')\">上一页</button></p>\n"
            + "<p><input id=reply placeholder=回复主人私聊> <button onclick=answer()>确认回复</button></p>\n<pre id=out></pre>\n"
            + "<script>\n"
            + "const post=(p,b)=>fetch(p,{method:'POST',headers:{'Content-Type':'application/json'},body:JSON.stringify(b)}).then(r=>r.json());\n"
            + "let inbox=[];\n"
            + "async function show(){const c=await fetch('/api/commands').then(r=>r.json());const i=await fetch('/api/inbox').then(r=>r.json());"
            + "inbox=i.messages||[];out.textContent=JSON.stringify({commands:c.commands,inbox:i.messages,replies:i.replies},null,1);}\n"
            + "async function login(){await post('/api/login',{name:name.value,password:password.value});show();}\n"
            + "async function bind(){const t=await fetch('/api/token').then(r=>r.json());Garlerix.permitDevice(t.token);}\n"
            + "async function command(a){await post('/api/commands',{action:a});show();}\n"
            + "async function answer(){const m=inbox[inbox.length-1];if(m)await post('/api/inbox/reply',{channel:m.channel,messageId:m.id,text:reply.value});show();}\n"
            + "setInterval(show,3000);\n</script>\n";
}
