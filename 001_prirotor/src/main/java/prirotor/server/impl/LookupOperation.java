/*
 * Base for name lookups. The constructor reads the values of a name column and prepares a
 * LocationDataSet bound to the "default" location service. execute runs the lookup on those
 * values, and the result wraps that same LocationDataSet. The static block defines the four
 * parameters that subclasses reuse through PARAMETERS to describe themselves.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;
import com.mivalor.geoanalytics.operations.OperationResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LookupOperation extends Operation
{
    protected static final OperationParameter[] PARAMETERS;

    private String tableName;
    private String keyField;
    private String[] values;
    private LocationDataSet lookup;
    private DataSourceConfig context;

    static
    {
        // The order is nameTable, nameField, type, country. type offers AreaTypes.AREA_TYPES with
        // "ANY" as its default, and only country is optional.
        OperationParameter[] parameters = new OperationParameter[4];
        parameters[0] = new OperationParameter("nameTable", "dataset", "Names table");
        parameters[1] = new OperationParameter("nameField", "string", "Name field");
        OperationParameter type = new OperationParameter("type", "string", "Type of data");
        type.options = AreaTypes.AREA_TYPES;
        type.defaultValue = "ANY";
        parameters[2] = type;
        OperationParameter country = new OperationParameter("country", "string", "Country code(s)");
        country.optional = true;
        parameters[3] = country;
        PARAMETERS = parameters;
        OperationParameter.toJsonObject("LocationLookup", null, PARAMETERS);
    }

    public LookupOperation(DataSet dataset, String nameField, String type, String country,
            String geometryName, String tableColumnPrefix, DataSourceConfig context)
        throws StatusException
    {
        tableName = dataset.datasetName;
        keyField = nameField;
        // The names are read once here; execute looks up this captured list.
        values = dataset.getColumnAsStrings(keyField);
        this.context = context;

        // The type ANY means no type restriction.
        if (type != null && type.equalsIgnoreCase("ANY"))
        {
            type = "";
        }
        // "LookupResult" names the output dataset. geometryName and tableColumnPrefix are passed
        // through unchanged and chosen by the subclass.
        lookup = new LocationDataSet(type, country, geometryName,
                "LookupResult", tableColumnPrefix, keyField, tableName, this.context
                        .getLocationService("default"));
    }

    @Override
    public final OperationResult execute() throws StatusException
    {
        // The lookup fills the LocationDataSet itself, which buildResult then returns.
        lookup.lookup(Arrays.asList(values));
        return buildResult();
    }

    private OperationResult buildResult()
    {
        List<DataSet> datasets = new ArrayList<>();
        datasets.add(lookup);
        OperationResult result = new OperationResult(datasets);
        return result;
    }

    @Override
    public final OperationResult executeEmpty() throws StatusException
    {
        // Returns the same wrapper without running the lookup.
        return buildResult();
    }
}
