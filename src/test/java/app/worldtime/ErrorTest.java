/*
 * Starts the emulator with a temporary directory ahead of target/classes on a strict application
 * class path, so the MIDlet reads a one-line city list whose offset is not a number. The test
 * checks the error alert, then that the splash it returns to stays current instead of loading
 * again.
 */
package app.worldtime;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

/** A failure while loading. */
public class ErrorTest 
{
  @Test
  public void brokenCityListShowsTheErrorAndTheSplashDoesNotLoadAgain() throws Exception {
    // The emulator's own MIDlet class loader finds this broken list before the suite's.
    Path dir = Files.createTempDirectory("broken");
    Path list = Files.createDirectories(dir.resolve("hashbang")).resolve("hbcities.txt");
    // The rule '-' passes its check, but "half past" makes Integer.parseInt throw
    // NumberFormatException, which the alert text must name.
    Files.write(list, "Nowhere,half past,-,1,2\n".getBytes("UTF-8"));
    list.toFile().deleteOnExit();
    list.getParent().toFile().deleteOnExit();
    dir.toFile().deleteOnExit();
    Emulator.start("--appclasspath", dir + File.pathSeparator + "target/classes", 
      "--appclassloader", "strict", "--rms", "memory", "app.worldtime.WorldTimeMidlet");
    Alert alert = (Alert) Emulator.waitForTitle("Error");
    assertTrue(alert.getString().indexOf("NumberFormatException") > 0);
    Emulator.press("OK");
    Emulator.waitUntil("splash", 
      () -> Emulator.current().getClass().getName().equals("app.worldtime.SplashCanvas"));
    final Displayable splash = Emulator.current();
    Thread.sleep(1500);
    assertSame(splash, Emulator.current());
  }
}
