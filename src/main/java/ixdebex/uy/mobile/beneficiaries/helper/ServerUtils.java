/*
 * Wraps the beneficiaries web API behind one client: each public method builds a JSON body or a
 * URL path, sends it through the private get or post helpers, and turns the reply into model
 * objects. A request starts in getHttpURLConnection, which opens an HttpURLConnection on the base
 * URL, attaches the stored session token unless told not to, and writes any body. connect then
 * sends it and wraps the status and the unread stream in a ServerResponse, whose body is parsed
 * only when asked for. On a 2xx status the caller parses the body; otherwise most authenticated
 * methods check for a 401 with the token-expiry idError and throw TokenExpiredException, and
 * anything else becomes a ServerException built from the error body. Some replies also store the
 * server's last-update time through SessionHelper, using the held Context.
 */
package ixdebex.uy.mobile.beneficiaries.helper;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import ixdebex.uy.mobile.beneficiaries.model.Affiliate;
import ixdebex.uy.mobile.beneficiaries.model.AffiliateFilter;
import ixdebex.uy.mobile.beneficiaries.model.AffiliateFilters;
import ixdebex.uy.mobile.beneficiaries.model.ClientRules;
import ixdebex.uy.mobile.beneficiaries.model.EWallet;
import ixdebex.uy.mobile.beneficiaries.model.FeaturedPromotions;
import ixdebex.uy.mobile.beneficiaries.model.LocationFilter;
import ixdebex.uy.mobile.beneficiaries.model.NotificationMessage;
import ixdebex.uy.mobile.beneficiaries.model.Product;
import ixdebex.uy.mobile.beneficiaries.model.ProductTransaction;
import ixdebex.uy.mobile.beneficiaries.model.ProductTransactions;
import ixdebex.uy.mobile.beneficiaries.model.Promotion;
import ixdebex.uy.mobile.beneficiaries.model.PromotionFilter;
import ixdebex.uy.mobile.beneficiaries.model.PromotionFilters;
import ixdebex.uy.mobile.beneficiaries.model.PromotionsCarousel;
import ixdebex.uy.mobile.beneficiaries.model.User;
import ixdebex.uy.mobile.beneficiaries.model.server_response.GetRulesResponse;
import ixdebex.uy.mobile.beneficiaries.model.server_response.NotificationMessagesResponse;
import ixdebex.uy.mobile.beneficiaries.model.server_response.RecoverPasswordResponse;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance holds nothing but the Context reference, so one object can issue any sequence of
 * calls; the session token is looked up again for every request that includes the session.
 */
public class ServerUtils {
    private static final String TAG = "ServerUtils";
    /**
     * Base address taken from the ixdebex.server.url system property when it is set, else the
     * default. getHttpURLConnection joins it with each path as "%s/%s/", so "v1/login" becomes the
     * base, a slash, "v1/login" and a trailing slash.
     */
    private final static String URL = System.getProperty("ixdebex.server.url", "https://services.example/prodappwebapi");

    /**
     * These three values are compared with the "idError" field of a 400 error body, in updateToken
     * and recoverPassword, to raise a specific exception type instead of a plain ServerException.
     */
    private final static int userNotRegisteredErrorCode = 28;
    private final static int userDoesNotExistErrorCode = 27;
    private final static int invalidRefreshTokenErrorCode = 12;
    /**
     * Compared with "idError" only together with status 401; a match raises TokenExpiredException
     * in most authenticated calls.
     */
    private final static int tokenExpiredErrorCode = -101;

    /**
     * A weak reference does not keep the Context alive; get() returns null once it has been
     * collected, and that value is passed unchecked to SessionHelper in getProducts,
     * getTransactions and getHttpURLConnection.
     */
    private final WeakReference<Context> context;

    /**
     * Raised when a request cannot be built or a reply's status or body cannot be read or parsed
     * as JSON; the message is the same fixed user-facing text whatever the cause, and the cause is
     * only logged.
     */
    public class InternalException extends Exception {
        @Override
        public String getMessage() {
            return "Ocurrio un error. Por favor intente nuevamente";
        }
    }

    /**
     * Raised only by connect when conn.connect() fails, with a fixed connectivity message. A
     * failure while writing a request body happens earlier, inside getHttpURLConnection, and
     * arrives as InternalException instead.
     */
    public class ServerConnectionException extends Exception {
        @Override
        public String getMessage() {
            return "Ups! Tenés un problema de conexión a internet, intentá nuevamente";
        }
    }

    /**
     * Carries a non-2xx reply: the HTTP status, the ServerResponse, and the "mensaje" text and
     * "idError" number taken from its JSON body. The marker subclasses are built with the
     * no-argument constructor and so carry none of these.
     */
    public class ServerException extends Exception {
        public final int statusCode;
        public final ServerResponse serverResponse;
        public final String serverMessage;
        public final int errorCode;

        /**
         * Reads the error body at once through response(), so an empty or non-JSON body makes this
         * constructor throw InternalException instead of yielding a ServerException. The parsed
         * body is cached in the ServerResponse, so getMessage can read it again.
         */
        public ServerException(ServerResponse response) throws InternalException, JSONException {
            this.statusCode = response.statusCode;
            this.serverResponse = response;
            JSONObject responseJSON = response.response();
            if (responseJSON.has("mensaje")) {
                serverMessage = responseJSON.getString("mensaje");
            } else {
                // Used when the body has no "mensaje"; getMessage also falls back to this field
                // when ErrorMessage cannot be built.
                serverMessage = "Error en el Servidor";
            }
            if (responseJSON.has("idError")) {
                errorCode = responseJSON.getInt("idError");
            } else {
                // 0 stands for a body without "idError". Callers that branch on a code read the
                // body themselves rather than this field.
                errorCode = 0;
            }
        }

        /**
         * Used by the marker subclasses, which are thrown without a response: status and code are
         * 0, the server text is empty, and getMessage returns an empty string.
         */
        public ServerException() {
            this.statusCode = 0;
            this.serverResponse = null;
            this.serverMessage = "";
            this.errorCode = 0;
        }

        /**
         * Builds the text with ErrorMessage over the cached JSON body; if that fails with a JSON
         * or read error, it logs the status and server text and returns serverMessage. Without a
         * response it returns an empty string.
         */
        @Override
        public String getMessage() {
            if (serverResponse != null) {
                try {
                    ErrorMessage errorMsg = new ErrorMessage(serverResponse.response());
                    return errorMsg.getMessage();
                } catch (JSONException | InternalException e) {
                    Log.e(TAG, "Server Error: " + statusCode + ":" + serverMessage);
                    return serverMessage;
                }
            }
            return "";
        }
    }

    /**
     * Marker types thrown through the no-argument constructor by recoverPassword, updateToken and
     * the token-expiry checks; they hold no status or body, so callers tell them apart by type
     * only.
     */
    public class UserNotRegisteredException extends ServerException {

    }
    public class UserDoesNotExistException extends ServerException {

    }
    public class InvalidRefreshTokenException extends ServerException {

    }
    /**
     * Thrown for status 401 together with tokenExpiredErrorCode; the catcher sees only the type,
     * not the reply.
     */
    public class TokenExpiredException extends ServerException {

    }

    /**
     * Only the Context is kept; it is needed later to read the stored session and to record
     * last-update times.
     */
    public ServerUtils(Context context) {
        this.context = new WeakReference<>(context);
    }

