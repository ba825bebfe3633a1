/*
 * Describes one input of an operation and renders it as JSON text. The setters return the same
 * object, so calls can be chained. toJsonObject wraps a list of these descriptions in an object
 * that names the operation.
 */
package prirotor.server.impl;

public final class OperationParameter
{
    private final String name;
    private final String type;
    private final String label;
    /**
     * A null value leaves the "default" key out of the output.
     */
    public String defaultValue;
    public String[][] options;
    public boolean optional = false;

    public OperationParameter(final String name, final String type, final String label)
    {
        this.name = name;
        this.type = type;
        this.label = label;
    }

    /** Marks the parameter optional; returns this parameter. */
    public final OperationParameter makeOptional()
    {
        this.optional = true;
        return this;
    }

    /** Sets the choices, pairs of value and label; returns this parameter. */
    public final OperationParameter setOptions(final String[][] options)
    {
        this.options = options;
        return this;
    }

    /** Sets the default value; returns this parameter. */
    public final OperationParameter setDefault(final String defaultValue)
    {
        this.defaultValue = defaultValue;
        return this;
    }

    /**
     * Builds the text by hand. For example, name "gridSize", type "number" and label "Size" give
     * {"name":"gridSize","type":"number","label":"Size"}. The options become an object keyed by
     * each value, so a repeated value produces a repeated key.
     */
    @Override
    public final String toString()
    {
        StringBuilder builder;
        builder = new StringBuilder("{");
        builder.append("\"name\":\"").append(name).append("\",");
        builder.append("\"type\":\"").append(type).append("\",");
        builder.append("\"label\":\"").append(label).append("\"");
        if(defaultValue != null)
            builder.append(",\"default\":\"").append(defaultValue).append("\"");
        if(options != null)
        {
            builder.append(",\"options\":{");
            for(final String[] o : options)
                builder.append("\"").append(o[0]).append("\":\"").append(o[1]).append("\",");
            // For a non-empty options array, this removes the comma after the last pair.
            builder.deleteCharAt(builder.length() - 1);
            builder.append("}");
        }
        // Written as the string "true", and only when the parameter is optional.
        if(this.optional)
            builder.append(",\"optional\":\"true\"");
        builder.append("}");

        return builder.toString();
    }

    /**
     * Parameters keep their argument order. A null label leaves out the "label" key, and an empty
     * list gives "parameters":[].
     */
    public static String toJsonObject(final String name, final String label, final OperationParameter... parameters)
    {
        String content = "";
        for(final OperationParameter p : parameters)
            content += "," + p;
        // Drops the leading comma. With no parameters the content stays empty.
        if(!content.isEmpty())
            content = content.substring(1);

        StringBuilder result;
        result = new StringBuilder("{");
        result.append("\"name\":\"").append(name).append("\",");
        if(label != null)
            result.append("\"label\":\"").append(label).append("\",");
        result.append("\"parameters\":[").append(content).append("]");
        result.append("}");
        return result.toString();
    }
}
