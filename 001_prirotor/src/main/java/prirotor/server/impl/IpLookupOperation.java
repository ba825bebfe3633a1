/*
 * Looks up location details for each value of an IP-address column and returns them as a
 * five-column string table. The constructor captures the column's values and the dataset name.
 * execute picks the lookup service chosen by the "iplookup" setting, and buildResult turns the
 * service's result list into the table through the static buildTable. executeEmpty builds the same
 * table with zero rows.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;
import com.mivalor.geoanalytics.operations.OperationRequest;
import com.mivalor.geoanalytics.operations.OperationResult;

import java.util.ArrayList;
import java.util.List;

public final class IpLookupOperation extends Operation
{
    /**
     * There is one STRING type per output column. buildTable pairs these by position with its five
     * names and value arrays, so all three must keep the same length and order.
     */
    private static final DataSet.FieldType[] COLUMN_TYPES = new DataSet.FieldType[] {DataSet.FieldType.STRING, DataSet.FieldType.STRING,
            DataSet.FieldType.STRING, DataSet.FieldType.STRING, DataSet.FieldType.STRING};

    private String tableName;
    private String ipField;
    private String[] ipValues;

    private List<IpLookupResult> results;
    private DataSourceConfig context;

    /**
     * Resolves the "ipTable" dataset and the "ipField" column name, both required request
     * parameters, and delegates to the constructor below.
     */
    public IpLookupOperation(OperationRequest request, DataSourceConfig context) throws StatusException
    {
        this(request.getDataSets().get(request.getRequiredParameter("ipTable",
                "iplookup")), request.getRequiredParameter(
                "ipField", "iplookup"), context);
    }

    public IpLookupOperation(DataSet data, String ipField, DataSourceConfig context) throws StatusException
    {
        this.ipField = ipField;
        tableName = data.datasetName;

        // The addresses are read once here, so execute sends the column as it was at construction.
        ipValues = data.getColumnAsStrings(this.ipField);
        this.context = context;
    }

    @Override
    public final OperationResult execute() throws StatusException
    {
        // The service id comes from the "iplookup" setting, with "default" passed as the second
        // argument. An id with no registered service fails the operation.
        String databaseId = context.settings.getValue("iplookup", "default");
        LocationLookupService lookupService = context.ipLookupServices.get(databaseId);
        if (lookupService == null)
        {
            throw new OperationFailedException("The 'default' ip lookup database is not registered.");
        }
        results = lookupService.lookup(ipValues);
        return buildResult();
    }

    @Override
    public final OperationResult executeEmpty() throws StatusException
    {
        results = new ArrayList<>();
        return buildResult();
    }

    private OperationResult buildResult() throws DataSourceException
    {
        DataSet dataset = buildTable(results, ipField, tableName);
        // results is set back to null once the table exists, so execute or executeEmpty must fill
        // it again before the next build.
        results = null;

        OperationResult result = new OperationResult(dataset);
        return result;
    }

    /**
     * The table "IPTable" of the results: the address (column ipField), its position as
     * [longitude,latitude], country code, first-level subdivision code and city, all strings.
     */
    static DataSet buildTable(List<IpLookupResult> results, String ipField, String tableName) throws DataSourceException
    {
        String[] ips = new String[results.size()];
        String[] countryNames = new String[results.size()];
        String[] countryIso2s = new String[results.size()];
        String[] cities = new String[results.size()];
        String[] adm1Codes = new String[results.size()];
        String[] geometries = new String[results.size()];
        // Each result fills the same index in every array, so row i of every column describes the
        // same address. An empty list gives a table with zero rows.
        for (int current = 0; current < results.size(); ++current)
        {
            ips[current] = results.get(current).getIp();
            countryNames[current] = results.get(current).getCountryName();
            countryIso2s[current] = results.get(current).getCountryIso2();
            cities[current] = results.get(current).getCity();
            adm1Codes[current] = results.get(current).getAdm1Code();
            geometries[current] = results.get(current).getGeometry();
        }
        Object[] columnValues = new Object[] { ips, geometries, countryIso2s, adm1Codes, cities };
        String[] columnNames = new String[] { ipField, tableName + "_Geometry", "CountryIso2", tableName + "_Adm1Code",
                tableName + "_City" };
        DataSet dataset;
        // The ipField column is passed as the table's index column.
        dataset = new DataSet("IPTable", columnNames, COLUMN_TYPES, ipField, columnValues);
        return dataset;
    }

}
