package prirotor;

/**
 * Turns each object of the source into the object its reference attribute refers to. Objects
 * whose reference is empty are skipped.
 */
public final class RefToFilter extends Filter
{
	private final String attributeName;
	private short attributeId;
	private GeoObject current;

	public RefToFilter(GeoIterator source, String attributeName) throws RaveException
	{
		super(source);
		this.attributeName = attributeName;
		resolveAttribute();
	}

	private void resolveAttribute() throws RaveException
	{
		// With no source yet, nothing is resolved; reinitialize resolves it again.
		if (getSource() == null)
			return;
		ClassObject cls = getSource().getClassObject();
		attributeId = cls.getAttributeId(attributeName);
		if (!cls.attributeIsReference(attributeId))
			throw new RaveException("Attribute " + attributeName + " of " + cls.getName() + " is no reference");
		// One scratch object is reused for every source object; only the referred object reaches
		// the caller.
		current = getSource().createGeoObject();
	}

	@Override
	public final void reinitialize() throws RaveException
	{
		super.reinitialize();
		// The source's class may have changed, so the attribute id and the scratch object are
		// looked up again.
		resolveAttribute();
	}

	@Override
	public final boolean next(GeoObject object) throws RaveException
	{
		// Loops so that an object with an empty reference is passed over instead of ending the
		// iteration.
		while (getSource().next(current)) {
			if (current.getReference(attributeId, object) != null)
				return true;
		}
		return false;
	}

	/** The class the attribute refers to. */
	@Override
	public final ClassObject getClassObject()
	{
		return getSource().getClassObject().getAttributeReferredClass(attributeId);
	}
}
