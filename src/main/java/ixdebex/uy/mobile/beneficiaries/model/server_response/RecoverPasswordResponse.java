package ixdebex.uy.mobile.beneficiaries.model.server_response;

/**
 * Plain holder for the password recovery reply. Fields are only set through the setters.
 */
public class RecoverPasswordResponse {
    private String email;
    private String message;
    private String SACContactInfo;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSACContactInfo() {
        return SACContactInfo;
    }

    public void setSACContactInfo(String SACContactInfo) {
        this.SACContactInfo = SACContactInfo;
    }
}
