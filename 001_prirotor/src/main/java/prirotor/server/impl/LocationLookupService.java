/*
 * Contract for services that resolve batches of IP strings to locations.
 */
package prirotor.server.impl;

import java.util.List;

public interface LocationLookupService extends GeocodeService {
    List<IpLookupResult> lookup(String[] ips) throws StatusException;

    String getName();
}
