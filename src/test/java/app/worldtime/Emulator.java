package app.worldtime;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Runs WorldTime in MicroEmulator, headless and in this JVM, and drives it
 * as the emulator's keys and pointer do.
 */
final class Emulator 
{
  interface Condition { boolean holds() throws Exception; }

  /** Start the MIDlet with an empty record store. */
  static WorldTimeMidlet start() {
    Headless.main(new String[] {
      "--usesystemclassloader", "--rms", "memory", "app.worldtime.WorldTimeMidlet" });
    return (WorldTimeMidlet) MIDletBridge.getCurrentMIDlet();
  }

  static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  static Displayable current() { return display().getCurrent(); }

  /** Wait up to 5 s for the condition, and fail if it does not come. */
  static void waitUntil(String what, Condition c) throws Exception {
    long end = System.currentTimeMillis() + 5000;
    while (!c.holds()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
      Thread.sleep(20);
    }
  }

  /** Wait for a screen with the title, and return it. */
  static Displayable waitForTitle(final String title) throws Exception {
    waitUntil("screen " + title, () -> title.equals(current().getTitle()));
    return current();
  }

  /** The current screen's command with the label, or null. */
  static Command command(String label) {
    Vector commands = display().getCurrentUI().getCommandsUI();
    for (int i = 0; i < commands.size(); i++) {
      Command c = ((CommandUI) commands.elementAt(i)).getCommand();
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

  /** Read a field of the program that the screen does not show as text. */
  static Object field(Object o, String name) throws Exception {
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }
}
