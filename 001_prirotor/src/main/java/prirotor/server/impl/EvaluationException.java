package prirotor.server.impl;

/**
 * Ends the evaluation of a raster stage for a tile; when a whole tile falls in one category the
 * exception carries that category (label), so that later stages can skip the tile's pixels.
 */
public final class EvaluationException extends Exception
{
	public final String label;

	public EvaluationException(String label)
	{
		// The label is also the exception's message.
		super(label);
		this.label = label;
	}
}
