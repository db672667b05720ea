/*
 * Declares one method returning lookup server addresses, implemented by ServerAddressFactory.
 */
package com.galsario.streamer.portal.lookup;

import java.util.List;

public interface ServerAddressSource {
    List<String> getServers();
}
