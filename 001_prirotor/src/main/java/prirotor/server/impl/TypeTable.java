/*
 * Keeps a static table of the 25 built-in types, each a ClassObject paired with a size and an
 * alignment, and answers lookups by table index, by negative type code or by name. initialize must
 * run before any lookup: it fills the table, then adds attributes to the composite types such as
 * string, the references, and the class and attribute descriptors. Type codes are negative, and
 * code -n names entry n-1.
 */
package prirotor.server.impl;

import prirotor.ClassObject;

/**
 * Table of the built-in types along with their size and alignment.
 */
public final class TypeTable {

    /**
     * Indexed 0 to 24, where entry i holds the ClassObject created with code -(i+1). Entries stay
     * null until registerTypes runs.
     */
    private static TypeEntry[] types = new TypeEntry[25];
    /**
     * These hold the codes of selected entries and are set by registerTypes. They are 0 until
     * then, so lookups through them return null and isBuiltInType returns false.
     */
    private static short stringTypeId = 0;
    private static short classIdTypeId = 0;
    private static short subclusterTypeId = 0;

    /**
     * Prevents filling the table twice; it is read and set only inside the synchronized
     * initialize.
     */
    private static boolean initialized = false;

    /**
     * Synchronized on the class, so concurrent first calls register the types only once; later
     * calls return at once.
     */
    public static synchronized void initialize() {
        if (initialized) {
            return;
        }
        registerTypes();
        initialized = true;
    }

    /**
     * Registers all basic types
     */
    private static synchronized void registerTypes() {
        // All 25 entries are created before any attribute is added, because the attribute blocks
        // below fetch element types with getClassObject, which reads this array.
        types[0] = new TypeEntry(new ClassObject("int", (short) -1), 4, 0);
        types[1] = new TypeEntry(new ClassObject("unsignedInt", (short) -2), 4, 1);
        types[2] = new TypeEntry(new ClassObject("short", (short) -3), 2, 2);
        types[3] = new TypeEntry(new ClassObject("unsignedShort", (short) -4), 2, 3);
        types[4] = new TypeEntry(new ClassObject("byte", (short) -5), 1, 4);
        types[5] = new TypeEntry(new ClassObject("unsignedByte", (short) -6), 1, 5);
        types[6] = new TypeEntry(new ClassObject("boolean", (short) -7), 1, 6);
        types[7] = new TypeEntry(new ClassObject("char8", (short) -8), 1, 5);
        types[8] = new TypeEntry(new ClassObject("char16", (short) -9), 2, 8);
        types[9] = new TypeEntry(new ClassObject("float", (short) -10), 4, 9);
        types[10] = new TypeEntry(new ClassObject("double", (short) -11), 8, 10);
        types[11] = new TypeEntry(new ClassObject("shortRef", (short) -12), 4, 1);
        types[12] = new TypeEntry(new ClassObject("complex", (short) -13), 1, 12);
        types[13] = new TypeEntry(new ClassObject("array", (short) -14), 4, 1);
        types[14] = new TypeEntry(new ClassObject("string", (short) -15), 4, 1);
        types[15] = new TypeEntry(new ClassObject("typedShortRef", (short) -16), 4, 1);
        types[16] = new TypeEntry(new ClassObject("longRef", (short) -17), 4, 1);
        types[17] = new TypeEntry(new ClassObject("ClassIndex", (short) -18), 4, 1);
        types[18] = new TypeEntry(new ClassObject("SubclusterInfo", (short) -19), 4, 1);
        types[19] = new TypeEntry(new ClassObject("Any", (short) -20), 4, 1);
        types[20] = new TypeEntry(new ClassObject("AttributeInfo", (short) -21), 4, 1);
        types[21] = new TypeEntry(new ClassObject("AttributeArray", (short) -22), 4, 1);
        types[22] = new TypeEntry(new ClassObject("StringArray", (short) -23), 4, 1);
        types[23] = new TypeEntry(new ClassObject("ClassInfo", (short) -24), 4, 1);
        types[24] = new TypeEntry(new ClassObject("sstring", (short) -25), 4, 1);

        // -15 is the code of entry 14, the string type. A string has an index attribute of the
        // array type (entry 13) and a values attribute of entry 8, char16. The short passed with
        // each attribute equals the entry index given to getClassObject.
        TypeTable.stringTypeId = -15;
        ClassObject stringType = types[14].classObject;
        stringType.addAttribute(new AttributeInfo("index", (short) 13, TypeTable.getClassObject(13), 1, null));
        stringType.addAttribute(new AttributeInfo("values", (short) 8, TypeTable.getClassObject(8), 1, null));

        // A typed short reference is a short class id (entry 2) followed by a shortRef (entry 11);
        // longRef below adds an unsignedInt cluster before both.
        ClassObject typedRef = types[15].classObject;
        typedRef.addAttribute(new AttributeInfo("classId", (short) 2, TypeTable.getClassObject(2), 1, null));
        typedRef.addAttribute(new AttributeInfo("ref", (short) 11, TypeTable.getClassObject(11), 1, null));

        ClassObject longRef = types[16].classObject;
        longRef.addAttribute(new AttributeInfo("cluster", (short) 1, TypeTable.getClassObject(1), 1, null));
        longRef.addAttribute(new AttributeInfo("classId", (short) 2, TypeTable.getClassObject(2), 1, null));
        longRef.addAttribute(new AttributeInfo("ref", (short) 11, TypeTable.getClassObject(11), 1, null));

        // -18 and -19 are the codes of entries 17 (ClassIndex) and 18 (SubclusterInfo), which
        // getClassIndexObject and getSubclusterObject later resolve.
        TypeTable.classIdTypeId = -18;
        ClassObject classIdInfo = types[17].classObject;
        classIdInfo.addAttribute(new AttributeInfo("classId", (short) 2, TypeTable.getClassObject(2), 1, null));
        classIdInfo.addAttribute(new AttributeInfo("size", (short) 1, TypeTable.getClassObject(1), 1, null));

        TypeTable.subclusterTypeId = -19;
        ClassObject subclusterInfo = types[18].classObject;
        subclusterInfo.addAttribute(new AttributeInfo("library", (short) 1, TypeTable.getClassObject(1), 1, null));
        subclusterInfo.addAttribute(new AttributeInfo("position", (short) 1, TypeTable.getClassObject(1), 1, null));

        ClassObject anyType = types[19].classObject;
        anyType.addAttribute(new AttributeInfo("Any", (short) 1, TypeTable.getClassObject(1), 1, null));

        // From here the types nest: attribute info takes the string type as its name, attribute
        // arrays take attribute info as their values, and class info takes both arrays, so each
        // block uses a ClassObject built in a block above it.
        ClassObject attInfo = types[20].classObject;
        attInfo.addClassAttribute("name", stringType);
        attInfo.addAttribute(new AttributeInfo("classInfo", (short) 2, TypeTable.getClassObject(2), 1, null));
        attInfo.addAttribute(new AttributeInfo("layout", (short) 5, TypeTable.getClassObject(5), 1, null));

        ClassObject attArrayType = types[21].classObject;
        attArrayType.addAttribute(new AttributeInfo("index", (short) 13, TypeTable.getClassObject(13), 1, null));
        attArrayType.addClassAttribute("values", attInfo);

        ClassObject strArrayType = types[22].classObject;
        strArrayType.addAttribute(new AttributeInfo("index", (short) 13, TypeTable.getClassObject(13), 1, null));
        strArrayType.addClassAttribute("values", stringType);

        ClassObject classInfoType = types[23].classObject;
        classInfoType.addClassAttribute("name", stringType);
        classInfoType.addAttribute(new AttributeInfo("parent", (short) 2, TypeTable.getClassObject(2), 1, null));
        classInfoType.addClassAttribute("attributes", attArrayType);
        classInfoType.addClassAttribute("enumStrings", strArrayType);

    }