    /**
     * Posts the credentials with idOrigen 1 and turns a 2xx reply into a Session through
     * sessionFromResponse; any other status becomes a ServerException, with no token-expiry
     * branch. The request is sent with includeSession true, so a session token already stored is
     * attached as Authorization.
     */
    public Session login(String username, String password) throws ServerConnectionException, InternalException, JSONException, ServerException {
        JSONObject params = new JSONObject();
        params.put("idOrigen", 1);
        params.put("identificador", username);
        params.put("password", password);
        ServerResponse response = post("v1/login", params, true);
        Log.i(TAG, "Login Result: " + response.statusCode);
        if (response.success()) {
            Log.i(TAG, "Success!");
            JSONObject responseJSON = response.response();
            Log.i(TAG, "Login JSON Response received");
            return sessionFromResponse(responseJSON);
        } else {
            Log.e(TAG, "Login Error: " + response.statusCode);
            throw new ServerException(response);
        }
    }

    /**
     * Fills a new Session from a login or signup reply. "token", "refreshToken" and
     * "identificadores" are each optional and a missing one leaves its Session field unset, but
     * once a first identifier object exists its "tipoDocumento" and "identificador" are required
     * and their absence throws JSONException. Only the first identifier is read, and only when it
     * is a JSON object.
     */
    private Session sessionFromResponse(JSONObject responseJSON) throws JSONException {
        Session session = new Session();
        if (responseJSON.has("token")) {
            Log.i(TAG, "LOGIN Token received");
            session.setToken(responseJSON.getString("token"));
        }
        if (responseJSON.has("refreshToken")) {
            Log.i(TAG, "LOGIN RefreshToken received");
            session.setRefreshToken(responseJSON.getString("refreshToken"));
        }
        if (responseJSON.has("identificadores")) {
            JSONArray identifiers = responseJSON.getJSONArray("identificadores");
            if (identifiers.length() > 0) {
                JSONObject userIdentifier = identifiers.optJSONObject(0);
                if (userIdentifier != null) {
                    int documentIndex = userIdentifier.getInt("tipoDocumento");
                    // Server document types start at 1 and enum ordinals at 0: tipoDocumento 1
                    // maps to values()[0] and 2 to values()[1]. A 0, or a value past the enum
                    // size, throws an unchecked ArrayIndexOutOfBoundsException. recoverPassword
                    // and signup apply the reverse mapping.
                    User.DocumentType documentType = User.DocumentType.values()[documentIndex - 1];
                    session.setDocumentType(documentType);
                    String userId = userIdentifier.getString("identificador");
                    session.setUserId(userId);
                }
            }
        }
        return session;
    }

    /**
     * Exchanges a refresh token for a new access token and returns it, or an empty string when a
     * 2xx reply lacks "token". Nothing is stored here; later requests read the Authorization value
     * from SessionHelper, so the caller has to save the returned token for it to be used.
     */
    public String updateToken(String token) throws ServerConnectionException, InternalException, JSONException, ServerException {
        JSONObject params = new JSONObject();
        params.put("refreshToken", token);
        Log.i(TAG, "UpdateToken POST");
        // Sent without the session header, so the stored access token is not attached to the
        // refresh request.
        ServerResponse response = post("v1/login/refresh", params, false);
        Log.i(TAG, "UpdateToken Result: " + response.statusCode);
        if (response.success()) {
            Log.i(TAG, "Success!");
            JSONObject responseJSON = response.response();
            Log.i(TAG, "UpdateToken JSON Response received");
            if (responseJSON.has("token")) {
                Log.i(TAG, "New Token received");
                return responseJSON.getString("token");
            }
            return "";
        } else {
            // A 400 whose "idError" equals invalidRefreshTokenErrorCode raises
            // InvalidRefreshTokenException. response() caches the parsed body, so the repeated
            // response() calls in this condition read the stream only once.
            if (response.statusCode == 400 && response.response().has("idError") && response.response().getInt("idError") == invalidRefreshTokenErrorCode) {
                throw new InvalidRefreshTokenException();
            } else {
                Log.e(TAG, "UpdateToken Error: " + response.statusCode);
                throw new ServerException(response);
            }
        }
    }

    /**
     * Registers a push token for the signed-in user; it returns true on 2xx and never false, since
     * every other status throws.
     */
    public boolean updatePushToken(String pushToken) throws ServerConnectionException, InternalException, JSONException, ServerException {
        JSONObject params = new JSONObject();
        params.put("pushToken", pushToken);
        Log.i(TAG, "UpdatePushToken POST Parameters: " + params);
        ServerResponse response = post("v1/usuario/pushtoken", params, true);
        Log.i(TAG, "UpdatePushToken Result: " + response.statusCode);
        if (response.success()) {
            Log.i(TAG, "Success!");
            return true;
        } else {
            if (response.statusCode == 401 && response.response().has("idError") && response.response().getInt("idError") == tokenExpiredErrorCode) {
                Log.i(TAG, "Must refresh token");
                throw new TokenExpiredException();
            } else {
                Log.e(TAG, "UpdatePushToken Error: " + response.statusCode);
                throw new ServerException(response);
            }
        }
    }

    /**
     * Removes a push token on the server. Unlike updatePushToken it has no token-expiry branch, so
     * a 401 with the expiry code arrives as a plain ServerException.
     */
    public boolean deletePushToken(String pushToken) throws ServerConnectionException, InternalException, JSONException, ServerException {
        JSONObject params = new JSONObject();
        params.put("pushToken", pushToken);
        Log.i(TAG, "DeletePushToken POST Parameters: " + params);
        ServerResponse response = post("v1/usuario/borrarpushtoken", params, true);
        Log.i(TAG, "DeletePushToken Result: " + response.statusCode);
        if (response.success()) {
            Log.i(TAG, "Success!");
            return true;
        } else {
            Log.e(TAG, "DeletePushToken Error: " + response.statusCode);
            throw new ServerException(response);
        }
    }

    /**
     * Fetches the signed-in user's profile and builds a User from the whole JSON body.
     */
    public User getUser() throws ServerConnectionException, InternalException, JSONException, ServerException {
        ServerResponse response = get("v1/usuario");
        Log.i(TAG, "Get User Result: " + response.statusCode);
        if (response.success()) {
            Log.i(TAG, "Success!");
            JSONObject responseJSON = response.response();
            Log.i(TAG, "GetUser JSON Response: " + responseJSON);
            return new User(responseJSON);
        } else {
            // This 401 plus "idError" check recurs in most authenticated methods. It reads the
            // error body, so a 401 with an empty or non-JSON body throws InternalException from
            // response() rather than either exception below.
            if (response.statusCode == 401 && response.response().has("idError") && response.response().getInt("idError") == tokenExpiredErrorCode) {
                Log.i(TAG, "Must refresh token");
                throw new TokenExpiredException();
            } else {
                Log.e(TAG, "GetUser Error: " + response.statusCode);
                throw new ServerException(response);
            }
        }
    }

    /**
     * Sends the editable profile fields through the two-argument post, which always attaches the
     * session token; the reply body is only logged, and the method returns true or throws.
     */
    public Boolean updateUser(User user) throws ServerConnectionException, InternalException, JSONException, ServerException {
        JSONObject params = new JSONObject();
        params.put("nombreCompleto", user.getFullName());
        params.put("email", user.getEmail());
        params.put("direccion", user.getAddress());
        params.put("telefono", user.getPhoneNumber());
        // The birth date goes out in the text form DateHelper produces, not as the Date object
        // held by User.
        params.put("fechaNacimiento", DateHelper.stringDate(user.getBirthDate()));
        ServerResponse response = post("v1/usuario", params);
        Log.i(TAG, "UpdateUser Result: " + response.statusCode);
        if (response.success()) {
            Log.i(TAG, "UpdateUser Response Body: " + response.response());
            return true;
        } else {
            if (response.statusCode == 401 && response.response().has("idError") && response.response().getInt("idError") == tokenExpiredErrorCode) {
                Log.i(TAG, "Must refresh token");
                throw new TokenExpiredException();
            } else {
                Log.e(TAG, "UpdateUser Error: " + response.statusCode);
                throw new ServerException(response);
            }
        }
    }

