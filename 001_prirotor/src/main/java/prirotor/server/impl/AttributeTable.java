package prirotor.server.impl;

import prirotor.ClassObject;
import prirotor.GeoObject;

/**
 * Binds object attribute values to key values.
 * <p />
 * Values are stored by integer key. For an enumerated attribute, a key can
 * also be given as an enumeration string. When no value is registered for a
 * key, the {@link #defaultValue defaultValue} is returned instead.
 */
public final class AttributeTable {
    private Object[] values;

    /**
     * The {@link ClassObject ClassObject} attribute ID identifying the
     * feature attribute to use as key for the attribute table.
     */
    private short attributeId = 32767;

    /**
     * Primitive type of the bound attribute.
     */
    private short primitiveType;

    /**
     * Value to return if there's no value registered with the found
     * attribute key.
     */
    public Object defaultValue;

    private ClassObject attributeClass;

    /**
     * Contains the name of the attribute set by
     * {@link #bindAttribute bindAttribute()}.
     */
    public String attributeName = "";

    /**
     * Number of indexes in the attribute table. Maintained by
     * {@link #setValue setValue()} and {@link #setValueByKey setValueByKey()}.
     */
    public int size = 0;


   /**
    * Creates a new AttributeTable object.
    *
    * @param defValue defValue Default value.
    */
    public AttributeTable(Object defValue) {
        defaultValue = defValue;
        values = new Object[0];
    }

   /**
    * Creates a new AttributeTable object with the default value 1.
    * 
    * @param initialSize Not used.
    */
    public AttributeTable(int initialSize) {
        // initialSize is ignored; storage grows on the first setValue.
        defaultValue = new Integer(1);
        values = new Object[0];
    }


   /**
    * Sets the attribute to use for retrieving values.
    * <p />
    * Sets the attribute that is to use for retrieving values from
    * {@link GeoObject GeoObjects} when they are looked up in the table.
    *
    * @param classObject Feature class providing the attributes
    *      you are binding with.
    * @param attrName Name of the attribute to use for the binding.
    * @see ClassObject
    */
    public final void bindAttribute(ClassObject classObject, String attrName) {
        attributeName = attrName;
        attributeId = classObject.getAttributeId(attrName);
        attributeClass = classObject.getAttributeClass(attributeId);
        primitiveType = attributeClass.getPrimitiveType();
    }

   /**
    * Sets attribute value in attribute table.
    *
    * @param key Key with which you access the value.
    * @param value Value to set the key to.
    * @exception Exception If the key is negative.
    */
    public final void setValue(int key, Object value) throws Exception {
        if (key>=0) {
            if (key>=values.length) {
                // Grows to key+8, leaving spare slots filled with defaultValue so nearby keys need
                // no new array.
                ensureCapacity(key+8);
            }
            values[key] = value;
            // size tracks the highest key set plus one; lower unset keys within it return the
            // filler defaultValue.
            size = Math.max(size, key+1);
        } else throw new Exception("Invalid key in attribute table (<0).");
    }

   /**
    * Sets attribute value in attribute table, based on
    * a key given as a string.
    *
    * @param key_str An enumeration string of an enumerated attribute
    *        or a string representation of an integer.
    * @param value Value to set the key to.
    * @exception Exception If the key is invalid.
    */
    public final void setValueByKey(String key_str, Object value) throws Exception {
        int key = -1;
        // Primitive type 12 is looked up by enumeration string first; a matching string wins over
        // a numeric reading.
        if (primitiveType == 12) {
          for (int i=0; i<attributeClass.nEnumerationStrings(); i++)
            if (attributeClass.getEnumerationString((short)i).equals(key_str)) { key = i; break; }
        }
        if (key<0) {
          // Only a leading digit is checked; a string like "1a" still reaches parseInt and throws
          // NumberFormatException.
          if ((key_str.length() == 0) || (key_str.charAt(0)<'0') || (key_str.charAt(0)>'9'))
            throw new Exception("Invalid key: "+key_str);
          key = Integer.parseInt(key_str);
        }
        setValue(key,value);
    }

    /**
     * Retrieves the value of a key.
     * 
     * @param key Key with which you access the value.
     * @return Value of the key. When there is no value for the key, the
     *         defaultValue is returned.
     */
    public final Object getValue(int key) {
        // Key valid?
        if ((key>=0)&&(key<size)) {
            return values[key];
        } else return defaultValue;
    }

   /**
    * Check for values.
    * @return True IFF there's any attribute values.
    */
    public final boolean hasValues() {
      // Counts capacity, not set entries; the only way to get capacity is through setValue, so
      // true means some key was set.
      if (values.length > 0) return true;
      return false;
    }

    /**
     * Get the value associated with the attribute key in the object.
     *
     * @param go The object you want to find the attribute value for.
     * @return The value set for the object's attribute key, or the
     *     defaultValue if no attribute is bound.
     */
    public final Object getValueForObject(GeoObject go) {
      if (attributeId == 32767) return defaultValue;
      int key = -1;
      switch (primitiveType) {
        case 0:
          key = go.getAttribute(attributeId).getInt();
          break;
        case 2:
          key = go.getAttribute(attributeId).getShort();
          break;
        case 4:
          key = go.getAttribute(attributeId).getByte();
          break;
        case 12:
          key = go.getAttribute(attributeId).getShort();
          break;
        // Unlisted primitive types leave key at -1, which resolves to defaultValue.
        default:
          break;
      }
      return getValue(key);
    }

    /**
     * Grows the capacity of the data structure used for storing
     * attribute values. New entries are set to the default value.
     * 
     * @param minCapacity The new capacity.
     */
    private void ensureCapacity(int minCapacity) {
            Object[] newElementData = new Object[minCapacity];
            System.arraycopy(values, 0, newElementData, 0, values.length);
            for (int i=values.length;i<newElementData.length;i++)
              newElementData[i] = defaultValue;
            values = newElementData;
        }

}
