/*
 * Stand-in for the app's PHP server, which can't be had here. A small working replacement, JDK
 * only, that keeps everything in memory: users, verification codes, emergency contacts, chat
 * groups and their followers, messages and emergencies. It starts with the groups of
 * stubs/server/groups.tsv and serves their pictures from stubs/server/images. Where the real server
 * sends an SMS or pushes a Firebase message, this one writes what it would send to its log
 * (standard output). It never marks anyone paid.
 *
 * Alone, from the project's root: java stubs/server/standin/StandInServer.java [port]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class StandInServer {
    public static final int PORT = 8765;
    private static final List<String> TYPES = Arrays.asList("rape", "accident", "lost", "burglary", "medical");
    private static StandInServer running;

    public static class User {
        public String nick, name, lastName, email, country, address, phone, status = "beginner";
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, String> codes = new HashMap<>();
    /** nick -> (contact phone -> emergencies text) */
    public final Map<String, Map<String, String>> contacts = new HashMap<>();
    /** [name, topic, image, sid] */
    public final List<String[]> groups = new ArrayList<>();
    public final Map<String, Set<String>> followers = new HashMap<>();
    /** group -> [sender, message, date] */
    public final Map<String, List<String[]>> messages = new HashMap<>();
    /** [nick, type, latitude, longitude, address] */
    public final List<String[]> emergencies = new ArrayList<>();
    public final List<String> log = new ArrayList<>();
    private final Path home;
    private final Random random = new Random();

    StandInServer(Path home) throws IOException {
        this.home = home;
        for (String line : Files.readAllLines(home.resolve("groups.tsv"))) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                groups.add(line.split("\t"));
            }
        }
    }

    /** Starts the server once in this JVM, on PORT, and returns it. */
    public static synchronized StandInServer start() throws IOException {
        if (running == null) {
            running = new StandInServer(Paths.get("stubs", "server"));
            running.listen(PORT);
        }
        return running;
    }

    public static void main(String[] args) throws IOException {
        new StandInServer(Paths.get("stubs", "server")).listen(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("stand-in server listening on localhost:" + (args.length > 0 ? args[0] : PORT));
    }

    /** Forgets users, codes, contacts, followers, messages, emergencies and the log. */
    public synchronized void reset() {
        users.clear();
        codes.clear();
        contacts.clear();
        followers.clear();
        messages.clear();
        emergencies.clear();
        log.clear();
    }

    void listen(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        String type = "text/plain; charset=utf-8";
        int status = 200;
        try {
            if (path.startsWith("/resources/images/profiles/userchat/")) {
                Path image = home.resolve("images").resolve(Paths.get(path).getFileName().toString());
                body = Files.readAllBytes(image);
                type = "image/png";
            } else {
                Map<String, String> p = params(exchange.getRequestURI().getRawQuery());
                try (InputStream in = exchange.getRequestBody()) {
                    p.putAll(params(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                }
                String answer;
                synchronized (this) {
                    answer = answer(path.substring(path.lastIndexOf('/') + 1), p);
                }
                if (answer == null) {
                    status = 404;
                    answer = "not found";
                }
                body = answer.getBytes(StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            status = 404;
            body = "not found".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> params(String query) {
        Map<String, String> map = new HashMap<>();
        if (query == null || query.isEmpty()) {
            return map;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    String answer(String endpoint, Map<String, String> p) {
        User user = live(p.get("u"));
        switch (endpoint) {
            case "uregistro.php":
                if (live(p.get("u")) != null) return "The nick " + p.get("u") + " is already taken.";
                if (byPhone(p.get("p")) != null) return "The phone number is already registered.";
                user = new User();
                user.nick = p.get("u");
                fill(user, p);
                users.put(user.nick, user);
                return "true";
            case "sendSMS.php":
                if (user == null) return "{\"result\": false}";
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(user.nick, code);
                log("SMS to +" + p.get("n") + ": your verification code is " + code + " (tries left " + p.get("t") + ")");
                return "{\"result\": true}";
            case "checkCode.php":
                boolean right = user != null && p.get("c") != null && p.get("c").equals(codes.get(user.nick));
                if (right) user.status = "telfverify";
                return "{\"result\": " + right + "}";
            case "pupdate.php":
                User holder = byPhone(p.get("p"));
                if (user == null || (holder != null && holder != user)) {
                    return "{\"updatephone\": false, \"phone_exists\": " + (holder != null) + "}";
                }
                user.phone = p.get("p");
                return "{\"updatephone\": true}";
            case "eregistro.php":
                return emergency(user, p);
            case "consulta.php":
                return consulta(p.get("f"), p.get("fv"));
            case "cliente_hosters_registro.php":
                String[] group = group(p.get("hn"));
                if (live(p.get("un")) == null || group == null) return "{\"result\": false}";
                followers.computeIfAbsent(group[0], g -> new LinkedHashSet<>()).add(p.get("un"));
                return "{\"result\": true}";
            case "cliente_hosters_delete.php":
                List<String> sids = Arrays.asList(p.getOrDefault("hs", "").split(","));
                for (String[] g : groups) {
                    if (sids.contains(g[3]) && followers.containsKey(g[0])) followers.get(g[0]).remove(p.get("un"));
                }
                return "{\"result\": true}";
            case "save_message.php":
                return saveMessage(p.get("hoster_name"), p.get("msg"), p.get("sndr"));
            case "cregistro.php":
            case "cupdate.php":
                if (live(p.get("un")) == null) {
                    return endpoint.equals("cregistro.php") ? "{\"result\": false}" : "{\"update\": false}";
                }
                contacts.computeIfAbsent(p.get("un"), u -> new LinkedHashMap<>()).put(p.get("cp"), p.get("et"));
                return endpoint.equals("cregistro.php") ? "{\"result\": true}" : "{\"update\": true}";
            case "cdelete.php":
                Map<String, String> own = contacts.getOrDefault(p.get("u"), new HashMap<>());
                for (String phone : p.getOrDefault("ps", "").split(",")) own.remove(phone);
                return "{\"result\": true}";
            case "phones_contact.php":
                return phonesContact(p.getOrDefault("ps", ""));
            case "uupdate.php":
                return updateUser(p);
            case "udelete.php":
                if (user == null) return "{\"result\": false}";
                user.status = "deleted";
                return "{\"result\": true}";
            default:
                return null;
        }
    }

    private String emergency(User user, Map<String, String> p) {
        String type = p.getOrDefault("t", "");
        if (user == null) return "{\"result\": false, \"case\": \"Unknown user\"}";
        if (!TYPES.contains(type)) return "{\"result\": false, \"case\": \"Unknown emergency type\"}";
        emergencies.add(new String[]{user.nick, type, p.get("la"), p.get("lo"), p.get("d")});
        for (Map.Entry<String, String> contact : contacts.getOrDefault(user.nick, new HashMap<>()).entrySet()) {
            User to = byPhone(contact.getKey());
            if (to != null && contact.getValue().toLowerCase(Locale.US).contains(type)) {
                log("PUSH to " + to.nick + ": tipo=emergency cell=" + user.phone + " tipoE=" + type + " latitud="
                        + p.get("la") + " longitud=" + p.get("lo") + " direccion=" + p.get("d") + " foto=" + user.nick + ".jpg");
            }
        }
        return "{\"result\": true}";
    }

    private String consulta(String f, String fv) {
        if ("groupchat".equals(f)) {
            if (groups.isEmpty()) return "error";
            StringBuilder sb = new StringBuilder("[");
            for (String[] g : groups) {
                sb.append(sb.length() > 1 ? "," : "").append("[").append(quote(g[0])).append(",").append(quote(g[1]))
                        .append(",").append(quote(g[2])).append(",").append(g[3]).append("]");
            }
            return sb.append("]").toString();
        }
        if ("limitmsg".equals(f)) {
            List<String[]> list = messages.getOrDefault(fv, new ArrayList<>());
            StringBuilder sb = new StringBuilder("{");
            for (int i = Math.max(0, list.size() - 20); i < list.size(); i++) {
                String[] m = list.get(i);
                sb.append(sb.length() > 1 ? "," : "").append(quote(String.valueOf(i))).append(": {\"msger\": ")
                        .append(quote(m[0])).append(", \"msg\": ").append(quote(m[1])).append(", \"dt\": ").append(quote(m[2])).append("}");
            }
            return sb.append("}").toString();
        }
        if ("phone".equals(f)) return "{\"result\": " + (byPhone(fv) != null) + "}";
        return null;
    }

    private String saveMessage(String groupName, String msg, String sender) {
        String[] group = group(groupName);
        if (group == null || msg == null || live(sender) == null) return "{\"insert_bool\": false}";
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        messages.computeIfAbsent(group[0], g -> new ArrayList<>()).add(new String[]{sender, msg, date});
        for (String follower : followers.getOrDefault(group[0], new LinkedHashSet<>())) {
            if (!follower.equals(sender)) {
                log("PUSH to " + follower + ": tipo=message group=" + group[0] + " msg=" + msg + " sender=" + sender);
            }
        }
        return "{\"insert_bool\": true}";
    }

    private String phonesContact(String ps) {
        StringBuilder sb = new StringBuilder();
        int deleted = 0;
        for (String number : ps.split(",")) {
            User live = byPhone(number);
            boolean gone = live == null && users.values().stream().anyMatch(u -> number.equals(u.phone));
            if (live != null || gone) {
                deleted += gone ? 1 : 0;
                sb.append(sb.length() > 0 ? "," : "").append("{\"number\": ").append(quote(number))
                        .append(", \"status\": ").append(gone ? "\"deleted\"" : "\"Available\"").append("}");
            }
        }
        if (sb.length() == 0) return "{\"phonelist\": \"Ningun registro\"}";
        return "{\"phonelist\": [" + sb + "], \"cant_del\": " + deleted + "}";
    }

    private String updateUser(Map<String, String> p) {
        User user = live(p.get("ou"));
        if (user == null) return "The user " + p.get("ou") + " does not exist.";
        if (!p.get("u").equals(user.nick) && live(p.get("u")) != null) return "The nick " + p.get("u") + " is already taken.";
        User holder = byPhone(p.get("p"));
        if (holder != null && holder != user) return "The phone number is already registered.";
        users.remove(user.nick);
        if (contacts.containsKey(user.nick)) contacts.put(p.get("u"), contacts.remove(user.nick));
        for (Set<String> nicks : followers.values()) {
            if (nicks.remove(user.nick)) nicks.add(p.get("u"));
        }
        user.nick = p.get("u");
        fill(user, p);
        users.put(user.nick, user);
        return "true";
    }

    private static void fill(User user, Map<String, String> p) {
        user.name = p.get("n");
        user.lastName = p.get("ln");
        user.email = p.get("e");
        user.country = p.get("c");
        user.address = p.get("a");
        user.phone = p.get("p");
    }

    private User live(String nick) {
        User user = nick == null ? null : users.get(nick);
        return user == null || user.status.equals("deleted") ? null : user;
    }

    private User byPhone(String phone) {
        for (User user : users.values()) {
            if (!user.status.equals("deleted") && user.phone != null && user.phone.equals(phone)) return user;
        }
        return null;
    }

    private String[] group(String name) {
        for (String[] g : groups) {
            if (g[0].equals(name)) return g;
        }
        return null;
    }

    private void log(String line) {
        log.add(line);
        System.out.println("[stand-in server] " + line);
    }

    private static String quote(String s) {
        return "\"" + (s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"")) + "\"";
    }
}
