/*
 * Checks the first start on an empty record store: the splash canvas, then the Setup alert, whose
 * OK opens the Local Time/City form with Save and no Cancel.
 */
package app.worldtime;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

/** The first start: splash, setup alert, local time form. */
public class SetupTest 
{
  @Test
  public void firstStartShowsSplashThenSetupThenFormWithoutCancel() throws Exception {
    Emulator.start();
    Emulator.waitUntil("splash", () -> Emulator.current() instanceof SplashCanvas);
    assertTrue(Emulator.waitForTitle("Setup") instanceof Alert);
    Emulator.press("OK");
    Emulator.waitForTitle("Local Time/City");
    assertNotNull(Emulator.command("Save"));
    assertNull(Emulator.command("Cancel"));
  }
}
