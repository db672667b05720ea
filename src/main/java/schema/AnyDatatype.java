/*
 * Singleton that acts as its own session factory. putValue ignores its input, and both session
 * methods return the shared n1_2.m5 handle whatever namespace is given.
 */
package schema;

import com.ctc.wstx.shaded.msv_core.datatype.xsd.n1_2;

import remote.session.RemoteSessionHandle;
import remote.session.SessionFactory;
import remote.session.SessionProvider;
import remote.session.SessionSettings;

public class AnyDatatype implements SessionProvider, SessionFactory {

    public static final AnyDatatype INSTANCE = new AnyDatatype();

    /**
     * The private constructor leaves INSTANCE as the only instance.
     */
    private AnyDatatype(){}

    @Override
    public void putValue(String namespace, String value, SessionSettings facets) {
    }

    @Override
    public SessionFactory getSessionFactory(String namespace) {
        return this;
    }

    @Override
    public RemoteSessionHandle getSession(String namespace) {
        return n1_2.m5;
    }

    @Override
    public RemoteSessionHandle openSession() {
        return n1_2.m5;
    }
}
