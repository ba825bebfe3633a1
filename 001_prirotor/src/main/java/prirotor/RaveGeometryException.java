package prirotor;

/**
 * Thrown when the geometry of an object can not be built, for example for a class whose base type
 * carries no geometry. It is unchecked, since the geometry accessors of GeoObject declare none.
 */
public class RaveGeometryException extends RuntimeException
{
	/**
	 * For callers with no detail to add.
	 */
	public RaveGeometryException()
	{
		super("Object has no geometry of this kind");
	}

	public RaveGeometryException(String message)
	{
		super(message);
	}
}
