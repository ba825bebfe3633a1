package prirotor.server.impl;

/**
 * Something that renders itself to a string.
 */
interface Renderable
{
	abstract String render();
}
