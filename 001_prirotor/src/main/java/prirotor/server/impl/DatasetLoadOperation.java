/*
 * Resolves the dataset named by the request's "dataset" parameter when constructed and returns
 * that same dataset as the result of execute. An unknown name fails at construction with
 * InvalidParameterException, before execute can run.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;
import com.mivalor.geoanalytics.operations.OperationRequest;
import com.mivalor.geoanalytics.operations.OperationResult;

public final class DatasetLoadOperation extends Operation
{
    private final DataSet dataSet;

    public DatasetLoadOperation(OperationRequest request) throws StatusException
    {
        // A missing name shows up as null from the request's dataset map, which the check below
        // turns into the error.
        dataSet = request.getDataSets().get(request.getRequiredParameter("dataset", "Spatial Index operation"));
        if (dataSet == null)
        {
            throw new InvalidParameterException("Dataset named "
                    + request.getRequiredParameter("dataset", "Load operation")
                    + " not found in Load operation.");
        }

    }

    @Override
    public final OperationResult execute() throws StatusException
    {
        OperationResult result = new OperationResult(dataSet);
        return result;
    }

    @Override
    public final OperationResult executeEmpty() throws StatusException
    {
        // Builds a result with no dataset, for callers that want the operation's result shape
        // without loading anything.
        return new OperationResult();
    }

}
