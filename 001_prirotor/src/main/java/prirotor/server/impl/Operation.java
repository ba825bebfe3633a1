/*
 * Base type for operations: execute performs the work, and executeEmpty returns a result without
 * doing it.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.operations.OperationResult;

public abstract class Operation
{
    public abstract OperationResult execute() throws StatusException;
    public abstract OperationResult executeEmpty() throws StatusException;
}
