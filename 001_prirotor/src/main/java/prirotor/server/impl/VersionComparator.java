package prirotor.server.impl;

import java.util.Comparator;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Utility for comparing version triplets.
 */
public final class VersionComparator implements Comparator {

    /**
     * Compares version triplets.
     * @param version0 the first version to compare
     * @param version1 the second version to compare
     * @return 0 if both are equal, a negative number if the first is less than the second and a positive number otherwise
     */
    public static int compareVersions(@Nullable final String version0, @Nullable final String version1) {
        // Both arguments must be "a.b.c" triplets. Anything else throws, including null.
        if(!isValidVersion(version0) || !isValidVersion(version1)) {
            throw new IllegalArgumentException("Invalid version format!");
        }
        
        final String[] versionSplit0 = version0.split("\\.");
        final String[] versionSplit1 = version1.split("\\.");
        
        for(int i = 0; i < 3; i++) {
            final int part0 = Integer.parseInt(versionSplit0[i]);
            final int part1 = Integer.parseInt(versionSplit1[i]);
            
            if(part0 > part1) {
                return +1;
            } else if(part0 < part1) {
                return -1;
            }
        }
        
        return 0;
    }
    
    /**
     * Checks if a version string has a valid format (a triplet of numbers).
     * @param version the version to validate
     * @return {@code true} if version string is a valid triplet, {@code false} if not
     */
    public static boolean isValidVersion(@Nullable final String version) {
        // Null returns false. Fewer than three parts makes the index fail, which is caught below
        // and returns false.
        if(version == null) {
            return false;
        }
        
        final String[] versionSplit = version.split("\\.");
        
        try {
            int major = Integer.parseInt(versionSplit[0]);
            int minor = Integer.parseInt(versionSplit[1]);
            int patch = Integer.parseInt(versionSplit[2]);
            return true;
        } catch(Exception e) {}
        
        return false;
    }
    
    @Override
    public final int compare(@Nullable final Object o1, @Nullable final Object o2) {
        // A non-String argument throws ClassCastException.
        return compareVersions((String) o1, (String) o2);
    }
}
