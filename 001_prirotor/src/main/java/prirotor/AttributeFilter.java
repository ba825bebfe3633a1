package prirotor;

import prirotor.server.impl.Scope;

/**
 *  This iterator filter identifies attributes matching certain conditions in data returned by
 *  a data source iterator.
 */
public final class AttributeFilter extends Filter
{
    static public final int EQ      = 0; // equal
    static public final int NEQ     = 1; // not equal
    static public final int LT      = 2; // less than
    static public final int LTE     = 3; // less than or equal
    static public final int GT      = 4; // greater than
    static public final int GTE     = 5; // greater than or equal.
    static public final int MATCH   = 6; // string attribute containing wildcard operators (?*), equality for numbers
    static public final int IN      = 7; // attribute matches any of a set of values
    static public final int NIN     = 8; // attribute matches none of a set of values.

    private final String attributeName;
    private final int operator;
    private short attributeId = ClassObject.INVALID_ATTRIBUTE_ID;
    private int valueType;
    private int intValue;
    private double doubleValue;
    private String stringValue;
    private int[] intValues;
    private double[] doubleValues;
    private String[] stringValues;
    private final boolean isStringOperand;

    /**
     *  constructor
     *  @param source     the underlying iterator to retrieve objects from
     *  @param fieldName  the name of the field to test
     *  @param operator    any operator except IN and NIN.
     *  @param value      the value to compare with
     */
    public AttributeFilter(GeoIterator source, String fieldName, int operator, int value) throws RaveException, IllegalArgumentException
    {
        super(source);
        // IN and NIN need a value array, so only the array constructor accepts them.
        if (!singleArgumentOperation(operator)) throw new IllegalArgumentException("Provided operator requires multiple values!");
        isStringOperand = false;
        attributeName = fieldName;
        intValue = value;
        // Keeps all three operand forms so that next() can compare whichever type the attribute
        // turns out to have.
        doubleValue = value;
        stringValue=Integer.toString(value);
        this.operator = operator;
        resolveAttribute();
    }

    /**
     *  constructor
     *  @param source     the underlying iterator to retrieve objects from
     *  @param fieldName  the name of the field to test
     *  @param operator    any operator except IN and NIN.
     *  @param value      the value to compare with
     */
    public AttributeFilter(GeoIterator source, String fieldName, int operator, double value) throws RaveException, IllegalArgumentException
    {
        super(source);
        if (!singleArgumentOperation(operator)) throw new IllegalArgumentException("Provided operator requires multiple values!");
        isStringOperand = false;
        attributeName = fieldName;
        // Cast truncates toward zero, so 2.9 compared with an integer attribute becomes 2 and 2.9
        // LT on an int field tests value < 2.
        intValue = (int)value;
        doubleValue = value;
        stringValue=Double.toString(value);
        this.operator = operator;
        resolveAttribute();
    }

    /**
     *  constructor
     *  @param source     the underlying iterator to retrieve objects from
     *  @param fieldName  the name of the field to test
     *  @param operator    any operator except IN and NIN
     *  @param value      the value to compare with
     */
    public AttributeFilter(GeoIterator source, String fieldName, int operator, String value) throws RaveException,IllegalArgumentException
    {
        super(source);
        if (!singleArgumentOperation(operator)) throw new IllegalArgumentException("Provided operator requires multiple values!");
        isStringOperand = true;
        attributeName = fieldName;
        // Stored upper case because string LT/LTE/GT/GTE and MATCH compare against the upper-cased
        // attribute value.
        stringValue = value.toUpperCase();
        this.operator = operator;
        resolveAttribute();
    }

