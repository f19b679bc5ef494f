package app.worldtime;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Splash screen shown while the city data and settings load.
 */
public class SplashCanvas extends Canvas 
{
  private WorldTimeMidlet m;
  /** Set when an error alert dismisses to this splash; loading is then not started again. */
  boolean errorShown;
  /** Whether the first paint has started loading. */
  private boolean started;

  public SplashCanvas(WorldTimeMidlet m) { this.m = m; }

  /** Draw the splash; the first paint starts loading in a new thread. */
  protected void paint(Graphics g) 
  {
    g.setColor(255, 255, 255);
    g.fillRect(0, 0, getWidth(), getHeight());
    g.setColor(0, 0, 0);
    g.drawString("#!WorldTime", getWidth() / 2, getHeight() / 2, 
      Graphics.HCENTER | Graphics.BASELINE);
    // Paint can run many times, and the flag makes loading start only once. errorShown also stops
    // it after an error alert has returned here.
    if (!started && !errorShown) {
      started = true;
      // Loading runs off the paint thread, so the splash stays drawn while it works.
      new Thread(m).start();
    }
  }
}
