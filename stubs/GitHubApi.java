/*
 * Stand-in for the GitHub REST API, which no machine here can reach. It answers the calls that
 * GitHubService makes, from its own state: workflow runs and accepted tokens come from a properties
 * file (see github.properties beside this file); comments and gists are kept in memory and printed.
 *
 * Start: java stubs/GitHubApi.java <port> <config>
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers just four routes and ignores the owner and repository in every path, whereas the GitHub
 * REST API looks them up and answers 404 when the repository is unknown.
 */
public class GitHubApi {

    private static final Pattern RUN = Pattern.compile("/repos/[^/]+/[^/]+/actions/runs/(\\d+)");
    private static final Pattern NEW_COMMENT = Pattern.compile("/repos/[^/]+/[^/]+/issues/(\\d+)/comments");
    private static final Pattern EDIT_COMMENT = Pattern.compile("/repos/[^/]+/[^/]+/issues/comments/(\\d+)");

    private static final AtomicLong IDS = new AtomicLong();
    private static final Map<Long, String> COMMENTS = new ConcurrentHashMap<>();

    private static Properties config = new Properties();
    private static Set<String> tokens = Set.of();
    private static String base = "";

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        try (Reader reader = new FileReader(args[1], StandardCharsets.UTF_8)) {
            config.load(reader);
        }
        tokens = Set.of(config.getProperty("tokens", "").split("\\s*,\\s*"));
        base = "http://localhost:" + port;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", GitHubApi::handle);
        server.start();
        System.out.println("GitHub API stand-in listening on " + base);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // Only the Bearer scheme gets through here, while GitHub also accepts the token scheme
            // in the Authorization header.
            if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
                send(ex, 401, "{\"message\":\"Bad credentials\"}");
                return;
            }
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher m;
            if (method.equals("GET") && (m = RUN.matcher(path)).matches()) {
                getRun(ex, m.group(1));
            } else if (method.equals("POST") && (m = NEW_COMMENT.matcher(path)).matches()) {
                // The comment is stored whatever the issue number is, with none of GitHub's checks
                // that the issue exists, and the reply carries only the id instead of the full
                // comment object.
                long id = IDS.incrementAndGet();
                COMMENTS.put(id, (String) parse(body).get("body"));
                System.out.println("=== New comment " + id + " on #" + m.group(1) + "\n" + COMMENTS.get(id));
                send(ex, 201, "{\"id\":" + id + "}");
            } else if (method.equals("PATCH") && (m = EDIT_COMMENT.matcher(path)).matches()) {
                long id = Long.parseLong(m.group(1));
                if (COMMENTS.replace(id, (String) parse(body).get("body")) == null) {
                    send(ex, 404, "{\"message\":\"Not Found\"}");
                    return;
                }
                System.out.println("=== Edited comment " + id + "\n" + COMMENTS.get(id));
                send(ex, 200, "{\"id\":" + id + "}");
            } else if (method.equals("POST") && path.equals("/gists")) {
                long id = IDS.incrementAndGet();
                Map<String, Object> gist = parse(body);
                System.out.println("=== New gist " + id + ": " + gist.get("description"));
                @SuppressWarnings ("unchecked")
                Map<String, Object> files = (Map<String, Object>) gist.get("files");
                files.forEach((name, file) -> System.out.println("--- " + name + "\n" + ((Map<?, ?>) file).get("content")));
                // The reply holds only id and html_url, unlike GitHub, which returns the whole
                // gist with its files, owner and other fields.
                send(ex, 201, "{\"id\":\"" + id + "\",\"html_url\":\"" + base + "/gists/" + id + "\"}");
            } else {
                send(ex, 404, "{\"message\":\"Not Found\"}");
            }
        }
    }

    private static void getRun(HttpExchange ex, String id) throws IOException {
        String sha = config.getProperty("run." + id + ".head_sha");
        if (sha == null) {
            send(ex, 404, "{\"message\":\"Not Found\"}");
            return;
        }
        List<String> prs = new ArrayList<>();
        for (String pr : config.getProperty("run." + id + ".pull_requests", "").split("\\s*,\\s*")) {
            if (!pr.isEmpty()) prs.add("{\"number\":" + Long.parseLong(pr) + "}");
        }
        // Each pull request carries only its number and the run only four fields, far fewer than
        // GitHub returns, and a run with no status set reads as completed.
        send(ex, 200, "{\"id\":" + id + ",\"head_sha\":\"" + sha + "\",\"status\":\""
                + config.getProperty("run." + id + ".status", "completed") + "\",\"pull_requests\":[" + String.join(",", prs) + "]}");
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    // A small JSON reader for the request bodies: objects, arrays, strings, numbers and literals.
    private static Map<String, Object> parse(String json) {
        @SuppressWarnings ("unchecked")
        Map<String, Object> obj = (Map<String, Object>) new Json(json).value();
        return obj;
    }

    private static final class Json {

        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                while (next() != '}') {
                    String key = string();
                    next();
                    i++; // ':'
                    map.put(key, value());
                    if (next() == ',') i++;
                }
                i++;
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                while (next() != ']') {
                    list.add(value());
                    if (next() == ',') i++;
                }
                i++;
                return list;
            }
            if (c == '"') return string();
            int start = i;
            while (i < s.length() && ",}] \n\r\t".indexOf(s.charAt(i)) < 0) i++;
            String lit = s.substring(start, i);
            return lit.equals("true") || lit.equals("false") ? Boolean.valueOf(lit) : lit.equals("null") ? null : Double.valueOf(lit);
        }

        private String string() {
            StringBuilder sb = new StringBuilder();
            i++; // opening quote
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n' -> sb.append('\n');
                    case 't' -> sb.append('\t');
                    case 'r' -> sb.append('\r');
                    case 'b' -> sb.append('\b');
                    case 'f' -> sb.append('\f');
                    case 'u' -> {
                        sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                    }
                    default -> sb.append(e);
                }
            }
            return sb.toString();
        }

        private char next() {
            skip();
            return s.charAt(i);
        }

        private void skip() {
            while (Character.isWhitespace(s.charAt(i))) i++;
        }
    }
}
