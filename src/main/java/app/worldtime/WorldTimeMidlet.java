/*
 * Runs the MIDlet lifecycle. On first start it shows a splash canvas, and run then loads city data
 * and saved settings. It then shows either the centered world map or a setup alert followed by the
 * local time form. The screens and settings are built lazily and shared through the getters.
 * pauseApp and destroyApp stop the canvas's blink loop by clearing its running flag.
 */
package app.worldtime;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class WorldTimeMidlet extends MIDlet implements Runnable 
{
  private Display display;
  private LocalTimeForm localTimeForm;
  private WorldMapCanvas mapCanvas;
  private Settings settings;
  /**
   * Time the splash was shown; run uses it to keep the splash up for about a second, so 300 ms of
   * loading is followed by a 700 ms sleep.
   */
  private long startMillis;
  /**
   * Captured in pauseApp so resuming returns to whichever screen was showing.
   */
  private Displayable previousDisplayable;

  public WorldTimeMidlet() {
    display = Display.getDisplay(this);
  }

  public void startApp() {
    if (mapCanvas == null) {
      // A form without a canvas means setup was never saved, so the form is shown again instead of
      // the splash.
      if (localTimeForm == null) {
        Canvas canvas = new SplashCanvas(this);
        display.setCurrent(canvas);
        canvas.repaint();
        canvas.serviceRepaints();
        startMillis = System.currentTimeMillis();
      } else {
        display.setCurrent(localTimeForm);
      }
    } else {
      mapCanvas.running = true;
      // pauseApp cleared running, which ends the old blink thread's loop, so a new one is started.
      mapCanvas.startRepaintThread();
      display.setCurrent(previousDisplayable);
    }
  }

  public void pauseApp() {
    if (mapCanvas != null) {
      mapCanvas.running = false;
    }
    previousDisplayable = display.getCurrent();
  }

  public void destroyApp(boolean unconditional) {
    if (mapCanvas != null) {
      mapCanvas.running = false;
    }
  }

  /** Return the application display. */
  public Display getDisplay() { return display; }

  /** Return the application's local time/city form. */
  public final LocalTimeForm getLocalTimeForm() {
    if (localTimeForm == null) {
      localTimeForm = new LocalTimeForm(this);
    }
    return localTimeForm;
  }

  /** Return the map canvas. */
  public final WorldMapCanvas getMapCanvas() 
  throws Throwable {
    if (mapCanvas == null) {
      mapCanvas = new WorldMapCanvas(this);
    } 
    return mapCanvas;
  }

  /** Return the saved settings. */
  public final Settings getSettings() {
    if (settings == null) { settings = new Settings(this); }
    return settings;
  }

  /** Load settings and show the main screen. */
  public void run() {
    try {
    // Load the city data.
    CityData.load();
    System.gc();

    if (getSettings().load()) {
      WorldMapCanvas mapCanvas = getMapCanvas();
      mapCanvas.centerOn(getSettings().mapX, getSettings().mapY);
      long interval = System.currentTimeMillis() - startMillis;
      if (interval < 1000) {
        try { Thread.sleep(1000-interval); } catch (Exception e) { }
      }
      // Loads the saved city and offset into the canvas so its first paint rebuilds the time
      // labels.
      mapCanvas.resetClock();
      display.setCurrent(mapCanvas);
    } else {
      long interval = System.currentTimeMillis() - startMillis;
      // Past one second the argument is negative, so sleep throws and the empty catch skips the
      // wait.
      try { Thread.sleep(1000-interval); } catch (Exception e) { }
      Alert alert = new Alert("Setup");
      alert.setString
        ("Welcome to Example Labs WorldTime!\n" +
         "To get started, please set the " +
         "local time and choose the closest city in your timezone.");
      alert.setTimeout(Alert.FOREVER);
      LocalTimeForm localTimeForm = getLocalTimeForm();
      // A first-time user has no screen to go back to, so only Save is offered; LocalTimeForm adds
      // Cancel back after a successful save.
      localTimeForm.removeCancelCommand();
      display.setCurrent(alert, localTimeForm);
    }
    } catch (Throwable t) { showError(t); }
  }

  /** 
   * Show the error to the user in a dialog which will encourage them to
   * contact us. 
   */
  public final void showError(Throwable t) 
  {
    System.gc();
    Alert alert = new Alert("Error");
    alert.setString
      ("Sorry - an error has occurred. " +
       "Please contact support@vendor.example with this information :\n"
       +"Version 1.0.0 : " + t);
    alert.setTimeout(Alert.FOREVER);
    alert.setType(AlertType.ERROR);
    SplashCanvas splash = new SplashCanvas(this);
    splash.errorShown = true;
    // The alert waits for dismissal, then the fresh splash canvas takes its place.
    this.display.setCurrent(alert, splash);
  }
}
