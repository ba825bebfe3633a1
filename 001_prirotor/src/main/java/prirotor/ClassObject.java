package prirotor;

import prirotor.misc.ObjectArray;
import prirotor.server.impl.AttributeInfo;
import prirotor.server.impl.TypeTable;

/**
 * This class represents the descriptor (current schema) for a GeoObject.
 *
 * <p>A <code>ClassObject</code> captures the information about a set of
 * attributes that are stored with a GeoObject. Each attribute is described by
 * its name, its type and (if an enumeration) the string values corresponding to
 * the attribute.</p>
 */

public class ClassObject
{
	public static final short GEO_CUSTOM_TYPE = (short) 0x0000;

	    public static final short GEO_NODE_TYPE   = (short) 0x0001;

	    public static final short GEO_LINK_TYPE   = (short) 0x0002;

	    public static final short GEO_RING_TYPE   = (short) 0x0003;

	    public static final short GEO_POINT_TYPE  = (short) 0x0004;

	    public static final short GEO_LINE_TYPE   = (short) 0x0005;

	    public static final short GEO_POLYGON_TYPE = (short) 0x0006;
	
	    public static final short GEO_SIMPLE_POINT_TYPE  = (short) 0x0007;

	    public static final short GEO_SIMPLE_LINE_TYPE = (short) 0x0008;

	    public static final short GEO_SIMPLE_POLYGON_TYPE = (short) 0x0009;


    /** The value to use to denote an invalid attribute id */
    public final static short INVALID_ATTRIBUTE_ID = (short) 0x7fff;

    /** The class name */
    private final String name;

    /** The class id */
    private final short id;

    /** The class parent */
    public ClassObject parent;

    public short baseType;

    public short defaultGeometryAID = INVALID_ATTRIBUTE_ID;

    /** The class attribute descriptions */
    public AttributeInfo[] attributes=null;

    /** The enumeration values strings */
    public final ObjectArray enumerationStrings = new ObjectArray();
    
    public short flags=0;


    /**************************************************************************/
    /* Public methods */
    /**************************************************************************/

    /**
     * Create a <code>ClassObject</code> with the given name and id.
     * @param	name	The	class name
     * @param	id	The	class id
     */
    public ClassObject(String name, short id)
    {
	this.name = name;
	this.id = id;
	this.parent = null;
	this.baseType = ClassObject.GEO_CUSTOM_TYPE;
	this.flags = 0x0000;
    }
    

    /** Adds an AttributeInfo to this ClassObject. */
    public final void addAttribute(AttributeInfo ai) {
	// Grows the array by one on every call, copying existing entries; order of addition gives the
	// attribute ids.
	AttributeInfo[] att = null;
	if (this.attributes==null) att = new AttributeInfo[1];
	else att = new AttributeInfo[attributes.length+1];
	if (this.attributes!=null) System.arraycopy(this.attributes,0,att,0,this.attributes.length);
	att[att.length-1] = ai;
	this.attributes = att;
    }


    /** Adds an a (nested) ClassObject as an attribute to this ClassObject. */
    public final void addClassAttribute(String attrName,ClassObject attrType) {
	if (attrType.isPrimitive()) {
	    // Id -25 is given type 1 instead of its computed primitive type; isString treats the same
	    // id as a string.
	    this.addAttribute(new AttributeInfo(attrName,(attrType.getId()==-25)?1:attrType.getPrimitiveType(),attrType,1,null));
	    return;
	}
	AttributeInfo ai = attrType.attributes[0];
	// The nested class's first attribute takes the new name; the rest are added unnamed with depth
	// one greater, flattening the structure into consecutive ids.
	this.addAttribute(new AttributeInfo(attrName,ai.type,attrType,ai.depth,ai.referredClass));
	for (short aid = 1; aid<attrType.nAttributes(); aid++) {
	    ai = attrType.attributes[aid];
	    this.addAttribute(new AttributeInfo("",ai.type,ai.attributeClass,ai.depth+1,ai.referredClass));
	}
    }


