/*
 * Area variant of LookupOperation. It takes nameTable, nameField, type and country from the
 * request as required parameters and passes an empty geometry name and the column prefix "area".
 * NAME is the JSON description built from the shared PARAMETERS.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.operations.OperationRequest;

public final class NamedAreaLookupOperation extends LookupOperation
{
    public static final String NAME = OperationParameter.toJsonObject(
            "NamedAreaLookup", null, PARAMETERS);

    public NamedAreaLookupOperation(OperationRequest request, DataSourceConfig context) throws StatusException
    {
        super(request.getDataSets().get(request.getRequiredParameter("nameTable",
                "namedarealookup")), request
                .getRequiredParameter("nameField", "namedarealookup"),
                request.getRequiredParameter("type", "namedarealookup"),
                request.getRequiredParameter("country", "namedarealookup"),
                "", "area", context);
    }
}
