/*
 * Plain mutable bean with a no-argument constructor and one getter and setter per field;
 * TokenSessionManager reads its refresh token from here before asking the server for a new access
 * token.
 */
package ixdebex.uy.mobile.beneficiaries.helper;

import ixdebex.uy.mobile.beneficiaries.model.User;

/**
 * The logged-in user's identity and tokens, as SessionHelper stores them. Unset fields stay null.
 */
public class Session {
    private String userId;
    private User.DocumentType documentType;
    private String token;
    /**
     * Passed as is by TokenSessionManager.updateToken to the server call, even when it is null.
     */
    private String refreshToken;
    /**
     * Kept as text, not a Date; nothing here parses or checks it.
     */
    private String lastUpdate;

    public Session() {
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public User.DocumentType getDocumentType() {
        return documentType;
    }

    public void setDocumentType(User.DocumentType documentType) {
        this.documentType = documentType;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }
}
