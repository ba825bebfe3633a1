/*
 * Packs a latitude/longitude pair into one long, in units of 1e-5 degree, with latitude in the
 * high 32 bits and longitude in the low 32 bits. The other methods decode, format, measure,
 * project or interpolate such packed points. Any method that returns a point re-encodes it with
 * pack, so results are rounded to 1e-5 degree.
 */
package prirotor.server.impl;

import gnu.trove.list.array.TLongArrayList;

import org.eclipse.jdt.annotation.NonNull;

public final class GeoUtils {
  public static long pack(double lat, double lon) {
    // Masking the longitude keeps a negative value from sign-extending into the latitude bits;
    // e.g. lat 1.5, lon -2.0 gives 150000 in the high word and the 32-bit pattern of -200000 in
    // the low word.
    return Math.round(lat * 100000) << 32 | (Math.round(lon * 100000) & 0xFFFFFFFFL);
  }
  
  public static double latitude(long point) {
    return ((int)(point >> 32)) * 1e-5;    
  }
  
  public static double longitude(long point) {
    // Narrowing to int reads the low word as a signed value, which undoes the mask applied in
    // pack.
    return ((int)point) * 1e-5;
  }
  
  public static int latBits(long point) {
    return (int)(point >> 32);    
  }
  
  public static int lonBits(long point) {
    return (int)point;
  }
  
  /**
   * Planar approximation in metres: the longitude difference is shrunk by the cosine of the mean
   * latitude, then both differences are scaled by 111111 m per degree; e.g. points 0.001 degree of
   * latitude apart come out about 111 m apart.
   */
  public static double approxDistance(long p1, long p2) {
    double lat1 = latitude(p1), 
        lon1 = longitude(p1), 
        lat2 = latitude(p2), 
        lon2 = longitude(p2);
    final double pi180 = Math.PI / 180.0;
    // 111111 metres per degree
    double x = (lon2 - lon1) * Math.cos(pi180 * (lat1 + lat2) / 2.0) * 111111.0;
    double y = (lat2 - lat1) * 111111.0;
    double distance = Math.sqrt(x*x + y*y);
    return distance;
  }
  
  /**
   * Great-circle distance in metres on a sphere of radius 6371000 m, computed with the haversine
   * formula.
   */
  public static double haversine(long p1, long p2) {
    double R = 6371000.0;// metres
    double lat1 = Math.toRadians(latitude(p1));
    double lon1 = Math.toRadians(longitude(p1));
    double lat2 = Math.toRadians(latitude(p2));
    double lon2 = Math.toRadians(longitude(p2));
    
    double dLon = lon2 - lon1;
    double dLat = lat2 - lat1;

    double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
            Math.cos(lat1) * Math.cos(lat2) *
            Math.sin(dLon / 2) * Math.sin(dLon / 2);
    double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

    double d = R * c;
    return d;
  }

  /**
   * Squared distance in raw packed units with no latitude correction, so it only suits comparing
   * distances; e.g. 3 units apart in latitude and 4 in longitude gives 25.
   */
  public static long squaredDistance(long p1, long p2) {
    long dx = (p1 >> 32) - ((int)(p2 >> 32)),
         dy = ((long) (int) p1) - ((int)p2);
    return dx * dx + dy * dy;
  }
  
  @NonNull
  public static String format(long point) {
    return "[" + latitude(point) + ',' + longitude(point) + ']';
  }
  
  public static double cosDeg(double deg) {
    return Math.cos(deg * (Math.PI / 180));
  }
  
  private static double maxLatRad = Math.toRadians(85);
  
