package app.worldtime;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Runs WorldTime in MicroEmulator, headless and in this JVM, and drives it
 * as the emulator's keys and pointer do.
 */
final class Emulator 
{
  /**
   * holds may throw, so that conditions can read fields by reflection.
   */
  interface Condition { boolean holds() throws Exception; }

  /** Start a fresh emulator, with an empty record store, running the MIDlet given by its arguments. */
  static void start(String... args) {
    MIDlet running = MIDletBridge.getCurrentMIDlet();
    if (running != null) {
      // The MIDlet of an earlier test in this JVM is ended, so that its threads stop.
      try { MIDletBridge.getMIDletAccess().destroyApp(true); } catch (Exception e) { }
    }
    Headless.main(args);
  }

  /** Start WorldTime in a fresh emulator. */
  static void start() {
    // "--rms memory" gives an empty record store on every start. The system class loader gives the
    // MIDlet the same CityData whose static arrays these tests read.
    start("--usesystemclassloader", "--rms", "memory", "app.worldtime.WorldTimeMidlet");
  }

  /** Start the MIDlet again in the same emulator, with the record store it has. */
  static void restart() throws Exception {
    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
  }

  static DisplayAccess display() { return MIDletBridge.getMIDletAccess().getDisplayAccess(); }

  static Displayable current() { return display().getCurrent(); }

  /** Wait for the condition up to the time given, and fail if it does not come. */
  static void waitUntil(String what, long millis, Condition c) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (!c.holds()) {
      // The condition is checked before the deadline, so one that holds at the last poll still
      // passes; polls come every 20 ms.
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
      Thread.sleep(20);
    }
  }

  static void waitUntil(String what, Condition c) throws Exception { waitUntil(what, 5000, c); }

  /** Wait for a screen with the title, and return it. */
  static Displayable waitForTitle(final String title) throws Exception {
    waitUntil("screen " + title, () -> current() != null && title.equals(current().getTitle()));
    return current();
  }

  static WorldMapCanvas waitForMap() throws Exception {
    waitUntil("map", () -> current() instanceof WorldMapCanvas);
    return (WorldMapCanvas) current();
  }

  /** The current screen's command with the label, or null. */
  static Command command(String label) {
    Vector commands = display().getCurrentUI().getCommandsUI();
    for (int i = 0; i < commands.size(); i++) {
      Command c = ((CommandUI) commands.elementAt(i)).getCommand();
      // The first command with the label is returned.
      if (c.getLabel().equals(label)) return c;
    }
    return null;
  }

  /** Choose the current screen's command with the label, as its soft key does. */
  static void press(String label) {
    Command c = command(label);
    if (c == null) throw new AssertionError("no command " + label + " on " + current());
    display().commandAction(c, current());
  }

  /** Press a key the times given, and release it. */
  static void key(int gameAction, int times) {
    // Key codes come from the map canvas, so the current screen must be a WorldMapCanvas.
    int code = ((WorldMapCanvas) current()).getKeyCode(gameAction);
    for (int i = 0; i < times; i++) {
      display().keyPressed(code);
      // Each press is released, so no repeat events occur; a held key needs keyRepeated.
      display().keyReleased(code);
    }
  }

  static int cityIndex(String name) {
    for (int i = 0; i < CityData.cityNames.length; i++) {
      if (CityData.cityNames[i].equals(name)) return i;
    }
    throw new AssertionError("no city " + name);
  }

  /** The name of a city on daylight-saving time now. */
  static String cityOnDaylightSaving() {
    // Every month falls under the N or the S rule, so this returns if the list has a city of each.
    // Otherwise the index runs past the end and throws.
    for (int i = 0; ; i++) {
      if (CityData.isDaylightSaving(i)) return CityData.cityNames[i];
    }
  }

  /** On the local time form, set the time and city and save; return the map behind the alert. */
  static WorldMapCanvas save(String city, int hour, int minute) throws Exception {
    Form form = (Form) waitForTitle("Local Time/City");
    Calendar cal = Calendar.getInstance();
    cal.set(Calendar.HOUR_OF_DAY, hour);
    cal.set(Calendar.MINUTE, minute);
    // Seconds are zeroed so that the saved time is exactly HH:MM.
    cal.set(Calendar.SECOND, 0);
    ((DateField) form.get(0)).setDate(cal.getTime());
    ((ChoiceGroup) form.get(1)).setSelectedIndex(cityIndex(city), true);
    press("Save");
    waitForTitle("Saved local city/time");
    press("OK");
    return waitForMap();
  }

  /** Start WorldTime fresh, and save the city and local time on the setup form. */
  static WorldMapCanvas setUp(String city, int hour, int minute) throws Exception {
    start();
    waitForTitle("Setup");
    press("OK");
    return save(city, hour, minute);
  }

  /** The label the map shows for a city at the time: "HH:MM", '*' on daylight saving, the name. */
  static String label(String city, int hour, int minute) {
    // In summer, label("London", 9, 5) gives "09:05* London".
    return (hour < 10 ? "0" : "") + hour + (minute < 10 ? ":0" : ":") + minute
      + (CityData.isDaylightSaving(cityIndex(city)) ? "* " : " ") + city;
  }

  /** Wait up to the time given for the map's label ("localLabel" or "cityLabel") to read the text. */
  static void waitForLabel(final WorldMapCanvas map, final String name, final String text, long millis)
    throws Exception {
    // The message takes the field's value once, when the wait starts.
    waitUntil(name + " " + text + ", not " + field(map, name), millis, 
      () -> text.equals(field(map, name).toString()));
  }

  /** Whether the map's last paint drew anything on the city label's line. */
  static boolean cityLabelDrawn(WorldMapCanvas map) throws Exception {
    Image buffer = (Image) field(map, "buffer");
    int top = ((Integer) field(map, "cityLabelY")).intValue();
    int height = ((Integer) field(map, "localLabelY")).intValue() - top;
    int[] rgb = new int[buffer.getWidth() * height];
    buffer.getRGB(rgb, 0, buffer.getWidth(), 0, top, buffer.getWidth(), height);
    for (int i = 0; i < rgb.length; i++) {
      // Alpha is masked off, so only a non-white pixel counts as drawn.
      if ((rgb[i] & 0xffffff) != 0xffffff) return true;
    }
    return false;
  }

  /** Read a field of the program that the screen does not show as text. */
  static Object field(Object o, String name) throws Exception {
    Field f = o.getClass().getDeclaredField(name);
    // Needed to read private fields of the program.
    f.setAccessible(true);
    return f.get(o);
  }

  static int intField(Object o, String name) throws Exception {
    return ((Integer) field(o, name)).intValue();
  }
}
