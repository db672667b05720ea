/*
 * Session handle that formats values of its value class to strings and parses strings back.
 */
package schema;

import remote.session.RemoteSessionHandle;
import remote.session.SessionSettings;

public interface Converter extends RemoteSessionHandle {
	Class getValueClass();
	String format(Object value, ParseContext context) throws IllegalArgumentException;
	Object parse(String value, SessionSettings context);
}
