/*
 * Point variant of LookupOperation. It takes nameTable, nameField, type and country from the
 * request as required parameters and passes an empty geometry name and the column prefix "point".
 * NAME is the JSON description built from the shared PARAMETERS.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.operations.OperationRequest;

public final class NamedPointLookupOperation extends LookupOperation
{
    public static final String NAME = OperationParameter.toJsonObject(
            "NamedPointLookup", null, PARAMETERS);

    public NamedPointLookupOperation(OperationRequest request, DataSourceConfig context) throws StatusException
    {
        super(request.getDataSets().get(request.getRequiredParameter("nameTable",
                "namedpointlookup")), request
                .getRequiredParameter("nameField", "namedpointlookup"),
                request.getRequiredParameter("type", "namedpointlookup"),
                request.getRequiredParameter("country", "namedpointlookup"),
                "", "point", context);
    }
}
