package prirotor.map;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;

import prirotor.PointArray;
import prirotor.Route;
import prirotor.RouteCreationCallback;
import prirotor.RouteFactory;
import prirotor.RouteIterator;
import prirotor.RoutePart;
import prirotor.misc.ConfigNode;
import prirotor.misc.EventReceiver;
import prirotor.misc.ObjectArray;
import prirotor.server.impl.ColorSpec;
import prirotor.server.impl.ConfigException;
import prirotor.server.impl.GraphicsState;
import prirotor.server.impl.ImageSymbol;
import prirotor.server.impl.LineStyle;
import prirotor.server.impl.PixelBuffer;
import prirotor.server.impl.PlatformSpecifics;
import prirotor.server.impl.ServerUtil;
import prirotor.server.impl.ViewUtils;

/**
 * A RouteLayer displays a route on a map. The route is created by a
 * RouteFactory from a route id or set directly. Start, via and end points can
 * be marked with images, and direction arrows can be drawn along the route.
 * Small and large scale maps use different route resolutions.
 */
public final class RouteLayer extends Layer {

  /**
   * Arrow display mode None.
   */
  public static final int NONE = 0;

  /**
   * Arrow display mode All.
   */
  public static final int ALL = 1;

  /**
   * Arrow display mode Next.
   */
  public static final int NEXT = 2;

  // the factory for the route
  private final RouteFactory factory;

  // receives the layer repaint event if the route finished loading
  private final EventReceiver repaintListener = new EventReceiver() {
    /**
     * Events to this listener have no effect.
     */
    public final void error(Object source, Object property, Object oldValue, String message) {
      // Load errors are ignored; the layer keeps what it had.
      return;
    }

    /**
     * Signals that the route has (re-)loaded, so the layer should repaint.
     */
    public final void event(Object source, Object property, Object oldValue, Object newValue) {
      // The map component is known only after prepare has run once; before that a finished load
      // repaints nothing.
      if (mapComponent != null) {
        mapComponent.repaint(0L);
      }
      return;
    }
  };

  // Rendering settings
  private final LineStyle lineStyle = new LineStyle();  // the style of the line
  // MapComonent to be repainted after the
  // route has finished loading
  private MapComponent mapComponent;
  private String routeId = "";
  private ColorSpec lineColor = new ColorSpec("defaultLineColor", Color.red);
  private ColorSpec arrowColor = new ColorSpec("defaultArrowColor", new Color(0x8000ff));
  private short arrowSize = 3;
  private int arrowMaxScale = 10000;
  private int arrowDisplayMode = NONE;
  private boolean arrowsVisible = true;
  private int resSwitchScale = 250000;
  private boolean antialiasing = false;
  private ImageSymbol startImage = null;
  private ImageSymbol endImage = null;
  private ImageSymbol viaImage = null;
  
  // the model data
  private RouteIterator routeIterator;
  // cache for paint
  private int boundsMinX;
  private int boundsMaxX;
  private int boundsMinY;
  private int boundsMaxY;

  /**
   * Constructs a RouteLayer without a route factory.
   */
  public RouteLayer() {
    this(null);
  }

  /**
   * Constructs an empty RouteLayer.
   * 
   * @param routeFactory the routeFactory
   */
  public RouteLayer(RouteFactory routeFactory) {
    super();
    // An unnamed layer gets the name RouteLayer.
    if(getName().equals("")) {
      setName("RouteLayer");
    }
    factory = routeFactory;
  }

  /**
   * Closes the route and releases the route iterator.
   */
  public final void close() {
    if(routeIterator != null) {
      routeIterator.getRoute().close();
      routeIterator = null;
    }
  }

  /**
   * Constructs a layer from the configuration.
   *  
   * @param config the configuration
   * @param observer the image observer
   * @param resources the MapResource
   * @throws Exception if construction fails
   */
  public RouteLayer(ConfigNode config, Component observer, MapResources resources) throws Exception {
    super(config);
    
    // Without serverUrl the URL is built as url/servername/, the servername defaulting to
    // PriroTorRouteServer10.
    String url = config.getValue("serverUrl", (String) null);
    if (url == null) {
      url = config.getValue("url", "") + '/' + config.getValue("servername", "RaveGeoRouteServer10") + 
            '/';
    }
    String scheme = config.getValue("scheme", (String) null);
    double factorX = config.getValue("xFactor", 1e-5);
    double factorY = config.getValue("yFactor", 1e-5);
    // The factor defaults of 1e-5 apply when the configuration gives none.
    factory = new RouteFactory(url, scheme, factorX, factorY);
    
    applyConfig(config, resources);
  }
  