    /** Returns the number of attributes of this ClassObject. It always
     * returns 1 for primitive types. */
    public final short nAttributes() {
	// A primitive class counts as one attribute, itself, while attributeCount reports 0.
	return (short)((this.attributes==null)?1:this.attributes.length);
    }


    /** Returns the attribute-count. Similar to 'nAttributes()' except that
     * it returns 0 for primitive types. */
    public final int attributeCount() {
	return (this.attributes==null)?0:this.attributes.length;
    }


    /** Returns 'true' if this ClassObject describes a primitive type. */
    public final boolean isPrimitive() {
	return (this.attributes==null);
    }

    public final boolean isA(short typeId) {
	// Walks the parent chain, so a class is also an instance of every ancestor id.
	return (this.getId()==typeId || (this.getParent()!=null && this.getParent().isA(typeId)));
    }

    /**
     * Get the name of this class.
     * @return	The class name.
     */
    public final String getName()
    {
        return name;
    }


    /**
     * Get the id of this class.
     * @return	The class id.
     */
    public final short getId()
    {
        return id;
    }
    
    public final short getPrimitiveType() {
	// Built-in types encode the primitive code as -(id+1); for example id -11 gives 10. Other
	// classes report 12.
	if (TypeTable.isBuiltInType(this.getId())) return (short)(-(this.getId()+1));
	return 12;
    }

    public final short getBaseType() {
        return this.baseType;
    }

    public final short getDefaultGeometryAID() {
	return this.defaultGeometryAID;
    }

    public final ClassObject getParent() {
	return this.parent;
    }

    public final int getNestedAttributeCount(short aid) {
	AttributeInfo ai = this.attributes[aid];
	ClassObject cl = ai.attributeClass;
	// Descends through the first attribute of each nested class until it reaches an array, then
	// counts the attributes of the array item class.
	while (!cl.isArray()) {
	    ai = cl.attributes[0];
	    cl = ai.attributeClass;
	}
	ai = cl.attributes[1];
	return ai.attributeClass.nAttributes();
    }


    /**
	 * Get the first attribute id.
	 * @return	The first attribute id, always 0.
	 */
	public final short firstAttributeId() {
	    return 0;
	}


    /**
     * Get the id of the attribute following the specified one. The nested
     * attributes of a structured attribute are skipped.
     * @param	aid	The attribute id.
     * @return	The next attribute id, or INVALID_ATTRIBUTE_ID if there is none.
     * @throws IllegalArgumentException
     */
    public final short nextAttributeId(short aid) throws IllegalArgumentException
    {
        try {
            // A struct attribute is followed by its flattened members, so the next sibling lies
            // nAttributes of its class further on.
            short naid = (attributes[aid].isStruct()) ? (short)(aid + attributes[aid].attributeClass.nAttributes()) : (short)(aid + 1);
        	return (naid < nAttributes()) ? naid : INVALID_ATTRIBUTE_ID;
        } catch (Exception e) {
            // Any out-of-range id or missing attribute array is reported as
            // IllegalArgumentException.
            throw new IllegalArgumentException();
        }
    }


    /**
     * Get the id for the specified attribute name.
     * @param	name	The attribute name.
     * @return	The attribute id.
     * @throws IllegalArgumentException
     */
    public final short getAttributeId(String name) throws IllegalArgumentException
    {
        // Finds the first exact, case-sensitive name match; names added as "" by addClassAttribute
        // are never meant to be found.
        for (short i = 0; i < attributeCount(); i++)
            if (attributes[i].name.equals(name)) return i;
        throw new IllegalArgumentException(name);
    }


    /**
     * Check whether this class is an array.
     * @return	True if this class is an array.
     */
	public final boolean isArray() {
	    if (this.attributes != null) {
		AttributeInfo ai1 = this.attributes[0];
		// An array class is shaped as a first attribute of type 13 that is not a struct, with its
		// item description at index 1.
		return (ai1.type == 13 && !ai1.isStruct());
	    }
	    return false;
	}
	