  /**
   * Moves a point a distance in metres along a course in radians (0 is north, pi/2 is east) on a
   * 6371000 m sphere. With noOverflow, the longitude is wrapped once back into -pi..pi and the
   * latitude is clamped to plus or minus 85 degrees.
   */
  public static long destination(long point, double course, double distance, boolean noOverflow) {
    double lat1 = Math.toRadians(latitude(point));
    double lon1 = Math.toRadians(longitude(point));
    double angdist = distance / 6371000;
    double lat2 = Math.asin(Math.sin(lat1) * Math.cos(angdist) + 
        Math.cos(lat1) * Math.sin(angdist) * Math.cos(course));
    double lon2 = lon1 + Math.atan2(Math.sin(course) * Math.sin(angdist) * Math.cos(lat1), 
        Math.cos(angdist) - Math.sin(lat1) * Math.sin(lat2));
    if (noOverflow) {
      if (lon2 < -Math.PI) lon2 += Math.PI * 2;
      else if (lon2 > Math.PI) lon2 -= Math.PI * 2;
      
      if (lat2 > maxLatRad) lat2 = maxLatRad;
      if (lat2 < -maxLatRad) lat2 = -maxLatRad;
    }
    
    return pack(Math.toDegrees(lat2), Math.toDegrees(lon2));  
  }
  
  /**
   * Returns intermediatePoints computed points plus both ends; with zero or fewer it returns just
   * p2 then p1. Intermediate latitudes are spaced evenly by latDelta/(intermediatePoints + 1), so
   * 3 points split the span into four equal steps.
   */
  public static TLongArrayList greatCirclePoints(long p1, long p2, 
			int intermediatePoints) { 
	  TLongArrayList result = new TLongArrayList(intermediatePoints + 2);

	  if (intermediatePoints <= 0) {
			result.add(p2);
			result.add(p1);
			return result;
		}
		
		boolean reverse = true;
		double lat1Rad = Math.toRadians(latitude(p1));
		double lon1Rad = Math.toRadians(longitude(p1));
		double lat2Rad = Math.toRadians(latitude(p2));
		double lon2Rad = Math.toRadians(longitude(p2));
		
		double latDelta = lat2Rad - lat1Rad;
		// if the way across the wrap-around is shorter, start from p2
		double wrappedDelta = lat1Rad + Math.PI * 2 - lat2Rad;
		if (wrappedDelta < latDelta) {
		  latDelta = wrappedDelta;
		  double t = lat1Rad;
		  double u = lon1Rad;
		  lat1Rad = lat2Rad;
		  lon1Rad = lon2Rad;
		  lat2Rad = t + Math.PI * 2;
		  lon2Rad = u;
		  result.add(p2);
		  reverse = false;
		} else {
		  result.add(p1);
		}

		double bearing = Math.atan2(Math.sin(latDelta), Math.cos(lon1Rad)
				* Math.tan(lon2Rad) - Math.sin(lon1Rad) * Math.cos(latDelta));
		
		bearing = bearing % Math.PI;
		
	  double d = Math.asin((Math.sin(bearing) * Math.cos(lon1Rad)));

	  double lat0;
	  if (lon1Rad == 0 && Math.abs(bearing - Math.PI/2) <= 1e-6) {
	    lat0 = 0;
    } else {
      lat0 = Math.atan2(Math.tan(lon1Rad), Math.cos(bearing));
	  }
	  
	  double l1 = lat1Rad - Math.atan2(Math.sin(d)*Math.sin(lat0), Math.cos(lat0));
	  
	  double offsetLat = latDelta / (intermediatePoints + 1);
	  double offsetLon = (lon2Rad - lon1Rad) / (intermediatePoints + 1);
		
	  for (int i = 0; i < intermediatePoints; i++) {
	    double latI = lat1Rad + offsetLat * (i + 1);
	    double lonI;

	    if (bearing == 0) {
	      lonI = lon1Rad + offsetLon * (i + 1);
			} else {
			  lonI = Math.atan(1 / Math.tan(d) * Math.sin(latI - l1));
			}
	    
      result.add(pack(Math.toDegrees(latI), Math.toDegrees(lonI)));
		}

		result.add(pack(Math.toDegrees(lat2Rad), Math.toDegrees(lon2Rad)));

		// Either branch thus yields a list that starts at the p2 end, as the short case does.
		if (reverse) {
		  result.reverse();
		}
		return result;
	}
}
