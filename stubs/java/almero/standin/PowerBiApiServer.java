// Stand-in for the Power BI REST API and its sign-in (Microsoft Entra ID), which cannot be had here: a small HTTP
// server on 127.0.0.1 answering the calls the connector makes, each computed from a tenant data file and the request.
package almero.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves a tenant file: {@code {"workspaces": [...], "apps": [...], "pages": {"<report id>": [...]}}}, each workspace
 * as the admin scanner API gives it (id, name, type, reports with their users, datasets with their tables and
 * expressions). Answers:
 * <ul>
 *   <li>{@code POST .../token}: an OAuth2 client-credentials token, which every API call must carry (else 401);</li>
 *   <li>{@code GET admin/workspaces/modified}: the workspace ids, personal ones left out on
 *       {@code excludePersonalWorkspaces=True};</li>
 *   <li>{@code POST admin/workspaces/getInfo}: a scan of the posted ids (at most 100), {@code NotStarted}, then
 *       {@code Succeeded} at its first {@code scanStatus/{id}}; {@code scanResult/{id}} gives the scanned workspaces;</li>
 *   <li>{@code GET admin/apps} ({@code $top}), {@code GET groups/{ws}/reports/{id}/pages} (404 for an unknown report,
 *       403 for a report whose pages the tenant file does not give) and {@code GET admin/groups}
 *       ({@code $filter=(name eq '...')}, {@code $top}, {@code $expand}).</li>
 * </ul>
 * Usage: {@code PowerBiApiServer <port> <tenant.json>}.
 */
public final class PowerBiApiServer {

    private static final ObjectMapper json = new ObjectMapper();
    private static final String API = "/v1.0/myorg/";
    private static final Pattern PAGES = Pattern.compile("groups/([^/]+)/reports/([^/]+)/pages");
    private static final Pattern NAME_FILTER = Pattern.compile("\\(?name eq '((?:[^']|'')*)'\\)?");

    private final JsonNode tenant;
    private final HttpServer server;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, List<String>> scans = new ConcurrentHashMap<>();
    private final Set<String> startedScans = ConcurrentHashMap.newKeySet();

