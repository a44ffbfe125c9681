// Stand-in for the app's server, which can't be had here (see README.md).
// Speaks the app's line protocol on TCP port 100 and serves project files over plain HTTP.
// Its store is the seed file; what devices send is kept in memory and changes later replies.
// Run: java stubs/ServerStandIn.java [seed file] [files folder] [protocol port]
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Loads the seed file into records, one per line, each a kind and key=value fields split on
 * "--|--", then start opens two loopback listeners: an HTTP server on a free port that serves
 * files under the files folder (404 for anything missing or outside it), and the protocol socket,
 * with one thread per connection. Each protocol line is parsed into fields and handled under the
 * object lock. Actions with a reply get their lines written and the connection closed. Other
 * actions return null and only update devices, noticeStates, completions or captured, which later
 * replies then reflect: a notice marked received no longer comes back from sync_notices.
 * sync_device replays each linked project's seed records, numbering Project Source and Attribute
 * Value items as running count and total per project, and names the HTTP address as the project's
 * file domain.
 */
public class ServerStandIn {

    /** Kinds sent as positional fields, in this order; the device takes offline_project_id from the preceding Offline Project line. */
    private static final List<String> POSITIONAL = List.of("Project Item", "Project Source Item", "Attribute Value Item", "Attribute Label Item");
    private static final List<String> COUNTED = List.of("Project Source Item", "Attribute Value Item");

    /** Seed records, each a kind and its fields in file order. */
    public final List<Map<String, String>> records = new ArrayList<>();
    /** Devices by android_id: "id", "projects" (comma list) and the link details they sent. */
    public final Map<String, Map<String, String>> devices = new LinkedHashMap<>();
    /** Notice states sent by devices, by "android_id|notice id": received, viewed, read, reply fields. */
    public final Map<String, Map<String, String>> noticeStates = new LinkedHashMap<>();
    /** Facility completions by "offline_project_id|project_source_id". */
    public final Map<String, Map<String, String>> completions = new LinkedHashMap<>();
    /** What devices captured: new facilities, attribute values, location checks, as sent. */
    public final List<Map<String, String>> captured = new ArrayList<>();

    private final Path files;
    private ServerSocket socket;
    private Thread acceptor;
    private HttpServer http;
    private String domain;

