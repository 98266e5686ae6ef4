/*
 * Stand-in for the account's sign-in and storage servers, for tests and runs on this machine only.
 * Sign-in is a plain stand-in (users from arguments or a file); storage is a small working
 * replacement that keeps each user's files in a folder of its own.
 *
 * Run alone: java stubs/host/standin/StandInServer.java [--port 80] [--root DIR]
 *            [--user LOGIN:PASSWORD]... [--users FILE] [--session-seconds N] [--quota BYTES]
 * Tests start it in-process. The app reaches it through ServerSettings.Authenticate_Server.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class StandInServer {
    public static final String AUTH_PATH = "/-/vo/public/login.authenticate";
    public static final String API = "/storage/bin/api/";
    static final String SESSION_EXPIRED = "Session expired.";
    static final String QUOTA_EXCEEDED = "Disk space quota exceeded.";
    static final String NAME_IN_USE = "New name already in use.";
    static final String SAME_ITEM = "Source and target are the same item.";
    static final String NOT_REPLACING = "Not replacing an existing file.";
    static final String NO_TARGET_FOLDER = "Folder to contain target item does not exist.";
    static final String UNKNOWN = "Unknown error.";
    static final String DENIED = "Permission denied to create new file.";

    private final HttpServer server;
    private final File root;
    private final Map<String, String> users = new ConcurrentHashMap<String, String>();
    private final Map<String, Object[]> sessions = new ConcurrentHashMap<String, Object[]>();
    private volatile long sessionMillis = 3600_000L;
    private volatile long quota = Long.MAX_VALUE;

    public StandInServer(int port, File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void addUser(String login, String password) {
        users.put(login, password);
    }

    public void setSessionSeconds(long seconds) {
        sessionMillis = seconds * 1000;
    }

    public void setQuota(long bytes) {
        quota = bytes;
    }

    /** Ends every session now, as if their time had run out. */
    public void expireSessions() {
        sessions.clear();
    }

    public File userFolder(String login) {
        File folder = new File(root, login);
        new File(folder, "Private").mkdirs();
        return folder;
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, byte[]> params = params(exchange);
            String path = exchange.getRequestURI().getPath();
            if (path.equals(AUTH_PATH)) {
                authenticate(exchange, params);
                return;
            }
            if (!path.startsWith(API)) {
                reply(exchange, 404, "false\t" + UNKNOWN);
                return;
            }
            Object[] session = sessions.get(text(params, "sid"));
            if (session == null || (Long) session[1] < System.currentTimeMillis()) {
                reply(exchange, 401, "false\t" + SESSION_EXPIRED);
                return;
            }
            File home = userFolder((String) session[0]);
            File item = resolve(home, text(params, "path"));
            String call = path.substring(API.length());
            if (item == null) {
                reply(exchange, 403, "false\t" + DENIED);
            } else if (call.equals("get_dir.cgi")) {
                getDir(exchange, item);
            } else if (call.equals("get_file.cgi")) {
                getFile(exchange, item, "y".equals(text(params, "pure_data")));
            } else if (call.equals("put_file.cgi")) {
                putFile(exchange, home, item, params.get("data"));
            } else if (call.equals("newfolder.cgi")) {
                if (item.exists()) {
                    reply(exchange, 409, "false\t" + NAME_IN_USE);
                } else {
                    item.mkdirs();
                    reply(exchange, 200, "true");
                }
            } else if (call.equals("copymove.cgi")) {
                copy(exchange, item, resolve(home, text(params, "tpath")));
            } else {
                reply(exchange, 404, "false\t" + UNKNOWN);
            }
        } catch (RuntimeException e) {
            reply(exchange, 500, "false\t" + UNKNOWN);
        }
    }

    private void authenticate(HttpExchange exchange, Map<String, byte[]> params) throws IOException {
        String login = text(params, "login");
        String password = users.get(login == null ? "" : login);
        if (password == null || !password.equals(text(params, "password"))) {
            reply(exchange, 200, "false\tInvalid login name or password.");
            return;
        }
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, new Object[]{login, System.currentTimeMillis() + sessionMillis});
        int port = exchange.getLocalAddress().getPort();
        String host = exchange.getLocalAddress().getAddress().getHostAddress() + (port == 80 ? "" : ":" + port);
        reply(exchange, 200, "true\tLogin successful.\t" + sid + "\t" + host + "\t" + login + "@" + host);
    }

    private void getDir(HttpExchange exchange, File folder) throws IOException {
        File[] files = folder.listFiles();
        if (files == null) {
            reply(exchange, 404, "false\t" + NO_TARGET_FOLDER);
            return;
        }
        Arrays.sort(files);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        StringBuilder body = new StringBuilder("true\t" + files.length);
        for (File file : files) {
            body.append('\n').append(file.getName()).append('\t').append(format.format(new Date(file.lastModified())))
                    .append('\t').append(file.isFile() ? file.length() : 0).append('\t')
                    .append(file.isDirectory() ? "folder" : "file");
        }
        reply(exchange, 200, body.toString());
    }

    private void getFile(HttpExchange exchange, File file, boolean pureData) throws IOException {
        if (!file.isFile()) {
            reply(exchange, 404, "false\t" + UNKNOWN);
            return;
        }
        byte[] content = Files.readAllBytes(file.toPath());
        if (!pureData) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write("true\n".getBytes(StandardCharsets.UTF_8));
            body.write(content);
            content = body.toByteArray();
        }
        reply(exchange, 200, content);
    }

    private void putFile(HttpExchange exchange, File home, File file, byte[] data) throws IOException {
        if (data == null || file.isDirectory()) {
            reply(exchange, 400, "false\t" + UNKNOWN);
            return;
        }
        if (used(home) - (file.isFile() ? file.length() : 0) + data.length > quota) {
            reply(exchange, 507, "false\t" + QUOTA_EXCEEDED);
            return;
        }
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        reply(exchange, 200, "true\t" + data.length);
    }

    private void copy(HttpExchange exchange, File source, File targetFolder) throws IOException {
        if (targetFolder == null || !targetFolder.isDirectory()) {
            reply(exchange, 404, "false\t" + NO_TARGET_FOLDER);
        } else if (!source.isFile()) {
            reply(exchange, 404, "false\t" + UNKNOWN);
        } else if (source.getParentFile().equals(targetFolder)) {
            reply(exchange, 409, "false\t" + SAME_ITEM);
        } else if (new File(targetFolder, source.getName()).exists()) {
            reply(exchange, 409, "false\t" + NOT_REPLACING);
        } else {
            Files.copy(source.toPath(), new File(targetFolder, source.getName()).toPath(), StandardCopyOption.COPY_ATTRIBUTES);
            reply(exchange, 200, "true");
        }
    }

    private static long used(File file) {
        File[] children = file.listFiles();
        long size = file.isFile() ? file.length() : 0;
        for (File child : children == null ? new File[0] : children) {
            size += used(child);
        }
        return size;
    }

    /** The file a request's path names inside the user's folder; null when it points outside. */
    private static File resolve(File home, String path) throws IOException {
        File file = new File(home, path == null ? "" : path).getCanonicalFile();
        return file.getPath().startsWith(home.getCanonicalPath()) ? file : null;
    }

    private static String text(Map<String, byte[]> params, String name) {
        byte[] value = params.get(name);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    /** Query and body parameters; the body may be url-encoded or multipart (file uploads). */
    private static Map<String, byte[]> params(HttpExchange exchange) throws IOException {
        Map<String, byte[]> params = new HashMap<String, byte[]>();
        parseEncoded(exchange.getRequestURI().getRawQuery(), params);
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(body, ("--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(StandardCharsets.ISO_8859_1), params);
        } else {
            parseEncoded(new String(body, StandardCharsets.ISO_8859_1), params);
        }
        return params;
    }

    private static void parseEncoded(String encoded, Map<String, byte[]> params) throws IOException {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            params.put(name, value.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void parseMultipart(byte[] body, byte[] boundary, Map<String, byte[]> params) {
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headersStart = start + boundary.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, boundary, headersStart);
            if (headersEnd < 0 || next < 0) {
                return;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            String name = headers.replaceAll("(?s).*?[; ]name=\"([^\"]*)\".*", "$1");
            params.put(name, Arrays.copyOfRange(body, headersEnd + 4, next - 2));
            start = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        reply(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = 80;
        File root = new File("stand-in-storage");
        Map<String, String> users = new HashMap<String, String>();
        long sessionSeconds = 3600;
        long quota = Long.MAX_VALUE;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--root": root = new File(args[i + 1]); break;
                case "--user": users.put(args[i + 1].split(":", 2)[0], args[i + 1].split(":", 2)[1]); break;
                case "--users":
                    for (String line : Files.readAllLines(new File(args[i + 1]).toPath())) {
                        if (line.contains(":")) {
                            users.put(line.split(":", 2)[0].trim(), line.split(":", 2)[1].trim());
                        }
                    }
                    break;
                case "--session-seconds": sessionSeconds = Long.parseLong(args[i + 1]); break;
                case "--quota": quota = Long.parseLong(args[i + 1]); break;
                default: throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        StandInServer server = new StandInServer(port, root);
        for (Map.Entry<String, String> user : users.entrySet()) {
            server.addUser(user.getKey(), user.getValue());
        }
        server.setSessionSeconds(sessionSeconds);
        server.setQuota(quota);
        server.start();
        System.out.println("Stand-in server on 127.0.0.1:" + port + ", storage in " + root.getAbsolutePath()
                + ", users " + users.keySet());
    }
}
