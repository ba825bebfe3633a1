package prirotor.server.impl;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Handles access(URL per user) control.
 */
public final class BaseAccessController {

    public AliasMap aliasStore;

    public final Set<String> allowedPrefixes;
    /** Requests for this page are never allowed by prefix. */
    private final String[] probePages = new String[] {"accessTest.html"};

    public static final Logger logger = Logger.getLogger("prirotor.server.common.BaseAccessController");

    public BaseAccessController() {

        this.allowedPrefixes = new HashSet<>();
        this.aliasStore = new AliasMap();
    }

    public BaseAccessController(AliasMap aliasStore) {

        this.allowedPrefixes = new HashSet<>();
        this.aliasStore = aliasStore;
    }

    /**
     * @param path The file path being requested, which may be a directory. It will use
     * a relative path.
     * @return     1 if the path starts with an allowed prefix, 3 if the user is an expired alias
     *             that no other alias points to, otherwise 0.
     */
    public final int checkAccess(String userId, String relPath) {

        boolean allowed = false;

        // Any path containing the probe page is denied by prefix, even if it starts with an
        // allowed prefix. It then falls through to the alias check.
        if (!relPath.contains(this.probePages[0])) {
            for (String prefix : this.allowedPrefixes) {
                // indexOf == 0 is a starts-with test. An empty prefix in the set would allow every
                // path.
                if (relPath.indexOf(prefix) == 0) {
                    allowed = true;
                    break;
                }
            }
        }

        if (allowed) {
            return 1;
        } else {

            final AliasMap as = this.aliasStore;

            boolean expiredAlias = false;
            // A null user skips the alias lookup and always yields 0.
            if (userId != null) {
                final AliasEntry entry = as.aliases.get(userId);
                // An alias counts as expired when its expiry time is at or before now. An alias
                // stored with the max date never qualifies.
                if (entry != null && entry.getExpireDate().getTime() <= System.currentTimeMillis()) {
                    expiredAlias = true;
                    // If any alias points to this user through aliasFor, the expired flag is
                    // cleared and the result is 0.
                    for (AliasEntry other : as.aliases.values()) {
                        if (other.aliasFor.equals(userId)) {
                            expiredAlias = false;
                            break;
                        }
                    }
                }
            }
            if (expiredAlias) {
                return 3;
            } else {
                return 0;
            }
        }
    }
}