  /**
   * Apply config data.
   * 
   * @param config the configuration
   * @param resources the resources
   * @throws ConfigException if the configuration fails
   */
  private void applyConfig(ConfigNode config, MapResources resources) throws ConfigException {
    lineStyle.width = config.getValue("width", lineStyle.width);
    antialiasing = config.getValue("antialiasing", antialiasing);
    lineColor = ViewUtils.getColorSpec(config, "color", resources, lineColor);
    if (config.hasValue("arrowDisplayMode")) {
      // The mode is compared in upper case, so "next" and "Next" both select NEXT; any other value
      // fails the configuration.
      String mode = config.getValue("arrowDisplayMode", "none").toUpperCase();
      if (mode.equals("NONE")) {
        arrowDisplayMode = NONE;
      } else if (mode.equals("NEXT")) {
        arrowDisplayMode = NEXT;
      } else if (mode.equals("ALL")) {
        arrowDisplayMode = ALL;
      } else {
        throw new ConfigException("Invalid arrow display mode: " + mode);
      }
    }
    // Called after the other settings, since it may start loading a route.
    setRouteId(config.getValue("routeId", routeId));
    
    startImage = ViewUtils.getSymbolSpec(config, "startImage", resources, startImage);
    viaImage = ViewUtils.getSymbolSpec(config, "viaImage", resources, viaImage);
    endImage = ViewUtils.getSymbolSpec(config, "endImage", resources, endImage);
  }
  
  /** {@inheritDoc} */
  public final String getProperty(String name) {
    if ("width".equals(name)) {
      return "" + lineStyle.width;
    } else if ("antialiasing".equals(name)) {
      return "" + antialiasing;
    } else if ("color".equals(name)) {
      return lineColor.toString();
    } else if ("arrowDisplayMode".equals(name)) {
      int mode = arrowDisplayMode;
      switch (mode) {
        case NONE: return "NONE";
        case NEXT: return "NEXT";
        case ALL: return "ALL";
        default: return "";
      }
    } else if ("startImage".equals(name)) {
      return startImage == null ? "" : startImage.toString();
    } else if ("viaImage".equals(name)) {
      return viaImage == null ? "" : viaImage.toString();
    } else if ("endImage".equals(name)) {
      return endImage == null ? "" : endImage.toString();
    }
    return super.getProperty(name);
  }
  
  /** {@inheritDoc} */
  protected final void setProperties(ConfigNode config) throws ConfigException {
    // No resources are passed here, so colour and symbol lookups get null resources.
    applyConfig(config, null);
    super.setProperties(config);
  }

  /**
   * Returns the route used by this layer.
   * 
   * @return the route used by this layer
   */
  public final Route getRoute() {
    if(routeIterator != null) {
      return routeIterator.getRoute();
    }
    return null;
  }

  /**
   * Turns anti-aliasing on or off.
   *
   * @param antialiasing if true anti-aliasing is turned on
   */
  public final void setAntialiasing(boolean antialiasing) {
    this.antialiasing = antialiasing;
  }

  /**
   * Returns true if anti-aliasing is activated.
   * 
   * @return true if anti-aliasing is activated
   */
  public final boolean isAntialiasing() {
    return antialiasing;
  }

  /**
   * Sets the image used to mark the start of the route.
   * 
   * @param startImage the image used to mark the start of the route
   */
  public final void setStartImage(Image startImage) {
    this.startImage = new ImageSymbol("start", startImage);
  }

  /**
   * Returns the image used to mark the start of the route.
   * 
   * @return the image used to mark the start of the route
   */
  public final Image getStartImage() {
    return startImage == null ? null : startImage.image.getImage();
  }