    public ServerStandIn(Path seed, Path files) throws IOException {
        this.files = files;
        for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("--\\|--");
            Map<String, String> record = new LinkedHashMap<>();
            record.put("kind", parts[0]);
            for (int i = 1; i < parts.length; i++) {
                int eq = parts[i].indexOf('=');
                record.put(parts[i].substring(0, eq), parts[i].substring(eq + 1));
            }
            records.add(record);
        }
    }

    public static void main(String[] args) throws IOException {
        ServerStandIn server = new ServerStandIn(Paths.get(args.length > 0 ? args[0] : "stubs/seed.txt"),
                Paths.get(args.length > 1 ? args[1] : "stubs/files"));
        server.start(args.length > 2 ? Integer.parseInt(args[2]) : 100);
        System.out.println("Server stand-in on 127.0.0.1:" + server.socket.getLocalPort() + ", files at " + server.domain);
    }

    public void start(int port) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/", exchange -> {
            Path file = files.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            boolean found = file.startsWith(files.normalize()) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        domain = "http://127.0.0.1:" + http.getAddress().getPort() + "/";

        socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(loopback, port));
        acceptor = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    new Thread(() -> serve(client)).start();
                } catch (IOException closed) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() throws IOException {
        socket.close();
        // the port is free again only once the accepting thread has left accept()
        try {
            acceptor.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        http.stop(0);
    }

    /** Adds a notice for a project, as the server's users do; devices fetch it on their next sync. */
    public synchronized void addNotice(String offlineProjectId, String noticeId, String subject, String subjectKey, String content) {
        Map<String, String> notice = new LinkedHashMap<>();
        notice.put("kind", "Device Notice");
        notice.put("offline_project_id", offlineProjectId);
        notice.put("notice_id", noticeId);
        notice.put("subject", subject);
        notice.put("subject_key", subjectKey);
        notice.put("content", content.replace("\n", "--nl--"));
        notice.put("date", "2026-01-01 00:00:00");
        records.add(notice);
    }

    private void serve(Socket client) {
        try (client;
             BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(client.getOutputStream(), true)) {
            String line;
            // Replies end the connection; stored actions may come several to a connection.
            while ((line = in.readLine()) != null) {
                List<String> reply = handle(parse(line));
                if (reply != null) {
                    for (String r : reply) {
                        out.write(r + "\n");
                    }
                    out.flush();
                    return;
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace(System.out);
        }
    }

    /** "Action:name|key:value|..." with ':' sent as "-----", '|' as "--P--" and newlines as "--N--". */
    public static Map<String, String> parse(String line) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String part : line.split("\\|")) {
            int colon = part.indexOf(':');
            String key = colon < 0 ? part : part.substring(0, colon);
            String value = colon < 0 ? "" : part.substring(colon + 1);
            fields.put(key, value.replace("-----", ":").replace("--P--", "|").replace("--N--", "\n"));
        }
        return fields;
    }

    public synchronized List<String> handle(Map<String, String> request) {
        String action = request.getOrDefault("Action", "");
        String androidId = request.getOrDefault("android_id", "");
        Map<String, String> device = devices.get(androidId);
        switch (action) {
            case "link_device":
                return linkDevice(request);
            case "update_uid":
                Map<String, String> old = devices.remove(androidId);
                if (old != null) {
                    devices.put(request.get("new_id"), old);
                }
                return null;
            case "sync_device":
                return syncDevice(device);
            case "sync_notices":
                List<String> notices = new ArrayList<>();
                for (Map<String, String> notice : projectRecords(device, "Device Notice")) {
                    if (!state(androidId, notice.get("notice_id")).containsKey("received")) {
                        notices.add(noticeItem(notice, device));
                    }
                }
                notices.add("DeviceNoticesSent");
                return notices;
            case "notice_received":
            case "notice_viewed":
            case "notice_read":
            case "notice_reply":
                Map<String, String> state = state(androidId, request.get("offline_device_notice_id"));
                state.put(action.substring("notice_".length()), "1");
                state.putAll(request);
                return null;
            case "facility_completed":
                Map<String, String> completion = new LinkedHashMap<>(request);
                completions.put(request.get("offline_project_id") + "|" + request.get("project_source_id"), completion);
                return null;
            case "sync_completed_facilities":
                List<String> done = new ArrayList<>();
                for (Map<String, String> c : completions.values()) {
                    if (linked(device).contains(c.get("offline_project_id"))) {
                        done.add("Hashtable Item--|--item_type=Completed Facility--|--offline_project_id=" + c.get("offline_project_id")
                                + "--|--project_source_id=" + c.get("project_source_id") + "--|--complete_yn=" + c.get("complete_yn")
                                + "--|--complete_time=" + c.get("complete_time"));
                    }
                }
                done.add("Completed Facility Done");
                return done;
            case "new_facility":
            case "attribute_value":
            case "location_check":
                captured.add(new LinkedHashMap<>(request));
                return null;
            default:
                return List.of("Unknown Action--|--" + action);
        }
    }

    private List<String> linkDevice(Map<String, String> request) {
        for (Map<String, String> project : records) {
            if (project.get("kind").equals("Offline Project") && project.get("key").equals(request.get("project_key"))) {
                Map<String, String> device = devices.computeIfAbsent(request.get("android_id"), id -> new LinkedHashMap<>());
                device.putAll(request);
                device.putIfAbsent("id", String.valueOf(devices.size()));
                TreeSet<String> projects = new TreeSet<>(linked(device));
                projects.add(project.get("offline_project_id"));
                device.put("projects", String.join(",", projects));
                return List.of("Link Success");
            }
        }
        return List.of("Link Failed--|--The project key " + request.get("project_key") + " is not valid");
    }

    private List<String> syncDevice(Map<String, String> device) {
        List<String> lines = new ArrayList<>();
        if (linked(device).isEmpty()) {
            lines.add("No Linked Projects");
        }
        for (String projectId : linked(device)) {
            for (Map<String, String> project : projectRecords(device, "Offline Project")) {
                if (project.get("offline_project_id").equals(projectId)) {
                    lines.add("Offline Project--|--" + projectId + "--|--" + project.get("name") + "--|--" + domain
                            + "--|--" + project.get("splash") + "--|--" + project.get("background"));
                }
            }
            lines.add("Clearing Current Data");
            Map<String, Integer> totals = new LinkedHashMap<>();
            for (Map<String, String> record : records) {
                if (record.get("offline_project_id").equals(projectId)) {
                    totals.merge(record.get("kind"), 1, Integer::sum);
                }
            }
            Map<String, Integer> counts = new LinkedHashMap<>();
            for (Map<String, String> record : records) {
                String kind = record.get("kind");
                if (!record.get("offline_project_id").equals(projectId) || kind.equals("Offline Project")) {
                    continue;
                }
                if (kind.equals("Device Notice")) {
                    lines.add(noticeItem(record, device));
                } else if (POSITIONAL.contains(kind)) {
                    StringBuilder line = new StringBuilder(kind);
                    if (COUNTED.contains(kind)) {
                        line.append("--|--").append(counts.merge(kind, 1, Integer::sum)).append("--|--").append(totals.get(kind));
                    }
                    record.forEach((key, value) -> {
                        if (!key.equals("kind") && !key.equals("offline_project_id")) {
                            line.append("--|--").append(value);
                        }
                    });
                    lines.add(line.toString());
                } else {
                    lines.add(hashtableItem(record));
                }
            }
        }
        lines.add("Sync Completed");
        return lines;
    }

    private String noticeItem(Map<String, String> notice, Map<String, String> device) {
        Map<String, String> item = new LinkedHashMap<>(notice);
        item.put("offline_device_id", device.get("id"));
        return hashtableItem(item);
    }

    private static String hashtableItem(Map<String, String> record) {
        StringBuilder line = new StringBuilder("Hashtable Item");
        record.forEach((key, value) -> line.append("--|--").append(key.equals("kind") ? "item_type" : key).append("=").append(value));
        return line.toString();
    }

    private List<Map<String, String>> projectRecords(Map<String, String> device, String kind) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> record : records) {
            if (record.get("kind").equals(kind) && linked(device).contains(record.get("offline_project_id"))) {
                found.add(record);
            }
        }
        return found;
    }

    private static List<String> linked(Map<String, String> device) {
        return device == null || device.get("projects") == null ? List.of() : List.of(device.get("projects").split(","));
    }

    private Map<String, String> state(String androidId, String noticeId) {
        return noticeStates.computeIfAbsent(androidId + "|" + noticeId, k -> new LinkedHashMap<>());
    }
}
