package com.melsavo.app.modelos;

/**
 * Login session from the S-LOGIN reply: the user id and the token pair MRoute signs requests
 * with. autologin tells start-up to log in again with the stored credentials.
 */
public class Sesion {

    private String userId;
    /**
     * MRoute signs with accessToken and secretToken together, so replace both at once.
     */
    private String accessToken;
    private String secretToken;
    /**
     * Defaults to false, so a session built without it never triggers the automatic login.
     */
    private boolean autologin;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getSecretToken() {
        return secretToken;
    }

    public void setSecretToken(String secretToken) {
        this.secretToken = secretToken;
    }

    public boolean isAutologin() {
        return autologin;
    }

    public void setAutologin(boolean autologin) {
        this.autologin = autologin;
    }
}
