package prirotor.server.impl;

/**
 * A link that a module shows in its menu: a title, a URL relative to the module and an icon.
 */
public class DocLink
{
	public final String title;
	public final String url;
	public final String icon;

	/**
	 * No argument is checked; any of them may be null.
	 */
	public DocLink(final String title, final String url, final String icon)
	{
		this.title = title;
		this.url = url;
		this.icon = icon;
	}
}
