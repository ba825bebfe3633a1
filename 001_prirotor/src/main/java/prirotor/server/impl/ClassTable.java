package prirotor.server.impl;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

import prirotor.ClassObject;
import prirotor.GeoDataset;

/**
 * A class description table for a GeoDataset.
 */
public final class ClassTable
{
	static private final Logger log = Logger.getLogger("prirotor.server.webmap5module.mapconfig.ClassTable");
	
	// map of class names to class descriptions (json strings).
	private final HashMap<String, String> classDescriptors = new HashMap<String, String>();
	// list of classes that are referenced in the table.
	final ArrayList<String> referencedClasses = new ArrayList<String>();
	
	@NonNull
	private final String datasetName;
	private final boolean withParams;
	@NonNull
	private final ParamEncoder encoder;
	
	/** max level found in the dataset */
	public int maxLevel = 0;

	@NonNull
	String errorText = "ERROR";

	public final int hash;
	
	/**
	 * Builds one descriptor for each class in the dataset up front; toString emits only the
	 * classes named in referencedClasses.
	 */
	public ClassTable(@NonNull ParamEncoder encoder, @NonNull GeoDataset dataset, boolean withParams)
	{
		this.encoder = encoder;
		this.datasetName = dataset.getName();
		
		this.withParams = withParams;

		// Build the class table
		short attrId, enumAttrId;
		String attrName;
		ClassObject attrClass;
		short attrData;
		String descriptor = "";
		boolean first;
		
		String combined = "";

		// for each class
		for (int ind = 0; ind < dataset.nClasses(); ind++)
		{
			StringBuilder sb = new StringBuilder();
			
			ClassObject clazz = dataset.classObjectByIndex(ind);
			String name = clazz.getName();
			// maxLevel ends as the highest class level across all classes.
			maxLevel = Math.max(maxLevel, dataset.getClassMaxLevel(name));
			
			// Create a class descriptor object of the form classDesc = {i:id,a:{attrs}}
			sb.append("i:").append(clazz.getId()).append(",");
			sb.append("a:{");
			// for each attribute (32767 ends the attribute list)
			first = true;
			// 32767 is the end-of-list marker returned by the attribute iterator.
			for (attrId = clazz.firstAttributeId(); attrId != 32767; attrId = clazz.nextAttributeId(attrId))
			{
				if (first) first = false;
				else sb.append(",");
				
				// generate the attribute type: i = attribute id; t = primitive type code
				attrName = clazz.getAttributeName(attrId);
				attrClass = clazz.getAttributeClass(attrId);
				attrData = attrClass.getPrimitiveType();
				
				// for class-typed attributes, map known classes to their
				// type codes and describe enumerations using the
				// underlying primitive type
				if (attrData == 12)
				{
					String className = attrClass.getName();
					if ("sstring".equals(className))
					{
						attrData = -15;
					} else if ("Coord2".equals(className)) {
						attrData = -2;
					} else if ("Coord2Path".equals(className)) {
						attrData = -3;
					} else if ("Coord2Ring".equals(className)) {
						attrData = -4;
					} else if ("string".equals(className)) {
						attrData = -1;
					} else {
						enumAttrId = attrClass.firstAttributeId();
						// An enumeration is recognised by its first attribute being named
						// "enumValue", and takes that attribute's primitive type.
						if (enumAttrId != 32767 && "enumValue".equals(attrClass.getAttributeName(enumAttrId)))
						{
							attrClass = attrClass.getAttributeClass(enumAttrId);
							attrData = attrClass.getPrimitiveType();
						}
					}
				}

				descriptor = new StringBuilder().append("{i:").append(attrId).append(",t").append(":").append(attrData).append("}").toString();
				sb.append(attrName).append(":").append(encoder.encode(descriptor));
			}
			
			sb.append("}"); // add closing brace "}" to the descriptor.
			
			descriptor = sb.toString();
			this.classDescriptors.put(name, descriptor);
			// hash covers every class (name and descriptor) in dataset order, so equal datasets
			// give an equal hash whatever is referenced.
			combined += name + ":" + descriptor;
		}
		
		this.hash = combined.hashCode();
	}
	
	@Override
	@NonNull
	public final String toString()
	{
		ArrayList<String> items = new ArrayList<String>();
		
		// output param table
		if (withParams)
		{
			items.add(new StringBuilder().append("p:").append(encoder.encodeBoolean(true)).toString());
		}
		
		// for the classes list...
		String descriptor;

		for (String className : this.referencedClasses)
		{
			descriptor = this.classDescriptors.get(className);
			// A referenced class missing from the dataset is logged and left out, not output as an
			// error value.
			if (descriptor == null)
			{
				log.error(new StringBuilder().append("Class '").append(className).append("' was referenced but could not be found in '").append(datasetName).append("'").toString());
				continue;
			}
			
			// ...embed name:{classDesc}
			items.add(className + ":{" + descriptor + "}");
		}

		// The joined items are escaped as a whole; an empty table gives the escaped form of "{}".
		return "{"+encoder.escape(StringUtils.join(items, ","))+"}";
	}
}