  /**
   * Sets the image used to mark the via points of the route.
   * 
   * @param viaImage the image used to mark the via points of the route
   */
  public final void setViaImage(Image viaImage) {
    this.viaImage = new ImageSymbol("via", viaImage);
  }

  /**
   * Returns the image used to mark the via points of the route.
   * 
   * @return the image used to mark the via points of the route
   */
  public final Image getViaImage() {
    return viaImage == null ? null : viaImage.image.getImage();
  }

  /**
   * Sets the image used to mark the end point of the route.
   * 
   * @param endImage the image used to mark the end point of the route
   */
  public final void setEndImage(Image endImage) {
    this.endImage = new ImageSymbol("end", endImage);
  }

  /**
   * Returns the image used to mark the end point of the route.
   * 
   * @return the image used to mark the end point of the route
   */
  public final Image getEndImage() {
    return endImage == null ? null : endImage.image.getImage();
  }

  /**
   * Sets the id of the route to display. The route is created asynchronously
   * by the route factory; a null or empty id clears the route.
   * 
   * @param routeId the route id
   */
  public final void setRouteId(String routeId) {
    // same id, no need to reload
    if(this.routeId != null && this.routeId.equals(routeId)) {
      return;
    }
    this.routeId = routeId;
    // A null or empty id clears the route.
    if ((this.routeId == null) || routeId.equals("")) {
      setRoute(null);
    } else {
      // The route arrives later on the factory's thread; setRoute then swaps the iterator, and a
      // failure is dropped and leaves the old route shown. The layer is loading until then.
      loading = true;
      factory.createRouteAsync(routeId, new RouteCreationCallback() {
        public final void routeCreated(Route route) {
          setRoute(route);
        }
        
        public final void exceptionWhileCreatingRoute(Exception e) { loading = false; }
      });
    }
  }
  
  /**
   * Sets the Route outside of the layer.
   * 
   * @param route the route to set
   */
  public final void setRoute(Route route) {
    // Setting the route already shown does nothing, so no listener is added twice.
    if (routeIterator != null) {
      Route oldRoute = routeIterator.getRoute();
      if (oldRoute == route) {
        return;
      }
      // The listener leaves the old route before the new one is taken, so only the shown route
      // triggers repaints.
      oldRoute.removeLoadListener(repaintListener);
    }
    if (route == null) {
      routeIterator = null;
    } else {
      routeIterator = new RouteIterator(route);
      route.addLoadListener(repaintListener);
      // The route's coordinate factors become this layer's source factors, so data coordinates map
      // the same way as the route's.
      sourceFactors_[0] = route.getFactorX();
      sourceFactors_[1] = route.getFactorY();
    }
  }

  /**
   * Returns the id of the displayed route.
   * 
   * @return the id of the displayed route
   */
  public final String getRouteId() {
    return routeId;
  }

  /** {@inheritDoc} */
  public final void prepare(boolean animation, boolean background, MapComponent comp) throws Exception {
    super.prepare(animation, background, comp);
    if(!isActive()) {
      return;
    }

    // no model to observe
    if(routeIterator == null) {
      // Without a route there is nothing to load; draw also returns early in that case.
      hasData = false;
      return;
    }

    mapComponent = comp;
    // Arrows show only below arrowMaxScale; at exactly that scale they are hidden.
    arrowsVisible = getTransformer().getScale() < arrowMaxScale;

    int level = getLevel();

    double[] view = new double[4];
    getTransformer().getBounds(view);

    double factorX = getRoute().getFactorX();
    double factorY = getRoute().getFactorY();
    // The view bounds are divided by the route factors to get route units; with factor 1e-5, a
    // bound of 10.5 becomes 1050000. The result is cached for draw and drawVias.
    boundsMinX = (int)(view[0] / factorX);
    boundsMaxX = (int)(view[2] / factorX);
    boundsMinY = (int)(view[1] / factorY);
    boundsMaxY = (int)(view[3] / factorY);

    // Loading is asked for only the visible area at the chosen resolution; once loaded, the
    // repaint listener repaints the map component. The layer is loading until those parts are.
    loading = !routeIterator.getRoute().load(level, boundsMinX, boundsMinY, boundsMaxX, boundsMaxY);
  }

