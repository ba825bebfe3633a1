/*
 * Picks a concrete ResponseWriter for the requested format and wraps it, adding route-specific
 * helpers that build attributes, elements and point lists; every ResponseWriter method simply
 * forwards. The xml flag, set once in the constructor, decides how points are laid out. XML packs
 * them into one attribute string, while JSON nests each point as an element. All coordinates go
 * through one shared DecimalFormat, so its use is synchronized.
 */
package prirotor.server.impl;

import gnu.trove.list.array.TLongArrayList;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

// Writes responses as JSON, JSONP or XML
public final class ResponseFormatter implements ResponseWriter {
  private final ResponseWriter writer;

  private final boolean xml;
  
	private static String formatLat(final long point) {
	  // DecimalFormat is not thread-safe, and coordFormat is static and shared by every instance,
	  // hence the lock.
	  synchronized (coordFormat) {
	    return coordFormat.format(GeoUtils.latitude(point));
	  }
	}
	
	private static String formatLon(final long point) {
    synchronized (coordFormat) {
      return coordFormat.format(GeoUtils.longitude(point));
    }
  }
  
  public ResponseFormatter(@Nullable String format, @NonNull HttpServletResponse resp, 
      @Nullable String jsoncallback) throws Exception {
    // No format means JSON; matching is case-insensitive, and anything other than json or xml
    // throws.
    if (format == null) 
      format = "json";
    final ResponseWriter w;
    switch (format.toLowerCase()) {
      case "json":
        if (jsoncallback == null) {
          w = new JsonResponseWriter(resp, "UTF-8");
        } else {
          // With a callback name, the JSON is wrapped as callback(...) for JSONP.
          w = new JsonpResponseWriter(resp, jsoncallback + "(", ")", "UTF-8");
        }
        xml = false;
      break;
      case "xml":
        w = new XmlResponseWriter(resp, "UTF-8", true); 
        xml = true;
      break;
      default:
        throw new Exception("Invalid response format");
    }

    writer = w;
  }
  
  /* write points in reverse order: as an element with a posList of "lat lon" pairs (XML, as
     RouteUtils reads it) or as an array of points (JSON) */ 
  public final void writePoints(@NonNull String listName, @NonNull TLongArrayList points) {
    if (xml) {
      writer.startElement(listName);
      
      // Two strings per point, filled from the last point backwards, so points [A, B] give "latB
      // lonB latA lonA".
      final String[] ords = new String[points.size() << 1];
      int i = 0;
      for (int j = points.size() - 1; j >= 0; --j, ++i) {
        ords[2*i]   = formatLat(points.get(j));
        ords[2*i+1] = formatLon(points.get(j));
      }

      writer.writeAttribute("posList", StringUtils.join(ords, " "));
      writer.endElement();
    } else {
      writer.beginArray(listName);
      
      for (int i = points.size() - 1; i >= 0; --i) {
        writer.startElement("point");
        // JSON points are written longitude first, the reverse of the XML order.
        writer.writeAttribute("", formatLon(points.get(i)));
        writer.writeAttribute("", formatLat(points.get(i)));
        writer.endElement();
      }
    
      writer.endElement();
    }
  }
  
  // write a single point ("lat lon" in XML)
  public final void writePointValue(@NonNull String pointName, long point) {
    if (xml) {
      // In XML the point is a single attribute holding "lat lon".
      writer.writeAttribute(pointName, formatLat(point) + " " + formatLon(point));
    } else {
      writer.startElement(pointName);
      writer.writeAttribute("", formatLon(point));
      writer.writeAttribute("", formatLat(point));
      writer.endElement();
    }
  }
  
  // write text, followed by an element if a value is given
  public final void writeOptional(@NonNull String element, 
      @NonNull String name, @Nullable String value) {
    writer.writeText(element);
    if (value != null) writer.writeElement(name, value);  
  }
  
  // response for route query: route length and duration, distances from
  // origin and to destination, status ok
  public final void writeRouteSummary(@Nullable Location from, 
      @Nullable Location to, double overallTime, double overallLength) {
    // Length and duration are rounded to whole numbers with Math.round.
    writer.writeAttribute("length", String.valueOf(Math.round(overallLength)));
    writer.writeAttribute("duration", String.valueOf(Math.round(overallTime)));
    
    writeDistance("distanceFromOrigin", from);
    writeDistance("distanceToDestination", to);
    
    writer.writeAttribute("status", "ok");
  }
  
  // response for travel area query: distance from origin, status ok,
  // optional border points
  public final void writeRouteBorder(@Nullable Location from, @Nullable TLongArrayList border) {
    writeDistance("distanceFromOrigin", from);
    writer.writeAttribute("status", "ok");

    // Without a border, no Border list is written at all.
    if (border != null) writePoints("Border", border);
  }
  
  public final void writeStatus(@NonNull String status, @NonNull String message) {
    // status="status" message="message"
    writer.writeAttribute("status", status);
    writer.writeAttribute("message", message);
  }
  
  /**
   * Writes the rounded approximate distance in metres between the location's point and its lat/lon
   * pair, or 0 when there is no location.
   */
  private void writeDistance(@NonNull String name, @Nullable Location loc) {
    if (loc == null) {
      writer.writeAttribute(name, "0");
    } else {
      double dist = GeoUtils.approxDistance(
          loc.point,
          GeoUtils.pack(loc.lat, loc.lon));
      writer.writeAttribute(name, String.valueOf(Math.round(dist)));
    }
  }
  
  /**
   * From here on, each ResponseWriter method forwards unchanged to the writer chosen in the
   * constructor.
   */
  @Override
  public final void writeNumber(String element, String num, int radix) throws IOException {
    writer.writeNumber(element, num, radix);
  }

  @Override
  public final void close() throws IOException {
    writer.close();
  }

  @Override
  public final void startElement(String name) {
    writer.startElement(name);
  }

  @Override
  public final void beginArray(String name) {
    writer.beginArray(name);
  }

  @Override
  public final void endElement() {
    writer.endElement();
  }

  @Override
  public final void writeText(String text) {
    writer.writeText(text);
  }

  @Override
  public final void writeElement(String name, String text) {
    writer.writeElement(name, text);
  }

  @Override
  public final void endDocument() {
    writer.endDocument();
  }

  @Override
  public final void writeAttribute(String name, String value) {
    writer.writeAttribute(name, value);
  }
  
  /**
   * At most six fraction digits, trailing zeros dropped, and US symbols so the separator is always
   * a dot. Packed points carry five decimals, so the rounding only strips floating-point noise.
   */
  private static final DecimalFormat coordFormat = 
      new DecimalFormat("#.######", 
          DecimalFormatSymbols.getInstance(Locale.US));
}
