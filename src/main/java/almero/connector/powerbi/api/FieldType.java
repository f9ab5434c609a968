/*
 * Maps a Power BI type name to a JDataType, matching without regard to case and using the root
 * locale so that the default locale's case rules cannot change which name matches.
 */
package almero.connector.powerbi.api;

import java.util.Locale;

import almero.connector.jdk.JDataType;

public final class FieldType {

  public static JDataType of(String type) {
    // A null type throws NullPointerException here; any name not listed, e.g. "DateTime", falls
    // through to JDataType.Unknown.
    switch (type.toLowerCase(Locale.ROOT)) {
      case "binary":
        return JDataType.Binary;
      case "byte":
      case "int8":
        return JDataType.Byte;
      case "currency":
      case "decimal":
      case "percentage":
        return JDataType.Float;
      case "string":
      case "text":
        return JDataType.String;
      case "int16":
        return JDataType.Short;
      case "int32":
        return JDataType.Integer;
      case "int64":
        return JDataType.Long;
      case "measure":
      case "number":
      case "double":
        return JDataType.Double;
    }
    return JDataType.Unknown;
  }

}
