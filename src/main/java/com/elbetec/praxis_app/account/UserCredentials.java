package com.elbetec.praxis_app.account;

/**
 * The stored login of this device: user id, token and mobile id. Any of them may be null when it
 * was never stored (AccountInfo.getCredentials).
 */
public class UserCredentials {
    private final String userId;
    private final String token;
    private String mobileId;

    public UserCredentials(String userId, String token, String mobileId) {
        this.userId = userId;
        this.token = token;
        this.mobileId = mobileId;
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    public String getMobileId() {
        return mobileId;
    }

    public void setMobileId(String mobileId) {
        this.mobileId = mobileId;
    }
}