  /** Asks for the parts in view as prepare does, so that loading tells whether they have arrived. */
  public final void refresh(boolean reload, boolean interactive) throws Exception {
    prepare(reload, interactive, mapComponent);
  }

  /** {@inheritDoc} */
  public final void draw(Graphics g) throws Exception {
    if(!isActive()) {
      return;
    }

    // no model to draw
    if(routeIterator == null) {
      return;
    }

    // the result is not needed here
    routeIterator.isReady();

    // cache rendering hints and settings
    Route route = routeIterator.getRoute();
    // Level 0 is the finer route below resSwitchScale, level 1 at or above it; prepare loaded the
    // same level.
    int res = getLevel();      // get resolution
    int partCount = route.getPartCount(res);   // get number of route parts
    // Captures the current graphics state, so colour, stroke and antialiasing set here are
    // restored at the end of draw.
    GraphicsState origState = new GraphicsState(g, antialiasing);

    // set drawing color
    g.setColor(lineColor.color);
    
    // draw the route parts (only inside visible bounds):
    for(int i = 0; i < partCount; i++) {
      // get next part
      RoutePart routePart = route.getPart(res, i, false);
      if(routePart == null) {
        continue;
      }

      // optimize speed by omitting hidden parts
      if(!routePart.existsWithinBounds(boundsMinX, boundsMinY, boundsMaxX, boundsMaxY)) {
        continue;
      }
      
      // store the x- and y-points of this part in a temporary array
      int[] xPoints = routePart.getXPoints();
      int[] yPoints = routePart.getYPoints();
      // Each part's points go into a fresh PointArray so they can be turned into display
      // coordinates without changing the route's arrays.
      int pointCount = xPoints.length;
      PointArray pa = new PointArray(2, pointCount);
      for(int j = 0; j < pointCount; j++) {
        pa.setX(j, xPoints[j]);
        pa.setY(j, yPoints[j]);
      }

      // transform points
      getTransformer().dataset2display(pa);

      // render: wide lines use a stroke where supported, else the software renderer
      int size = pa.size();
      Object oldStroke = null;
      boolean softwareLine = false;
      // Lines of width 1 use the plain polyline; wider lines need a stroke, or the software pixel
      // buffer when strokes are not supported.
      if(lineStyle.width > 1) {
        if(!PlatformSpecifics.isAvailable()) {
          softwareLine = true;
          if(lineStyle.renderer == null) {
            // The pixel buffer is made once and kept in the line style for later parts and
            // repaints.
            lineStyle.renderer = new PixelBuffer();
          }
        } else {
          oldStroke = PlatformSpecifics.getStroke(g);
          PlatformSpecifics.setStroke(g, PlatformSpecifics.createStroke(lineStyle.width));
        }
      }
      if(softwareLine) {
        lineStyle.renderer.setPenSize(lineStyle.width, lineStyle.width);
        lineStyle.renderer.graphics = g;
        lineStyle.renderer.drawPolyline(pa, 0, size);
      } else {
        int[] xs = new int[size];
        int[] ys = new int[size];
        // The array is cut to its current size before the coordinates are copied out for
        // drawPolyline.
        pa.resize(size);
        for(int j = 0; j < size; j++) {
          xs[j] = pa.getX(j);
          ys[j] = pa.getY(j);
        }
        g.drawPolyline(xs, ys, size);
      }
      // The previous stroke is put back after each part, so the next part starts from the same
      // state.
      if(oldStroke != null) {
        PlatformSpecifics.setStroke(g, oldStroke);
      }
    }
    
    // draw markers:
    if(partCount > 0 && (startImage != null || endImage != null)) {
      drawMarkers(route, res, partCount, g, this);
    }
    
    // draw via markers and arrows:
    drawVias(route, res, partCount, g, this);

    // restore old state
    origState.restore();
  }
  
  /** {@inheritDoc} */
  protected final boolean isBackground() {
    return false;
  }
  
  /** {@inheritDoc} */
  public final void pick(int x, int y, int r, int largeRadius, int maxObjects, ObjectArray result) {}
  
