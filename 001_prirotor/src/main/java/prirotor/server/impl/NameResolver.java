package prirotor.server.impl;

/**
 * Resolves a service name to the address it is published under.
 */
public interface NameResolver
{
	/**
	 * What null or an unknown name returns is left to each implementation.
	 */
	String resolveName(String token, String s);
}