    /**
     *  constructor
     *  @param source         the underlying iterator to retrieve objects from
     *  @param fieldName      the name of the field to test
     *  @param operator       must be one of IN, NIN
     *  @param values         the values to compare with
     */
    public AttributeFilter(GeoIterator source, String fieldName, int operator, String[] values) throws RaveException,IllegalArgumentException
    {
        super(source);
        if (singleArgumentOperation(operator)) throw new IllegalArgumentException("Provided operator requires single value!");
        isStringOperand = true;
        attributeName = fieldName;
        this.operator = operator;
        stringValues = new String[values.length];
        for (int i=0; i<values.length ; i++) {
            // Throws NullPointerException on a null entry; an empty array makes IN never match and
            // NIN always match.
            stringValues[i] = values[i].toUpperCase();
        }
        resolveAttribute();
    }

    @Override
    public final void reinitialize() throws RaveException
    {
        super.reinitialize();
        // The source may now expose a different schema, so the attribute id, type and parsed
        // operands are resolved again.
        resolveAttribute();
    }

    /* This method is called by the constructor and the reinitialize method to do all
     * setup work that relies on the underlying data source. */
    private void resolveAttribute() throws RaveException
    {
        // With no source iterator nothing is resolved and valueType stays 0, so next() treats the
        // attribute as an int.
        if (getSource() != null) {
            ClassObject ai;
            attributeId = getClassObject().getAttributeId(attributeName);
            // valueType codes used in next(): 8 string, 3 enumeration, otherwise the primitive
            // type code of the attribute class.
            if ((ai=getClassObject().getAttributeClass(attributeId)).isString())
                valueType = 8;
            else if (ai.isEnumeration())
                valueType = 3;
            else  if (ai.isPrimitive())
                valueType = ai.getPrimitiveType();
            else throw new RaveException("Unsupported attribute type in AttributeFilter");
            // A string operand may target a non-string attribute, so it is converted here to the
            // enumeration index or a number.
            if (isStringOperand) {
                boolean singleArgument = singleArgumentOperation(operator)?true:false;
                String[] stringArgs = (singleArgument)?new String[]{stringValue}:stringValues; 
                int[] arrayIntValues = new int[stringArgs.length];
                double[] arrayDoubleValues = new double[stringArgs.length];
                for (int i=0; i<stringArgs.length ; i++) {
                    int enumInt = -1;
                    double doubleInt = 0;
                    if ((ai=getClassObject().getAttributeClass(attributeId)).isEnumeration()) {
                        for (int j=0; j<ai.nEnumerationStrings(); j++) {
                            // Enumeration operands become their index in the enumeration strings,
                            // matched ignoring case; an unknown string fails.
                            if (stringArgs[i].equalsIgnoreCase(ai.getEnumerationString((short)j))) {
                                enumInt = j;
                                break;
                            }
                        }
                        if (enumInt<0)
                            throw new RaveException("Unknown enumeration string in AttributeFilter " + stringArgs[i]);
                    } else {
                        try {
                            // integer, short, byte and boolean attributes
                            if (valueType==0||valueType==2||  valueType==4||  valueType==6) {
                                if (valueType==6&&stringArgs[i].equalsIgnoreCase("true")) enumInt = 1;
                                else enumInt=Integer.parseInt(stringArgs[i]);
                            // float and double attributes
                            } else if (valueType==9||valueType==10) {
                                doubleInt=Scope.parseDouble(stringArgs[i]);
                            }
                        } catch (NumberFormatException e) {
                            throw new RaveException("AttributeFilter with numeric attribute contains non-numeric value: " + stringArgs[i]);
                        }
                    }
                    // For string attributes neither number is used; enumInt stays -1 and doubleInt
                    // 0.
                    arrayIntValues[i]=enumInt;
                    arrayDoubleValues[i]=doubleInt;
                }
                if (singleArgument) {
                    intValue=arrayIntValues[0];
                    doubleValue=arrayDoubleValues[0];
                } else {
                    intValues=arrayIntValues;
                    doubleValues=arrayDoubleValues;
                }
            }
        }
    }

    /**
     * Returns {@code true} if provided operator requires single string argument.
     *
     * @param operator the filter operator
     * @return {@code true} if provided operator requires single string argument, {@code false} otherwise
     */
    public static boolean singleArgumentOperation(int operator) {
        return (operator != IN && operator != NIN);
    }