  /**
   * Draws the marker images at the designated points on the map.
   * 
   * @param route the route to use
   * @param level the level to use
   * @param partCount the number of existing parts in the route
   * @param g the graphics to draw on
   * @param context the layer
   */
  private void drawMarkers(Route route, int level, int partCount, Graphics g, RouteLayer context) {
    int[] p = new int[2];
    if(startImage != null) {
      RoutePart positionPart = route.getPart(level, 0, false);
      if(positionPart != null) {
        // The start marker sits on the first point of the first part and the end marker on the
        // last point of the last part.
        p[0] = positionPart.getXPoints()[0];
        p[1] = positionPart.getYPoints()[0];
        context.getTransformer().dataset2display(p, p);
        startImage.draw(g, p[0], p[1]);
      }
    }
    if(endImage != null) {
      RoutePart positionPart = route.getPart(level, partCount - 1, false);
      if(positionPart != null) {
        p[0] = positionPart.getXPoints()[positionPart.getXPoints().length - 1];
        p[1] = positionPart.getYPoints()[positionPart.getXPoints().length - 1];
        context.getTransformer().dataset2display(p, p);
        endImage.draw(g, p[0], p[1]);
      }
    }
  }
  
  /**
   * Draws the via markers and the direction arrows.
   * 
   * @param route the route to use
   * @param level the level to use
   * @param partCount the number of existing parts in the route
   * @param g the graphics to draw on
   * @param context the layer
   */
  private void drawVias(Route route, int level, int partCount, Graphics g, RouteLayer context) {
    int[] p = new int[2];
    g.setColor(arrowColor.color);
    RoutePart currentPart = null;
    int currentSegment = 0;
    for(int i = 0; i < partCount; i++) {
      RoutePart routePart = route.getPart(level, i, false);
      if(routePart == null) {
        continue;
      }

      // optimize speed by omitting hidden parts
      if(!routePart.existsWithinBounds(boundsMinX, boundsMinY, boundsMaxX, boundsMaxY)) {
        continue;
      }
      int[] xPoints = routePart.getXPoints();
      int[] yPoints = routePart.getYPoints();

      for(int j = 0; j < routePart.getSegmentCount(); j++) {
        // draw attraction icons at via points:
        if(routePart.getType(j) == 14 && viaImage != null) {
          p[0] = xPoints[routePart.getPointsEnd(j) - 1];
          p[1] = yPoints[routePart.getPointsEnd(j) - 1];
          context.getTransformer().dataset2display(p, p);
          viaImage.draw(g, p[0], p[1]);
        }
      }

      // draw arrows at the segment starts:
      if(arrowsVisible && arrowDisplayMode == ALL) {
        int segmentCount = routePart.getSegmentCount();
        for(int j = 0; j < segmentCount; j++) {
          int pointIndex = routePart.getPointsBegin(j);
          p[0] = xPoints[pointIndex];
          p[1] = yPoints[pointIndex];

          context.getTransformer().dataset2display(p, p);

          // draw arrows
          if(currentPart != null && routePart != null) {
            String roadNumber1 = currentPart.getName(currentSegment);
            String roadNumber2 = routePart.getName(j);

            short dir1 = currentPart.getEndDirection(currentSegment);
            short dir2 = routePart.getStartDirection(j);

            // rotate arrows according to map orientation
            int up = (int) context.getTransformer().getUp();

            ServerUtil.drawArrow(dir1 - up, dir2 - up, context.getArrowSize(), p[0], p[1], g,
                                 roadNumber1.length() != 0 && roadNumber2.length() != 0 &&
                                 !roadNumber1.equals(roadNumber2));
          }

          // The previous segment carries over between parts, so the turn between two parts also
          // gets an arrow.
          currentPart = routePart;
          currentSegment = j;
        }
      }
    }

    // draw the arrow when driving:
    if(arrowsVisible && arrowDisplayMode == NEXT && routeIterator.isManAvailable()) {
      // The manoeuvre point is in route units, as the parts' points are.
      p[0] = routeIterator.getManPositionX();
      p[1] = routeIterator.getManPositionY();
      context.getTransformer().dataset2display(p, p);
      int dir1 = routeIterator.getDirectionBeforeMan();
      int turnAngle = routeIterator.getTurnAngleInMan();
      int dir2 = dir1 + turnAngle;

      // rotate arrows according to map orientation
      int up = (int) context.getTransformer().getUp();

      ServerUtil.drawArrow(dir1 - up, dir2 - up, context.getArrowSize(), p[0], p[1], g, true);
    }
  }
  
