/*
 * Value holder for a store code, API key and server URL, with equality and hashing over all three.
 * equals and hashCode call methods on every field, so a null field throws NullPointerException
 * there.
 */
package app.channel;

/**
 * 서버 인증 값 묶음.
 */
public final class AuthConfig {
    public final String storeCode;
    public final String apiKey;
    public final String serverUrl;

    public AuthConfig(String storeCode, String apiKey, String serverUrl) {
        this.storeCode = storeCode;
        this.apiKey = apiKey;
        this.serverUrl = serverUrl;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof AuthConfig) {
            AuthConfig other = (AuthConfig) o;
            return storeCode.equals(other.storeCode)
                    && apiKey.equals(other.apiKey)
                    && serverUrl.equals(other.serverUrl);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // For field hashes a, b and c the result is (a*31+b)*31+c, and int overflow simply wraps.
        return (storeCode.hashCode() * 31 + apiKey.hashCode()) * 31 + serverUrl.hashCode();
    }

    @Override
    public String toString() {
        return "Auth(storeCode=" + storeCode + ", apiKey=" + apiKey + ", serverUrl=" + serverUrl + ")";
    }
}
