/*
 * Stand-in for the event's API server (the K4EApi endpoints), which can't be reached here.
 * It serves the event from /eventserver/event-data.json, checks logins and SMS codes against the
 * attendees there, and keeps what the app posts (my visits, notes, ratings, questions, installs,
 * selfies) so later reads show it. Only the last path segment counts; scheme, host and e=1287 don't.
 */
package eventserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class EventApiServer {
    private static final String[][] VISIT_KINDS = {{"session", "Sessions"}, {"faculty", "Faculties"}, {"exhibitor", "Exhibitors"}};
    private static final DateTimeFormatter DATA_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private final HttpServer server;
    private final ExecutorService executor;
    private final JsonObject data;
    private final List<Map<String, String>> evaluations = new ArrayList<>();
    private final List<Map<String, String>> questions = new ArrayList<>();
    private final List<Map<String, String>> installs = new ArrayList<>();
    private final List<Map<String, String>> callbacks = new ArrayList<>();
    private final Map<String, byte[]> selfies = new HashMap<>();

    private EventApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        try (InputStream in = EventApiServer.class.getResourceAsStream("/eventserver/event-data.json")) {
            if (in == null) throw new IOException("/eventserver/event-data.json not on the class path");
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("{{BASE}}", url());
            data = JsonParser.parseString(text).getAsJsonObject();
        }
        executor = Executors.newFixedThreadPool(4, task -> {
            Thread thread = new Thread(task, "event-api");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public static EventApiServer start(int port) {
        try {
            EventApiServer started = new EventApiServer(port);
            started.server.start();
            return started;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public synchronized List<Map<String, String>> evaluations() { return List.copyOf(evaluations); }
    public synchronized List<Map<String, String>> questions() { return List.copyOf(questions); }
    public synchronized List<Map<String, String>> installs() { return List.copyOf(installs); }
    public synchronized List<Map<String, String>> callbacks() { return List.copyOf(callbacks); }
    public synchronized byte[] selfie(String signHash) {
        byte[] picture = selfies.get(signHash);
        return picture == null ? null : picture.clone();
    }

    public static void main(String[] args) {
        EventApiServer started = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(started.url());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String[] segs = ex.getRequestURI().getPath().split("/");
            String last = segs.length == 0 ? "" : segs[segs.length - 1];
            String parent = segs.length < 2 ? "" : segs[segs.length - 2];
            Map<String, String> params = query(ex.getRequestURI().getRawQuery());
            boolean post = "POST".equalsIgnoreCase(ex.getRequestMethod());
            if (parent.equals("files") && last.endsWith(".pdf")) {
                ex.getResponseHeaders().set("Last-Modified", lastModified(last));
                send(ex, 200, "application/pdf", pdf(last.substring(0, last.length() - 4)));
                return;
            }
            if (parent.equals("images") && last.endsWith(".png")) {
                send(ex, 200, "image/png", png(last));
                return;
            }
            switch (last.toLowerCase()) {
                case "apiv5.ashx" -> {
                    String json = file(params.getOrDefault("file", ""), params.get("mobilehash"));
                    if (json == null) send(ex, 404, null, new byte[0]);
                    else json(ex, json);
                }
                case "attendee.ashx" -> {
                    // a login's password comes in its form body
                    if (post) params.putAll(query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                    json(ex, post ? login(params) : files(params.get("signhash")));
                }
                case "mobile" -> {
                    // the splash image and the floor plan are images of these hosts' ext/mobile
                    String image = params.get("file");
                    if ("splash".equals(image) || "plan".equals(image)) {
                        send(ex, 200, "image/png", png(image + ".png"));
                        return;
                    }
                    if ("install".equals(params.get("action"))) record(installs, params, "id", "long", "lat");
                    send(ex, 200, null, new byte[0]);
                }
                case "eval.aspx" -> {
                    if ("question".equals(params.get("type"))) record(questions, params, "intervention", "question", "deviceID");
                    else record(evaluations, params, "type", "id", "eval", "comments", "mobilehash", "deviceID");
                    send(ex, 200, null, new byte[0]);
                }
                case "callback.aspx" -> {
                    callback(params);
                    json(ex, "{}");
                }
                case "selfie.aspx" -> {
                    byte[] part = firstPart(ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody().readAllBytes());
                    if (part == null) {
                        send(ex, 400, null, new byte[0]);
                    } else {
                        synchronized (this) { selfies.put(params.getOrDefault("mobilehash", ""), part); }
                        send(ex, 200, null, new byte[0]);
                    }
                }
                default -> send(ex, 404, null, new byte[0]);
            }
        } catch (RuntimeException e) {
            send(ex, 500, null, new byte[0]);
        } finally {
            ex.close();
        }
    }

    private synchronized String file(String file, String hash) {
        switch (file) {
            case "": return data.get("versions").toString();
            case "settings": case "splash": case "faculties": case "sessions": case "abstractslist":
            case "abstracts": case "interventions": case "exhibitors": case "push":
                return data.get(file).toString();
            case "myvisits":
                JsonObject person = attendee("SignHash", hash);
                JsonObject myVisits = new JsonObject();
                for (String[] kind : VISIT_KINDS) myVisits.add(kind[1], person == null ? new JsonArray() : visits(person, kind[1]));
                return myVisits.toString();
            default: return null;
        }
    }

    private synchronized String login(Map<String, String> params) {
        boolean byLogin = params.containsKey("login");
        String user = params.getOrDefault(byLogin ? "login" : "phone", ""), secret = params.getOrDefault(byLogin ? "pwd" : "code", "");
        JsonObject found = null;
        for (JsonElement e : data.getAsJsonArray("attendees")) {
            JsonObject person = e.getAsJsonObject();
            boolean match = byLogin
                    ? str(person, "Login").equalsIgnoreCase(user) && str(person, "Password").equals(secret)
                    : str(person, "Phone").equals(user) && str(person, "Code").equals(secret);
            if (match && !user.isEmpty() && !secret.isEmpty()) found = person;
        }
        JsonObject reply = new JsonObject();
        if (found == null) {
            reply.addProperty("ERRORMSG", byLogin ? "Wrong username or password" : "Wrong verification code");
        } else {
            for (String k : new String[]{"Number", "Firstname", "Lastname", "Email", "Culture", "SignHash", "PictureUrl"}) {
                if (found.has(k)) reply.add(k, found.get(k));
            }
        }
        return reply.toString();
    }

    private synchronized String files(String hash) {
        JsonObject person = attendee("SignHash", hash);
        JsonObject reply = new JsonObject();
        reply.add("Files", person != null && person.has("Files") ? person.get("Files") : new JsonArray());
        return reply.toString();
    }

    private synchronized void callback(Map<String, String> params) {
        callbacks.add(Collections.unmodifiableMap(new LinkedHashMap<>(params)));
        JsonObject person = attendee("SignHash", params.get("mobilehash"));
        if (person == null) return;
        for (String[] kind : VISIT_KINDS) {
            Integer id = toInt(params.get(kind[0]));
            if (id == null) continue;
            JsonArray list = visits(person, kind[1]);
            JsonObject entry = null;
            for (JsonElement e : list) {
                if (id.equals(toInt(str(e.getAsJsonObject(), "Id")))) entry = e.getAsJsonObject();
            }
            if (entry == null && ("1".equals(params.get("myvisit")) || params.containsKey("note"))) {
                entry = new JsonObject();
                entry.addProperty("Locked", false);
                entry.addProperty("Id", id);
                entry.addProperty("Notes", "");
                list.add(entry);
            }
            if (entry != null && params.containsKey("note")) entry.addProperty("Notes", params.get("note"));
            if (entry != null && "0".equals(params.get("myvisit")) && !str(entry, "Locked").equals("true")) list.remove(entry);
        }
    }

    private JsonArray visits(JsonObject attendee, String kind) {
        if (!attendee.has("MyVisits")) attendee.add("MyVisits", new JsonObject());
        JsonObject myVisits = attendee.getAsJsonObject("MyVisits");
        if (!myVisits.has(kind)) myVisits.add(kind, new JsonArray());
        return myVisits.getAsJsonArray(kind);
    }

    private JsonObject attendee(String key, String value) {
        if (value == null) return null;
        for (JsonElement e : data.getAsJsonArray("attendees")) {
            if (value.equals(str(e.getAsJsonObject(), key))) return e.getAsJsonObject();
        }
        return null;
    }

    private synchronized void record(List<Map<String, String>> into, Map<String, String> params, String... keys) {
        Map<String, String> row = new LinkedHashMap<>();
        for (String k : keys) row.put(k, params.get(k));
        into.add(Collections.unmodifiableMap(row));
    }

    private synchronized String lastModified(String fileName) {
        LocalDateTime when = LocalDateTime.of(2021, 6, 1, 9, 0);
        for (JsonElement element : data.getAsJsonArray("attendees")) {
            JsonObject person = element.getAsJsonObject();
            if (!person.has("Files")) continue;
            for (JsonElement f : person.getAsJsonArray("Files")) {
                if (fileName.equals(str(f.getAsJsonObject(), "FileName"))) {
                    try {
                        when = LocalDateTime.parse(str(f.getAsJsonObject(), "LastModified"), DATA_DATE);
                    } catch (DateTimeParseException e) {
                        // keeps the default date
                    }
                }
            }
        }
        return DateTimeFormatter.RFC_1123_DATE_TIME.format(when.atOffset(ZoneOffset.UTC));
    }

    /**
     * Builds the PDF in code rather than reading a stored document. It is one US Letter page that
     * shows only the requested name, with every character other than letters, digits, space, dot,
     * underscore and hyphen removed. The xref offsets are the byte positions recorded as each
     * object is appended, which holds because the text is all ASCII.
     */
    private static byte[] pdf(String name) {
        String text = name.replaceAll("[^A-Za-z0-9 ._-]", "");
        String stream = "BT /F1 18 Tf 72 720 Td (" + text + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
        };
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = sb.length();
            sb.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = sb.length();
        sb.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets) sb.append(String.format("%010d 00000 n \n", off));
        sb.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return sb.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Draws the picture in code rather than serving a stored image. It is one solid colour taken
     * from the low 24 bits of the name's hash, 1024 pixels square for plan.png and 64 for every
     * other name.
     */
    private static byte[] png(String name) throws IOException {
        // the floor plan is a plan's size, larger than a phone's screen, so it can be zoomed and panned
        int size = name.equals("plan.png") ? 1024 : 64;
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(name.hashCode() & 0xFFFFFF));
        g.fillRect(0, 0, size, size);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** The bytes of the first part of a multipart/form-data body, or null when it has none. */
    private static byte[] firstPart(String contentType, byte[] body) {
        if (contentType == null || !contentType.contains("boundary=")) return null;
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].trim().replace("\"", "");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delim, 0);
        if (start < 0) return null;
        int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
        if (headersEnd < 0) return null;
        int from = headersEnd + 4;
        int end = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), from);
        return end < 0 ? null : Arrays.copyOfRange(body, from, end);
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            if (!k.isEmpty() && !k.equals("e")) params.put(k, eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return params;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    private static String str(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static Integer toInt(String text) {
        try {
            return text == null ? null : Integer.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static void json(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