  /**
   * Returns the color of the displayed route.
   * 
   * @return the color of the displayed route
   */
  public final Color getLineColor() {
    return lineColor.color;
  }

  /**
   * Returns the width of the displayed route.
   * 
   * @return the width of the displayed route
   */
  public final int getLineWidth() {
    return lineStyle.width;
  }

  /**
   * Set the color of the displayed route.
   * 
   * @param color the color of the displayed route
   */
  public final void setLineColor(Color color) {
    lineColor.set(color);
  }

  /**
   * Set the width of the displayed route.
   * 
   * @param width the width of the displayed route
   */
  public final void setLineWidth(int width) {
    lineStyle.width = width;
  }

  /**
   * Sets the fill color of the arrows.
   * 
   * @param arrowColor the fill color of the arrows
   */
  public final void setArrowColor(Color arrowColor) {
    this.arrowColor.set(arrowColor);
  }

  /**
   * Returns the fill color of the arrows.
   * 
   * @return the fill color of the arrows
   */
  public final Color getArrowColor() {
    return arrowColor.color;
  }

  /**
   * Sets the size of the arrows.
   * 
   * @param arrowSize the size of the arrows
   */
  public final void setArrowSize(short arrowSize) {
    this.arrowSize = arrowSize;
  }

  /**
   * Returns the size of the arrows.
   * 
   * @return the size of the arrows
   */
  public final short getArrowSize() {
    return arrowSize;
  }

  /**
   * Sets the maximum scale (excluded) where arrows are displayed.
   * 
   * @param arrowMaxScale the maximum scale (excluded) where arrows are displayed
   */
  public final void setArrowMaxScale(int arrowMaxScale) {
    this.arrowMaxScale = arrowMaxScale;
  }

  /**
   * Returns the maximum scale (excluded) where arrows are displayed.
   * 
   * @return the maximum scale (excluded) where arrows are displayed
   */
  public final int getArrowMaxScale() {
    return arrowMaxScale;
  }

  /**
   * Sets the arrowDisplayMode.
   * 
   * @param arrowDisplayMode one of the constants NONE, ALL, NEXT
   */
  public final void setArrowDisplayMode(int arrowDisplayMode) {
    this.arrowDisplayMode = arrowDisplayMode;
  }

  /**
   * Returns the arrowDisplayMode.
   * 
   * @return one of the constants NONE, ALL, NEXT
   */
  public final int getArrowDisplayMode() {
    return arrowDisplayMode;
  }

  /**
   * Sets the switchover rate between large resolution- and small resolution
   * route.
   * 
   * @param resSwitchScale the switchover rate
   */
  public final void setResSwitchScale(int resSwitchScale) {
    this.resSwitchScale = resSwitchScale;
  }

  /**
   * Returns the switchover rate between large resolution- and small resolution
   * route.
   * 
   * @return the switchover rate
   */
  public final int getResSwitchScale() {
    return resSwitchScale;
  }

  /**
   * Returns the resolution in which to retrieve the route. The resolution is
   * determined by comparing the current scale with the switchover rate.
   * 
   * @return the resolution in which to retrieve the route, 0 or 1
   */
  public final int getLevel() {
    // The scale equal to resSwitchScale already uses level 1.
    return getTransformer().getScale() < resSwitchScale ? 0 : 1;
  }

  /**
   * Returns the server URL of this RouteLayer.
   * 
   * @return the server URL of this RouteLayer
   */
  public final String getServerUrl() {
    return factory.serverUrl();
  }

  /**
   * Gives the scheme of this RouteLayer.
   * If it does not exist, null is returned.
   *
   * @return the scheme of this RouteFactory 
   */
  public final String getScheme() {
    return factory.scheme();
  }
  
  /**
   * Returns the route iterator used by this layer.
   * 
   * @return the route iterator used by this layer
   */
  public final RouteIterator getRouteIterator() {
    return routeIterator;
  }

}
