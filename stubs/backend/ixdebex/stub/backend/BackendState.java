// Stand-in for the beneficiaries web API, for local runs and tests: the in-memory
// state (loaded from seed.json) and the work each endpoint does on it. Callers hold the lock on
// this object; every method answers a JSON value or throws ApiError.
package ixdebex.stub.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class BackendState {

    /** An error answer: HTTP status plus the body's idError and Spanish text. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final int idError;

        ApiError(int status, int idError, String message) {
            super(message);
            this.status = status;
            this.idError = idError;
        }
    }

    private static final class AccessToken {
        final String accountKey;
        long expiresAt;

        AccessToken(String accountKey, long expiresAt) {
            this.accountKey = accountKey;
            this.expiresAt = expiresAt;
        }
    }

    private final String baseUrl;
    private final long accessTokenMillis;
    private final SecureRandom random = new SecureRandom();

    private JSONObject seed;
    private final Map<String, JSONObject> beneficiaries = new LinkedHashMap<>();
    private final Map<String, JSONObject> accounts = new LinkedHashMap<>();
    private final Map<String, Set<String>> pushTokens = new HashMap<>();
    private final Map<Integer, JSONObject> cards = new HashMap<>();
    private final Map<Integer, String> cardOwners = new HashMap<>();
    private final Map<Integer, JSONObject> promotions = new LinkedHashMap<>();
    private final Map<String, AccessToken> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private int nextBeneficiaryId;

    BackendState(String baseUrl, long accessTokenMillis) {
        this.baseUrl = baseUrl;
        this.accessTokenMillis = accessTokenMillis;
        load();
    }

    // ---------------------------------------------------------------- seed and test hooks

    void load() {
        String path = System.getProperty("ixdebex.stub.seed", "stubs/backend/seed.json");
        try {
            seed = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read seed " + Paths.get(path).toAbsolutePath(), e);
        } catch (JSONException e) {
            throw new IllegalStateException("Bad seed " + path, e);
        }
        beneficiaries.clear();
        accounts.clear();
        pushTokens.clear();
        cards.clear();
        cardOwners.clear();
        promotions.clear();
        accessTokens.clear();
        refreshTokens.clear();
        nextBeneficiaryId = 9001;
        try {
            JSONArray list = seed.getJSONArray("beneficiarios");
            for (int i = 0; i < list.length(); i++) {
                JSONObject b = list.getJSONObject(i);
                String key = key(b.getInt("tipoDocumento"), b.getString("documento"));
                beneficiaries.put(key, b);
                JSONArray cardList = b.getJSONArray("tarjetas");
                for (int j = 0; j < cardList.length(); j++) {
                    JSONObject card = cardList.getJSONObject(j);
                    cards.put(card.getInt("id"), card);
                    cardOwners.put(card.getInt("id"), key);
                }
            }
            list = seed.getJSONArray("cuentas");
            for (int i = 0; i < list.length(); i++) {
                JSONObject a = list.getJSONObject(i);
                String key = key(a.getInt("tipoDocumento"), a.getString("documento"));
                accounts.put(key, a);
                Set<String> tokens = new LinkedHashSet<>();
                JSONArray seeded = a.optJSONArray("pushTokens");
                for (int j = 0; seeded != null && j < seeded.length(); j++) {
                    tokens.add(seeded.getString(j));
                }
                pushTokens.put(key, tokens);
            }
            list = seed.getJSONArray("promociones");
            for (int i = 0; i < list.length(); i++) {
                JSONObject p = list.getJSONObject(i);
                promotions.put(p.getInt("id"), p);
            }
        } catch (JSONException e) {
            throw new IllegalStateException("Bad seed " + path, e);
        }
    }

    void expireAccessTokens() {
        for (AccessToken t : accessTokens.values()) {
            t.expiresAt = 0;
        }
    }

    void revokeRefreshTokens() {
        refreshTokens.clear();
    }

    Set<String> pushTokens(String email) {
        JSONObject account = accountByEmail(email);
        return account == null ? null : new LinkedHashSet<>(pushTokens.get(accountKey(account)));
    }

    String cardPin(int cardId) {
        JSONObject card = cards.get(cardId);
        return card == null ? null : card.optString("pin");
    }

    boolean cardLocked(int cardId) {
        JSONObject card = cards.get(cardId);
        return card != null && card.optBoolean("bloqueada");
    }

    String password(String email) {
        JSONObject account = accountByEmail(email);
        return account == null ? null : account.optString("password");
    }

    /** The seeded logins, for main's banner. */
    List<String> describeLogins() {
        List<String> lines = new ArrayList<>();
        for (JSONObject a : accounts.values()) {
            lines.add(String.format("  %-32s document %-9s (tipoDocumento %d)  password %s",
                    a.optString("email"), a.optString("documento"), a.optInt("tipoDocumento"), a.optString("password")));
        }
        for (Map.Entry<String, JSONObject> e : beneficiaries.entrySet()) {
            if (!accounts.containsKey(e.getKey())) {
                lines.add(String.format("  no account yet: document %s (tipoDocumento %d), card %s",
                        e.getValue().optString("documento"), e.getValue().optInt("tipoDocumento"),
                        e.getValue().optJSONArray("tarjetas").optJSONObject(0).optString("numeroTarjeta")));
            }
        }
        return lines;
    }

    // ---------------------------------------------------------------- session

    JSONObject authenticate(String token) {
        AccessToken t = token == null ? null : accessTokens.get(token.trim());
        if (t == null || t.expiresAt <= System.currentTimeMillis()) {
            throw new ApiError(401, -101, "Tu sesión expiró. Ingresá nuevamente.");
        }
        return accounts.get(t.accountKey);
    }

    JSONObject login(JSONObject body) throws JSONException {
        String id = str(body, "identificador");
        String password = str(body, "password");
        JSONObject account = null;
        if (id != null) {
            for (JSONObject a : accounts.values()) {
                if (a.getString("email").equalsIgnoreCase(id.trim()) || a.getString("documento").equalsIgnoreCase(id.trim())) {
                    account = a;
                    break;
                }
            }
        }
        if (account == null || !account.getString("password").equals(password)) {
            throw new ApiError(401, 10, "El usuario o la contraseña no son correctos. Revisalos e intentá nuevamente.");
        }
        return session(account);
    }

    private JSONObject session(JSONObject account) throws JSONException {
        String key = accountKey(account);
        String refresh = newToken();
        refreshTokens.put(refresh, key);
        JSONObject identifier = new JSONObject();
        identifier.put("tipoDocumento", account.getInt("tipoDocumento"));
        identifier.put("identificador", account.getString("documento"));
        JSONObject answer = new JSONObject();
        answer.put("token", newAccessToken(key));
        answer.put("refreshToken", refresh);
        answer.put("identificadores", new JSONArray().put(identifier));
        return answer;
    }

    JSONObject refresh(JSONObject body) throws JSONException {
        String refresh = str(body, "refreshToken");
        String key = refresh == null ? null : refreshTokens.get(refresh);
        if (key == null || !accounts.containsKey(key)) {
            throw new ApiError(400, 12, "Tu sesión ya no es válida. Ingresá nuevamente.");
        }
        return new JSONObject().put("token", newAccessToken(key));
    }

    private String newAccessToken(String key) {
        String token = newToken();
        accessTokens.put(token, new AccessToken(key, System.currentTimeMillis() + accessTokenMillis));
        return token;
    }

    private String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- user

    JSONObject addPushToken(JSONObject account, JSONObject body) {
        String token = str(body, "pushToken");
        if (token == null || token.isEmpty()) {
            throw new ApiError(400, 15, "Falta el token de notificaciones.");
        }
        pushTokens.get(accountKey(account)).add(token);
        return new JSONObject();
    }

    JSONObject removePushToken(JSONObject account, JSONObject body) {
        String token = str(body, "pushToken");
        if (token != null) {
            pushTokens.get(accountKey(account)).remove(token);
        }
        return new JSONObject();
    }

    JSONObject user(JSONObject account) throws JSONException {
        JSONObject user = new JSONObject();
        user.put("nombreCompleto", account.optString("nombreCompleto"));
        user.put("email", account.getString("email"));
        user.put("direccion", account.optString("direccion"));
        user.put("telefono", account.optString("telefono"));
        user.put("fechaNacimiento", account.optString("fechaNacimiento"));
        user.put("tipoDocumento", account.getInt("tipoDocumento"));
        user.put("documento", account.getString("documento"));
        user.put("cantMensajesNoLeidos", unreadCount(account));
        JSONArray items = new JSONArray();
        JSONArray seeded = account.optJSONArray("itemsMenu");
        for (int i = 0; seeded != null && i < seeded.length(); i++) {
            items.put(new JSONObject(seeded.getJSONObject(i).toString()));
        }
        user.put("itemsMenu", items);
        return user;
    }

    JSONObject updateUser(JSONObject account, JSONObject body) throws JSONException {
        String email = str(body, "email");
        if (email == null || !validEmail(email.trim())) {
            throw new ApiError(400, 16, "Ingresá un email válido.");
        }
        email = email.trim();
        JSONObject owner = accountByEmail(email);
        if (owner != null && owner != account) {
            throw new ApiError(400, 17, "Ese email ya está registrado en otra cuenta.");
        }
        String birthDate = str(body, "fechaNacimiento");
        if (birthDate != null && !birthDate.isEmpty() && parse("dd/MM/yyyy", birthDate) == null) {
            throw new ApiError(400, 18, "La fecha de nacimiento debe tener el formato dd/mm/aaaa.");
        }
        account.put("email", email);
        if (str(body, "nombreCompleto") != null) {
            account.put("nombreCompleto", str(body, "nombreCompleto"));
        }
        account.put("direccion", str(body, "direccion") == null ? "" : str(body, "direccion"));
        account.put("telefono", str(body, "telefono") == null ? "" : str(body, "telefono"));
        if (birthDate != null) {
            account.put("fechaNacimiento", birthDate);
        }
        return user(account);
    }

    JSONObject updatePassword(JSONObject account, JSONObject body) throws JSONException {
        String old = str(body, "passwordAnterior");
        String password = str(body, "passwordNuevo");
        if (!account.getString("password").equals(old)) {
            throw new ApiError(400, 20, "La contraseña actual no es correcta.");
        }
        if (password == null || password.isEmpty()) {
            throw new ApiError(400, 21, "Ingresá la nueva contraseña.");
        }
        if (!password.equals(str(body, "repPasswordNuevo"))) {
            throw new ApiError(400, 22, "Las contraseñas nuevas no coinciden.");
        }
        account.put("password", password);
        return new JSONObject();
    }

    JSONObject recoverPassword(JSONObject body) throws JSONException {
        String key = key(body.optInt("tipoDocumento"), trimmed(str(body, "nroDocumento")));
        if (!beneficiaries.containsKey(key)) {
            throw new ApiError(400, 27, "El documento ingresado no corresponde a un beneficiario.");
        }
        JSONObject account = accounts.get(key);
        if (account == null) {
            throw new ApiError(400, 28, "Todavía no tenés una cuenta. Registrate para ingresar.");
        }
        String email = account.getString("email");
        int at = email.indexOf('@');
        JSONObject texts = seed.getJSONObject("recuperacion");
        JSONObject answer = new JSONObject();
        answer.put("textoSeHaEnviadoEmail", texts.getString("textoSeHaEnviadoEmail"));
        answer.put("emailEnmascarado", email.charAt(0) + "****" + email.substring(Math.max(at, 1)));
        answer.put("textoSAC", texts.getString("textoSAC"));
        return answer;
    }

    JSONObject signup(JSONObject body) throws JSONException {
        int documentType = body.optInt("tipoDocumento");
        String key = key(documentType, trimmed(str(body, "documento")));
        JSONObject beneficiary = beneficiaries.get(key);
        if (beneficiary == null) {
            throw new ApiError(400, 40, "El documento ingresado no corresponde a un beneficiario.");
        }
        if (accounts.containsKey(key)) {
            throw new ApiError(400, 41, "Ya existe una cuenta para este documento. Ingresá con tu usuario o recuperá tu contraseña.");
        }
        String cardNumber = digits(str(body, "numeroTarjeta"));
        boolean cardFound = false;
        JSONArray cardList = beneficiary.getJSONArray("tarjetas");
        for (int i = 0; i < cardList.length(); i++) {
            cardFound |= !cardNumber.isEmpty() && digits(cardList.getJSONObject(i).getString("numeroTarjeta")).equals(cardNumber);
        }
        if (!cardFound) {
            throw new ApiError(400, 42, "El número de tarjeta no corresponde al documento ingresado.");
        }
        String email = trimmed(str(body, "email"));
        if (!validEmail(email)) {
            throw new ApiError(400, 43, "Ingresá un email válido.");
        }
        if (!email.equalsIgnoreCase(trimmed(str(body, "repEmail")))) {
            throw new ApiError(400, 44, "Los emails no coinciden.");
        }
        if (accountByEmail(email) != null) {
            throw new ApiError(400, 45, "Ese email ya está registrado en otra cuenta.");
        }
        String password = str(body, "password");
        if (password == null || password.isEmpty()) {
            throw new ApiError(400, 46, "Ingresá una contraseña.");
        }
        if (!password.equals(str(body, "repPassword"))) {
            throw new ApiError(400, 47, "Las contraseñas no coinciden.");
        }
        JSONObject account = new JSONObject();
        account.put("tipoDocumento", documentType);
        account.put("documento", beneficiary.getString("documento"));
        account.put("email", email);
        account.put("password", password);
        account.put("nombreCompleto", beneficiary.optString("nombreCompleto"));
        String birthDate = str(body, "fechaNacimiento");
        account.put("fechaNacimiento", birthDate != null ? birthDate : beneficiary.optString("fechaNacimiento"));
        account.put("direccion", str(body, "direccion") == null ? "" : str(body, "direccion"));
        account.put("telefono", str(body, "telefono") == null ? "" : str(body, "telefono"));
        account.put("itemsMenu", new JSONArray(seed.getJSONArray("itemsMenuNuevaCuenta").toString()));
        account.put("mensajes", new JSONArray());
        account.put("idBeneficiario", nextBeneficiaryId++);
        accounts.put(key, account);
        pushTokens.put(key, new LinkedHashSet<String>());
        return session(account);
    }

    // ---------------------------------------------------------------- cards

    JSONObject products(JSONObject account, int documentType, String document, String listKey) throws JSONException {
        String key = key(documentType, document);
        if (!key.equals(accountKey(account))) {
            throw new ApiError(403, 3, "No tenés acceso a las tarjetas de ese documento.");
        }
        JSONArray list = new JSONArray();
        JSONArray cardList = beneficiaries.get(key).getJSONArray("tarjetas");
        for (int i = 0; i < cardList.length(); i++) {
            list.put(cardJson(cardList.getJSONObject(i)));
        }
        JSONObject answer = new JSONObject().put(listKey, list);
        if (listKey.equals("tarjetasResumidas")) {
            answer.put("ultActualizacion", now());
        }
        return answer;
    }

    private JSONObject cardJson(JSONObject card) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", card.getInt("id"));
        json.put("nombreProducto", card.getString("nombreProducto"));
        json.put("numeroTarjeta", card.getString("numeroTarjeta"));
        if (card.has("subtexto")) {
            json.put("subtexto", card.getString("subtexto"));
        }
        json.put("saldo", card.getString("saldo"));
        json.put("esAdicional", card.optBoolean("esAdicional"));
        json.put("cambioPinHabilitado", card.optBoolean("cambioPinHabilitado"));
        json.put("bloqueada", card.optBoolean("bloqueada"));
        json.put("bloqueoDesbloqueoPermitido", card.optBoolean("bloqueoDesbloqueoPermitido"));
        return json;
    }

    private JSONObject ownCard(JSONObject account, int cardId, int status) {
        if (!accountKey(account).equals(cardOwners.get(cardId))) {
            throw new ApiError(status, 30, "La tarjeta no corresponde a tu usuario.");
        }
        return cards.get(cardId);
    }

    JSONObject setLocked(JSONObject account, JSONObject body) throws JSONException {
        JSONObject card = ownCard(account, body.optInt("idTarjeta", -1), 400);
        if (!body.has("bloqueada")) {
            throw new ApiError(400, 2, "La solicitud no es válida.");
        }
        if (!card.optBoolean("bloqueoDesbloqueoPermitido")) {
            throw new ApiError(400, 31, "Esta tarjeta no se puede bloquear ni desbloquear desde la aplicación.");
        }
        card.put("bloqueada", body.getBoolean("bloqueada"));
        return new JSONObject();
    }

    JSONObject transactions(JSONObject account, int cardId, int offset, int count) throws JSONException {
        JSONObject card = ownCard(account, cardId, 404);
        JSONArray all = card.getJSONArray("transacciones");
        JSONArray page = new JSONArray();
        for (int i = Math.max(offset, 0); i < all.length() && page.length() < count; i++) {
            page.put(new JSONObject(all.getJSONObject(i).toString()));
        }
        JSONObject answer = new JSONObject();
        answer.put("transacciones", page);
        answer.put("ultAcreditacion", card.getString("ultAcreditacion"));
        answer.put("ultActualizacion", now());
        answer.put("urlLogo", image("tarjeta", cardId));
        answer.put("saldo", card.getString("saldo"));
        return answer;
    }

    JSONObject updatePin(JSONObject account, JSONObject body) throws JSONException {
        JSONObject card = ownCard(account, body.optInt("idTarjeta", -1), 400);
        if (!card.optBoolean("cambioPinHabilitado")) {
            throw new ApiError(400, 33, "Esta tarjeta no permite cambiar el PIN.");
        }
        String pin = str(body, "pinActual");
        String password = str(body, "passwordActual");
        if ((pin == null) == (password == null)) {
            throw new ApiError(400, 34, "Ingresá el PIN actual o tu contraseña.");
        }
        if (pin != null && !pin.equals(card.getString("pin"))) {
            throw new ApiError(400, 35, "El PIN actual no es correcto.");
        }
        if (password != null && !password.equals(account.getString("password"))) {
            throw new ApiError(400, 36, "La contraseña no es correcta.");
        }
        String newPin = str(body, "nuevoPIN");
        if (newPin == null || !newPin.matches("\\d{4}")) {
            throw new ApiError(400, 37, "El nuevo PIN tiene que tener 4 números.");
        }
        if (!newPin.equals(str(body, "repNuevoPIN"))) {
            throw new ApiError(400, 38, "Los PIN nuevos no coinciden.");
        }
        card.put("pin", newPin);
        return new JSONObject();
    }

    // ---------------------------------------------------------------- affiliates

    JSONArray affiliates(JSONObject body) throws JSONException {
        String query = norm(str(body, "query"));
        int radius = body.optInt("distanciaDesdeCentro");
        double lat = body.optDouble("latitudCentro", 0);
        double lng = body.optDouble("longitudCentro", 0);
        boolean hasCentre = radius > 0 && !(lat == 0 && lng == 0);
        Set<String> sectors = names(body.optJSONArray("filtroRubros"));
        Set<String> states = names(body.optJSONArray("filtroDepartamento"));
        Set<String> cities = names(body.optJSONArray("filtroCiudad"));
        Set<String> localities = names(body.optJSONArray("filtroLocalidad"));
        Set<String> productTypes = names(body.optJSONArray("filtroProducto"));
        JSONArray all = seed.getJSONArray("afiliados");
        JSONArray answer = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject a = all.getJSONObject(i);
            if (hasCentre && distance(lat, lng, a.getDouble("latitud"), a.getDouble("longitud")) > radius) continue;
            if (!query.isEmpty() && !norm(a.getString("nombre")).contains(query) && !norm(a.getString("direccion")).contains(query)) continue;
            if (!matches(sectors, a.getString("rubro"))) continue;
            if (!matches(states, a.getString("departamento"))) continue;
            if (!matches(cities, a.getString("ciudad"))) continue;
            if (!matches(localities, a.getString("localidad"))) continue;
            if (!productTypes.isEmpty()) {
                boolean any = false;
                JSONArray accepted = a.getJSONArray("productosAceptados");
                for (int j = 0; j < accepted.length(); j++) {
                    any |= productTypes.contains(norm(accepted.getString(j)));
                }
                if (!any) continue;
            }
            JSONObject json = new JSONObject(a.toString());
            json.put("latitud", String.valueOf(a.getDouble("latitud")));
            json.put("longitud", String.valueOf(a.getDouble("longitud")));
            answer.put(json);
        }
        return answer;
    }

    JSONObject affiliateFilters() throws JSONException {
        JSONArray products = new JSONArray();
        JSONArray names = seed.getJSONArray("productos");
        for (int i = 0; i < names.length(); i++) {
            products.put(new JSONObject().put("nombre", names.getString(i)));
        }
        JSONObject answer = new JSONObject();
        answer.put("rubros", new JSONArray(seed.getJSONArray("rubros").toString()));
        answer.put("departamentos", new JSONArray(seed.getJSONArray("ubicaciones").toString()));
        answer.put("productos", products);
        return answer;
    }

    // ---------------------------------------------------------------- promotions

    JSONObject promoFilters() throws JSONException {
        JSONArray categories = new JSONArray();
        JSONArray seeded = seed.getJSONArray("categorias");
        for (int i = 0; i < seeded.length(); i++) {
            JSONObject c = seeded.getJSONObject(i);
            categories.put(new JSONObject().put("id", c.getInt("id")).put("nombre", c.getString("nombre"))
                    .put("urlLogo", image("categoria", c.getInt("id"))).put("orden", c.getInt("orden")));
        }
        JSONObject answer = new JSONObject();
        answer.put("categorias", categories);
        answer.put("departamentos", new JSONArray(seed.getJSONArray("ubicaciones").toString()));
        return answer;
    }

    JSONArray promos(JSONObject body) throws JSONException {
        int offset = Math.max(body.optInt("offset"), 0);
        int count = body.optInt("cantidad", 20);
        String query = norm(str(body, "query"));
        Set<Integer> categories = ids(body.optJSONArray("categorias"));
        Set<Integer> states = ids(body.optJSONArray("departamento"));
        Set<Integer> cities = ids(body.optJSONArray("ciudad"));
        Set<Integer> localities = ids(body.optJSONArray("localidad"));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject p : promotions.values()) {
            if (!query.isEmpty() && !norm(p.getString("nombre")).contains(query)
                    && !norm(p.getString("nombreEstablecimiento")).contains(query)
                    && !norm(p.optString("descripcionOferta")).contains(query)) continue;
            if (!categories.isEmpty() && !categories.contains(p.getInt("categoria"))) continue;
            if (!states.isEmpty() && !states.contains(p.getInt("departamento"))) continue;
            if (!cities.isEmpty() && !cities.contains(p.getInt("ciudad"))) continue;
            if (!localities.isEmpty() && !localities.contains(p.getInt("localidad"))) continue;
            found.add(p);
        }
        found.sort((a, b) -> a.optInt("orden") != b.optInt("orden")
                ? Integer.compare(a.optInt("orden"), b.optInt("orden")) : Integer.compare(a.optInt("id"), b.optInt("id")));
        JSONArray answer = new JSONArray();
        for (int i = offset; i < found.size() && answer.length() < count; i++) {
            answer.put(promoJson(found.get(i)));
        }
        return answer;
    }

    JSONObject promoDetail(int id) throws JSONException {
        JSONObject p = promotions.get(id);
        if (p == null) {
            throw new ApiError(404, 50, "No encontramos esa promoción.");
        }
        return promoJson(p);
    }

    JSONObject featuredPromos() throws JSONException {
        JSONObject featured = seed.getJSONObject("destacadas");
        JSONArray list = new JSONArray();
        JSONArray ids = featured.getJSONArray("ids");
        for (int i = 0; i < ids.length(); i++) {
            if (promotions.containsKey(ids.getInt(i))) {
                list.put(promoJson(promotions.get(ids.getInt(i))));
            }
        }
        return new JSONObject().put("nombre", featured.getString("nombre")).put("ofertas", list);
    }

    JSONObject promosCarousel(JSONObject body) throws JSONException {
        int offset = Math.max(body.optInt("offset"), 0);
        int count = body.optInt("cantidad", 10);
        JSONObject carousel = seed.getJSONObject("carrusel");
        List<JSONObject> all = new ArrayList<>();
        JSONArray ids = carousel.getJSONArray("ids");
        for (int i = 0; i < ids.length(); i++) {
            if (promotions.containsKey(ids.getInt(i))) {
                all.add(promotions.get(ids.getInt(i)));
            }
        }
        JSONArray items = new JSONArray();
        for (int i = offset; i < all.size() && items.length() < count; i++) {
            JSONObject p = all.get(i);
            items.put(new JSONObject().put("id", p.getInt("id")).put("nombre", p.getString("nombreEstablecimiento"))
                    .put("linea1", p.getString("nombre")).put("linea2", p.getString("validez")));
        }
        return new JSONObject().put("cabecera", carousel.getString("cabecera")).put("ofertas", items);
    }

    private JSONObject promoJson(JSONObject p) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", p.getInt("id"));
        json.put("urlImagen", image("oferta", p.getInt("id")));
        json.put("nombreEstablecimiento", p.getString("nombreEstablecimiento"));
        json.put("nombre", p.getString("nombre"));
        json.put("descripcionOferta", p.optString("descripcionOferta"));
        json.put("categoria", categoryName(p.getInt("categoria")));
        json.put("validez", p.getString("validez"));
        json.put("orden", p.optInt("orden"));
        JSONArray branches = new JSONArray();
        JSONArray seeded = p.optJSONArray("sucursalesOferta");
        for (int i = 0; seeded != null && i < seeded.length(); i++) {
            JSONObject b = new JSONObject(seeded.getJSONObject(i).toString());
            b.put("latitud", String.valueOf(b.getDouble("latitud")));
            b.put("longitud", String.valueOf(b.getDouble("longitud")));
            branches.put(b);
        }
        json.put("sucursalesOferta", branches);
        return json;
    }

    private String categoryName(int id) throws JSONException {
        JSONArray categories = seed.getJSONArray("categorias");
        for (int i = 0; i < categories.length(); i++) {
            if (categories.getJSONObject(i).getInt("id") == id) {
                return categories.getJSONObject(i).getString("nombre");
            }
        }
        return "";
    }

    // ---------------------------------------------------------------- inbox

    private List<JSONObject> inbox(JSONObject account) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray all = account.getJSONArray("mensajes");
        for (int i = 0; i < all.length(); i++) {
            if (!all.getJSONObject(i).optBoolean("eliminado")) {
                list.add(all.getJSONObject(i));
            }
        }
        list.sort((a, b) -> {
            Date da = parse("dd/MM/yyyy HH:mm", a.optString("fechaCreado"));
            Date db = parse("dd/MM/yyyy HH:mm", b.optString("fechaCreado"));
            int byDate = Long.compare(db == null ? 0 : db.getTime(), da == null ? 0 : da.getTime());
            return byDate != 0 ? byDate : Integer.compare(b.optInt("id"), a.optInt("id"));
        });
        return list;
    }

    private int unreadCount(JSONObject account) throws JSONException {
        int count = 0;
        for (JSONObject m : inbox(account)) {
            if (m.isNull("fechaLeido")) {
                count++;
            }
        }
        return count;
    }

    private JSONObject messageJson(JSONObject m) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", m.getInt("id"));
        json.put("titulo", m.getString("titulo"));
        json.put("mensaje", m.getString("mensaje"));
        json.put("fechaCreado", m.getString("fechaCreado"));
        json.put("fechaLeido", m.isNull("fechaLeido") ? JSONObject.NULL : m.get("fechaLeido"));
        return json;
    }

    JSONObject messages(JSONObject account, int offset, int rows) throws JSONException {
        List<JSONObject> list = inbox(account);
        JSONArray page = new JSONArray();
        for (int i = Math.max(offset, 0); i < list.size() && page.length() < rows; i++) {
            page.put(messageJson(list.get(i)));
        }
        return new JSONObject().put("paginaMensajes", page).put("cantidadMensajesNoLeidosBandeja", unreadCount(account));
    }

    JSONObject messageDetail(JSONObject account, int id) throws JSONException {
        for (JSONObject m : inbox(account)) {
            if (m.getInt("id") == id) {
                return messageJson(m);
            }
        }
        throw new ApiError(404, 60, "No encontramos ese mensaje.");
    }

    JSONObject markRead(JSONObject account, JSONObject body) throws JSONException {
        if (!body.has("leidoONoLeido")) {
            throw new ApiError(400, 2, "La solicitud no es válida.");
        }
        boolean read = body.getBoolean("leidoONoLeido");
        Set<Integer> ids = ids(body.optJSONArray("idsMensajes"));
        for (JSONObject m : inbox(account)) {
            if (ids.contains(m.getInt("id"))) {
                if (!read) {
                    m.put("fechaLeido", JSONObject.NULL);
                } else if (m.isNull("fechaLeido")) {
                    m.put("fechaLeido", now());
                }
            }
        }
        return new JSONObject();
    }

    JSONObject deleteMessages(JSONObject account, JSONObject body) throws JSONException {
        Set<Integer> ids = ids(body.optJSONArray("idsMensajes"));
        for (JSONObject m : inbox(account)) {
            if (ids.contains(m.getInt("id"))) {
                m.put("eliminado", true);
            }
        }
        return new JSONObject();
    }

    JSONObject unread(JSONObject account) throws JSONException {
        return new JSONObject().put("cantNoLeidos", unreadCount(account));
    }

    // ---------------------------------------------------------------- flex rules, e-wallets

    JSONObject rules(JSONObject account) throws JSONException {
        JSONObject rules = account.optJSONObject("reglas");
        JSONObject answer = new JSONObject();
        answer.put("idBeneficiario", rules != null ? rules.getInt("idBeneficiario") : account.optInt("idBeneficiario"));
        answer.put("textoInstrucciones", rules != null ? rules.getString("textoInstrucciones") : "No tenés reglas para configurar.");
        JSONArray clients = new JSONArray();
        JSONArray seeded = rules != null ? rules.getJSONArray("clientesReglas") : new JSONArray();
        for (int i = 0; i < seeded.length(); i++) {
            JSONObject c = seeded.getJSONObject(i);
            JSONArray list = new JSONArray();
            JSONArray seededRules = c.getJSONArray("reglas");
            for (int j = 0; j < seededRules.length(); j++) {
                JSONObject r = seededRules.getJSONObject(j);
                JSONObject rule = new JSONObject();
                rule.put("idRegla", r.getInt("idRegla"));
                rule.put("nombre", r.getString("nombre"));
                rule.put("monto", r.getInt("monto"));
                rule.put("productoNombre", r.getString("productoNombre"));
                if (r.optBoolean("logo")) {
                    rule.put("urllogo", image("regla", r.getInt("idRegla")));
                }
                rule.put("prioridad", r.getInt("prioridad"));
                list.put(rule);
            }
            clients.put(new JSONObject().put("idCliente", c.getInt("idCliente"))
                    .put("clienteNombre", c.getString("clienteNombre")).put("reglas", list));
        }
        answer.put("clientesReglas", clients);
        return answer;
    }

    JSONObject updateRules(JSONObject account, JSONObject body) throws JSONException {
        JSONArray clients = body.optJSONArray("clientes");
        if (clients == null) {
            throw new ApiError(400, 2, "La solicitud no es válida.");
        }
        Map<JSONObject, Integer> changes = new LinkedHashMap<>();
        for (int i = 0; i < clients.length(); i++) {
            JSONObject c = clients.getJSONObject(i);
            JSONArray list = c.optJSONArray("reglas");
            for (int j = 0; list != null && j < list.length(); j++) {
                JSONObject r = list.getJSONObject(j);
                JSONObject stored = storedRule(account, c.optInt("idCliente"), r.optInt("idRegla"));
                if (stored == null) {
                    throw new ApiError(400, 71, "La regla " + r.optInt("idRegla") + " no existe.");
                }
                int amount = r.optInt("monto");
                if (amount < 0) {
                    throw new ApiError(400, 70, "Los montos no pueden ser negativos.");
                }
                changes.put(stored, amount);
            }
        }
        for (Map.Entry<JSONObject, Integer> e : changes.entrySet()) {
            e.getKey().put("monto", e.getValue());
        }
        return rules(account);
    }

    private JSONObject storedRule(JSONObject account, int clientId, int ruleId) throws JSONException {
        JSONObject rules = account.optJSONObject("reglas");
        JSONArray clients = rules == null ? new JSONArray() : rules.getJSONArray("clientesReglas");
        for (int i = 0; i < clients.length(); i++) {
            if (clients.getJSONObject(i).getInt("idCliente") == clientId) {
                JSONArray list = clients.getJSONObject(i).getJSONArray("reglas");
                for (int j = 0; j < list.length(); j++) {
                    if (list.getJSONObject(j).getInt("idRegla") == ruleId) {
                        return list.getJSONObject(j);
                    }
                }
            }
        }
        return null;
    }

    JSONObject eWallets() throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray names = seed.getJSONArray("billeteras");
        for (int i = 0; i < names.length(); i++) {
            list.put(new JSONObject().put("nombre", names.getString(i)));
        }
        return new JSONObject().put("tarjetasResumidas", list);
    }

    // ---------------------------------------------------------------- helpers

    private String image(String kind, int id) {
        return baseUrl + "/img/" + kind + "/" + id + ".png";
    }

    private static String key(int documentType, String document) {
        return documentType + ":" + (document == null ? "" : document.toUpperCase(Locale.ROOT));
    }

    private static String accountKey(JSONObject account) {
        return key(account.optInt("tipoDocumento"), account.optString("documento"));
    }

    private JSONObject accountByEmail(String email) {
        for (JSONObject a : accounts.values()) {
            if (a.optString("email").equalsIgnoreCase(email)) {
                return a;
            }
        }
        return null;
    }

    /** The string under name, or null when it is missing or JSON null. */
    private static String str(JSONObject o, String name) {
        return o.has(name) && !o.isNull(name) ? o.optString(name) : null;
    }

    private static String trimmed(String s) {
        return s == null ? "" : s.trim();
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("\\D", "");
    }

    private static boolean validEmail(String email) {
        return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    /** Lower case without accents, for matching text the user typed. */
    private static String norm(String s) {
        return s == null ? "" : Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }

    private static Set<String> names(JSONArray array) throws JSONException {
        Set<String> set = new HashSet<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            set.add(norm(array.getString(i)));
        }
        return set;
    }

    private static Set<Integer> ids(JSONArray array) throws JSONException {
        Set<Integer> set = new HashSet<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            set.add(array.getInt(i));
        }
        return set;
    }

    private static boolean matches(Set<String> wanted, String value) {
        return wanted.isEmpty() || wanted.contains(norm(value));
    }

    /** Great-circle distance in metres. */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String now() {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ROOT).format(new Date());
    }

    private static Date parse(String pattern, String text) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
        format.setLenient(false);
        try {
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
