/*
 * Stands in for the app's server: its HTTP service (IService below /Domain.svc/, IFileServer below
 * /pidan/user/, both on ports 8071 and 80) and its chat socket (port 8072, read by ConnectService),
 * all on 127.0.0.1. Memory is the store; seed.json adds a business with its scene, goods and
 * products. Every answer is computed from the store.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    private static final String API = "/Domain.svc/";
    private static final String FILES = "/pidan/user/";
    private static final double NEAR_METERS = 5000;
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** In the system properties, which all Robolectric sandboxes share (see start). */
    @SuppressWarnings("unchecked")
    private static final Map<String, String> CODES = (Map<String, String>) System.getProperties()
            .computeIfAbsent("standin.codes", k -> new ConcurrentHashMap<String, String>());
    /** The loopback address it listens on: 127.0.0.1 unless -Dstandin.host names another. */
    public static final String HOST = System.getProperty("standin.host", "127.0.0.1");
    private static StubServer sServer;

    private final Map<String, TreeMap<Integer, JsonObject>> tables = new HashMap<>();
    private final Map<String, Integer> nextGuid = new HashMap<>();
    /** Stored files by their path below the file base, e.g. "mediaimg/12" or "download/1/cube.obj". */
    private final TreeMap<String, byte[]> files = new TreeMap<>();
    private final Map<String, Integer> sessions = new ConcurrentHashMap<>();
    /** The messages waiting for each chat socket, with the account it belongs to. */
    private final Map<BlockingQueue<String>, Integer> clients = new ConcurrentHashMap<>();
    private final Random random = new Random();

    /**
     * Starts the stand-in once in this process (daemon threads); later calls return it. Each
     * Robolectric sandbox loads this class anew: the first one's server serves them all.
     */
    public static synchronized StubServer start() {
        if (sServer == null) {
            final StubServer s = new StubServer();
            s.seed();
            if (System.getProperties().putIfAbsent("standin.started", HOST) == null) try {
                for (final int port : new int[]{8071, 80, 8072}) {
                    final ServerSocket listener = new ServerSocket();
                    listener.setReuseAddress(true);
                    listener.bind(new InetSocketAddress(HOST, port));
                    daemon(() -> {
                        while (true) {
                            try {
                                final Socket socket = listener.accept();
                                daemon(() -> s.serve(socket, port == 8072));
                            } catch (IOException e) {
                                System.out.println("server stand-in accept: " + e);
                            }
                        }
                    });
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            sServer = s;
        }
        return sServer;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("server stand-in on " + HOST + ": http 8071 and 80, chat 8072");
        Thread.currentThread().join();
    }

    /** The last check code made for an account, as the text message would carry it. */
    public static String lastCode(String account) {
        return CODES.get(account);
    }

    private void serve(Socket socket, boolean chat) {
        if (chat) {
            chat(socket);
        } else {
            http(socket);
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    // ---- seed and store ----

    private void seed() {
        try {
            JsonObject seed = JsonParser.parseString(text(resource("seed.json"))).getAsJsonObject();
            for (Map.Entry<String, JsonElement> t : seed.entrySet()) {
                for (JsonElement row : t.getValue().isJsonArray() ? t.getValue().getAsJsonArray() : new JsonArray()) {
                    insert(t.getKey(), row.getAsJsonObject());
                }
            }
            for (Map.Entry<String, JsonElement> f : seed.getAsJsonObject("files").entrySet()) {
                files.put(f.getKey(), resource(f.getValue().getAsString()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** From the class path beside this class, else from stubs/server/ below the working directory. */
    private static byte[] resource(String name) throws IOException {
        InputStream in = StubServer.class.getResourceAsStream(name);
        return readAll(in != null ? in : new FileInputStream("stubs/server/" + name));
    }

    private TreeMap<Integer, JsonObject> table(String t) {
        return tables.computeIfAbsent(t, k -> new TreeMap<>());
    }

    /** Keeps a given guid, else takes the next one, and adds createtime as the app reads it. */
    private int insert(String t, JsonObject row) {
        int guid = row.has("guid") ? row.get("guid").getAsInt() : nextGuid.getOrDefault(t, 1);
        nextGuid.put(t, Math.max(nextGuid.getOrDefault(t, 1), guid + 1));
        row.addProperty("guid", guid);
        // GoodsEntity holds a long; ChatRecord's goes to DataUtil.getlong (yyyy/MM/dd HH:mm:ss).
        setDefault(row, "createtime", t.equals("Goods") ? (Object) System.currentTimeMillis()
                : new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.CHINA).format(new Date()));
        table(t).put(guid, row);
        return guid;
    }

    private static String str(JsonElement e) {
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** Compares as text, so 1 and "1" are equal. */
    private static boolean is(JsonObject row, String key, Object value) {
        return String.valueOf(value).equals(str(row.get(key)));
    }

    private static void setDefault(JsonObject row, String key, Object value) {
        if (!row.has(key)) {
            row.add(key, GSON.toJsonTree(value));
        }
    }

    /** A row as answered: Account rows never carry the password. */
    private static JsonObject out(JsonObject row) {
        JsonObject copy = row.deepCopy();
        copy.remove("password");
        return copy;
    }

    // ---- HTTP ----

    /**
     * One request per connection, answered with Connection: close; bodies come with Content-Length.
     * (The JDK's HttpServer refuses the raw brackets that Retrofit sends in Get/Account/[3].)
     */
    private void http(Socket socket) {
        try (Socket so = socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(so.getInputStream()));
            String[] line = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
                int colon = h.indexOf(':');
                headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
            }
            byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
            in.readFully(body);
            int q = line[1].indexOf('?');
            String path = URLDecoder.decode((q < 0 ? line[1] : line[1].substring(0, q)).replace("+", "%2B"), "UTF-8");
            String session = headers.get("session");
            Object r = null;
            synchronized (this) {
                if (path.startsWith(API)) {
                    // The app reads every IService answer as a JSON string (Gson converter, Observable<String>).
                    r = GSON.toJsonTree(api(path.substring(API.length()), session, text(body)));
                } else if (path.startsWith(FILES)) {
                    try {
                        r = files(line[0], path.substring(FILES.length()), query(q < 0 ? "" : line[1].substring(q + 1)),
                                headers.get("content-type"), session, body);
                    } catch (RuntimeException e) {
                        System.out.println("server stand-in: " + path + ": " + e);
                        r = entity(500, String.valueOf(e));
                    }
                }
            }
            String type = r instanceof byte[] ? contentType((byte[]) r) : r instanceof String ? "text/html; charset=utf-8"
                    : "application/json; charset=utf-8";
            byte[] bytes = r == null ? new byte[0] : r instanceof byte[] ? (byte[]) r
                    : (r instanceof String ? (String) r : GSON.toJson(r)).getBytes(StandardCharsets.UTF_8);
            OutputStream out = so.getOutputStream();
            out.write(("HTTP/1.1 " + (r == null ? "404 Not Found" : "200 OK") + "\r\nContent-Type: " + type
                    + "\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(bytes);
            out.flush();
        } catch (IOException | RuntimeException e) {
            System.out.println("server stand-in http: " + e);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    private String api(String path, String session, String body) {
        String[] a = path.split("/", 3);
        try {
            JsonObject in = body.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            switch (a[0]) {
                case "getCheckCode":
                    String code = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
                    CODES.put(a[1], code);
                    System.out.println("check code for " + a[1] + ": " + code);
                    return "true";
                case "register":
                    return register(a[1], in);
                case "login":
                    return login(in);
                case "ForgetPassword":
                    JsonObject row = account(in.get("sname"));
                    String email = str(in.get("email"));
                    if (row == null || email == null || email.isEmpty() || !is(row, "email", email)) {
                        return "false";
                    }
                    System.out.println("password reset mail for " + str(row.get("sname")) + " to " + email);
                    return "true";
                default:
                    break;
            }
            Integer me = session == null ? null : sessions.get(session);
            if (me == null) {
                return "SessionInvalid";
            }
            switch (a[0]) {
                case "LoginOut":
                    sessions.remove(session);
                    return "true";
                case "list":
                    // list/Scenario/{guid}: that media, if it matches the body.
                    if (a.length > 2) {
                        in.addProperty("guid", a[2]);
                    }
                    return GSON.toJson(list(a[1], in, me));
                case "get":
                    // get/Scenario/{guid}: the media of that account.
                    in.addProperty("AccountID", a[2]);
                    return GSON.toJson(list(a[1], in, me));
                case "Get":
                    JsonArray rows = new JsonArray();
                    Matcher m = Pattern.compile("\\d+").matcher(a[2]);
                    while (m.find()) {
                        JsonObject found = table(a[1]).get(Integer.parseInt(m.group()));
                        if (found != null) {
                            rows.add(out(found));
                        }
                    }
                    return GSON.toJson(rows);
                case "Set":
                    return set(a[1], Integer.parseInt(a[2]), in, me);
                case "Delete":
                    return delete(a[1], Integer.parseInt(a[2]));
                default:
                    return "0";
            }
        } catch (RuntimeException e) {
            System.out.println("server stand-in: " + path + ": " + e);
            return "0";
        }
    }

    private JsonObject account(JsonElement sname) {
        for (JsonObject row : table("Account").values()) {
            if (sname != null && is(row, "sname", str(sname))) {
                return row;
            }
        }
        return null;
    }

    private String register(String code, JsonObject in) {
        String sname = str(in.get("sname"));
        if (sname == null || !code.equals(CODES.get(sname))) {
            return "验证码错误";
        }
        if (account(in.get("sname")) != null) {
            return "用户名已存在";
        }
        CODES.remove(sname);
        JsonObject row = JsonParser.parseString("{\"sex\":false,\"address\":\"\",\"email\":\"\",\"webhost\":\"\",\"acter\":1}").getAsJsonObject();
        row.addProperty("sname", sname);
        row.addProperty("nickname", sname);
        row.add("password", in.get("password"));
        return String.valueOf(insert("Account", row));
    }

    /** The code is not checked: the check code guards registering only. */
    private String login(JsonObject in) {
        JsonObject row = account(in.get("sname"));
        if (row == null || !is(row, "password", str(in.get("password")))) {
            return "用户名或密码错误";
        }
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, row.get("guid").getAsInt());
        JsonObject login = new JsonObject();
        login.add("guid", row.get("guid"));
        login.addProperty("session", session);
        login.add("acter", row.get("acter"));
        return GSON.toJson(login);
    }

    /**
     * Rows whose fields equal every filter. For Goods, latitude and longitude ask for goods near
     * that point, and a query naming no owner is the map's (status 1). Products are listed for the
     * user. Notes filtered by oAccID alone are the talk between the user and that account. Relate
     * rows carry the nickname and sex of the other side than the one asked about.
     */
    private JsonArray list(String t, JsonObject filter, int me) {
        JsonElement lat = t.equals("Goods") ? filter.remove("latitude") : null;
        JsonElement lng = t.equals("Goods") ? filter.remove("longitude") : null;
        if (t.equals("Goods") && !filter.has("AccountID")) {
            filter.addProperty("status", 1);
        }
        if (t.equals("Product")) {
            setDefault(filter, "AccountID", me);
        }
        String talk = t.equals("Notes") && !filter.has("iAccID") ? str(filter.remove("oAccID")) : null;
        JsonArray rows = new JsonArray();
        for (JsonObject row : table(t).values()) {
            boolean match = lat == null || lng == null || row.has("latitude") && row.has("longitude")
                    && meters(lat.getAsDouble(), lng.getAsDouble(), row.get("latitude").getAsDouble(), row.get("longitude").getAsDouble()) < NEAR_METERS;
            match &= talk == null || is(row, "iAccID", me) && is(row, "oAccID", talk) || is(row, "iAccID", talk) && is(row, "oAccID", me);
            for (Map.Entry<String, JsonElement> f : filter.entrySet()) {
                match &= is(row, f.getKey(), str(f.getValue()));
            }
            if (match) {
                JsonObject o = out(row);
                String other = t.equals("Relate") ? str(row.get(filter.has("iGuid") ? "oGuid" : "iGuid")) : null;
                JsonObject account = other == null ? null : table("Account").get(Integer.valueOf(other));
                if (account != null) {
                    o.add("nickname", account.get("nickname"));
                    o.add("sex", account.get("sex"));
                }
                rows.add(o);
            }
        }
        return rows;
    }

    private static double meters(double lat1, double lng1, double lat2, double lng2) {
        double h = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** Answers the guid, or "0" when there is no such row. */
    private String set(String t, int guid, JsonObject in, int me) {
        in.remove("guid");
        if (guid != 0) {
            JsonObject row = table(t).get(guid);
            if (row == null) {
                return "0";
            }
            boolean onMap = t.equals("Goods") && is(row, "status", 1);
            for (Map.Entry<String, JsonElement> e : in.entrySet()) {
                row.add(e.getKey(), e.getValue());
            }
            if (t.equals("Scenario")) {
                push(null, message("Set/Scenario", "data", out(row)));
            }
            // A caught goods leaves everyone's map.
            if (onMap && !is(row, "status", 1)) {
                push(null, message("Delete/Goods", "guid", guid));
            }
            return String.valueOf(guid);
        }
        if (t.equals("Goods") || t.equals("Product") || t.equals("Scenario")) {
            setDefault(in, "AccountID", me);
        }
        if (t.equals("Goods")) {
            // A goods placed by a user: oAccID keeps the placer when someone catches it.
            setDefault(in, "oAccID", me);
            setDefault(in, "status", 1);
        } else if (t.equals("Relate")) {
            setDefault(in, "iGuid", me);
            if (is(in, "sname", "user/exchange")) {
                return exchange(in);
            }
            // A favourite is one relation between two users: asked again, it answers that row.
            if (is(in, "sname", "user/friend")) {
                for (JsonObject row : table(t).values()) {
                    if (is(row, "sname", "user/friend") && is(row, "iGuid", str(in.get("iGuid"))) && is(row, "oGuid", str(in.get("oGuid")))) {
                        return str(row.get("guid"));
                    }
                }
            }
        } else if (t.equals("Notes")) {
            // ChatFromMediaActivity names the media ScenID, ChatActivity oScenID.
            setDefault(in, "iAccID", me);
            if (in.has("oScenID")) {
                setDefault(in, "ScenID", in.get("oScenID"));
            }
            if (in.has("ScenID")) {
                setDefault(in, "oScenID", in.get("ScenID"));
            }
        }
        int id = insert(t, in);
        if (t.equals("Notes") && in.has("oAccID")) {
            push(in.get("oAccID").getAsInt(), message("Set/Notes", "data", in));
        } else if (t.equals("Scenario")) {
            push(null, message("Set/Scenario", "data", in));
        }
        return String.valueOf(id);
    }

    /**
     * Stands in for the business taking the user's caught goods (status 2) of a scene: they become
     * exchanged (status 4) and the user hears of it on the chat socket. "0" when there is nothing.
     */
    private String exchange(JsonObject relate) {
        int user = relate.get("iGuid").getAsInt();
        int scene = relate.get("oGuid").getAsInt();
        JsonArray goods = new JsonArray();
        List<String> names = new ArrayList<>();
        for (JsonObject row : table("Goods").values()) {
            if (is(row, "AccountID", user) && is(row, "ScenesID", scene) && is(row, "status", 2)) {
                row.addProperty("status", 4);
                goods.add(out(row));
                names.add(str(row.get("sname")));
            }
        }
        if (goods.size() == 0) {
            return "0";
        }
        int guid = insert("Relate", relate);
        JsonObject place = table("Scenes").getOrDefault(scene, new JsonObject());
        JsonObject cage = new JsonObject();
        cage.addProperty("guid", scene);
        cage.addProperty("ScenesID", scene);
        cage.add("sname", place.get("sname"));
        cage.add("Scenes", place.get("sname"));
        cage.add("description", place.get("description"));
        cage.addProperty("prolist", String.join(",", names));
        JsonObject msg = message("user/exchange", "guid", guid);
        msg.add("cages", new JsonArray());
        msg.getAsJsonArray("cages").add(cage);
        msg.add("goods", goods);
        push(user, msg);
        return String.valueOf(guid);
    }

    /** A media still placed on the map cannot be deleted: the app reads "Access denied!". */
    private String delete(String t, int guid) {
        JsonObject row = table(t).get(guid);
        if (row == null) {
            return "false";
        }
        if (t.equals("Scenario") && (is(row, "status", 1) || is(row, "status", 2))) {
            return "Access denied!";
        }
        table(t).remove(guid);
        if (t.equals("Goods")) {
            push(null, message("Delete/Goods", "guid", guid));
        }
        return "true";
    }

    // ---- files (IFileServer) ----

    /** An EntityT, stored bytes, an HTML page, or null for 404. Only GETs go without a session. */
    private Object files(String method, String path, Map<String, String> query, String contentType, String session, byte[] body) {
        String[] a = path.split("/", 2);
        if (method.equals("POST")) {
            Integer me = session == null ? null : sessions.get(session);
            if (me == null) {
                return entity(403, "SessionInvalid");
            }
            if (a[0].equals("leaveMessage")) {
                JsonObject row = JsonParser.parseString(text(body)).getAsJsonObject();
                row.addProperty("AccountID", me);
                insert("Feedback", row);
                System.out.println("feedback: " + row);
                return entity(200, "ok");
            }
            String[] part = filePart(body, contentType);
            if (!a[0].equals("upload") || a.length < 2 || part == null) {
                return null;
            }
            // upload/pic has no name in its path: the file's name without extension is used.
            String[] target = a[1].split("/", 2);
            String name = target.length > 1 ? target[1] : part[0].replaceFirst("\\.[^.]*$", "");
            files.put(target[0] + "/" + name, part[1].getBytes(StandardCharsets.ISO_8859_1));
            return entity(200, name);
        }
        List<String> names = new ArrayList<>();
        switch (a[0]) {
            case "download":
                if (query.containsKey("filename")) {
                    return files.get("download/" + a[1] + "/" + query.get("filename"));
                }
                for (String key : files.subMap("download/" + a[1] + "/", "download/" + a[1] + "/\uffff").keySet()) {
                    names.add(key.substring(key.lastIndexOf('/') + 1));
                }
                return entity(200, names);
            case "showmediapic":
                // The scene photo first: MediaDetectActivity shows it as what to look for.
                for (String key : new String[]{"backimg/goodsID_" + a[1], "mediaimg/" + a[1]}) {
                    if (files.containsKey(key)) {
                        names.add(key);
                    }
                }
                return entity(200, names);
            case "share":
                return "<html><head><meta charset=\"utf-8\"><title>来宝二次元</title></head><body><h3>"
                        + query.getOrDefault("name", "").replace("<", "&lt;") + "</h3><img src=\"pic/"
                        + query.getOrDefault("content", "").replace("\"", "") + "\" style=\"max-width:100%\"></body></html>";
            default:
                return files.get(path);
        }
    }

    private static JsonObject entity(int code, Object content) {
        JsonObject e = new JsonObject();
        e.addProperty("code", code);
        e.add("content", GSON.toJsonTree(content));
        return e;
    }

    /** {file name, bytes as ISO-8859-1 text} of the multipart part that carries a file. */
    private static String[] filePart(byte[] body, String contentType) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!b.find()) {
            return null;
        }
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + b.group(1)))) {
            int end = part.indexOf("\r\n\r\n");
            Matcher f = Pattern.compile("filename=\"([^\"]*)\"").matcher(end < 0 ? "" : part.substring(0, end));
            if (f.find()) {
                String name = new String(f.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                return new String[]{name, part.substring(end + 4, part.length() - 2)};
            }
        }
        return null;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return q;
    }

    private static String contentType(byte[] b) {
        return b.length < 2 ? "application/octet-stream" : (b[0] & 0xff) == 0x89 && b[1] == 'P' ? "image/png"
                : (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8 ? "image/jpeg" : "application/octet-stream";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n = is.read(buffer); n > 0; n = is.read(buffer)) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static String text(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }

    // ---- chat socket (ConnectService) ----

    private static JsonObject message(String path, String key, Object value) {
        JsonObject msg = new JsonObject();
        msg.addProperty("path", path);
        msg.add(key, GSON.toJsonTree(value));
        return msg;
    }

    /** To every socket of that account, or to all sockets when account is null. */
    private void push(Integer account, JsonObject msg) {
        for (Map.Entry<BlockingQueue<String>, Integer> c : clients.entrySet()) {
            if (account == null || account.equals(c.getValue())) {
                c.getKey().add(GSON.toJson(msg));
            }
        }
    }

    /**
     * The client writes its session with no end mark, then only pings ({"path":"connect/ping"}),
     * which need no answer. An unknown session gets "Server connect failed!" and the socket closes.
     * Messages go out one at a time with a pause: the app parses each read's balanced JSON whole.
     */
    private void chat(Socket socket) {
        final BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        try (Socket so = socket) {
            final Reader in = new InputStreamReader(so.getInputStream(), StandardCharsets.UTF_8);
            Writer out = new OutputStreamWriter(so.getOutputStream(), StandardCharsets.UTF_8);
            char[] buffer = new char[1024];
            int n = in.read(buffer);
            Integer account = n > 0 ? sessions.get(new String(buffer, 0, n).trim()) : null;
            if (account == null) {
                out.write("Server connect failed!");
                out.flush();
                return;
            }
            clients.put(queue, account);
            daemon(() -> {
                try {
                    while (in.read(new char[256]) >= 0) {
                        // pings
                    }
                } catch (IOException ignored) {
                }
                queue.add("");
            });
            for (String text = queue.take(); !text.isEmpty(); text = queue.take()) {
                out.write(text);
                out.flush();
                Thread.sleep(300);
            }
        } catch (IOException | InterruptedException e) {
            System.out.println("server stand-in chat: " + e);
        } finally {
            clients.remove(queue);
        }
    }
}
