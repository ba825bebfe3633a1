/*
 * Resolves a name by passing the token and string to the access manager, together with the scope
 * fixed when the resolver was built.
 */
package prirotor.server.impl;

public final class NamespacedResolver implements NameResolver {

	private final ServiceAccessManager manager;
	private final String scope;

	public NamespacedResolver(String scope, ServiceAccessManager manager) {
		this.manager = manager;
		this.scope = scope;
	}

	@Override
	public final String resolveName(String token, String s) {
		return this.manager.getServiceUrlFor(this.scope, token, s);
	}
}
