/*
 * A RaveException subclass that carries only an error message.
 */
package prirotor.server.impl;

import prirotor.RaveException;

public final class GeocodeException 
  extends RaveException
{
	public GeocodeException (String errorMessage) { super (errorMessage); }
}
