/*
 * Looks up a SessionProvider by name; no other type here yields one.
 */
package remote.session;

public interface SessionSource {
    SessionProvider findProvider(String providerName);
}
