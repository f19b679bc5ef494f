package app.worldtime;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Form for setting the local city and time.
 */
public class LocalTimeForm extends Form implements CommandListener 
{
  private WorldTimeMidlet m;
  private Command saveCommand;
  private Command cancelCommand;
  private DateField localTimeField;
  private ChoiceGroup cityChoice;
  
  public LocalTimeForm(WorldTimeMidlet m) {
    super("Local Time/City");
    this.m = m;
    localTimeField = new DateField("Local time", DateField.DATE_TIME);
    append(localTimeField);
    cityChoice = new ChoiceGroup
      ("Local city", ChoiceGroup.EXCLUSIVE, CityData.cityNames, null);
    append(cityChoice);
    refresh();
    saveCommand = new Command("Save", Command.OK, 2);
    cancelCommand = new Command("Cancel", Command.CANCEL, 2);
    addCommand(saveCommand);
    addCommand(cancelCommand);
    setCommandListener(this);
  }

  /** Remove the cancel command so that cancelling is not possible. */
  public void removeCancelCommand() {
    removeCommand(cancelCommand);
  }

  public void commandAction(Command c, Displayable d) {
    try {
      if (c == cancelCommand) {
        m.getDisplay().setCurrent(m.getMapCanvas());
      } else if (c == saveCommand) {
        // The offset is what the user entered minus the device clock. For example, a clock 5
        // minutes slow gives +300000 ms before the DST adjustment.
        long enteredTime = localTimeField.getDate().getTime();
        Calendar cal = Calendar.getInstance();
        long systemTime = cal.getTime().getTime();
        long timeOffset = enteredTime - systemTime;
        int cityIndex = cityChoice.getSelectedIndex();
        // The stored offset excludes DST. The map canvas adds the hour back when it displays time
        // for a DST city.
        if (CityData.isDaylightSaving(cityIndex)) {
          // Subtract the DST time offset to get the real underlying offset.
          timeOffset -= 60*60*1000;
        }
        Settings settings = m.getSettings();
        settings.timeOffset = timeOffset;
        settings.cityIndex = cityIndex;
        settings.mapX = 
          CityData.mapXOf(settings.cityIndex);
        // mapX comes from a CityData method while mapY comes from the array directly; both are
        // indexed by the chosen city.
        settings.mapY = CityData.cityMapY[settings.cityIndex];
        // On a failed save the error alert stays, over this form, and nothing else is done.
        if (!settings.save()) return;
        
        WorldMapCanvas canvas = m.getMapCanvas();
        canvas.centerOn(settings.mapX, settings.mapY);
        
        Alert alert = new Alert("Saved local city/time");
        alert.setString("Local city and time saved");
        alert.setTimeout(Alert.FOREVER);
        
        // Reloads the city and offset into the canvas and forces its clock label to redraw on the
        // next paint.
        canvas.resetClock();
        m.getDisplay().setCurrent(alert, canvas);

        // Restores Cancel, which the first-run setup removes, once a city has been saved.
        addCommand(cancelCommand);
      }
    } catch (Throwable t) {
      m.showError(t);
    }
  }

  /** Refresh the displayed values. */
  public void refresh() {
    Calendar cal = Calendar.getInstance();
    // Inverse of the save step: device time plus the stored offset, plus the DST hour for a DST
    // city, gives the wall time shown.
    long localTime = cal.getTime().getTime() + m.getSettings().timeOffset;
    if (CityData.isDaylightSaving(m.getSettings().cityIndex)) localTime += 60*60*1000;
    cal.setTime(new Date(localTime));

    localTimeField.setDate(cal.getTime());
    // cityIndex must be within the city list; the default of 0 picks the first city before any
    // settings exist.
    cityChoice.setSelectedIndex(m.getSettings().cityIndex, true);
  }
}
