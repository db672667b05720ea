/*
 * Named settings that test and resolve string keys for session calls.
 */
package remote.session;

public interface SessionSettings {
    String getName();
    boolean containsKey(String sessionInt32Str);
    boolean isEnabled(String sessionInt32Str);
    String resolve(String str);
}