    private PowerBiApiServer(JsonNode tenant, int port) throws IOException {
        this.tenant = tenant;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static PowerBiApiServer start(int port, Path tenantFile) throws IOException {
        return new PowerBiApiServer(json.readTree(tenantFile.toFile()), port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        PowerBiApiServer api = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Power BI API stand-in listening on http://127.0.0.1:" + api.port());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parameters(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod()) && path.endsWith("/token")) {
                token(exchange);
            } else if (!path.startsWith(API)) {
                send(exchange, 404, error("NotFound"));
            } else if (!tokens.contains(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, error("TokenNotProvidedOrUnknown"));
            } else {
                api(exchange, path.substring(API.length()), query);
            }
        } catch (RuntimeException e) {
            send(exchange, 400, error(e.getMessage()));
        }
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = parameters(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        // This stub checks only the grant type and that client id and secret are non-empty, so any
        // values pass, whereas Entra ID rejects an unknown client or a wrong secret.
        if (!"client_credentials".equals(form.get("grant_type")) || form.getOrDefault("client_id", "").isEmpty()
                || form.getOrDefault("client_secret", "").isEmpty()) {
            send(exchange, 400, json.createObjectNode().put("error", "invalid_client"));
            return;
        }
        String token = UUID.randomUUID().toString();
        // Tokens are kept for as long as the server runs and are never checked for age, although
        // the reply states expires_in 3599, unlike Entra ID tokens, which stop working after their
        // lifetime.
        tokens.add("Bearer " + token);
        send(exchange, 200, json.createObjectNode().put("token_type", "Bearer").put("expires_in", 3599).put("access_token", token));
    }

    private void api(HttpExchange exchange, String call, Map<String, String> query) throws IOException {
        Matcher pages = PAGES.matcher(call);
        String scanId = call.substring(call.lastIndexOf('/') + 1);
        if (call.equals("admin/workspaces/modified")) {
            // Any modifiedSince parameter is ignored and every workspace is listed, unlike the
            // service, which can limit the list to workspaces changed since that time.
            boolean excludePersonal = "True".equalsIgnoreCase(query.get("excludePersonalWorkspaces"));
            ArrayNode ids = json.createArrayNode();
            tenant.path("workspaces").forEach(workspace -> {
                if (!excludePersonal || !"PersonalGroup".equals(workspace.path("type").asText())) {
                    ids.addObject().put("id", workspace.path("id").asText());
                }
            });
            send(exchange, 200, ids);
        } else if (call.equals("admin/workspaces/getInfo") && "POST".equals(exchange.getRequestMethod())) {
            List<String> ids = json.convertValue(json.readTree(exchange.getRequestBody()).path("workspaces"),
                    json.getTypeFactory().constructCollectionType(List.class, String.class));
            if (ids.isEmpty() || ids.size() > 100) {
                send(exchange, 400, error("A scan takes 1 to 100 workspaces, not " + ids.size()));
                return;
            }
            String id = UUID.randomUUID().toString();
            scans.put(id, ids);
            send(exchange, 202, scan(id, "NotStarted"));
        } else if (call.startsWith("admin/workspaces/scanStatus/") && scans.containsKey(scanId)) {
            // A scan runs until its status is first asked for
            startedScans.add(scanId);
            // The first status query already reports Succeeded, while the service can answer
            // NotStarted or Running for some time, so a client's waiting between polls is never
            // exercised here.
            send(exchange, 200, scan(scanId, "Succeeded"));
        } else if (call.startsWith("admin/workspaces/scanResult/") && startedScans.contains(scanId)) {
            ObjectNode result = json.createObjectNode();
            ArrayNode workspaces = result.putArray("workspaces");
            scans.get(scanId).forEach(id -> tenant.path("workspaces").forEach(workspace -> {
                if (id.equals(workspace.path("id").asText())) {
                    workspaces.add(workspace);
                }
            }));
            send(exchange, 200, result);
        } else if (call.equals("admin/apps")) {
            send(exchange, 200, page(tenant.path("apps"), query));
        } else if (pages.matches()) {
            JsonNode report = report(pages.group(1), pages.group(2));
            if (report == null) {
                send(exchange, 404, error("ItemNotFound"));
            } else if (!tenant.path("pages").has(pages.group(2))) {
                send(exchange, 403, error("PowerBINotAuthorizedException"));
            } else {
                send(exchange, 200, page(tenant.path("pages").path(pages.group(2)), Map.of()));
            }
        } else if (call.equals("admin/groups")) {
            send(exchange, 200, page(groups(query), query));
        } else {
            send(exchange, 404, error("NotFound"));
        }
    }

    private ObjectNode scan(String id, String status) {
        return json.createObjectNode().put("id", id).put("createdDateTime", Instant.now().toString()).put("status", status);
    }

    private JsonNode report(String workspaceId, String reportId) {
        for (JsonNode workspace : tenant.path("workspaces")) {
            if (workspace.path("id").asText().equals(workspaceId)) {
                for (JsonNode report : workspace.path("reports")) {
                    if (report.path("id").asText().equals(reportId)) {
                        return report;
                    }
                }
            }
        }
        return null;
    }

    // The workspaces whose name the filter gives (all when there is no filter), with the expanded collections only
    private ArrayNode groups(Map<String, String> query) {
        String name = null;
        if (query.containsKey("$filter")) {
            // This stub understands only a single name-equality filter and answers 400 to any
            // other OData filter, though the service accepts more kinds.
            Matcher filter = NAME_FILTER.matcher(query.get("$filter").trim());
            if (!filter.matches()) {
                throw new IllegalArgumentException("Unsupported $filter: " + query.get("$filter"));
            }
            name = filter.group(1).replace("''", "'");
        }
        List<String> expand = List.of(query.getOrDefault("$expand", "").split(","));
        ArrayNode groups = json.createArrayNode();
        for (JsonNode workspace : tenant.path("workspaces")) {
            if (name == null || name.equals(workspace.path("name").asText())) {
                ObjectNode group = groups.addObject();
                workspace.fields().forEachRemaining(field -> {
                    if (!field.getValue().isContainerNode() || expand.contains(field.getKey())) {
                        group.set(field.getKey(), field.getValue());
                    }
                });
            }
        }
        return groups;
    }

    private static ObjectNode page(JsonNode items, Map<String, String> query) {
        // Without $top every item is returned, while the service's admin apps and admin groups
        // calls require $top.
        int top = Integer.parseInt(query.getOrDefault("$top", String.valueOf(Integer.MAX_VALUE)));
        ObjectNode page = json.createObjectNode();
        ArrayNode value = page.putArray("value");
        items.forEach(item -> {
            if (value.size() < top) {
                value.add(item);
            }
        });
        return page;
    }

    private static ObjectNode error(String code) {
        ObjectNode error = json.createObjectNode();
        error.putObject("error").put("code", code);
        return error;
    }

    private static Map<String, String> parameters(String encoded) {
        Map<String, String> parameters = new LinkedHashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] keyValue = pair.split("=", 2);
                parameters.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return parameters;
    }

    private static void send(HttpExchange exchange, int status, JsonNode body) throws IOException {
        byte[] bytes = json.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
