/*
 * Drives the map with key presses and pointer taps after saving a local city at 10:30. It then
 * reads the canvas's private fields (cursorX, scrollX, cityLabel and others) to see where the
 * crosshair went, how far the map scrolled and which city label shows. Each test starts a fresh
 * emulator through setUp, so no crosshair or scroll state carries over.
 */
package app.worldtime;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Moving the crosshair with the keys and the pointer, and the city under it. */
public class CrosshairTest 
{
  @Test
  public void cityUnderTheCrosshairShowsItsTimeShiftedByTheOffsets() throws Exception {
    WorldMapCanvas map = Emulator.setUp("Delhi", 10, 30);
    // Kathmandu lies 17 pixels east and 2 south of Delhi, and is 15 minutes ahead.
    Emulator.key(Canvas.RIGHT, 17);
    Emulator.key(Canvas.DOWN, 2);
    // Delhi's 10:30 plus Kathmandu's 15 minutes gives 10:45; the expected text has no '*', so it
    // counts on Kathmandu not being on daylight saving.
    Emulator.waitForLabel(map, "cityLabel", "10:45 Kathmandu", 5000);
  }

  @Test
  public void oneTapOnACityLabelsIt() throws Exception {
    WorldMapCanvas map = Emulator.setUp("Delhi", 10, 30);
    int city = Emulator.cityIndex("Kathmandu");
    // Subtracting the current scroll turns the city's map coordinates into screen coordinates, so
    // the tap lands exactly on the city.
    Emulator.display().pointerPressed(CityData.mapXOf(city) - Emulator.intField(map, "scrollX"),
      CityData.cityMapY[city] - Emulator.intField(map, "scrollY"));
    Emulator.waitForLabel(map, "cityLabel", "10:45 Kathmandu", 2000);
  }

  @Test
  public void crosshairLevelWithTheEasternmostCityBeyondTheHitRadiusLabelsNothing() throws Exception {
    int last = CityData.sortedMapX.length;
    WorldMapCanvas map = Emulator.setUp("Auckland", 10, 30);
    // The test checks something only if Auckland holds the largest map x, with no city further
    // east to fall back on.
    assertEquals(Emulator.cityIndex("Auckland"), CityData.sortedCityIndex[last - 1]);
    final int x = Emulator.intField(map, "cursorX");
    Emulator.waitUntil("label drawn", () -> Emulator.cityLabelDrawn(map));
    Emulator.key(Canvas.LEFT, 15);
    Emulator.waitUntil("moved", () -> Emulator.intField(map, "cursorX") == x - 15);
    // The sleep gives the canvas time to repaint; cityLabelDrawn then looks for any non-white
    // pixel between cityLabelY and localLabelY in the buffer.
    Thread.sleep(600);
    assertFalse(Emulator.cityLabelDrawn(map));
  }

  @Test
  public void keysMoveTheCrosshairAndScrollTheMapWrappingSidewaysStoppingAtTopAndBottom() 
    throws Exception {
    final WorldMapCanvas map = Emulator.setUp("Auckland", 10, 30);
    int x = Emulator.intField(map, "cursorX");
    int scrollX = Emulator.intField(map, "scrollX");
    Emulator.key(Canvas.RIGHT, 1);
    Emulator.waitUntil("moved", () -> Emulator.intField(map, "cursorX") == x + 1);
    // Held: each repeat event moves two pixels. The crosshair stops 10 pixels from the edge,
    // then the map scrolls, through the map's width back to 0.
    int code = map.getKeyCode(Canvas.RIGHT);
    for (int i = 0; i < 100; i++) Emulator.display().keyRepeated(code);
    Emulator.display().keyReleased(code);
    // Worked: one press plus 100 repeats of two pixels is 201 pixels. The crosshair uses
    // getWidth() - 10 - x of them to reach its stop, and the remainder scrolls the map.
    int scrolled = 1 + 200 - (map.getWidth() - 10 - x);
    // The modulus 721 expects scrollX to run from 0 to 720 inclusive before wrapping back to 0.
    int expected = (scrollX + scrolled) % (720 + 1);
    Emulator.waitUntil("wrapped", () -> Emulator.intField(map, "scrollX") == expected);
    assertEquals(map.getWidth() - 10, Emulator.intField(map, "cursorX"));

    // Up and down do not wrap. The waits expect cursorY and scrollY held at 0 at the top, and at
    // mapViewHeight and 360 minus it at the bottom, a map 360 pixels tall.
    Emulator.key(Canvas.UP, 400);
    Emulator.waitUntil("top", () -> Emulator.intField(map, "cursorY") == 0
      && Emulator.intField(map, "scrollY") == 0);
    Emulator.key(Canvas.DOWN, 600);
    final int bottom = Emulator.intField(map, "mapViewHeight");
    Emulator.waitUntil("bottom", () -> Emulator.intField(map, "cursorY") == bottom
      && Emulator.intField(map, "scrollY") == 360 - bottom);
  }

  @Test
  public void tapMovesTheCrosshairAndATapAtASideEdgeScrolls() throws Exception {
    final WorldMapCanvas map = Emulator.setUp("Delhi", 10, 30);
    Emulator.display().pointerPressed(50, 60);
    Emulator.waitUntil("moved", () -> Emulator.intField(map, "cursorX") == 50
      && Emulator.intField(map, "cursorY") == 60);
    final int scrollX = Emulator.intField(map, "scrollX");
    // A tap 2 pixels from the left edge falls inside the 10-pixel margin, so the crosshair is
    // expected to stop at x 10 while the map scrolls one pixel left.
    Emulator.display().pointerPressed(2, 60);
    Emulator.waitUntil("scrolled", () -> Emulator.intField(map, "scrollX") == scrollX - 1);
    assertEquals(10, Emulator.intField(map, "cursorX"));
  }
}
