/*
 * Immutable holder of a username, password and MTU; the fields are final, so a cached instance
 * keeps the values it was built with.
 */
package model;

/** The login that LoginTask cached, replayed by ReconnectCallable. */
public final class Credentials {
    public final String username;
    public final String password;
    public final int mtu;

    public Credentials(String username, String password, int mtu) {
        this.username = username;
        this.password = password;
        this.mtu = mtu;
    }
}
