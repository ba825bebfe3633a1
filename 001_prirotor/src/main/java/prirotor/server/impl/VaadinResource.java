package prirotor.server.impl;

/**
 * A Vaadin resource that may be accessed via an URL. All URLs start with %VAADIN%.
 */
public final class VaadinResource extends DocLink
{
	/**
	 * The url is given without the prefix, so "img/a.png" becomes "%VAADIN%/img/a.png".
	 */
	public VaadinResource(final String title, final String url, final String mode) {
		super(title, "%VAADIN%/" + url, mode);
	}
}