    /**
     * Sends the current password and the new one twice; the two new values are not compared here,
     * only forwarded.
     */
    public Boolean updateUserPassword(String passwordActual, String passwordNuevo, String repPasswordNuevo) throws ServerConnectionException, InternalException, JSONException, ServerException {
        JSONObject params = new JSONObject();
        params.put("passwordAnterior", passwordActual);
        params.put("passwordNuevo", passwordNuevo);
        params.put("repPasswordNuevo", repPasswordNuevo);
        ServerResponse response = post("v1/usuario/password", params);
        Log.i(TAG, "UpdateUserPassword Result: " + response.statusCode);
        if (response.success()) {
            return true;
        } else {
            if (response.statusCode == 401 && response.response().has("idError") && response.response().getInt("idError") == tokenExpiredErrorCode) {
                Log.i(TAG, "Must refresh token");
                throw new TokenExpiredException();
            } else {
                Log.e(TAG, "UpdateUserPassword Error: " + response.statusCode);
                throw new ServerException(response);
            }
        }
    }

    /**
     * Starts password recovery for a document, without a session header. On success the three text
     * fields are required and a missing one throws JSONException. Two 400 "idError" values map to
     * their own exception types, checked in order, before the generic ServerException.
     */
    public RecoverPasswordResponse recoverPassword(User.DocumentType documentType, String documentNumber) throws ServerConnectionException, InternalException, JSONException, ServerException {
        JSONObject params = new JSONObject();
        // Reverse of the mapping in sessionFromResponse: the first enum constant is sent as 1, the
        // second as 2.
        params.put("tipoDocumento", documentType.ordinal() + 1);
        params.put("nroDocumento", documentNumber);
        ServerResponse response = post("v1/usuario/recuperar/paso1", params, false);
        Log.i(TAG, "RecoverPassword Result: " + response.statusCode);
        if (response.success()) {
            Log.i(TAG, "RecoverPassword Response Body: " + response.response());
            JSONObject responseBody = response.response();
            String msg = responseBody.getString("textoSeHaEnviadoEmail");
            String email = responseBody.getString("emailEnmascarado");
            String sacMsg = responseBody.getString("textoSAC");
            RecoverPasswordResponse recoverResponse = new RecoverPasswordResponse();
            recoverResponse.setEmail(email);
            recoverResponse.setMessage(msg);
            recoverResponse.setSACContactInfo(sacMsg);
            return recoverResponse;
        } else if (response.statusCode == 400 && response.response().has("idError") && response.response().getInt("idError") == userNotRegisteredErrorCode) {
            throw new UserNotRegisteredException();
        } else if (response.statusCode == 400 && response.response().has("idError") && response.response().getInt("idError") == userDoesNotExistErrorCode) {
            throw new UserDoesNotExistException();
        } else {
            Log.e(TAG, "RecoverPassword Error: " + response.statusCode);
            throw new ServerException(response);
        }
    }

    /**
     * Lists the cards for a document addressed by type and number in the path, e.g. type 1 and
     * number "1234" give "v1/beneficiario/1/1234/tarjetas". A missing "tarjetasResumidas" yields
     * an empty list, and an "ultActualizacion" value, when present, is stored through
     * SessionHelper as a side effect.
     */
    public List<Product> getProducts(String documentNumber, int tipoDocumento) throws ServerConnectionException, InternalException, JSONException, ServerException {
        ServerResponse response = get("v1/beneficiario/" + tipoDocumento + "/" + documentNumber + "/tarjetas");
        Log.i(TAG, "GetProducts Result: " + response.statusCode);

        if (response.success()) {
            Log.i(TAG, "Success!");
            JSONObject responseJSON = response.response();
            Log.i(TAG, "GetProducts JSON Response: " + responseJSON);
            List<Product> products = new ArrayList<>();
            if (responseJSON.has("tarjetasResumidas")) {
                JSONArray cardList = responseJSON.getJSONArray("tarjetasResumidas");
                for (int i = 0; i < cardList.length(); i++) {
                    JSONObject cardDict = cardList.getJSONObject(i);
                    products.add(new Product(cardDict));
                }
            }
            if (responseJSON.has("ultActualizacion")) {
                String lastUpdate = responseJSON.getString("ultActualizacion");
                SessionHelper.updateLastUpdate(context.get(), lastUpdate);
            }
            return products;
        } else if (response.statusCode == 401 && response.response().has("idError") && response.response().getInt("idError") == tokenExpiredErrorCode) {
            Log.i(TAG, "Must refresh token");
            throw new TokenExpiredException();
        } else {
            Log.e(TAG, "GetProducts Error: " + response.statusCode);
            throw new ServerException(response);
        }
    }

    /**
     * Same shape as getProducts, but reads the "tarjetas" array from a different path and stores
     * no last-update time.
     */
    public List<Product> getProductsWithLock(String documentNumber, int tipoDocumento) throws ServerConnectionException, InternalException, JSONException, ServerException {
        ServerResponse response = get("v1/tarjetas/bloqueo/" + tipoDocumento + "/" + documentNumber);
        Log.i(TAG, "GetProductsWithLock Result: " + response.statusCode);
        if (response.success()) {
            Log.i(TAG, "Success!");
            JSONObject responseJSON = response.response();
            Log.i(TAG, "GetProductsWithLock JSON Response: " + responseJSON);
            List<Product> products = new ArrayList<>();
            if (responseJSON.has("tarjetas")) {
                JSONArray cardList = responseJSON.getJSONArray("tarjetas");
                for (int i = 0; i < cardList.length(); i++) {
                    JSONObject cardDict = cardList.getJSONObject(i);
                    products.add(new Product(cardDict));
                }
            }
            return products;
        } else if (response.statusCode == 401 && response.response().has("idError") && response.response().getInt("idError") == tokenExpiredErrorCode) {
            Log.i(TAG, "Must refresh token");
            throw new TokenExpiredException();
        } else {
            Log.e(TAG, "GetProductsWithLock Error: " + response.statusCode);
            throw new ServerException(response);
        }
    }

    /**
     * Sets or clears the lock on one card; the flag is sent as given, so the same call both locks
     * and unlocks, and the result is true or an exception.
     */
    public boolean setProductLocked(int productId, boolean locked) throws ServerConnectionException, InternalException, JSONException, ServerException {
        JSONObject params = new JSONObject();
        params.put("bloqueada", locked);
        params.put("idTarjeta", productId);
        ServerResponse response = post("v1/tarjetas/bloqueo", params);
        Log.i(TAG, "SetProductLock Result: " + response.statusCode);
        if (response.success()) {
            Log.i(TAG, "Success!");
            return true;
        } else if (response.statusCode == 401 && response.response().has("idError") && response.response().getInt("idError") == tokenExpiredErrorCode) {
            Log.i(TAG, "Must refresh token");
            throw new TokenExpiredException();
        } else {
            Log.e(TAG, "SetProductLock Error: " + response.statusCode);
            throw new ServerException(response);
        }
    }

