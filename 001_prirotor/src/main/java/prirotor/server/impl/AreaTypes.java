/*
 * Holds a constant table of area type codes paired with display labels.
 */
package prirotor.server.impl;

public final class AreaTypes {
  /**
   * Each row is {code, label}. "ANY" comes first, and the other rows are sorted by label. They are
   * the same codes and labels that DataSourceCatalog offers as the location service type options.
   */
  public static final String[][] AREA_TYPES =
      new String[][]{
          {"ANY", "any"},
          {"AADM1", "Adm 1 Area"},
          {"AADM2", "Adm 2 Area"},
          {"AADM3", "Adm 3 Area"},
          {"AADM4", "Adm 4 Area"},
          {"AADM5", "Adm 5 Area"},
          {"XFAAC", "Airport Code FAAC"},
          {"XIATA", "Airport Code IATA"},
          {"XICAO", "Airport Code ICAO"},
          {"PPPLC", "Capital"},
          {"P*", "City, Place"},
          {"LCONT", "Continent"},
          {"APCLI", "Country"},
          {"XCISO2", "Country Code ISO 2"},
          {"XCISO3", "Country Code ISO 3"},
          {"H*", "Lake, Canal etc"},
          {"XPC", "Postal Code"},
          {"L*", "Zone, Tract, Landuse etc"}
      };

}
