package app.worldtime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Saved application settings.
 */
public class Settings 
{
  private WorldTimeMidlet m;

  public int cityIndex;
  public long timeOffset;
  public int mapX;
  public int mapY;

  public Settings(WorldTimeMidlet m) { this.m = m; }

  /** 
   * Load the settings from the persistent store.
   *
   * @return true if the settings were loaded successfully, false if
   * no settings are present. If an exception occurs, an error dialog
   * will be shown.
   */
  public final boolean load() 
  {
    RecordStore rs = null;
    ByteArrayInputStream bais = null;
    DataInputStream dis = null;

    try {
      // Opened without create, so a first run ends in RecordStoreNotFoundException and returns
      // false instead of making an empty store.
      rs = RecordStore.openRecordStore("HBWorldTime", false);
      if (rs.getNumRecords() == 0) {
        return false;
      } else {
        // Only the first record is read; save() keeps the store to one record by overwriting it.
        RecordEnumeration re = rs.enumerateRecords(null, null, false);
        byte[] bytes = re.nextRecord();
        bais = new ByteArrayInputStream(bytes);
        dis = new DataInputStream(bais);
        // Field order and widths must match save(): int, long, int, int, 20 bytes in all. A
        // shorter record throws and shows the load error.
        cityIndex = dis.readInt();
        timeOffset = dis.readLong();
        mapX = dis.readInt();
        mapY = dis.readInt();

        // Closed here and nulled so the finally block does not close the store a second time.
        rs.closeRecordStore();
        rs = null;
        return true;
      }
    } catch (RecordStoreNotFoundException e) {
      // No settings have been saved yet.
      return false;
    } catch (Exception e) {
      // Showing the alert is guarded because the display may not be ready this early; a failure
      // there is dropped and load still returns false.
      try {
        Alert alert = new Alert("Load error");
        alert.setString
          ("Please report this error to timesupport@vendor.example : " + e);
        alert.setTimeout(Alert.FOREVER);
        alert.setType(AlertType.ERROR);
        m.getDisplay().setCurrent(alert);
      } catch (Exception e2) {
      }
      return false;
    } finally {
      try {
        if (rs != null) rs.closeRecordStore();
        if (dis != null) dis.close();
        if (bais != null) bais.close();
      } catch (Exception e) {
      }
    }
  }

  /** 
   * Save the settings to the persistent store. 
   *
   * @return true if the settings were stored, false if an error dialog
   * was shown instead.
   */
  public final boolean save() 
  {
    RecordStore rs = null;
    ByteArrayOutputStream baos = null;
    DataOutputStream dos = null;

    try {
      // Created on demand, so the first save makes the store that load() expects.
      rs = RecordStore.openRecordStore("HBWorldTime", true);
      baos = new ByteArrayOutputStream();
      dos = new DataOutputStream(baos);
      // Writes the same field order that load() reads back; a change here must be matched there.
      dos.writeInt(cityIndex);
      dos.writeLong(timeOffset);
      dos.writeInt(mapX);
      dos.writeInt(mapY);
      byte[] bytes = baos.toByteArray();
      
      // The store holds one record: the first save adds it, and later saves overwrite it by id.
      if (rs.getNumRecords() == 0) {
        rs.addRecord(bytes, 0, bytes.length);
      } else {
        // There is already a record. Replace it.
        RecordEnumeration re = rs.enumerateRecords(null, null, false);
        int id = re.nextRecordId();
        rs.setRecord(id, bytes, 0, bytes.length);
      }

      // The finally block closes the store again; if that second close throws, the exception is
      // swallowed.
      rs.closeRecordStore();
      return true;
    } catch (Exception e) {
      Alert alert = new Alert("Save error");
      alert.setString
        ("You may have run out of memory on your device. " +
         "If not, please report this error to " +
         "timesupport@vendor.example : " + e);
      alert.setTimeout(Alert.FOREVER);
      alert.setType(AlertType.ERROR);
      m.getDisplay().setCurrent(alert);
      return false;
    } finally {
      try {
        if (rs != null) rs.closeRecordStore();
        if (dos != null) dos.close();
        if (baos != null) baos.close();
      } catch (Exception e) {
      }
    }
  }
}
