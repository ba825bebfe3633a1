/*
 * Holds a named value whose output depends on its use count, kept by increment: used exactly once,
 * the escaped value is inlined and render adds nothing; at any other count, including zero,
 * getValue gives the name and render emits "name=value;".
 */
package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;

public abstract class AbstractParam implements Renderable
{
	protected String name;
	protected String value = "";
	protected int count = 0;
	protected final ParamEncoder encoder;
	
	public AbstractParam(@NonNull ParamEncoder encoder)
	{
		this.encoder = encoder;
	}
	
	public String getValue()
	{
		if (this.count == 1)
		{
			return this.encoder.escape(this.value);
		} else {
			return this.name;
		}
	}
	
	public void setName(String name) {}

	/**
	 * Counts one more usage of the value.
	 */
	public final void increment()
	{
		this.count++;
	}
	
	@Override
	public String render()
	{
		if (this.count == 1)
		{
			return "";
		} else {
			return new StringBuilder().append(this.name).append("=").append(this.encoder.escape(this.value)).append(";").toString();
		}
	}
}
