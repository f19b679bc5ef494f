/*
 * Loads the real city list once and checks the parsed arrays. sortedMapX must be ascending, with
 * sortedCityIndex naming every city once at its own x. The northern, southern and no-rule
 * daylight-saving cases must fall in the right months, and times must be zero-padded.
 */
package app.worldtime;

import static org.junit.Assert.*;

import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of the city list that the map and the form rest on. */
public class CityDataTest 
{
  /**
   * CityData keeps its arrays in static fields, so this one load serves every test here;
   * Emulator.cityIndex reads cityNames and needs it first.
   */
  @BeforeClass
  public static void load() throws Exception { CityData.load(); }

  @Test
  public void sortedMapXIsAscendingAndNamesEachCityOnce() {
    int n = CityData.cityNames.length;
    // seen catches an index the insertion sort placed twice; with n positions and no repeat, each
    // of the n cities appears exactly once.
    boolean[] seen = new boolean[n];
    for (int i = 0; i < n; i++) {
      if (i > 0) assertTrue(CityData.sortedMapX[i - 1] <= CityData.sortedMapX[i]);
      int city = CityData.sortedCityIndex[i];
      assertFalse(seen[city]);
      seen[city] = true;
      // Each sorted position must hold the x of the city it names, proving the two parallel arrays
      // moved together during the sort.
      assertEquals(CityData.sortedMapX[i], CityData.mapXOf(city));
    }
  }

  @Test
  public void daylightSavingFollowsEachRuleAndMonth() {
    int london = Emulator.cityIndex("London");
    int sydney = Emulator.cityIndex("Sydney");
    int delhi = Emulator.cityIndex("Delhi");
    // July is inside the northern rule's APRIL to OCTOBER span and outside the southern OCTOBER to
    // MARCH span, and January is the reverse. So these pairs hold only for London on N and Sydney
    // on S, and Delhi's two falses fit '-'.
    assertTrue(CityData.isDaylightSaving(london, Calendar.JULY));
    assertFalse(CityData.isDaylightSaving(london, Calendar.JANUARY));
    assertTrue(CityData.isDaylightSaving(sydney, Calendar.JANUARY));
    assertFalse(CityData.isDaylightSaving(sydney, Calendar.JULY));
    assertFalse(CityData.isDaylightSaving(delhi, Calendar.JULY));
    assertFalse(CityData.isDaylightSaving(delhi, Calendar.JANUARY));
    // 330 minutes times 60000 is 19800000 ms, a 5:30 offset with no daylight saving added.
    assertEquals(330 * 60000L, CityData.utcOffset(delhi));
  }

  @Test
  public void formatTimePadsHoursAndMinutes() {
    Calendar cal = Calendar.getInstance();
    cal.set(Calendar.HOUR_OF_DAY, 9);
    cal.set(Calendar.MINUTE, 5);
    // Hour 9 and minute 5 both take the padding branch, while 23 and 45 take neither.
    assertEquals("09:05", CityData.formatTime(cal));
    cal.set(Calendar.HOUR_OF_DAY, 23);
    cal.set(Calendar.MINUTE, 45);
    assertEquals("23:45", CityData.formatTime(cal));
  }
}
