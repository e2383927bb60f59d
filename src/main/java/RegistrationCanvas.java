import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

//CHECKSTYLE:OFF
/** Registration canvas opens the distributor URL, records the registration and closes the MIDlet. */
final class RegistrationCanvas extends Canvas {

  // CHECKSTYLE:ON

  /** Constructor captures properties and opens the distributor URL. */
  public RegistrationCanvas(Midlet midlet) {

    // Holds only the host until the full URL is built below.
    this.requestUrl = "wap.messenger.example";
    this.needsRecord = true;

    String distributor = midlet.getAppProperty("DISTRIBUTOR");
    this.distributorUrl = "http://" + this.requestUrl + "/did/" + distributor;
    this.fallbackUrl = this.distributorUrl;

    try {

      // Both URLs are the same; the registration state picks which field is used, and whether a record is needed.
      if (RegistrationCanvas.isRegistered()) {
        this.requestUrl = this.distributorUrl;
        // If already registered, the URL is opened again but no second record is added.
        this.needsRecord = false;
      } else {
        this.requestUrl = this.fallbackUrl;
      }
      // ask the platform to open the distributor URL
      midlet.platformRequest(this.requestUrl);

      // Exceptions are reasons not to store a record that we have registered.
    } catch (SecurityException ex) {
      // A refused or failed request stores nothing, so the next launch asks again.
      this.needsRecord = false;
    } catch (IOException ex) {
      this.needsRecord = false;
    } finally {

      // create a record that we've done something.
      if (this.needsRecord) {
        RegistrationCanvas.saveRegistration(true);
        this.needsRecord = false;
      }
      
      // try to make sure that the midlet gets destroyed
      midlet.destroyApp(false);
    }

  }

  /**
   * isRegistered reports whether the first record of the registration record store reads "true".
   */
  private static boolean isRegistered() {
    RecordStore rs = null;
    try {
      // Create (if necessary) record store for registration
      rs = RecordStore.openRecordStore("REG", true);
      String registered = null;
      // Record IDs start at 1, so only the first record decides.
      if (rs.getNumRecords() > 0) {
        registered = new String(rs.getRecord(1));
      }
      if (registered == null) {
        return false;
      } else {
        return registered.equalsIgnoreCase("true");
      }
    } catch (Exception ex) {
      // Any record store error counts as unregistered.
      return false;
    } finally {
      try {
        // If opening failed, rs is null and the resulting exception is swallowed too.
        rs.closeRecordStore();
      } catch (Exception ex) {
        // do nothing
      }
    }
  }

  /**
   * saveRegistration adds a "true" record to the registration record store, whatever the argument.
   */
  private static void saveRegistration(boolean value) {
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore("REG", true);
      byte[] record = "true".getBytes();
      // Each call appends a new record, but isRegistered reads only record 1.
      rs.addRecord(record, 0, record.length);
    } catch (Exception ex) {
      // do nothing
    } finally {
      try {
        rs.closeRecordStore();
      } catch (Exception ex) {
        // do nothing
      }
    }
  }

  // paint draws nothing
  protected final void paint(Graphics g) {}

  private boolean needsRecord = true;
  private String distributorUrl;
  private String fallbackUrl;
  private String requestUrl;
  
}