    /**
     * Registers a beneficiary and, on success, returns the Session built from the reply, like
     * login. Birth date, phone and address are left out of the body when null or empty, while the
     * other fields are put unconditionally; there is no token-expiry branch.
     */
    public Session signup(
            User.DocumentType tipoDocumento, String documento,
            String fechaNacimiento, String numeroTarjeta, String email,
            String repEmail, String password, String repPassword,
            String telefono, String direccion)
            throws ServerConnectionException, InternalException, JSONException, ServerException {
        JSONObject params = new JSONObject();
        params.put("tipoDocumento", tipoDocumento.ordinal()+1);
        params.put("documento", documento);
        if (fechaNacimiento != null && !fechaNacimiento.equals("")) {
            params.put("fechaNacimiento", fechaNacimiento);
        }
        params.put("numeroTarjeta", numeroTarjeta);
        params.put("email", email);
        params.put("repEmail", repEmail);
        params.put("password", ""+password);
        params.put("repPassword", repPassword);
        if (telefono != null && !telefono.equals("")) {
            params.put("telefono", telefono);
        }
        if (direccion != null && !direccion.equals("")) {
            params.put("direccion", direccion);
        }
        Log.i(TAG, "Signup POST");
        ServerResponse response = post("v1/beneficiario", params, true);
        Log.i(TAG, "Signup Result: " + response.statusCode);
        if (response.success()) {
            Log.i(TAG, "Success!");
            JSONObject responseJSON = response.response();
            Log.i(TAG, "Signup JSON Response received");
            return sessionFromResponse(responseJSON);
        } else {
            Log.e(TAG, "Signup Error: " + response.statusCode);
            throw new ServerException(response);
        }
    }

    /**
     * Pages through one card's transactions. offset and cantidad travel as query parameters, e.g.
     * offset 20 and cantidad 10 on card 7 give
     * ".../v1/tarjetas/7/transacciones/?offset=20&cantidad=10", or the two in the other order, as
     * HashMap iteration decides.
     */
    public ProductTransactions getTransactions(int productId, int offset, int cantidad) throws ServerConnectionException, InternalException, JSONException, ServerException {
        Map<String, String> params = new HashMap<String,String>();
        params.put("offset", ""+offset);
        params.put("cantidad", ""+cantidad);
        // The map is emptied by getHttpURLConnection while it builds the query string, so it
        // cannot be reused after this call.
        ServerResponse response = get("v1/tarjetas/"+productId+"/transacciones", true, params);
        Log.i(TAG, "GetTransactions Result: " + response.statusCode);

        if (response.success()) {
            Log.i(TAG, "Success!");
            JSONObject responseJSON = response.response();
            Log.i(TAG, "GetTransactions JSON Response: " + responseJSON);
            List<ProductTransaction> transactions = new ArrayList<ProductTransaction>();
            if (responseJSON.has("transacciones")) {
                JSONArray transactionsList = responseJSON.getJSONArray("transacciones");
                for (int i = 0; i < transactionsList.length(); i++) {
                    JSONObject transactionDict = transactionsList.getJSONObject(i);
                    transactions.add(new ProductTransaction(transactionDict));
                }
            }
            // Unlike the optional "transacciones", these four fields are required and a missing
            // one throws JSONException. The last-update time is stored through SessionHelper
            // before the result is built, so a missing "urlLogo" or "saldo" still leaves it
            // stored.
            String lastTransactionDate = responseJSON.getString("ultAcreditacion");
            String lastUpdateDate = responseJSON.getString("ultActualizacion");
            SessionHelper.updateLastUpdate(context.get(), lastUpdateDate);
            String logoURL = responseJSON.getString("urlLogo");
            String funds = responseJSON.getString("saldo");
            ProductTransactions productTransactions = new ProductTransactions();
            productTransactions.setTransactions(transactions);
            productTransactions.setLastTransactionDate(lastTransactionDate);
            productTransactions.setLastUpdateDate(lastUpdateDate);
            productTransactions.setLogoURL(logoURL);
            productTransactions.setFunds(funds);
            return productTransactions;
        } else if (response.statusCode == 401 && response.response().has("idError") && response.response().getInt("idError") == tokenExpiredErrorCode) {
            Log.i(TAG, "Must refresh token");
            throw new TokenExpiredException();
        } else {
            Log.e(TAG, "GetTransactions Error: " + response.statusCode);
            throw new ServerException(response);
        }
    }

    /**
     * Changes a card PIN, proving identity with either the account password or the current PIN:
     * isPasswordChecked picks whether the value goes under "passwordActual" or "pinActual", and
     * only one of the two keys is sent.
     */
    public Boolean updateProductPIN(int productId, boolean isPasswordChecked, String currentPinOrPassword,
                                    String newPin, String repeatNewPin)
                                    throws ServerConnectionException, InternalException, JSONException, ServerException {
        JSONObject params = new JSONObject();
        params.put("idTarjeta", productId);
        if (isPasswordChecked) {
            params.put("passwordActual", currentPinOrPassword);
        } else {
            params.put("pinActual", currentPinOrPassword);
        }
        params.put("nuevoPIN", newPin);
        params.put("repNuevoPIN", repeatNewPin);
        ServerResponse response = post("v1/tarjetas/pin", params);
        Log.i(TAG, "UpdateProductPIN Result: " + response.statusCode);
        if (response.success()) {
            return true;
        } else {
            if (response.statusCode == 401 && response.response().has("idError") && response.response().getInt("idError") == tokenExpiredErrorCode) {
                Log.i(TAG, "Must refresh token");
                throw new TokenExpiredException();
            } else {
                Log.e(TAG, "UpdateProductPIN Error: " + response.statusCode);
                throw new ServerException(response);
            }
        }
    }

    /**
     * Searches affiliates with every filter key present: a null list becomes an empty array and a
     * null centre becomes latitude and longitude 0, so only "query" is ever left out of the body.
     * Each element of the reply becomes one Affiliate, in server order.
     */
    public List<Affiliate> getAffiliates(String query, LatLng centro, int dist,
                                         List<String> rubros, List<String> deptos, List<String> ciudades,
                                         List<String> localidades, List<String> productos)
                                         throws ServerConnectionException, InternalException, JSONException, ServerException {
        JSONObject params = new JSONObject();
        JSONArray emptyArray = new JSONArray();
        if (query != null && !query.equals("")) {
            params.put("query", query);
        }
        params.put("distanciaDesdeCentro", dist);
        if (centro != null) {
            params.put("latitudCentro", centro.latitude);
            params.put("longitudCentro", centro.longitude);
        } else {
            params.put("latitudCentro", 0);
            params.put("longitudCentro", 0);
        }
        params.put("filtroRubros", rubros != null ? Utils.stringListToJSONArray(rubros) : emptyArray);
        params.put("filtroDepartamento", deptos != null ? Utils.stringListToJSONArray(deptos) : emptyArray);
        params.put("filtroCiudad", ciudades != null ? Utils.stringListToJSONArray(ciudades) : emptyArray);
        params.put("filtroLocalidad", localidades != null ? Utils.stringListToJSONArray(localidades) : emptyArray);
        params.put("filtroProducto", productos != null ? Utils.stringListToJSONArray(productos) : emptyArray);
        Log.i(TAG, "SearchAffiliates JSON: " + params);
        ServerResponse response = post("v1/buscador", params);
        Log.i(TAG, "GetAffiliates Result: " + response.statusCode);
        if (response.success()) {
            // The success body is a bare JSON array. arrayResponse does not cache, so this body
            // must not also be read through response() on the same path.
            JSONArray responseJSON = response.arrayResponse();
            Log.i(TAG, "GetAffiliates Response Body: " + responseJSON);
            List<Affiliate> affiliateList = new ArrayList<>();
            for (int i = 0; i < responseJSON.length(); i++) {
                JSONObject affiliate = responseJSON.optJSONObject(i);
                affiliateList.add(new Affiliate(affiliate));
            }
            return affiliateList;
        } else if (response.statusCode == 401 && response.response().has("idError") && response.response().getInt("idError") == tokenExpiredErrorCode) {
            Log.i(TAG, "Must refresh token");
            throw new TokenExpiredException();
        } else {
            Log.e(TAG, "GetAffiliates Error: " + response.statusCode);
            throw new ServerException(response);
        }
    }

