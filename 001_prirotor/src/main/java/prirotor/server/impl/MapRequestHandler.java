/*
 * Base class for one map render request. It keeps the servlet request, the rendered image and
 * display attributes such as color, label and enabled. Subclasses parse the request and prepare or
 * unprepare the map. The final methods run the subclass step first and then every handler in the
 * given list, in list order. readParameters parses the stored request, and prepareParameters and
 * unprepareParameters change and reset the map.
 */
package prirotor.server.impl;

import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jdt.annotation.Nullable;

import prirotor.RaveException;
import prirotor.map.GeoMap;
import prirotor.server.mapmodule.ParameterHandler;

public abstract class MapRequestHandler
{
	public MapRequestHandler (String name, HttpServletRequest httpServlet)
	{
		this.name = name;		
		this.request = httpServlet;
	}

	
	final public BufferedImage getImage ()
	{
		return image;
	}
	
	
	final public String getName ()
	{
		return name;
	}

	
	protected abstract void parseRequest (HttpServletRequest httpServlet) throws IllegalArgumentException;

	
	/**
	 * parseRequest runs before the handlers; an IllegalArgumentException from any step stops the
	 * remaining ones.
	 */
	final public void readParameters(ParameterHandlerList parameterHandlers) throws IllegalArgumentException
	{
		parseRequest (this.request);
		for (ParameterHandler parameterHandler : parameterHandlers.handlers)
		{
			parameterHandler.readParameters (this.request);
		}		
	}

	
	protected abstract void prepareMap (GeoMap map) throws RaveException;
	protected abstract void unprepareMap (GeoMap map);

	
	/**
	 * A RaveException from prepareMap or any handler stops the handlers after it.
	 */
	final public void prepareParameters (GeoMap map, ParameterHandlerList parameterHandlers) throws RaveException
	{
		prepareMap (map);
		for (ParameterHandler parameterHandler : parameterHandlers.handlers)
		{
			parameterHandler.prepareMap (map);
		}
	}
	
	
	final public void unprepareParameters (GeoMap map, ParameterHandlerList parameterHandlers)
	{
		// Runs in the same order as prepareParameters, subclass step first.
		unprepareMap (map);
		for (ParameterHandler parameterHandler : parameterHandlers.handlers)
		{
			parameterHandler.unprepareMap (map);
		}
	}
	
	
	private final HttpServletRequest request;
		
	boolean initialized = false;

	public String name;
	
	public BufferedImage image;

	@Nullable
	public Color color = null;
		
	public boolean enabled = false;

	@Nullable
	public String label = null;
}
