/*
 * Holds the admin-configurable server settings: the log level, a control key stored with a
 * checksum, whether modules start by default, and the global logging anonymization flag in
 * RequestUtil. configure parses a config node under the object's lock and then notifies listeners.
 * getConfig writes the settings back in the same shape, so a saved node can be fed to configure
 * again. The accessors share the same monitor.
 */
package prirotor.server.impl;

import org.apache.log4j.Level;
import org.eclipse.jdt.annotation.NonNull;

import prirotor.misc.ConfigNode;

/**
 * Encapsulates the settings that the admin can configure on the server.
 */
public final class ServerSettings
          extends ModelChangeNotifier
          implements Configurable {

    Level logLevel = DEFAULT_LOG_LEVEL;
    private boolean moduleStartedByDefault = true;
    private String controlHash = null;

    private static final Level DEFAULT_LOG_LEVEL;

    static {
        DEFAULT_LOG_LEVEL = Level.INFO;
    }

    @Override
    public final void configure(ConfigNode doc) throws ConfigException {
        applySettings(doc);
        notifyListeners();
    }

    private synchronized void applySettings(ConfigNode doc) throws ConfigException {

        if (!doc.getName().equals("ServerSettings")) {
            throw new ConfigException("This ServerSettings object must be configured using a \"ServerSettings\" configuration.");
        }

        if (doc.hasValue("logLevel")) {
            logLevel = Level.toLevel(doc.getValue("logLevel"));
        }

        if (doc.hasValue("controlHash")) {

            String[] parts = doc.getValue("controlHash").split(":", 2);

            // The stored value has the form "key:checksum", and the key is kept only if the
            // checksum recomputed from it matches; otherwise the control key is cleared. Splitting
            // with a limit of 2 keeps any further colons inside the checksum part.
            if ((parts.length > 1) && hashControlKey(parts[0]).equals(parts[1])) {

                controlHash = parts[0];

            } else {

                controlHash = null;
            }
        }

        // Only a true value changes the static flag; false leaves it as it was set earlier.
        boolean anonymize = doc.getValue("anonymizeLogging", false);

        if (anonymize) {
            RequestUtil.normalizationEnabled = true;
        }

        // An absent value means true, matching the field's initial value.
        moduleStartedByDefault = doc.getValue("moduleStartedByDefault", true);
    }

    @NonNull
    private static String hashControlKey(@NonNull String s) {

        final String s1 = "Acme";

        final String s2 = "Globex";

        // Combines two 16-bit CRCs into one unsigned 32-bit number, with the second CRC in the
        // high half, and then offsets it. The resulting decimal string is what getConfig writes
        // after the colon.
        long crcheaderFactory = (ServerUtil.crc16("QV" + s + s1 + s2) + (int) (long) (ServerUtil.crc16(s2) << 16)) & 0xffffffffL;

        crcheaderFactory += 1000000000L;

        return String.valueOf(crcheaderFactory);
    }

    @Override
    public synchronized @NonNull
    ConfigNode getConfig() {

        String controlConfig = null;

        if (controlHash != null) {

            controlConfig = controlHash + ":" + hashControlKey(controlHash);
        }

        // Defaults are left out: anonymizeLogging appears only when enabled, and
        // moduleStartedByDefault only when false, because null values are skipped by setIfNotNull.
        ConfigBuilder node = ConfigBuilder.create("ServerSettings").set("logLevel", logLevel.toString()).setIfNotNull("controlHash", controlConfig)
                  .setIfNotNull("anonymizeLogging", RequestUtil.normalizationEnabled ? "true" : null)
                  .setIfNotNull("moduleStartedByDefault", moduleStartedByDefault ? null : "false");

        return node.node;
    }

    public synchronized Level getLogLevel() {
        return logLevel;
    }


    public synchronized String getControlHash() {

        return controlHash;
    }

    public synchronized void setControlHash(String controlHash) {

        this.controlHash = controlHash;
    }

    public synchronized boolean isModuleStartedByDefault() {
        return moduleStartedByDefault;
    }
}