    /**
     * Builds the search filter lists from three required arrays; a missing "rubros",
     * "departamentos" or "productos" throws JSONException. Only the product entries get their
     * filter type set here, to PRODUCT; sector entries keep whatever type the AffiliateFilter
     * constructor gives them.
     */
    public AffiliateFilters getAffiliateFilters() throws ServerConnectionException, InternalException, JSONException, ServerException {
        ServerResponse response = get("v1/buscador/filtros");
        Log.i(TAG, "GetAffiliateFilters Result: " + response.statusCode);
        if (response.success()) {
            JSONObject responseJSON = response.response();
            Log.i(TAG, "GetAffiliateFilters Response Body: " + responseJSON);
            List<AffiliateFilter> sectors = new ArrayList<>();
            JSONArray sectoresArray = responseJSON.getJSONArray("rubros");
            for (int i = 0; i < sectoresArray.length(); i++) {
                JSONObject sector = sectoresArray.optJSONObject(i);
                AffiliateFilter newSector = new AffiliateFilter(sector);
                sectors.add(newSector);
            }
            List<LocationFilter> locations = new ArrayList<>();
            JSONArray locationsArray = responseJSON.getJSONArray("departamentos");
            for (int i = 0; i < locationsArray.length(); i++) {
                JSONObject location = locationsArray.optJSONObject(i);
                LocationFilter newLocation = new LocationFilter(location);
                locations.add(newLocation);
            }
            List<AffiliateFilter> products = new ArrayList<>();
            JSONArray productsArray = responseJSON.getJSONArray("productos");
            for (int i = 0; i < productsArray.length(); i++) {
                JSONObject product = productsArray.optJSONObject(i);
                AffiliateFilter newProduct = new AffiliateFilter(product);
                newProduct.setFilterType(AffiliateFilter.AffiliateFilterType.PRODUCT);
                products.add(newProduct);
            }
            return new AffiliateFilters(sectors, locations, products);
        } else if (response.statusCode == 401 && response.response().has("idError") && response.response().getInt("idError") == tokenExpiredErrorCode) {
            Log.i(TAG, "Must refresh token");
            throw new TokenExpiredException();
        } else {
            Log.e(TAG, "GetAffiliateFilters Error: " + response.statusCode);
            throw new ServerException(response);
        }
    }

    /**
     * Hands the whole reply object to PromotionFilters, which does the parsing.
     */
    public PromotionFilters getPromoFilters() throws ServerConnectionException, InternalException, JSONException, ServerException {
        ServerResponse response = get("v1/oferta/filtros");
        Log.i(TAG, "getPromoFilters Result: " + response.statusCode);
        if (response.success()) {
            Log.i(TAG, "Success!");
            JSONObject responseJSON = response.response();
            Log.i(TAG, "getPromoFilters JSON Response: " + responseJSON);
            return new PromotionFilters(responseJSON);
        } else if (response.statusCode == 401 && response.response().has("idError") && response.response().getInt("idError") == tokenExpiredErrorCode) {
            Log.i(TAG, "Must refresh token");
            throw new TokenExpiredException();
        } else {
            Log.e(TAG, "getPromoFilters Error: " + response.statusCode);
            throw new ServerException(response);
        }
    }

    /**
     * Searches promotions with paging and optional filters. Unlike getAffiliates, the query, the
     * coordinate and each filter list are left out of the body entirely when null or empty, and
     * lists are sent as arrays of their elements' getUid() values.
     */
    public List<Promotion> getPromos(int offset, int cantidad, String query, LatLng coordinate,
                                     List<PromotionFilter> selectedCategories,
                                     List<LocationFilter> selectedDeptos,
                                     List<LocationFilter> selectedCiudades,
                                     List<LocationFilter> selectedLocaciones) throws ServerConnectionException, InternalException, JSONException, ServerException {
        JSONObject params = new JSONObject();
        params.put("offset", offset);
        params.put("cantidad", cantidad);
        if (query != null && !query.equals("")) {
            params.put("query", query);
        }
        if (coordinate != null) {
            params.put("latitud", coordinate.latitude);
            params.put("longitud", coordinate.longitude);
        }
        if (selectedCategories != null && selectedCategories.size() > 0) {
            JSONArray categoria = new JSONArray();
            for (int i = 0; i < selectedCategories.size(); i++) {
                categoria.put(selectedCategories.get(i).getUid());
            }
            params.put("categorias", categoria);
        }
        if (selectedDeptos != null && selectedDeptos.size() > 0) {
            JSONArray departamento = new JSONArray();
            for (int i = 0; i < selectedDeptos.size(); i++) {
                departamento.put(selectedDeptos.get(i).getUid());
            }
            params.put("departamento", departamento);
        }
        if (selectedCiudades != null && selectedCiudades.size() > 0) {
            JSONArray ciudad = new JSONArray();
            for (int i = 0; i < selectedCiudades.size(); i++) {
                ciudad.put(selectedCiudades.get(i).getUid());
            }
            params.put("ciudad", ciudad);
        }
        if (selectedLocaciones != null && selectedLocaciones.size() > 0) {
            JSONArray locacion = new JSONArray();
            for (int i = 0; i < selectedLocaciones.size(); i++) {
                locacion.put(selectedLocaciones.get(i).getUid());
            }
            params.put("localidad", locacion);
        }
        Log.i(TAG, "getPromos Params: " + params);
        ServerResponse response = post("v1/oferta", params);
        Log.i(TAG, "getPromos Result: " + response.statusCode);
        if (response.success()) {
            Log.i(TAG, "Success!");
            JSONArray responseJSON = response.arrayResponse();
            Log.i(TAG, "getPromos JSON Response: " + responseJSON);
            List<Promotion> promotions = new ArrayList<>();
            for (int i = 0; i < responseJSON.length(); i++) {
                promotions.add(new Promotion(responseJSON.getJSONObject(i)));
            }
            // Sorted by Promotion's natural ordering, so callers never see the server's order.
            Collections.sort(promotions);
            return promotions;
        }  else if (response.statusCode == 401 && response.response().has("idError") && response.response().getInt("idError") == tokenExpiredErrorCode) {
            Log.i(TAG, "Must refresh token");
            throw new TokenExpiredException();
        } else {
            Log.e(TAG, "getPromos Error: " + response.statusCode);
            throw new ServerException(response);
        }
    }

