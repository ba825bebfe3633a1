/*
 * Holds a ClassCluster together with an int level; both are fixed at construction.
 */
package prirotor.server.impl;

public final class JobLevelPair {
    public final ClassCluster job;
    public final int level;

    public JobLevelPair(ClassCluster job, int level) {
        this.job = job;
        this.level = level;
    }
}
