package model;

/** The login that LoginTask cached, replayed by ReconnectCallable. */
public final class Credentials {
    public final String protocol;
    public final String token;
    public final int timeout;

    public Credentials(String protocol, String token, int timeout) {
        this.protocol = protocol;
        this.token = token;
        this.timeout = timeout;
    }
}
