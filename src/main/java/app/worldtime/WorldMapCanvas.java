package app.worldtime;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas for drawing the world map and cursor.
 */
public class WorldMapCanvas extends Canvas implements Runnable, CommandListener 
{
  private WorldTimeMidlet m;

  /** Exit menu item. */
  private Command exitCommand;
  /** About menu item. */
  private Command aboutCommand;
  /** Set-local-time menu item. */
  private Command setCityCommand;
  /** Help menu item. */
  private Command helpCommand;
  
  /** 
   * The maximum allowed distance between the cursor and the city
   * indicator position.
   */
  private int hitRadius = 10;

  /** The location of the cursor within the view. */
  private int cursorX = 0, cursorY = 0;
  /** The last currently pressed key code. */
  private int lastKeyCode;
  /** The thread which continuously moves the cursor when the button is held. */
  private Thread repeatThread;

  /** The thread which causes the city map indicator to flash. */
  private Thread animationThread;
  /** Whether the application is running. */
  boolean running = true;
  /** Whether a key is held, so the repeat thread keeps moving the cursor. */
  private boolean keyHeld;

  /** The cursor crosshair color - red on color displays, black otherwise. */
  private int crosshairColor;
  /** Whether the blink is on or off. */
  private boolean blinkOn = true;
  
  /** The image buffer where the drawing takes place before being rendered to
   * the screen in one pass. */
  private Image buffer;
  /** Graphics object on the buffer. */
  private Graphics bufferGraphics;
  /** The map image itself. */
  private Image mapImage;
  /** The width and height of the visible view in which the map is displayed. */
  private int viewWidth, mapViewHeight, viewHeight;

  /** The horizontal and vertical scroll offset into the map. */
  private int scrollX, scrollY;
  /** The last scroll positions when the scrolled map area was redrawn. If the
   * scroll position is the same as the last drawing, we don't need to redraw
   * the map. */
  private int lastDrawX = -1, lastDrawY = -1;

  /** The cursor position, relative to the map. */
  private int cursorMapX, cursorMapY;

  /** Y positions of the city label and of the local time label. */
  private int cityLabelY, localLabelY;

  /** Start and end of the active range in the lists of map x positions sorted
   * in ascending order (used for fast matching). */
  private int rangeStart, rangeEnd;

  // Cached objects to save drawing time.
  private Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  private Font italicFont = Font.getFont(Font.FACE_SYSTEM, 
    Font.STYLE_ITALIC, Font.SIZE_SMALL);
  private StringBuffer localLabel = new StringBuffer();
  private StringBuffer cityLabel = new StringBuffer();
  private Calendar calendar = Calendar.getInstance();
  private Date date;
  private long localTime, cityTime;
  private int localCityIndex;
  private long localBaseOffset, timeOffset;
  private String localCityName;
  private int lastCityIndex;
  private Image scrollBuffer;

  // State.
  private long now;
  private long lastClockUpdate;
  private boolean clockDue;
  
  public WorldMapCanvas(WorldTimeMidlet m) 
    throws Throwable 
  {
    this.m = m;

    viewHeight = getHeight();
    viewWidth = getWidth();
    buffer = Image.createImage(viewWidth, viewHeight);
    bufferGraphics = buffer.getGraphics();
    bufferGraphics.setColor(255,255,255);
    bufferGraphics.fillRect(0,0,viewWidth,viewHeight);
    bufferGraphics.setColor(0,0,0);

    mapImage = Image.createImage("/hashbang/hbworldmap.png");
    if (mapImage == null) throw new Exception("Couldn't load map");

    // A screen wider than the map is narrowed to the map width, so the view never shows past one
    // map copy.
    if (mapImage.getWidth() < viewWidth) 
      viewWidth = mapImage.getWidth();
    // Two text lines under the map hold the city label and the local label.
    mapViewHeight = 
      viewHeight - 2 * bufferGraphics.getFont().getHeight();
    if (mapImage.getHeight() < mapViewHeight) {
      mapViewHeight = mapImage.getHeight();
      viewHeight = 
        mapViewHeight + 2 * bufferGraphics.getFont().getHeight();
    }

    scrollBuffer = Image.createImage(viewWidth, viewHeight);
    Graphics sb = scrollBuffer.getGraphics();
    sb.setColor(255, 255, 255);
    sb.fillRect(0,0,viewWidth,viewHeight);
    sb.setColor(0,0,0);

    cityLabelY = mapViewHeight;
    localLabelY = mapViewHeight 
      + bufferGraphics.getFont().getHeight();

    exitCommand = new Command("Exit", Command.EXIT, 1);
    aboutCommand = new Command("About", Command.SCREEN, 1);
    setCityCommand = new Command("Set local city", Command.SCREEN, 2);
    helpCommand = new Command("Help", Command.SCREEN, 1);
    addCommand(exitCommand);
    addCommand(aboutCommand);
    addCommand(setCityCommand);
    addCommand(helpCommand);
    setCommandListener(this);

    startRepaintThread();

    if (m.getDisplay().isColor()) {
      // Only the red channel is set, so crosshairs are red on colour displays and black otherwise.
      crosshairColor = 255;
    }
  }