	  /**
	     * Check whether this class is a string.
	     * @return	True if this class is a string.
	     */
		public final boolean isString() {
		    // A string is an array whose item attribute at index 1 has type 8, or the class with
		    // id -25.
		    if (this.attributes != null&& attributes.length>1) {
			AttributeInfo ai1 = this.attributes[0];
			AttributeInfo ai2 = this.attributes[1];
			return (ai1.type == 13 && !ai1.isStruct() && ai2.type== 8);
		    } else if (this.getId() == -25) return true;
		    return false;
		}
		
		
		/** Returns the number of enumeration-strings which maps the enumeration values to
		 * its corresponding strings. */
		public final int nEnumerationStrings() {
		    return this.enumerationStrings.size();
		}

		/** Returns the 'idx'th enumeration string. */
		public final String getEnumerationString(short idx) {
		    return (String)this.enumerationStrings.get(idx);
		}
		
		/** Returns true if this is an enumerated ClassObject. */
		public final boolean isEnumeration () {
		    // Any class with at least one enumeration string is an enumeration, whatever its
		    // attributes.
		    return this.enumerationStrings.size() != 0 ;
		}


    /**
     * Get the class of an array's items.
     * @return	The class of an array's items.
     * @throws  RaveException
     */
    public final ClassObject getArrayItemClass() throws RaveException
    {
        if (!isArray()) throw new RaveException("getArrayItemClass() on a non array object");
		AttributeInfo ai1 = this.attributes[1];
		return ai1.attributeClass;
    }


    /**
     * Get the primitive class of an array's items.
     * @return	The primitive class of an array's items.
     * @throws  RaveException
     */
    public final int getArrayItemPrimitiveType()  throws RaveException
    {
        if (!isArray()) throw new RaveException("getArrayItemPrimitiveType() on a non array object");
		AttributeInfo ai1 = this.attributes[1];
		return ai1.attributeClass.getPrimitiveType();
    }


    /**
     * Get the name of the specified attribute.
     * @param	aid	The attribute id.
     * @return	The attribute name.
     * @throws IndexOutOfBoundsException
     */
    public final String getAttributeName(short aid) throws IndexOutOfBoundsException
    {
        try {
        	return attributes[aid].name;
        } catch (Exception e) {
            throw new IndexOutOfBoundsException();
        }
    }


    /**
     * Get the class of the specified attribute.
     * @param	aid	The attribute id.
     * @return	The class of the specified attribute.
     * @throws IndexOutOfBoundsException
     */
    public final ClassObject getAttributeClass(short aid) throws IndexOutOfBoundsException
    {
        try {
        	return attributes[aid].attributeClass;
        } catch (Exception e) {
            throw new IndexOutOfBoundsException();
        }
    }


    /**
     * Check whether the specified attribute is an object reference.
     * For an array attribute, its item attribute is checked.
     * @param	aid	The attribute id.
     * @return	True if the specified attribute is an object reference.
     * @throws IndexOutOfBoundsException
     */
    public final boolean attributeIsReference(short aid) throws IndexOutOfBoundsException
    {
        try {
            // For an array attribute its item description follows at aid + 1, so that entry is the
            // one checked.
            if (attributes[aid].attributeClass.isArray()) return attributes[(short)(aid + 1)].isReference(); else return attributes[aid].isReference();
        } catch (Exception e) {
            throw new IndexOutOfBoundsException();
        }
    }


    /**
     * Get the class of the specified attribute's referenced object.
     * @param	aid	The attribute id.
     * @return	The class of the specified attribute's referenced object.
     * @throws IndexOutOfBoundsException
     */
    public final ClassObject getAttributeReferredClass(short aid) throws IndexOutOfBoundsException
    {
        try {
            if (attributes[aid].attributeClass.isArray()) return attributes[(short)(aid + 1)].referredClass; else return attributes[aid].referredClass;
        } catch (Exception e) {
            throw new IndexOutOfBoundsException();
        }
    }

} // ClassObject class
