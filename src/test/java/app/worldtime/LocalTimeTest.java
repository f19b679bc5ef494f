/*
 * Saves the local city and time through the form, then checks the map's localLabel and cityLabel
 * text. It covers the form's time on reopening, the label in a non-UTC default zone, a change of
 * city, and the Save error alert when the record store reports no space.
 */
package app.worldtime;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/** Setting the local time and city, and the map's local clock. */
public class LocalTimeTest 
{
  @Test
  public void savedTimeAndCityShowOnTheMapCentredOnTheCity() throws Exception {
    // A city on daylight saving this month puts '*' in the label, as startsWith confirms; the list
    // needs such a city for the current month.
    String city = Emulator.cityOnDaylightSaving();
    WorldMapCanvas map = Emulator.setUp(city, 10, 30);
    String label = Emulator.label(city, 10, 30);
    assertTrue(label.startsWith("10:30* "));
    Emulator.waitForLabel(map, "localLabel", label, 5000);
    // cityLabel equal to the local label means the crosshair starts on the saved city.
    Emulator.waitForLabel(map, "cityLabel", label, 5000);
  }

  @Test
  public void reopeningAndResavingKeepsTheTimeOfACityOnDaylightSaving() throws Exception {
    String city = Emulator.cityOnDaylightSaving();
    WorldMapCanvas map = Emulator.setUp(city, 10, 30);
    Emulator.press("Set local city");
    Form form = (Form) Emulator.waitForTitle("Local Time/City");
    Calendar shown = Calendar.getInstance();
    shown.setTime(((DateField) form.get(0)).getDate());
    // Reopened, the form must show the saved 10:30, and saving it unchanged must keep the label at
    // 10:30.
    assertEquals("10:30", CityData.formatTime(shown));
    Emulator.press("Save");
    Emulator.waitForTitle("Saved local city/time");
    Emulator.press("OK");
    Emulator.waitForLabel(map, "localLabel", Emulator.label(city, 10, 30), 1000);
  }

  @Test
  public void localLabelMatchesTheSavedTimeInANonUtcZone() throws Exception {
    TimeZone zone = TimeZone.getDefault();
    // Asia/Kolkata moves the JVM's default zone, which Calendar.getInstance uses, 5:30 from UTC;
    // finally restores it so later tests run in the original zone.
    TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
    try {
      WorldMapCanvas map = Emulator.setUp("Delhi", 10, 30);
      Emulator.waitForLabel(map, "localLabel", "10:30 Delhi", 5000);
    } finally {
      TimeZone.setDefault(zone);
    }
  }

  @Test
  public void changingTheLocalCityShowsItsTimeAtOnce() throws Exception {
    WorldMapCanvas map = Emulator.setUp("London", 10, 30);
    Emulator.waitForLabel(map, "localLabel", Emulator.label("London", 10, 30), 5000);
    Emulator.press("Set local city");
    // Saving New York at 05:30 must update both labels within a second, with no key press in
    // between.
    Emulator.save("New York", 5, 30);
    String label = Emulator.label("New York", 5, 30);
    Emulator.waitForLabel(map, "localLabel", label, 1000);
    Emulator.waitForLabel(map, "cityLabel", label, 1000);
  }

  @Test
  public void saveOnAFullDeviceShowsTheSaveErrorAndStaysOnTheForm() throws Exception {
    Emulator.start();
    Emulator.waitForTitle("Setup");
    Emulator.press("OK");
    Emulator.waitForTitle("Local Time/City");
    // The device storage has no room left for the record.
    ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(new MemoryRecordStoreManager() {
        public int getSizeAvailable(RecordStoreImpl store) { return 0; }
      });
    Emulator.press("Save");
    Emulator.waitForTitle("Save error");
    Emulator.press("OK");
    Emulator.waitForTitle("Local Time/City");
  }
}
