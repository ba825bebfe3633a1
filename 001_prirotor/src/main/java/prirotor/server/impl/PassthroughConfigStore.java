/*
 * ConfigStore that hands back the object it was given and never writes it anywhere, so changes
 * live only in memory.
 */
package prirotor.server.impl;

public final class PassthroughConfigStore<E extends Configurable> implements ConfigStore<E> {
	  private final E config;

	  private PassthroughConfigStore(E config) {
	    this.config = config;
	  }
	  
	  public static <E extends Configurable> PassthroughConfigStore<E> wrap(E config) {
		  return new PassthroughConfigStore<E>(config);
	  }

	  @Override
	  public final void save() throws SaveException {
	    // do nothing
	  }

	  @Override
	  public final E get() {
	    return this.config;
	  }	
}
