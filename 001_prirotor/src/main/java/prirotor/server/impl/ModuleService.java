package prirotor.server.impl;

import prirotor.misc.ConfigNode;

/**
 * Named service configured with a module URL and a scheme.
 */
public final class ModuleService extends NamedService {
    /**
     * Any trailing slash is removed, so paths can be appended with a leading slash.
     */
    public final String moduleUrl;
    public final String scheme;

    public ModuleService(ConfigNode cfg, String name) throws ConfigException {
        super(name);
        // moduleUrl has no default here, unlike scheme.
        String basePath = cfg.getValue("moduleUrl").replaceAll("/$", "");
        moduleUrl = basePath;
        scheme = cfg.getValue("scheme", "default");
    }

}
