// Stand-in for the beneficiaries web API, for local runs and tests: a small HTTP
// server (JDK com.sun.net.httpserver + org.json) that routes each call of ServerUtils to
// BackendState, which does the work on seed data (seed.json) kept in memory.
// Run: java -cp <android-all jar>:<classes> ixdebex.stub.backend.StubBackend [port]
// Tests: StubBackend.start(0), then point ixdebex.server.url / ixdebex.reachability.url at it.
package ixdebex.stub.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubBackend {

    private interface Handler {
        Object handle(Call call) throws JSONException;
    }

    /** One request as the handlers see it: path variables, query, body and the caller's account. */
    private static final class Call {
        final List<String> vars = new ArrayList<>();
        Map<String, String> query;
        String rawBody;
        JSONObject account;

        JSONObject body() throws JSONException {
            return new JSONObject(rawBody == null || rawBody.trim().isEmpty() ? "{}" : rawBody);
        }

        int intVar(int i) {
            return Integer.parseInt(vars.get(i));
        }

        int intQuery(String name, int fallback) {
            try {
                return Integer.parseInt(query.get(name));
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
    }

    private static final class Route {
        final String method;
        final String[] pattern;
        final boolean authenticated;
        final Handler handler;

        Route(String method, String pattern, boolean authenticated, Handler handler) {
            this.method = method;
            this.pattern = pattern.split("/");
            this.authenticated = authenticated;
            this.handler = handler;
        }

        /** Literal segments match exactly, {n} an integer, {s} any segment. */
        boolean matches(String method, List<String> segments, Call call) {
            if (!this.method.equals(method) || segments.size() != pattern.length) {
                return false;
            }
            for (int i = 0; i < pattern.length; i++) {
                String s = segments.get(i);
                if (pattern[i].equals("{n}") ? !s.matches("-?\\d{1,9}") : !pattern[i].equals("{s}") && !pattern[i].equals(s)) {
                    return false;
                }
            }
            for (int i = 0; i < pattern.length; i++) {
                if (pattern[i].startsWith("{")) {
                    call.vars.add(segments.get(i));
                }
            }
            return true;
        }
    }

    private static final String PREFIX = "/api";
    private static boolean verbose;

    private final HttpServer server;
    private final ExecutorService executor;
    private final BackendState state;
    private final List<Route> routes = new ArrayList<>();
    private final Map<String, byte[]> images = new HashMap<>();

    private StubBackend(HttpServer server, ExecutorService executor) {
        this.server = server;
        this.executor = executor;
        long seconds = Long.getLong("ixdebex.stub.tokenSeconds", 600);
        this.state = new BackendState(baseUrl(), seconds * 1000);
        addRoutes();
    }

    /** Starts the server on 127.0.0.1:port (0 = a free port) with the seed loaded. */
    public static StubBackend start(int port) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "stub-backend");
                t.setDaemon(true);
                return t;
            });
            server.setExecutor(executor);
            StubBackend backend = new StubBackend(server, executor);
            server.createContext("/", backend::handle);
            server.start();
            return backend;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The value for -Dixdebex.server.url. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + PREFIX;
    }

    /** The value for -Dixdebex.reachability.url: answers 200 to GET. */
    public String reachabilityUrl() {
        return baseUrl() + "/ping";
    }

    /** Reloads the seed and drops every token and change, so each test starts clean. */
    public void reset() {
        synchronized (state) {
            state.load();
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---------------------------------------------------------------- test hooks

    /** Every access token issued so far becomes expired: the next call answers 401/-101. */
    public void expireAccessTokens() {
        synchronized (state) {
            state.expireAccessTokens();
        }
    }

    /** Every refresh token issued so far becomes unknown: refreshing answers 400/12. */
    public void revokeRefreshTokens() {
        synchronized (state) {
            state.revokeRefreshTokens();
        }
    }

    /** The push tokens registered for the account with this email (null if no such account). */
    public Set<String> pushTokens(String email) {
        synchronized (state) {
            return state.pushTokens(email);
        }
    }

    /** A card's current PIN (null if no such card). */
    public String cardPin(int cardId) {
        synchronized (state) {
            return state.cardPin(cardId);
        }
    }

    /** Whether a card is locked now. */
    public boolean cardLocked(int cardId) {
        synchronized (state) {
            return state.cardLocked(cardId);
        }
    }

    /** The current password of the account with this email (null if no such account). */
    public String password(String email) {
        synchronized (state) {
            return state.password(email);
        }
    }

    // ---------------------------------------------------------------- routes

    private void route(String method, String pattern, boolean authenticated, Handler handler) {
        routes.add(new Route(method, pattern, authenticated, handler));
    }

    /** Literal segments come before {n} ones at the same place. */
    private void addRoutes() {
        BackendState s = state;
        route("GET", "ping", false, c -> new JSONObject().put("ok", true));
        route("GET", "img/{s}/{s}", false, c -> image(c.vars.get(0), c.vars.get(1)));
        route("POST", "v1/login/refresh", false, c -> s.refresh(c.body()));
        route("POST", "v1/login", false, c -> s.login(c.body()));
        route("POST", "v1/usuario/pushtoken", true, c -> s.addPushToken(c.account, c.body()));
        route("POST", "v1/usuario/borrarpushtoken", true, c -> s.removePushToken(c.account, c.body()));
        route("POST", "v1/usuario/password", true, c -> s.updatePassword(c.account, c.body()));
        route("POST", "v1/usuario/recuperar/paso1", false, c -> s.recoverPassword(c.body()));
        route("GET", "v1/usuario", true, c -> s.user(c.account));
        route("POST", "v1/usuario", true, c -> s.updateUser(c.account, c.body()));
        route("GET", "v1/beneficiario/{n}/{s}/tarjetas", true, c -> s.products(c.account, c.intVar(0), c.vars.get(1), "tarjetasResumidas"));
        route("POST", "v1/beneficiario", false, c -> s.signup(c.body()));
        route("GET", "v1/tarjetas/bloqueo/{n}/{s}", true, c -> s.products(c.account, c.intVar(0), c.vars.get(1), "tarjetas"));
        route("POST", "v1/tarjetas/bloqueo", true, c -> s.setLocked(c.account, c.body()));
        route("POST", "v1/tarjetas/pin", true, c -> s.updatePin(c.account, c.body()));
        route("GET", "v1/tarjetas/{n}/transacciones", true,
                c -> s.transactions(c.account, c.intVar(0), c.intQuery("offset", 0), c.intQuery("cantidad", 20)));
        route("GET", "v1/buscador/filtros", true, c -> s.affiliateFilters());
        route("POST", "v1/buscador", true, c -> s.affiliates(c.body()));
        route("GET", "v1/oferta/filtros", true, c -> s.promoFilters());
        route("GET", "v1/oferta/destacados", true, c -> s.featuredPromos());
        route("POST", "v1/oferta/carrousel", true, c -> s.promosCarousel(c.body()));
        route("POST", "v1/oferta", true, c -> s.promos(c.body()));
        route("GET", "v1/oferta/{n}", true, c -> s.promoDetail(c.intVar(0)));
        route("GET", "v1/bandejamensajes/cantnoleidos", true, c -> s.unread(c.account));
        route("POST", "v1/bandejamensajes/marcarleido", true, c -> s.markRead(c.account, c.body()));
        route("POST", "v1/bandejamensajes/marcareliminado", true, c -> s.deleteMessages(c.account, c.body()));
        route("GET", "v1/bandejamensajes/{n}/{n}", true, c -> s.messages(c.account, c.intVar(0), c.intVar(1)));
        route("GET", "v1/bandejamensajes/{n}", true, c -> s.messageDetail(c.account, c.intVar(0)));
        route("GET", "v1/flex/regla", true, c -> s.rules(c.account));
        route("POST", "v1/flex/regla", true, c -> s.updateRules(c.account, c.body()));
        route("GET", "v1/ewallets", true, c -> s.eWallets());
    }

    private byte[] image(String kind, String file) {
        String id = file.endsWith(".png") ? file.substring(0, file.length() - 4) : file;
        synchronized (images) {
            return images.computeIfAbsent(kind + "/" + id, k -> Png.image(kind, id));
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath();
            Call call = new Call();
            call.rawBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            call.query = query(exchange.getRequestURI().getRawQuery());
            answer = dispatch(method, path, call, exchange.getRequestHeaders().getFirst("Authorization"));
        } catch (BackendState.ApiError e) {
            status = e.status;
            answer = error(e.idError, e.getMessage());
        } catch (JSONException | NumberFormatException e) {
            status = 400;
            answer = error(2, "La solicitud no es válida.");
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            answer = error(1, "Ocurrió un error en el servidor. Intentá nuevamente.");
        }
        if (verbose) {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        }
        byte[] bytes;
        if (answer instanceof byte[]) {
            bytes = (byte[]) answer;
            exchange.getResponseHeaders().set("Content-Type", "image/png");
        } else {
            bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object dispatch(String method, String path, Call call, String authorization) throws JSONException {
        if (path.equals(PREFIX) || path.startsWith(PREFIX + "/")) {
            // Empty segments are dropped, so "v1/ewallets//" matches "v1/ewallets".
            List<String> segments = new ArrayList<>();
            for (String s : path.substring(PREFIX.length()).split("/")) {
                if (!s.isEmpty()) {
                    segments.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
                }
            }
            for (Route route : routes) {
                if (route.matches(method, segments, call)) {
                    synchronized (state) {
                        if (route.authenticated) {
                            call.account = state.authenticate(authorization);
                        }
                        return route.handler.handle(call);
                    }
                }
            }
        }
        throw new BackendState.ApiError(404, 404, "No existe el recurso " + method + " " + path + ".");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    private static JSONObject error(int idError, String message) {
        try {
            return new JSONObject().put("idError", idError).put("mensaje", message).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        verbose = true;
        StubBackend backend = start(port);
        System.out.println("Stand-in beneficiaries backend running (seed " + System.getProperty("ixdebex.stub.seed", "stubs/backend/seed.json") + ")");
        System.out.println("  base URL:         " + backend.baseUrl());
        System.out.println("  reachability URL: " + backend.reachabilityUrl());
        System.out.println("  app settings:     -Dixdebex.server.url=" + backend.baseUrl()
                + " -Dixdebex.reachability.url=" + backend.reachabilityUrl());
        System.out.println("Seeded logins (email or document + password):");
        synchronized (backend.state) {
            for (String line : backend.state.describeLogins()) {
                System.out.println(line);
            }
        }
        System.out.println("Running until killed.");
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            backend.stop();
        }
    }
}
