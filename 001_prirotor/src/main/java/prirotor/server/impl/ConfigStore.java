/*
 * Contract for holding a configuration model and persisting it on demand.
 */
package prirotor.server.impl;

public interface ConfigStore<E> {
    public E get();
    
    public void save() throws SaveException;
}
