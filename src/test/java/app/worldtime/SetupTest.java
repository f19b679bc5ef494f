package app.worldtime;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

public class SetupTest 
{
  @Test
  public void firstStartShowsSplashThenSetupThenFormWithoutCancel() throws Exception {
    Emulator.start();
    Emulator.waitUntil("splash", () -> Emulator.current() instanceof SplashCanvas);
    Displayable alert = Emulator.waitForTitle("Setup");
    assertTrue(alert instanceof Alert);
    Emulator.press("OK");
    Displayable form = Emulator.waitForTitle("Local Time/City");
    assertNotNull(Emulator.command("Save"));
    assertNull(Emulator.command("Cancel"));
  }
}
