/*
 * Base for configured services, holding the fixed name that getName returns.
 */
package prirotor.server.impl;

public abstract class NamedService implements GeocodeService {

    public final String name;

    public NamedService(String name) {
        this.name = name;
    }

    public final String getName() {
        return name;
    }

}
