/*
 * Status exception for failed operations; the message constructors set status code 570, while the
 * wrapping constructor leaves the code to the superclass.
 */
package prirotor.server.impl;

public final class OperationFailedException extends StatusException {
	public OperationFailedException(String message){
		super(message);
		this.statusCode = 570;
	}
	
	public OperationFailedException(String message, Exception e){
		super(message, e);
		this.statusCode = 570;
	}
	
	public OperationFailedException(DataSourceException e){
		super(e);
	}
	
}
