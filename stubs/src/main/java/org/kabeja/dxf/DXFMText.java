/*
 * Stand-in for kabeja's org.kabeja.dxf.DXFMText (kabeja is not served by Maven Central): the MTEXT entity. Its
 * string is split into 250-character chunks: groups 3 come first, group 1 holds the last chunk. The text is
 * given as stored, with its formatting codes.
 */
package org.kabeja.dxf;

public class DXFMText extends DXFText
{
	private final StringBuilder chunks = new StringBuilder();

	public DXFMText()
	{
		super("MTEXT");
	}

	@Override
	public void setGroup(final int code, final String value)
	{
		switch(code) {
		case 3:
			chunks.append(value);
			break;
		case 1:
			text = chunks + value;
			break;
		default:
			super.setGroup(code, value);
		}
	}
}