    /**
     * Posts paging and the optional coordinate for the carousel; the whole reply object goes to
     * PromotionsCarousel.
     */
    public PromotionsCarousel getPromosCarousel(int offset, int cantidad, LatLng coordinate) throws ServerConnectionException, InternalException, JSONException, ServerException {
        JSONObject params = new JSONObject();
        params.put("offset", offset);
        params.put("cantidad", cantidad);
        if (coordinate != null) {
            params.put("latitud", coordinate.latitude);
            params.put("longitud", coordinate.longitude);
        }
        Log.i(TAG, "getPromosCarousel Params: " + params);
        ServerResponse response = post("v1/oferta/carrousel", params);
        Log.i(TAG, "getPromosCarousel Result: " + response.statusCode);
        if (response.success()) {
            Log.i(TAG, "Success!");
            JSONObject responseJSON = response.response();
            Log.i(TAG, "getPromosCarousel JSON Response: " + responseJSON);
            return new PromotionsCarousel(responseJSON);
        } else if (response.statusCode == 401 && response.response().has("idError") && response.response().getInt("idError") == tokenExpiredErrorCode) {
            Log.i(TAG, "Must refresh token");
            throw new TokenExpiredException();
        } else {
            Log.e(TAG, "getPromosCarousel Error: " + response.statusCode);
            throw new ServerException(response);
        }
    }

    /**
     * Fetches one promotion by the id in its path, e.g. 15 gives "v1/oferta/15", and builds it
     * with the same Promotion constructor used for list items.
     */
    public Promotion getPromoDetail(int promoId) throws ServerConnectionException, InternalException, JSONException, ServerException {
        ServerResponse response = get("v1/oferta/"+promoId);
        Log.i(TAG, "getPromoDetail Result: " + response.statusCode);
        if (response.success()) {
            Log.i(TAG, "Success!");
            JSONObject responseJSON = response.response();
            Log.i(TAG, "getPromoDetail JSON Response: " + responseJSON);
            return new Promotion(responseJSON);
        } else if (response.statusCode == 401 && response.response().has("idError") && response.response().getInt("idError") == tokenExpiredErrorCode) {
            Log.i(TAG, "Must refresh token");
            throw new TokenExpiredException();
        } else {
            Log.e(TAG, "getPromoDetail Error: " + response.statusCode);
            throw new ServerException(response);
        }
    }

    /**
     * Returns the featured promotions as parsed by FeaturedPromotions from the whole body.
     */
    public FeaturedPromotions getFeaturedPromos() throws ServerConnectionException, InternalException, JSONException, ServerException {
        ServerResponse response = get("v1/oferta/destacados");
        Log.i(TAG, "getFeaturedPromos Result: " + response.statusCode);
        if (response.success()) {
            Log.i(TAG, "Success!");
            JSONObject responseJSON = response.response();
            Log.i(TAG, "getFeaturedPromos JSON Response: " + responseJSON);
            return new FeaturedPromotions(responseJSON);
        } else if (response.statusCode == 401 && response.response().has("idError") && response.response().getInt("idError") == tokenExpiredErrorCode) {
            Log.i(TAG, "Must refresh token");
            throw new TokenExpiredException();
        } else {
            Log.e(TAG, "getFeaturedPromos Error: " + response.statusCode);
            throw new ServerException(response);
        }
    }

    /**
     * Fetches one page of the inbox, with page and row count as path segments, e.g. page 2 and 10
     * rows give "v1/bandejamensajes/2/10", and pairs the messages with the inbox's unread count.
     * The reply needs both "paginaMensajes" and "cantidadMensajesNoLeidosBandeja".
     */
    public NotificationMessagesResponse getMessages(int page, int rows) throws ServerConnectionException, InternalException, JSONException, ServerException {
        ServerResponse response = get("v1/bandejamensajes/" + page + "/" + rows);
        Log.i(TAG, "getMessages Result: " + response.statusCode);
        if (response.success()) {
            Log.i(TAG, "Success!");
            JSONObject responseJSON = response.response();
            Log.i(TAG, "getMessages JSON Response: " + responseJSON);
            JSONArray notifications = responseJSON.optJSONArray("paginaMensajes");
            List<NotificationMessage> messageList = new ArrayList<>();
            for (int i = 0; i < notifications.length(); i++) {
                messageList.add(new NotificationMessage(notifications.getJSONObject(i)));
            }
            NotificationMessagesResponse messagesResponse = new NotificationMessagesResponse();
            messagesResponse.setUnreadCount(responseJSON.getInt("cantidadMensajesNoLeidosBandeja"));
            messagesResponse.setNotificationMessages(messageList);
            return messagesResponse;
        } else if (response.statusCode == 401 && response.response().has("idError") && response.response().getInt("idError") == tokenExpiredErrorCode) {
            Log.i(TAG, "Must refresh token");
            throw new TokenExpiredException();
        } else {
            Log.e(TAG, "getMessages Error: " + response.statusCode);
            throw new ServerException(response);
        }
    }

    /**
     * Fetches a single message, with its id as the only path segment after the inbox prefix, and
     * builds it with the same constructor as the list entries.
     */
    public NotificationMessage getMessageDetail(int messageId) throws ServerConnectionException, InternalException, JSONException, ServerException {
        ServerResponse response = get("v1/bandejamensajes/" + messageId);
        Log.i(TAG, "getMessageDetail Result: " + response.statusCode);
        if (response.success()) {
            Log.i(TAG, "Success!");
            JSONObject responseJSON = response.response();
            Log.i(TAG, "getMessageDetail JSON Response: " + responseJSON);
            return new NotificationMessage(responseJSON);
        } else if (response.statusCode == 401 && response.response().has("idError") && response.response().getInt("idError") == tokenExpiredErrorCode) {
            Log.i(TAG, "Must refresh token");
            throw new TokenExpiredException();
        } else {
            Log.e(TAG, "getMessageDetail Error: " + response.statusCode);
            throw new ServerException(response);
        }
    }

    /**
     * Marks the given ids read or unread in one request; an empty list sends an empty
     * "idsMensajes" array and the server's status alone decides the result.
     */
    public boolean setNotificationMessagesRead(List<Integer> messageIds, boolean isRead) throws ServerConnectionException, InternalException, JSONException, ServerException {
        JSONObject params = new JSONObject();
        params.put("leidoONoLeido", isRead);
        JSONArray messages = new JSONArray();
        for (int i = 0; i < messageIds.size(); i++) {
            messages.put(messageIds.get(i));
        }
        params.put("idsMensajes", messages);
        Log.i(TAG, "setNotificationMessageRead Params: " + params);
        ServerResponse response = post("v1/bandejamensajes/marcarleido", params);
        Log.i(TAG, "setNotificationMessageRead Result: " + response.statusCode);
        if (response.success()) {
            Log.i(TAG, "Success!");
            return true;
        } else if (response.statusCode == 401 && response.response().has("idError") && response.response().getInt("idError") == tokenExpiredErrorCode) {
            Log.i(TAG, "Must refresh token");
            throw new TokenExpiredException();
        } else {
            Log.e(TAG, "setNotificationMessageRead Error: " + response.statusCode);
            throw new ServerException(response);
        }
    }

    /**
     * Marks the given messages as deleted in one request, using the same id array shape as
     * setNotificationMessagesRead.
     */
    public boolean deleteNotificationMessages(List<Integer> messageIds) throws ServerConnectionException, InternalException, JSONException, ServerException {
        JSONObject params = new JSONObject();
        JSONArray messages = new JSONArray();
        for (int i = 0; i < messageIds.size(); i++) {
            messages.put(messageIds.get(i));
        }
        params.put("idsMensajes", messages);
        Log.i(TAG, "deleteNotificationMessage Params: " + params);
        ServerResponse response = post("v1/bandejamensajes/marcareliminado", params);
        Log.i(TAG, "deleteNotificationMessage Result: " + response.statusCode);
        if (response.success()) {
            Log.i(TAG, "Success!");
            return true;
        } else if (response.statusCode == 401 && response.response().has("idError") && response.response().getInt("idError") == tokenExpiredErrorCode) {
            Log.i(TAG, "Must refresh token");
            throw new TokenExpiredException();
        } else {
            Log.e(TAG, "deleteNotificationMessage Error: " + response.statusCode);
            throw new ServerException(response);
        }
    }