  /** Start the animation thread which blinks the city indicator. */
  public final void startRepaintThread() {
    animationThread = new Thread(new Runnable() {
        public void run() {
          try {
          // running is read without synchronization; pauseApp and exit clear it to stop this loop
          // within about 500 ms.
          while (running) {
            blinkOn = !blinkOn;
            
            repaint();
            serviceRepaints();
            
            Thread.sleep(500);
          }
          } catch (InterruptedException e) {}
        }
      });
    animationThread.start();
  }

  /** 
   * Reset the local clock force it to be updated. For use if the city or 
   * time is changed.
   */
  public final void resetClock() {
    date = new Date();
    date.setTime(0);
    localTime = 0;
    // 0 makes the next paint rebuild the time labels.
    lastClockUpdate = 0;
    localCityIndex = m.getSettings().cityIndex;
    localBaseOffset = CityData.utcOffset(localCityIndex);
    timeOffset = m.getSettings().timeOffset;
    localCityName = CityData.cityNames[localCityIndex];
    // -1 matches no city index, so the next paint rebuilds the city label.
    lastCityIndex = -1;
  }

  /** Draw the screen. */
  protected void paint(Graphics g) 
  {
    try {
      if (mapImage != null) {
        // The scroll buffer keeps the last map view; it is redrawn only when the scroll position
        // changes.
        if (scrollX != lastDrawX || scrollY != lastDrawY) {
          // Only redraw the map area if the scroll position has changed.
          Graphics mapGraphics = scrollBuffer.getGraphics();
          mapGraphics.setClip(0,0,viewWidth,mapViewHeight);
          mapGraphics.translate(-scrollX, -scrollY);
          mapGraphics.drawImage(mapImage, 0, 0, Graphics.LEFT | Graphics.TOP);
          // The map wraps horizontally. When the view runs past the right edge, a second copy is
          // drawn at the map width. For example, with a 200-wide map, scrollX 150 and view 100,
          // pixels 200 to 250 come from the copy.
          if (mapImage.getWidth()-scrollX < viewWidth) {
            mapGraphics.drawImage
              (mapImage, mapImage.getWidth(), 0, Graphics.LEFT | Graphics.TOP);
          }
          mapGraphics.translate(scrollX, scrollY);
          // Resets the clip to the full canvas rather than restoring the earlier clip.
          mapGraphics.setClip(0,0,getWidth(), getHeight());
          
          lastDrawX = scrollX;
          lastDrawY = scrollY;
        }

        bufferGraphics.drawImage
          (scrollBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
      }

      // Draw crosshairs at the cursor position.
      bufferGraphics.setColor(crosshairColor, 0, 0);
      bufferGraphics.drawLine
        (cursorX-4,cursorY,cursorX+4,cursorY);
      bufferGraphics.drawLine
        (cursorX,cursorY-4,cursorX,cursorY+4);
      bufferGraphics.setColor(255,255,255);
      // Single white pixel at the centre so the crosshair stays visible on dark map areas.
      bufferGraphics.drawLine(cursorX,cursorY,cursorX,cursorY);
      bufferGraphics.setColor(0,0,0);

      now = System.currentTimeMillis();
      // The time labels are rebuilt at most every 5 s, to save work on each paint.
      if (now - lastClockUpdate > 5000) {
        // It has been more than 5 seconds since the last update - do another
        // one.
        clockDue = true;
      } else {
        clockDue = false;
      }

      if (clockDue) {
        lastClockUpdate = now;
        // Refresh the clock.
        date = new Date();

        localLabel.setLength(0);
        
        calendar.setTime(date);
        // Apply the user-set time offset.
        localTime = calendar.getTime().getTime();
        localTime += timeOffset;
        // The hour is added only to format the local label, then taken out again. localTime stays
        // DST-free because it is the base for city times.
        if (CityData.isDaylightSaving(localCityIndex)) localTime += 60*60*1000;
        date.setTime(localTime);
        if (CityData.isDaylightSaving(localCityIndex)) localTime -= 60*60*1000;
        calendar.setTime(date);
        
        localLabel.append(CityData.formatTime(calendar));
        if (CityData.isDaylightSaving(localCityIndex)) localLabel.append('*');
        localLabel.append(' ');
        localLabel.append(localCityName);
      }

      // Draw the local time.
      bufferGraphics.setFont(italicFont);
      bufferGraphics.drawString
        (localLabel.toString(), 0, localLabelY, Graphics.LEFT | Graphics.TOP);
      bufferGraphics.setFont(smallFont);

      cursorMapX = cursorX + scrollX;
      // Wraps the cursor into map coordinates. An x exactly equal to the map width is not wrapped.
      if (cursorMapX > mapImage.getWidth()) {
        cursorMapX -= mapImage.getWidth();
      }
      cursorMapY = cursorY + scrollY;
      updateCityRange();

      int bestIndex = -1;
      int bestDist = 0;
      int cityMapY;

      // Only cities whose x lies within hitRadius of the cursor, as worked out by updateCityRange,
      // are scanned. The match is the nearest by Manhattan distance with |dy| at most hitRadius.
      for (int i = rangeStart; i <= rangeEnd; i++) {
        // Scan for the best candidate city.
        cityMapY = 
          CityData.cityMapY[CityData.sortedCityIndex[i]];
        int difY = Math.abs(cityMapY - cursorMapY);
        if (difY <= hitRadius) {
          if (bestIndex == -1) {
            bestIndex = i;
            bestDist = Math.abs(CityData.sortedMapX[i] - cursorMapX) + difY;
          } else {
            int dist = Math.abs(CityData.sortedMapX[i] - cursorMapX) + difY;
            if (dist < bestDist) {
              bestIndex = i;
              bestDist = dist;
            }
          }
        }
      }

      if (bestIndex != -1) {
        cityMapY = CityData.cityMapY[CityData.sortedCityIndex[bestIndex]];      
        int cityX = CityData.sortedMapX[bestIndex];

        int index = CityData.sortedCityIndex[bestIndex];
        if (index != lastCityIndex || clockDue) {
          lastCityIndex = index;
          cityLabel.setLength(0);
          long offset = CityData.utcOffset(index);
          // City time is local time with the local city's base UTC offset swapped for this city's,
          // plus an hour if this city uses DST.
          cityTime = localTime - localBaseOffset + offset;
          if (CityData.isDaylightSaving(index)) cityTime += 60*60*1000;
          // Reuses the date object to avoid allocating one on every paint.
          date.setTime(cityTime);
          calendar.setTime(date);
          cityLabel.append(CityData.formatTime(calendar));
          if (CityData.isDaylightSaving(index)) cityLabel.append('*');
          cityLabel.append(' ');
          cityLabel.append(CityData.cityNames[index]);
        }

        bufferGraphics.drawString
          (cityLabel.toString(), 0, cityLabelY, Graphics.LEFT | Graphics.TOP);

        if (!blinkOn) {
          // Draw a blip at the city location.

          // Wrap the city's x position past the right edge of the map if needed.
          int drawX = cityX;
          // The city is shifted by one map width when it sits in the wrapped copy left of the
          // scroll origin.
          if (drawX < scrollX) drawX += mapImage.getWidth();

          bufferGraphics.translate(-scrollX, -scrollY);
          bufferGraphics.setColor(255, 255, 255);
          
          bufferGraphics.drawLine
            (drawX-2,cityMapY,drawX+2,cityMapY);
          bufferGraphics.drawLine
            (drawX,cityMapY-2,drawX,cityMapY+2);
          
          bufferGraphics.translate(scrollX, scrollY);
        }
      }

      // Draw the completed buffer.
      g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
    } catch (Throwable t) {
      m.showError(t);
    }
  }

  /** React to a key press. */
  protected void keyPressed(int keyCode) 
  {
    // Without platform repeat events, a background thread keeps moving the cursor until
    // keyReleased clears keyHeld.
    if (!hasRepeatEvents()) {
      // If this device doesn't do repeat events, simulate them by
      // setting it up to be done as soon as possible.
      lastKeyCode = keyCode;
      wakeRepeatThread();
    } else {
      moveCursorByKey(keyCode);
    }
  }

  protected void keyReleased(int keyCode) 
  {
    keyHeld = false;
  }

  protected void keyRepeated(int keyCode) 
  {
    // Each repeat event moves the cursor two steps.
    moveCursorByKey(keyCode);
    moveCursorByKey(keyCode);
  }

  /** React to a pointer press. */
  protected void pointerPressed(int x, int y) 
  {
    // Pressing within hitRadius of a side scrolls the map by one pixel per event, wrapping from 0
    // to the map width and back.
    if (x < hitRadius) {
      cursorX = hitRadius;
      if (scrollX > 0) {
        scrollX --;
      } else {
        scrollX = mapImage.getWidth();
      }
    } else if (x > viewWidth-hitRadius) {
      cursorX = viewWidth-hitRadius;
      if (scrollX < mapImage.getWidth()) {
        scrollX ++;
      } else {
        scrollX = 0;
      }
    } else {
      cursorX = x;
    }
      
    // Scrolling up happens only when the press is exactly at y 0.
    if (y == 0) {
      cursorY = 0;
      if (scrollY > 0) scrollY--;
    } else if (y > mapViewHeight) {
      cursorY = mapViewHeight;
      if (scrollY + mapViewHeight < mapImage.getHeight()) scrollY ++;
    } else {
      cursorY = y;
    }

    repaint();
    serviceRepaints();
  }

  protected void pointerDragged(int x, int y) {
    // Drag and release both reuse the press handling, so holding near an edge keeps scrolling.
    pointerPressed(x, y);
  }

  protected  void pointerReleased(int x, int y) {
    pointerPressed(x, y);
  }

  /** Move the cursor position according to the key. */
  public final void moveCursorByKey(int keyCode) 
  {
    lastKeyCode = keyCode;
    switch (getGameAction(keyCode)) {
    case Canvas.UP: {
      if (cursorY > 0) {
        cursorY --;
      } else {
        if (scrollY > 0) scrollY--;
      }
    } break;
    case Canvas.DOWN: {
      if (cursorY < mapViewHeight) {
        cursorY ++;
      } else {
        // Vertical scrolling stops at the map bottom and does not wrap, unlike horizontal
        // scrolling.
        if (scrollY + mapViewHeight < mapImage.getHeight()) scrollY ++;
      }
    } break;
    case Canvas.RIGHT: {
      // The cursor stays hitRadius away from the side edges; past that point the map scrolls under
      // it.
      if (cursorX < viewWidth-hitRadius) {
        cursorX ++;
      } else {
        if (scrollX < mapImage.getWidth()) {
          scrollX ++;
        } else {
          scrollX = 0;
        }
      }
    } break;
    case Canvas.LEFT: {
      if (cursorX > hitRadius) {
        cursorX --;
      } else {
        if (scrollX > 0) {
          scrollX --;
        } else {
          scrollX = mapImage.getWidth();
        }
      }
    } break;
    }
    
    repaint();
    serviceRepaints();
  }

  /** Position the map so that the given map position is at the center.
   */
  public final void centerOn(int mapX, int mapY) 
  {
    cursorMapX = mapX;
    cursorMapY = mapY;

    cursorX = viewWidth / 2;
    // Puts the cursor at mid-view and scrolls so mapX sits under it, wrapping negative scroll
    // through the map width.
    scrollX = mapX - cursorX;
    if (scrollX < 0) scrollX += mapImage.getWidth();

    int halfHeight = mapViewHeight / 2;
    // Near the top or bottom the map is clamped and the cursor moves off-centre instead.
    if (mapY < halfHeight) {
      cursorY = mapY;
      scrollY = 0;
    } else if (mapImage.getHeight() - mapY < halfHeight) {
      scrollY = mapImage.getHeight() - mapViewHeight;
      cursorY = mapY - scrollY;
    } else {
      cursorY = halfHeight;
      scrollY = mapY - cursorY;
    }
  }

  /** Find the range in the list of map x offsets that needs to be checked. */
  private final void updateCityRange() 
  {
    // Needs sortedMapX in ascending order. The range is inclusive and may end with rangeEnd below
    // rangeStart, which gives an empty loop in paint.
    rangeStart = 0;
    
    int low = cursorMapX - hitRadius;
    int high = cursorMapX + hitRadius;

    // Linear scan; past every x below low it ends at the length, which leaves the range empty.
    while (rangeStart < CityData.sortedMapX.length 
        && CityData.sortedMapX[rangeStart] < low) {
      rangeStart++;
    }

    rangeEnd = rangeStart;
    while (rangeEnd < CityData.sortedMapX.length) {
      if (CityData.sortedMapX[rangeEnd] >= high) {
        // Steps back off the first x at or beyond high, so the range keeps only x < high.
        rangeEnd--;
        break;
      }
      rangeEnd++;
    }
    // Off the end, every city from rangeStart on lies below high.
    if (rangeEnd == CityData.sortedMapX.length) rangeEnd--;
  }

  /** Request the key repeat thread to wake. */
  public final void wakeRepeatThread() 
  {
    keyHeld = true;
    if (repeatThread == null) {
      repeatThread = new Thread(this);
      repeatThread.start();
    } else {
      // Synchronized because notify must hold the monitor that run() waits on.
      synchronized (this) { notify(); }
    }
  }

  public void run() 
  {
    try {
    while (running) {
      long lastTime = System.currentTimeMillis();
      long currentTime = 0;
      while (keyHeld) {
        // Move the cursor repeatedly while the key is held.
        moveCursorByKey(lastKeyCode);
        
        currentTime = System.currentTimeMillis();
        // Caps repeat moves at 10 per second. For example, if a move took 30 ms, the thread sleeps
        // 70 ms.
        if (currentTime - lastTime < 100) {
          // Keep the events coming no quicker than 10 per second.
          Thread.sleep(100 - (currentTime - lastTime));
          currentTime = System.currentTimeMillis();
        }
        lastTime = currentTime;
      }
      // Parks the thread until the next key press calls wakeRepeatThread, unless one came after
      // the loop ended; notify is not called when running is cleared.
      synchronized (this) { if (!keyHeld) wait(); }
    }
    } catch (InterruptedException e) {}
    // Clearing repeatThread lets wakeRepeatThread start a new one.
    repeatThread = null;
  }

  public void commandAction(Command c, Displayable d) {
    if (c == exitCommand) {
      running = false;
      // The cursor position is saved so the next start centres on it.
      m.getSettings().mapX = cursorMapX;
      m.getSettings().mapY = cursorMapY;
      m.getSettings().save();
      m.getDisplay().setCurrent(this);
      m.notifyDestroyed();
    } else if (c == aboutCommand) {
      Alert alert = new Alert("About #!WorldTime");
      alert.setString
        ("Version 1.0.0\n" +
         "By Jordan Sample\n" +
         "Copyright 2001 Example Labs Pty Ltd");
      alert.setTimeout(Alert.FOREVER);
      m.getDisplay().setCurrent(alert);
    } else if (c == setCityCommand) {
      LocalTimeForm form = m.getLocalTimeForm();
      form.refresh();
      m.getDisplay().setCurrent(form);
    } else if (c == helpCommand) {
      Alert alert = new Alert("#!WorldTime Help");
      alert.setString
        ("Please visit vendor.example for help.");
      alert.setTimeout(Alert.FOREVER);
      m.getDisplay().setCurrent(alert);
    }
  }
}