    /**
     *  return the next object matching the filter
     *  @param buffer  the object to fill
     */
    @Override
    public final boolean next(GeoObject buffer) throws RaveException
    {
        // Pulls from the source until one object satisfies the condition, leaving it in buffer;
        // false once the source is exhausted.
        GeoIterator source = getSource();

        switch (valueType) {
            case 4: { // byte
                while (source.next(buffer))
                    if (matchLong(buffer.getByte(attributeId))) return true;
                break;
            }

            case 2: { // short
                while (source.next(buffer))
                    if (matchLong(buffer.getShort(attributeId))) return true;
                break;
            }

            case 3: { // enumeration
                // Enumeration values are read as shorts and compared with the index resolved from
                // the operand strings.
                while (source.next(buffer))
                    if (matchLong(buffer.getShort(attributeId))) return true;
                break;
            }

            case 0: { // int
                while (source.next(buffer))
                    if (matchLong(buffer.getInt(attributeId))) return true;
                break;
            }

            case 9: { // float
                while (source.next(buffer)) {
                    float value = buffer.getFloat(attributeId);
                            boolean match;
                            switch(operator) {
                                // The operand is narrowed to float first, so a double operand like
                                // 0.1 equals a float field holding 0.1f.
                                case EQ: match=(value==new Float(doubleValue).floatValue()); break;
                                case NEQ: match=(value!=new Float(doubleValue).floatValue()); break;
                                case LT: match=(value<new Float(doubleValue)); break;
                                case LTE: match=(value<=new Float(doubleValue)); break;
                                case GT: match=(value>new Float(doubleValue)); break;
                                case GTE: match=(value>=new Float(doubleValue)); break;
                                case MATCH: match=(value==new Float(doubleValue).floatValue()); break;
                                case IN: match=matchFloatSet(value); break;
                                case NIN: match=(!matchFloatSet(value)); break;
                                default: match=false;
                            } if (match) return true;
                }
                break;
            }

            case 10: { // double
                while (source.next(buffer)) {
                    double value = buffer.getDouble(attributeId);

                            boolean match;
                            switch(operator) {
                                case EQ: match=(value==doubleValue); break;
                                case NEQ: match=(value!=doubleValue); break;
                                case LT: match=(value<doubleValue); break;
                                case LTE: match=(value<=doubleValue); break;
                                case GT: match=(value>doubleValue); break;
                                case GTE: match=(value>=doubleValue); break;
                                case MATCH: match=(value==doubleValue); break;
                                case IN: match=matchDoubleSet(value); break;
                                case NIN: match=(!matchDoubleSet(value)); break;
                                default: match=false;
                            } if (match) return true;
                    

                }
                break;
            }

            case 8: { // string
                while (source.next(buffer)) {
                    String s = buffer.getString(attributeId);
                    boolean match;

                    switch (operator) {
                        case EQ:
                            // Equality ignores case directly, so the upper-casing of the operand
                            // does not matter here.
                            match = s.equalsIgnoreCase(stringValue);
                            break;
                        case NEQ:
                            match = !s.equalsIgnoreCase(stringValue);
                            break;
                        case LT:
                            // Ordering compares upper-case forms lexicographically by UTF-16 code
                            // unit, not by locale.
                            match = (s.toUpperCase().compareTo(stringValue) < 0);
                            break;
                        case LTE:
                            match = (s.toUpperCase().compareTo(stringValue) <= 0);
                            break;
                        case GT:
                            match = (s.toUpperCase().compareTo(stringValue) > 0);
                            break;
                        case GTE:
                            match = (s.toUpperCase().compareTo(stringValue) >= 0);
                            break;
                        case MATCH:
                            // Pattern and value are both upper case, so wildcard matching ignores
                            // case.
                            match = wildcardMatch(stringValue, s.toUpperCase(), 0, 0);
                            break;
                        case IN:
                            match = matchStringSet(s);
                            break;
                        case NIN:
                            match = !matchStringSet(s);
                            break;
                        default:
                            match = false;
                    }
                    if (match) return true;
                }
                break;
            }

            case 6: { // boolean
                while (source.next(buffer))
                    if (matchLong(buffer.getBoolean(attributeId)?1:0)) return true;
                break;
            }

            default: throw new RaveException("Unsupported attribute type in AttributeFilter");
        }
        return false;
    } // next()