    /**
     * Gets the class represented by the specified type identifier
     *
     * @param id the type identifier
     * @return the corresponding class
     */
    public static ClassObject getClassObject(int id) {
        // id is a table index from 0 to 24, not a negative code; any other value throws
        // ArrayIndexOutOfBoundsException.
        return types[id].classObject;
    }

    static ClassObject getClassIndexObject() {
        return getClassObjectByCode(classIdTypeId);
    }

    static ClassObject getSubclusterObject() {
        return getClassObjectByCode(subclusterTypeId);
    }

    /**
     * Linear scan by exact, case-sensitive name that returns the first match, or null if no entry
     * has that name.
     */
    public static ClassObject findClassObject(String name) {
        ClassObject ret = null;
        int n = types.length;

        for (int i = 0; i < n; i++) {
            if (types[i].classObject.getName().equals(name)) {
                ret = types[i].classObject;
                break;
            }
        }
        return ret;
    }

    /**
     * Maps a negative code to its index: code -15 gives -(-15)-1 = 14, the string entry. Zero or
     * positive codes return null, and codes below -25 fall outside the array.
     */
    public static ClassObject getClassObjectByCode(int typeCode) {
        if (typeCode >= 0) {
            return null;
        }
        return types[-typeCode - 1].classObject;
    }

    static int getTypeSize(int id) {
        return types[id].size;
    }

    static int getTypeAlignment(int id) {
        return types[id].alignment;
    }

    /**
     * Checks if the given class identifier is a built-in type
     *
     * @param classId the class identifier to check
     * @return true if it is a built-in type, false otherwise
     */
    public static boolean isBuiltInType(short classId) {
        // With stringTypeId at -15 this is true only for -1 through -14, the entries from int
        // through array. String, the types after it (-15 to -25), and every id checked before
        // initialize give false.
        return classId < 0 && classId > stringTypeId;
    }
}