    /**
     * Returns only the unread count; "cantNoLeidos" is required and a missing one throws
     * JSONException.
     */
    public int getNotificationMessagesUnreadCount() throws ServerConnectionException, InternalException, JSONException, ServerException {
        ServerResponse response = get("v1/bandejamensajes/cantnoleidos");
        Log.i(TAG, "getNotificationMessagesUnreadCount Result: " + response.statusCode);
        if (response.success()) {
            Log.i(TAG, "Success!");
            JSONObject responseJSON = response.response();
            Log.i(TAG, "getNotificationMessagesUnreadCount JSON Response: " + responseJSON);
            return responseJSON.getInt("cantNoLeidos");
        } else if (response.statusCode == 401 && response.response().has("idError") && response.response().getInt("idError") == tokenExpiredErrorCode) {
            Log.i(TAG, "Must refresh token");
            throw new TokenExpiredException();
        } else {
            Log.e(TAG, "getNotificationMessagesUnreadCount Error: " + response.statusCode);
            throw new ServerException(response);
        }
    }

    /**
     * Loads the rule settings: beneficiary id, instruction text and one ClientRules per entry of
     * "clientesReglas", all required.
     */
    public GetRulesResponse getRules() throws ServerConnectionException, InternalException, JSONException, ServerException {
        ServerResponse response = get("v1/flex/regla");
        Log.i(TAG, "getRules Result: " + response.statusCode);
        if (response.success()) {
            Log.i(TAG, "Success!");
            JSONObject responseJSON = response.response();
            Log.i(TAG, "getRules JSON Response: " + responseJSON);
            GetRulesResponse getRulesResponse = new GetRulesResponse();
            getRulesResponse.setBeneficiaryId(responseJSON.getInt("idBeneficiario"));
            getRulesResponse.setInstructions(responseJSON.getString("textoInstrucciones"));
            JSONArray rulesArray = responseJSON.getJSONArray("clientesReglas");
            List<ClientRules> clientRules = new ArrayList<>();
            for (int i = 0; i < rulesArray.length(); i++) {
                clientRules.add(new ClientRules(rulesArray.getJSONObject(i)));
            }
            getRulesResponse.setClientRules(clientRules);
            return getRulesResponse;
        } else if (response.statusCode == 401 && response.response().has("idError") && response.response().getInt("idError") == tokenExpiredErrorCode) {
            Log.i(TAG, "Must refresh token");
            throw new TokenExpiredException();
        } else {
            Log.e(TAG, "getRules Error: " + response.statusCode);
            throw new ServerException(response);
        }
    }

    /**
     * Sends each rule set's own JSON under "clientes" and parses the reply exactly as getRules
     * does, so the caller gets the server's resulting state rather than its own input back.
     */
    public GetRulesResponse updateRules(List<ClientRules> clientRules) throws ServerConnectionException, InternalException, JSONException, ServerException {
        JSONObject params = new JSONObject();
        JSONArray clientRulesArray = new JSONArray();
        // The list must not be null; an empty one sends an empty "clientes" array.
        for (ClientRules client : clientRules) {
            clientRulesArray.put(client.getClientRulesJSONObject());
        }
        params.put("clientes", clientRulesArray);
        Log.i(TAG, "updateRules Params: " + params);
        ServerResponse response = post("v1/flex/regla", params);
        Log.i(TAG, "updateRules Result: " + response.statusCode);
        if (response.success()) {
            Log.i(TAG, "Success!");
            JSONObject responseJSON = response.response();
            Log.i(TAG, "updateRules JSON Response: " + responseJSON);
            GetRulesResponse getRulesResponse = new GetRulesResponse();
            getRulesResponse.setBeneficiaryId(responseJSON.getInt("idBeneficiario"));
            getRulesResponse.setInstructions(responseJSON.getString("textoInstrucciones"));
            JSONArray rulesArray = responseJSON.getJSONArray("clientesReglas");
            List<ClientRules> rulesList = new ArrayList<>();
            for (int i = 0; i < rulesArray.length(); i++) {
                rulesList.add(new ClientRules(rulesArray.getJSONObject(i)));
            }
            getRulesResponse.setClientRules(rulesList);
            return getRulesResponse;
        } else if (response.statusCode == 401 && response.response().has("idError") && response.response().getInt("idError") == tokenExpiredErrorCode) {
            Log.i(TAG, "Must refresh token");
            throw new TokenExpiredException();
        } else {
            Log.e(TAG, "updateRules Error: " + response.statusCode);
            throw new ServerException(response);
        }
    }

    /**
     * Lists e-wallets from the same "tarjetasResumidas" key as getProducts, building EWallet
     * objects instead, with an empty list when the key is absent.
     */
    public List<EWallet> getEWallets() throws ServerConnectionException, InternalException, JSONException, ServerException {
        ServerResponse response = get("v1/ewallets/");
        Log.i(TAG, "GetEWallets Result: " + response.statusCode);
        if (response.success()) {
            Log.i(TAG, "Success!");
            JSONObject responseJSON = response.response();
            Log.i(TAG, "GetEWallets JSON Response: " + responseJSON);
            List<EWallet> eWallets = new ArrayList<>();
            if (responseJSON.has("tarjetasResumidas")) {
                JSONArray cardList = responseJSON.getJSONArray("tarjetasResumidas");
                for (int i = 0; i < cardList.length(); i++) {
                    JSONObject cardDict = cardList.getJSONObject(i);
                    eWallets.add(new EWallet(cardDict));
                }
            }
            return eWallets;
        } else if (response.statusCode == 401 && response.response().has("idError") && response.response().getInt("idError") == tokenExpiredErrorCode) {
            Log.i(TAG, "Must refresh token");
            throw new TokenExpiredException();
        } else {
            Log.e(TAG, "GetEWallets Error: " + response.statusCode);
            throw new ServerException(response);
        }
    }


    /**
     * Wraps one HTTP reply: the status, whether it is 2xx, and the unread body stream, which
     * connect picked as either the input or the error stream. The body is read only when
     * response(), arrayResponse() or hasKey() is first called.
     */
    public class ServerResponse {
        public final int statusCode;
        private final boolean success;
        private final InputStream inputStream;
        /**
         * Cache for response(): the stream can be read only once, so later calls return this
         * object.
         */
        private JSONObject jsonResponse;

        public ServerResponse(int statusCode, boolean success, InputStream inputStream) {
            this.statusCode = statusCode;
            this.success = success;
            this.inputStream = inputStream;
        }

        public boolean success() {
            return this.success;
        }

        /**
         * Parses the body as a JSON object on the first call and caches it; read and parse errors
         * become InternalException. An empty body, as readIt returns for a null error stream, is
         * not valid JSON and also ends in InternalException.
         */
        private JSONObject response() throws InternalException {
            if (this.jsonResponse != null) {
                return this.jsonResponse;
            }
            try {
                String content = ServerUtils.this.readIt(this.inputStream);
                Log.v(TAG, "Response: " + content);
                this.jsonResponse = new JSONObject(content);
                return this.jsonResponse;
            } catch (IOException e){
                Log.e(TAG, "Couldn't read input stream", e);
                throw new InternalException();
            } catch (JSONException e) {
                Log.e(TAG, "Couldn't parse input stream", e);
                throw new InternalException();
            }
        }

