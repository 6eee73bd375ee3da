/*
 * Carries the client key that ShareApi validates and hands to each handler.
 */
package sdk.share;

public class ClientConfig {
    public String clientKey;

    public ClientConfig(String clientKey) {
        this.clientKey = clientKey;
    }
}
