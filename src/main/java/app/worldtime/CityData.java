package app.worldtime;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Vector;

/**
 * The city list: names, UTC offsets, daylight-saving rules and map positions.
 */
public class CityData 
{
  /** Daylight-saving rules, as the list names them: none, northern and southern summer time. */
  private static final String RULES = "-NS";
  /**
   * NORTH and SOUTH are the positions of 'N' and 'S' in RULES, so the index that indexOf finds for
   * a rule is its rule number.
   */
  private static final int NORTH = 1, SOUTH = 2;

  /** City names, by city index. */
  public static String[] cityNames;
  /** Map y positions, by city index. */
  public static int[] cityMapY;
  /** Map x positions in ascending order. */
  public static int[] sortedMapX;
  /** The city index of each position of sortedMapX. */
  public static int[] sortedCityIndex;

  private static int[] cityMapX;
  private static int[] offsetMinutes;
  private static int[] dstRule;

  /** 
   * Read the city list: one city a line, as name, standard UTC offset in
   * minutes, daylight-saving rule, map x and map y, separated by commas.
   */
  public static void load() 
    throws IOException 
  {
    InputStream in = CityData.class.getResourceAsStream("/hashbang/hbcities.txt");
    // getResourceAsStream gives null for a missing resource; it is turned into an IOException so
    // the caller handles one failure type.
    if (in == null) throw new IOException("Couldn't load cities");
    InputStreamReader reader = new InputStreamReader(in);
    Vector lines = new Vector();
    StringBuffer line = new StringBuffer();
    int c;
    // '\r' is dropped so that CRLF files parse too; empty lines are skipped, so blank lines never
    // become cities.
    while ((c = reader.read()) != -1) {
      if (c == '\n') {
        if (line.length() > 0) lines.addElement(line.toString());
        line.setLength(0);
      } else if (c != '\r') {
        line.append((char) c);
      }
    }
    // Keeps a last line that has no trailing newline.
    if (line.length() > 0) lines.addElement(line.toString());
    reader.close();

    int n = lines.size();
    // An empty list fails here, so every array built below has at least one city.
    if (n == 0) throw new IOException("No cities");
    cityNames = new String[n];
    cityMapX = new int[n];
    cityMapY = new int[n];
    offsetMinutes = new int[n];
    dstRule = new int[n];
    int[] comma = new int[4];
    for (int i = 0; i < n; i++) {
      String s = (String) lines.elementAt(i);
      int from = 0;
      for (int k = 0; k < 4; k++) {
        comma[k] = s.indexOf(',', from);
        // Exactly four commas are sought; any later comma stays in the map y text and then fails
        // parseInt.
        if (comma[k] < 0) throw new IOException("Bad city: " + s);
        from = comma[k] + 1;
      }
      String rule = s.substring(comma[1] + 1, comma[2]).trim();
      dstRule[i] = RULES.indexOf(rule);
      // The length check is needed because indexOf also matches longer pieces of RULES, such as
      // "NS".
      if (rule.length() != 1 || dstRule[i] < 0) {
        throw new IOException("Bad rule: " + s);
      }
      cityNames[i] = s.substring(0, comma[0]).trim();
      // A bad number throws NumberFormatException rather than IOException, and it is not caught
      // here.
      offsetMinutes[i] = 
        Integer.parseInt(s.substring(comma[0] + 1, comma[1]).trim());
      cityMapX[i] = Integer.parseInt(s.substring(comma[2] + 1, comma[3]).trim());
      cityMapY[i] = Integer.parseInt(s.substring(comma[3] + 1).trim());
    }

    // Insertion sort of the city indexes by map x.
    sortedMapX = new int[n];
    sortedCityIndex = new int[n];
    for (int i = 0; i < n; i++) {
      int j = i;
      // The strict '>' leaves cities with equal x in list order. For x values 5, 3, 5 the result
      // is 3, 5, 5 with indexes 1, 0, 2.
      while (j > 0 && sortedMapX[j - 1] > cityMapX[i]) {
        sortedMapX[j] = sortedMapX[j - 1];
        sortedCityIndex[j] = sortedCityIndex[j - 1];
        j--;
      }
      sortedMapX[j] = cityMapX[i];
      sortedCityIndex[j] = i;
    }
  }

  /** Return the city's map x position. */
  public static int mapXOf(int city) { return cityMapX[city]; }

  /** Return the city's standard offset from UTC in milliseconds, without daylight saving. */
  public static long utcOffset(int city) { return offsetMinutes[city] * 60000L; }

  /** Return whether the city is on daylight-saving time now. */
  public static boolean isDaylightSaving(int city) {
    // The month comes from the default calendar, so it is the device's month and not the city's.
    return isDaylightSaving(city, Calendar.getInstance().get(Calendar.MONTH));
  }

  /** Return whether the city's rule keeps daylight saving in the month (a Calendar month). */
  static boolean isDaylightSaving(int city, int month) {
    if (dstRule[city] == NORTH) {
      // Calendar months are compared through their constants, so April to October are included at
      // both ends.
      return month >= Calendar.APRIL && month <= Calendar.OCTOBER;
    } else if (dstRule[city] == SOUTH) {
      // Southern summer runs across the new year, October to March, so the test is an "or".
      return month >= Calendar.OCTOBER || month <= Calendar.MARCH;
    }
    return false;
  }

  /** Format the calendar's time as 24-hour "HH:MM". */
  public static String formatTime(Calendar cal) {
    int hour = cal.get(Calendar.HOUR_OF_DAY);
    int minute = cal.get(Calendar.MINUTE);
    // For 9:05 this gives "09:05"; each field is padded to two digits.
    return (hour < 10 ? "0" : "") + hour + (minute < 10 ? ":0" : ":") + minute;
  }
}