        /**
         * Parses the body as a JSON array. Nothing is cached and the stream is consumed, so a
         * second call, or a call after response(), fails with InternalException.
         */
        public JSONArray arrayResponse() throws InternalException {
            try {
                String content = ServerUtils.this.readIt(this.inputStream);
                Log.v(TAG, "Response: " + content);
                return new JSONArray(content);
            } catch (IOException e){
                Log.e(TAG, "Couldn't read input stream", e);
                throw new InternalException();
            } catch (JSONException e) {
                Log.e(TAG, "Couldn't parse input stream", e);
                throw new InternalException();
            }
        }

        /**
         * Reports whether the JSON object body has a key, treating an unreadable or non-object
         * body as lacking it; it shares the response() cache.
         */
        public boolean hasKey(String key) {
            try {
                return response().has(key);
            } catch (InternalException e) {
                return false;
            }
        }
    }

    /**
     * Encodes the payload as UTF-8 and closes the writer, which also closes the connection's
     * output stream and ends the request body.
     */
    private void writeIt(OutputStream stream, String string) throws IOException {
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream, "UTF-8"));
        writer.write(string);
        writer.close();
    }

    private String readIt(InputStream stream) throws IOException {
        // An error status with an empty body has no error stream: the body reads as empty.
        if (stream == null) {
            return "";
        }
        // Decodes as UTF-8 and joins lines without their line breaks, which leaves JSON text
        // intact; closing the reader also closes the underlying stream.
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        StringBuilder builder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            builder.append(line);
        }
        reader.close();
        return builder.toString();
    }

    /**
     * Authenticated GET with no query parameters.
     */
    private ServerResponse get(String path) throws InternalException, ServerConnectionException{
        return get(path, true, null);
    }

    /**
     * Builds and sends a GET; the params map, when given, becomes the query string and is emptied
     * on the way.
     */
    private ServerResponse get(String path, boolean includeSession, Map<String, String> params) throws InternalException, ServerConnectionException{
        return connect(getHttpURLConnection(path, includeSession, "GET", null, params));
    }

    /**
     * These POST overloads default includeSession to true. The JSON goes out as its toString()
     * text, and a null body sends no payload and no Content-Type.
     */
    private ServerResponse post(String path, JSONObject connectionParams) throws InternalException, ServerConnectionException {
        return post(path, connectionParams, true);
    }

    private ServerResponse post(String path, JSONArray connectionParams) throws InternalException, ServerConnectionException {
        return post(path, connectionParams, true);
    }

    private ServerResponse post(String path, JSONObject connectionParams, boolean includeSession) throws InternalException, ServerConnectionException {
        return connect(getHttpURLConnection(path, includeSession, "POST", connectionParams != null ? connectionParams.toString() : null, null));
    }

    private ServerResponse post(String path, JSONArray connectionParams, boolean includeSession) throws InternalException, ServerConnectionException {
        return connect(getHttpURLConnection(path, includeSession, "POST", connectionParams != null ? connectionParams.toString() : null, null));
    }

    /**
     * Same as post but with the PUT method.
     */
    private ServerResponse put(String path, JSONObject connectionParams, boolean includeSession) throws InternalException, ServerConnectionException {
        return connect(getHttpURLConnection(path, includeSession, "PUT", connectionParams != null ? connectionParams.toString() : null, null));
    }

    /**
     * Sends the prepared connection and classifies the reply: a failure to connect becomes
     * ServerConnectionException, while an I/O error when reading the status code becomes
     * InternalException.
     */
    private ServerResponse connect(HttpURLConnection conn) throws ServerConnectionException, InternalException {
        try {
            // For a request with a body the connection is already open, because
            // getHttpURLConnection wrote the payload; HttpURLConnection ignores connect() in that
            // case.
            conn.connect();
        } catch (IOException e){
            Log.e(TAG, "Could not connect to server", e);
            throw new ServerConnectionException();
        }

        try{
            int responseCode = conn.getResponseCode();
            Log.v(TAG, "Response code: " + Integer.toString(responseCode));
            // Any 2xx counts as success, e.g. 200 or 204; a 3xx, 4xx or 5xx is failure and takes
            // the error stream.
            boolean success = responseCode >= 200 && responseCode < 300;
            // The stream is handed over unread, so callers can check the status before the body is
            // parsed.
            return new ServerResponse(responseCode, success, success ? conn.getInputStream() : conn.getErrorStream());
        } catch(IOException e) {
            Log.wtf(TAG, "Couldn't read inputstream", e);
            throw new InternalException();
        }
    }


    /**
     * Builds a configured connection: URL with query string, method, 5-second timeouts, headers
     * and, when there is a payload, the written body. Any IOException, including one while writing
     * the body, is logged and turned into InternalException.
     */
    private HttpURLConnection getHttpURLConnection(String path, boolean includeSession, String method, String payload, Map<String, String> urlParams ) throws InternalException {
        try {
            // With path "v1/usuario" the URL is the base, "/v1/usuario" and a trailing "/"; a
            // malformed result throws MalformedURLException, an IOException handled below.
            URL url = new URL(String.format("%s/%s/", URL, path));
            if (urlParams == null) {
                // Asign empty map to iterate through instead of validating
                urlParams = new HashMap<String, String>();
            }
            // Appends each entry as a query parameter, consuming the map as it goes
            Iterator i = urlParams.entrySet().iterator();
            boolean firstParam = true;
            // Keys and values are appended as given, without URL encoding, so they must already be
            // URL-safe. For example {offset=0, cantidad=20} gives ".../?offset=0&cantidad=20": the
            // first entry takes "?" and each later one "&".
            while (i.hasNext()) {
                Map.Entry pair = (Map.Entry)i.next();
                if (firstParam) {
                    url = new URL(url.toString() + "?" + pair.getKey() + "=" + pair.getValue());
                } else {
                    url = new URL(url.toString() + "&" + pair.getKey() + "=" + pair.getValue());
                }
                // Removing the entry empties the caller's map; a null map was replaced by a fresh
                // one, so only maps passed in are affected.
                i.remove();
                firstParam = false;
            }


            Log.v(TAG, method + ": " + url.toString());
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod(method);
            // Connecting and each read wait at most 5 seconds; for a GET a connect timeout
            // surfaces from connect() as ServerConnectionException, and a read timeout on the
            // status as InternalException.
            conn.setConnectTimeout(5000 /* milliseconds */);
            conn.setReadTimeout(5000 /* milliseconds */);
            // When no session is stored the request still goes out, only without Authorization;
            // the server's reply then decides.
            if (includeSession) {
                Session session = SessionHelper.getSession(context.get());
                if (session != null) {
                    // The raw token is the whole header value, with no scheme prefix.
                    conn.setRequestProperty("Authorization", session.getToken());
                    Log.i(TAG, "Authorization Header set");
                }
            }
            conn.setRequestProperty("Accept", "application/json");
            conn.setDoInput(true);

            // Only requests with a payload get Content-Type and output enabled; GET passes null
            // here.
            if (payload != null) {
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                // Writing the body opens the connection, so the request is already sent before
                // connect() is called.
                writeIt(conn.getOutputStream(), payload);
                Log.v(TAG, "Request body length: " + payload.length());
            }
            return conn;
        } catch(IOException e){
            Log.wtf(TAG, e);
            throw new InternalException();
        }
    }
}
