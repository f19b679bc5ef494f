/*
 * Exercises the map's commands and the MIDlet's life. About and Help show alerts that return to
 * the same map object. Exit keeps the crosshair position across a restart on the same record
 * store. pauseApp and startApp stop and restart the blink.
 */
package app.worldtime;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The map's menu, and the program's life: About, Help, Exit and restart, pause and resume. */
public class MapCommandsTest 
{
  @Test
  public void aboutAndHelpShowTheirAlertsAndReturnToTheMap() throws Exception {
    WorldMapCanvas map = Emulator.setUp("Delhi", 10, 30);
    Emulator.press("About");
    Emulator.waitForTitle("About #!WorldTime");
    Emulator.press("OK");
    Emulator.waitUntil("map", () -> Emulator.current() == map);
    Emulator.press("Help");
    Emulator.waitForTitle("#!WorldTime Help");
    Emulator.press("OK");
    Emulator.waitUntil("map", () -> Emulator.current() == map);
  }

  @Test
  public void exitSavesTheCrosshairAndTheNextStartShowsTheMapThere() throws Exception {
    Emulator.setUp("Delhi", 10, 30);
    final Object first = MIDletBridge.getCurrentMIDlet();
    Emulator.key(Canvas.RIGHT, 5);
    Emulator.key(Canvas.DOWN, 3);
    // Waiting for the moves to land before Exit makes sure the saved position includes them.
    Emulator.waitUntil("moved", () -> Emulator.intField(Emulator.current(), "cursorMapY") == 126);
    Emulator.press("Exit");
    Emulator.waitUntil("ended", () -> MIDletBridge.getCurrentMIDlet() != first);
    // restart keeps the emulator's record store, so the map comes up directly, with no Save
    // command from the form.
    Emulator.restart();
    final WorldMapCanvas map = Emulator.waitForMap();
    assertNull(Emulator.command("Save"));
    Emulator.waitForLabel(map, "localLabel", "10:30 Delhi", 5000);
    // The crosshair began at Delhi's map x, and the five presses right must survive the restart
    // exactly.
    assertEquals(CityData.mapXOf(Emulator.cityIndex("Delhi")) + 5, Emulator.intField(map, "cursorMapX"));
    assertEquals(126, Emulator.intField(map, "cursorMapY"));
  }

  @Test
  public void pauseStopsTheBlinkAndResumeStartsItAndShowsTheMap() throws Exception {
    final WorldMapCanvas map = Emulator.setUp("Delhi", 10, 30);
    MIDletBridge.getMIDletAccess().pauseApp();
    // The first sleep lets any blink in progress settle. blinkOn unchanged over the next 1.1
    // seconds shows the timer stopped, and a change after startApp shows it running again.
    Thread.sleep(700);
    Object blink = Emulator.field(map, "blinkOn");
    Thread.sleep(1100);
    assertEquals(blink, Emulator.field(map, "blinkOn"));
    MIDletBridge.getMIDletAccess().startApp();
    Emulator.waitUntil("blink", () -> !blink.equals(Emulator.field(map, "blinkOn")));
    assertSame(map, Emulator.current());
  }
}
