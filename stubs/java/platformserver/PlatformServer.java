// Stand-in for the vendor's platform server: a small HTTP server (JDK com.sun.net.httpserver) on a
// free loopback port, started in-process by tests. It answers every path the SDK
// and the Open SDK stand-in call, from in-memory state: device and camera information, stream
// tokens, device stream-server routes, conference rooms (gen/join/order/query), cloud recording
// (projects with their records) and log upload. The devices it knows come from devices.json beside
// this class. Answers carry {"code": "<code>", "meta": {"code": <code>, "message": ...}}, code 200
// on success.
package platformserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class PlatformServer {

    /** the system property the Open SDK stand-in reads the server's address from */
    public static final String URL_PROPERTY = "platform.server.url";

    public static final int OK = 200;
    public static final int BAD_REQUEST = 400;
    public static final int WRONG_PASSWORD = 403;
    public static final int NOT_FOUND = 404;
    public static final int ROOM_FULL = 409;

    /** where rooms send their members: the media (vtm) and control servers, on this machine */
    static final String VTM_ADDRESS = "127.0.0.1:8660";
    static final String CONTROL_ADDRESS = "127.0.0.1:8661";
    static final long DEFAULT_TOKEN_LIFETIME_MS = 3600 * 1000L;

    private static HttpServer sServer;
    private static State sState;

    private PlatformServer() {
    }

    /**
     * Starts the server with fresh state (or returns the running one's port) and points the Open
     * SDK stand-in at it.
     *
     * @return the port
     */
    public static synchronized int start() throws IOException {
        if (sServer == null) {
            sState = new State();
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", PlatformServer::handle);
            server.start();
            sServer = server;
            System.setProperty(URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        }
        return sServer.getAddress().getPort();
    }

    public static void stop() {
        HttpServer server;
        synchronized (PlatformServer.class) {
            server = sServer;
            sServer = null;
        }
        // stopped outside the lock: a request in flight needs it to be answered
        if (server != null) {
            server.stop(0);
            System.clearProperty(URL_PROPERTY);
        }
    }

    /**
     * Sets how long tokens issued from now on stay valid; 0 or less issues expired tokens.
     */
    public static synchronized void setTokenLifetime(long ms) {
        sState.tokenLifetime = ms;
    }

    /**
     * @return the form parameters of every log upload so far, oldest first
     */
    public static synchronized List<Map<String, String>> submittedLogs() {
        return new ArrayList<>(sState.logs);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        try {
            Map<String, String> params = decode(exchange.getRequestURI().getRawQuery());
            params.putAll(decode(readBody(exchange.getRequestBody())));
            JsonObject answer;
            synchronized (PlatformServer.class) {
                answer = sState.answer(exchange.getRequestURI().getPath(), params);
            }
            body = answer.toString().getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            body = error(BAD_REQUEST, String.valueOf(e)).toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** form or query text to parameters; the first value of a name wins */
    private static Map<String, String> decode(String text) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return params;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            params.putIfAbsent(name, value);
        }
        return params;
    }

    private static JsonObject error(int code, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", String.valueOf(code));
        JsonObject meta = new JsonObject();
        meta.addProperty("code", code);
        meta.addProperty("message", message);
        answer.add("meta", meta);
        return answer;
    }

    private static JsonObject ok(JsonElement data) {
        JsonObject answer = error(OK, "ok");
        if (data != null) {
            answer.add("data", data);
        }
        return answer;
    }

    private static final class Device {
        String serial;
        String name;
        List<Integer> cameras = new ArrayList<>();
        String streamHost;
        int streamPort;
        boolean encrypted;
    }

    private static final class Room {
        int id;
        String password;
        /** most members; 0: no limit */
        int limit;
        /** customId to clientId */
        Map<String, Integer> members = new LinkedHashMap<>();
    }

    private static final class Project {
        String name;
        int expireDays;
        List<JsonObject> records = new ArrayList<>();
    }

    /** answers a request for an error with the code of the failure */
    private static final class Failure extends Exception {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final class State {
        final Map<String, Device> devices = new HashMap<>();
        final Map<Integer, Room> rooms = new HashMap<>();
        final Map<String, Project> projects = new HashMap<>();
        final List<Map<String, String>> logs = new ArrayList<>();
        long tokenLifetime = DEFAULT_TOKEN_LIFETIME_MS;
        int nextRoomId = 1001;
        int nextClientId = 1;
        int nextFileId = 1;

        State() {
            InputStream in = PlatformServer.class.getResourceAsStream("devices.json");
            if (in == null) {
                throw new IllegalStateException("platformserver/devices.json is not on the class path");
            }
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement element : root.getAsJsonArray("devices")) {
                JsonObject o = element.getAsJsonObject();
                Device device = new Device();
                device.serial = o.get("serial").getAsString();
                device.name = o.get("name").getAsString();
                for (JsonElement camera : o.getAsJsonArray("cameras")) {
                    device.cameras.add(camera.getAsInt());
                }
                String[] server = o.get("streamServer").getAsString().split(":");
                device.streamHost = server[0];
                device.streamPort = Integer.parseInt(server[1]);
                device.encrypted = o.get("encrypted").getAsBoolean();
                devices.put(device.serial, device);
            }
        }

        JsonObject answer(String path, Map<String, String> p) {
            try {
                switch (path) {
                    case "/api/device/info":
                        return deviceInfo(device(p.get("deviceSerial")));
                    case "/api/device/camera/info":
                        return cameraInfo(device(p.get("deviceSerial")), number(p, "cameraNo"));
                    case "/api/stream/token":
                        return token();
                    case "/api/v3/conference/gen":
                        return roomAnswer(gen(p.get("password"), optNumber(p, "limit")), p.get("customId"));
                    case "/api/v3/conference/join":
                        return roomAnswer(joinable(room(number(p, "roomId")), p.get("password")), p.get("customId"));
                    case "/api/v3/conference/order":
                        return order(gen(p.get("password"), optNumber(p, "limit")));
                    case "/api/v3/conference/query":
                        return query(room(number(p, "roomId")), p.get("customId"));
                    case "/api/v3/open/cloud/video/start/real/rec":
                        return startRecord(p);
                    case "/api/v3/open/cloud/video/end/all/real/rec":
                        return stopRecords(room(number(p, "roomId")));
                    case "/api/open/cloud/v1/file/download":
                        return searchRecords(project(p.get("projectId")), p.get("fileId"));
                    case "/api/log/submit":
                        logs.add(p);
                        return ok(null);
                    default:
                        break;
                }
                if (path.startsWith("/api/route/streaming/dual/video/")) {
                    return route(device(path.substring("/api/route/streaming/dual/video/".length())));
                }
                if (path.startsWith("/api/open/cloud/v1/project/")) {
                    return createProject(path.substring("/api/open/cloud/v1/project/".length()), p);
                }
                return error(NOT_FOUND, "no such path: " + path);
            } catch (Failure f) {
                return error(f.code, f.getMessage());
            }
        }

        private Device device(String serial) throws Failure {
            if (serial == null || serial.isEmpty()) {
                throw new Failure(BAD_REQUEST, "deviceSerial missing");
            }
            Device device = devices.get(serial);
            if (device == null) {
                throw new Failure(NOT_FOUND, "device " + serial + " not found");
            }
            return device;
        }

        private Room room(int roomId) throws Failure {
            Room room = rooms.get(roomId);
            if (room == null) {
                throw new Failure(NOT_FOUND, "room " + roomId + " not found");
            }
            return room;
        }

        private Project project(String projectId) throws Failure {
            Project project = projects.get(projectId);
            if (project == null) {
                throw new Failure(NOT_FOUND, "project " + projectId + " not found");
            }
            return project;
        }

        private static int number(Map<String, String> p, String name) throws Failure {
            try {
                return Integer.parseInt(p.get(name));
            } catch (NumberFormatException e) {
                throw new Failure(BAD_REQUEST, name + " is not a number: " + p.get(name));
            }
        }

        /** a number that may be left out: 0 then */
        private static int optNumber(Map<String, String> p, String name) throws Failure {
            String value = p.get(name);
            return value == null || value.isEmpty() ? 0 : number(p, name);
        }

        private JsonObject deviceInfo(Device device) {
            JsonObject data = new JsonObject();
            data.addProperty("deviceSerial", device.serial);
            data.addProperty("deviceName", device.name);
            data.addProperty("isEncrypt", device.encrypted ? 1 : 0);
            data.addProperty("streamServerIp", device.streamHost);
            data.addProperty("streamServerPort", device.streamPort);
            return ok(data);
        }

        private JsonObject cameraInfo(Device device, int cameraNo) throws Failure {
            if (!device.cameras.contains(cameraNo)) {
                throw new Failure(NOT_FOUND, "camera " + cameraNo + " of " + device.serial + " not found");
            }
            JsonObject data = new JsonObject();
            data.addProperty("deviceSerial", device.serial);
            data.addProperty("cameraNo", cameraNo);
            data.addProperty("cameraName", device.name + " " + cameraNo);
            return ok(data);
        }

        private JsonObject token() {
            JsonObject data = new JsonObject();
            data.addProperty("token", "st-" + UUID.randomUUID());
            data.addProperty("expireTime", System.currentTimeMillis() + tokenLifetime);
            return ok(data);
        }

        private JsonObject route(Device device) {
            JsonObject config = new JsonObject();
            config.addProperty("domain", device.streamHost);
            config.addProperty("port", device.streamPort);
            JsonObject data = new JsonObject();
            data.add("streamServerConfig", config);
            return ok(data);
        }

        private Room gen(String password, int limit) {
            Room room = new Room();
            room.id = nextRoomId++;
            room.password = password == null ? "" : password;
            room.limit = limit;
            rooms.put(room.id, room);
            return room;
        }

        private static Room joinable(Room room, String password) throws Failure {
            if (!room.password.equals(password == null ? "" : password)) {
                throw new Failure(WRONG_PASSWORD, "wrong password for room " + room.id);
            }
            return room;
        }

        /** the member's client id; a customId already in the room keeps its id */
        private int enter(Room room, String customId) throws Failure {
            Integer clientId = room.members.get(customId);
            if (clientId == null) {
                if (room.limit > 0 && room.members.size() >= room.limit) {
                    throw new Failure(ROOM_FULL, "room " + room.id + " is full (" + room.limit + ")");
                }
                clientId = nextClientId++;
                room.members.put(customId, clientId);
            }
            return clientId;
        }

        private String customId(String customId) {
            return customId == null || customId.isEmpty() ? "user" + nextClientId : customId;
        }

        private JsonObject roomAnswer(Room room, String customId) throws Failure {
            customId = customId(customId);
            JsonObject answer = ok(null);
            answer.addProperty("clientId", String.valueOf(enter(room, customId)));
            answer.addProperty("customId", customId);
            JsonObject infos = new JsonObject();
            infos.addProperty("roomId", room.id);
            infos.addProperty("vtmAddress", VTM_ADDRESS);
            infos.addProperty("controlServerAddress", CONTROL_ADDRESS);
            infos.addProperty("limit", room.limit);
            answer.add("conferenceInfos", infos);
            return answer;
        }

        private JsonObject order(Room room) {
            JsonObject data = new JsonObject();
            data.addProperty("roomId", room.id);
            return ok(data);
        }

        private JsonObject query(Room room, String customId) throws Failure {
            String[] vtm = VTM_ADDRESS.split(":");
            String[] control = CONTROL_ADDRESS.split(":");
            JsonObject data = new JsonObject();
            data.addProperty("roomId", room.id);
            data.addProperty("vtmIp", vtm[0]);
            data.addProperty("vtmPort", Integer.parseInt(vtm[1]));
            data.addProperty("controlServerIp", control[0]);
            data.addProperty("controlServerPort", Integer.parseInt(control[1]));
            data.addProperty("clientId", enter(room, customId(customId)));
            return ok(data);
        }

        private JsonObject createProject(String projectId, Map<String, String> p) throws Failure {
            if (projectId.isEmpty()) {
                throw new Failure(BAD_REQUEST, "projectId missing");
            }
            Project project = projects.computeIfAbsent(projectId, id -> new Project());
            project.name = p.get("projectName");
            project.expireDays = optNumber(p, "expireDays");
            JsonObject data = new JsonObject();
            data.addProperty("projectId", projectId);
            data.addProperty("projectName", project.name);
            data.addProperty("expireDays", project.expireDays);
            return ok(data);
        }

        private JsonObject startRecord(Map<String, String> p) throws Failure {
            Project project = project(p.get("projectId"));
            Room room = room(number(p, "roomId"));
            String fileId = p.get("fileId");
            JsonObject record = new JsonObject();
            record.addProperty("fileId", fileId == null || fileId.isEmpty() ? "file" + nextFileId++ : fileId);
            record.addProperty("projectId", p.get("projectId"));
            record.addProperty("roomId", room.id);
            record.addProperty("recUsers", p.get("recUsers"));
            record.addProperty("customId", p.get("customId"));
            record.addProperty("startTime", System.currentTimeMillis());
            record.addProperty("endTime", 0);
            record.addProperty("status", "recording");
            project.records.add(record);
            return ok(record);
        }

        private JsonObject stopRecords(Room room) {
            int stopped = 0;
            for (Project project : projects.values()) {
                for (JsonObject record : project.records) {
                    if (record.get("roomId").getAsInt() == room.id
                            && "recording".equals(record.get("status").getAsString())) {
                        record.addProperty("endTime", System.currentTimeMillis());
                        record.addProperty("status", "finished");
                        stopped++;
                    }
                }
            }
            JsonObject data = new JsonObject();
            data.addProperty("roomId", room.id);
            data.addProperty("stopped", stopped);
            return ok(data);
        }

        /** the project's records with that fileId, or all of them for an empty one */
        private JsonObject searchRecords(Project project, String fileId) {
            JsonArray found = new JsonArray();
            for (JsonObject record : project.records) {
                if (fileId == null || fileId.isEmpty() || fileId.equals(record.get("fileId").getAsString())) {
                    found.add(record.deepCopy());
                }
            }
            return ok(found);
        }
    }
}