    /**
     *  Compare a data source value with the operand for integers, using the specified operator
     *  @return true if the item matches
     */
    private boolean matchLong(long value)
    {
            // Values widen to long so byte, short, int and boolean fields share one comparison
            // path against the int operand.
            switch(operator) {
                    case EQ:          if (value==intValue) return true; else return false;
                    case NEQ:         if (value!=intValue) return true; else return false;
                    case LT:          if (value<intValue) return true; else return false;
                    case LTE:         if (value<=intValue) return true; else return false;
                    case GT:          if (value>intValue) return true; else return false;
                    case GTE:         if (value>=intValue) return true; else return false;
                    case MATCH:       if (value==intValue) return true; else return false;
                    case IN:          return matchLongSet(value);
                    case NIN:         if (!matchLongSet(value)) return true; else return false;
                default: return false;
            }
    }

    private boolean matchLongSet(long value)
    {
        for (int i=0; i<intValues.length ; i++) {
            if(value == intValues[i]) return true;
        }
        return false;
    }

    private boolean matchDoubleSet(double value)
    {
        for (int i=0; i<doubleValues.length ; i++) {
            if(value == doubleValues[i]) return true;
        }
        return false;
    }

    private boolean matchFloatSet(float value)
    {
        for (int i=0; i<doubleValues.length ; i++) {
            // Each set entry is narrowed to float before comparing, matching the float branch of
            // next().
            if(value == new Float(doubleValues[i]).floatValue()) return true;
        }
        return false;
    }

    private boolean matchStringSet(String value)
    {
        for (int i=0; i<stringValues.length ; i++) {
            if(value.equalsIgnoreCase(stringValues[i])) return true;
        }
        return false;
    }

    /**
     *  Check for a match between 'VALUE' and 'PATTERN', where 'PATTERN' can contain '?' and '*'
     */
    private static boolean wildcardMatch (String pattern, String value, int pi, int vi)
    {
        int i, j, p;
        char c;

        /* Work out lengths (avoid string traversals) */
        i = value.length();
        j = pattern.length();

        /* Search through all of the value characters */
        for (; vi != i; ++vi) {
                /* See what the next pattern character is */
                if (pi < pattern.length ())
                    c = pattern.charAt(pi);
                else
                    c = 0;
                /* Check the type of wildcard */
                switch (c) {
                    default:
                        // Once the pattern is used up, c is 0 and this test is skipped, so pi runs
                        // past j; the tail check then fails unless p equals the pattern length.
                        if (pi < j && value.charAt(vi) != c)
                            return false;
                        ++pi;
                        break;

                    case '?':
                        ++pi;
                        break;

                    case '*':
                        /* Collapse multiple wildcards */
                        while (++pi < j && pattern.charAt(pi) == '*');
                        /* At end of pattern = a match */
                        if (pi == j)
                            return true;
                        /* Iterate through possible substrings looking for a match */
                        while (vi != i)
                            if (wildcardMatch(pattern, value, pi, vi++))
                                return true;
                        /* All substrings have been tested = not a match */
                        return false;
                }
        }

        /* Some pattern may still be left */
        for (p = pi; p < j && pattern.charAt(p) == '*'; ++p);
        /* A wildcard match if at the end of the pattern */
        if (p == pattern.length ())
                return true;
        /* Not a wildcard match if unmatched characters */
        return false;
    }

} // AttributeFilter class
