package x4;

/**
 * Marks the request classes of the lookup service API.
 */
public interface ApiSpec {
}
