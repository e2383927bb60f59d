import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** Starts the packaged MIDlet in MicroEmulator as Headless does, with its record stores under target/. */
public class RegistrationIT {

  private static final String JAR = "target/registration.jar";

  private static final BlockingQueue<String> messages = new LinkedBlockingQueue<>();

  static {
    // Record stores are written under target/.microemulator, the path deleteStore removes.
    System.setProperty("user.home", "target");
    Message.addListener((level, title, text, throwable) -> messages.add(text));
  }

  /** Starts the MIDlet, its platform requests refused or not, and returns how many "true" records REG holds. */
  private static int start(boolean refused) throws Exception {
    Field field = Headless.class.getDeclaredField("emulator");
    field.setAccessible(true);
    Common emulator = (Common) field.get(new Headless());
    emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "file", JAR)),
        new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
        J2SEDevice.class);
    if (refused) {
      // Only platformRequest is refused; every other call goes through to the real emulator.
      MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(
          MicroEmulator.class.getClassLoader(), new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> {
            if (method.getName().equals("platformRequest")) {
              throw new SecurityException("refused");
            }
            return method.invoke(emulator, args);
          }));
    }
    emulator.initMIDlet(true);
    assertNull("the MIDlet closes", MIDletBridge.getCurrentMIDlet());
    RecordStore rs = RecordStore.openRecordStore("REG", true);
    try {
      // Record ids start at 1 in MIDP; the store is emptied before each test, so ids 1 to n are
      // all present.
      for (int id = 1; id <= rs.getNumRecords(); id++) {
        assertEquals("true", new String(rs.getRecord(id)));
      }
      return rs.getNumRecords();
    } finally {
      rs.closeRecordStore();
    }
  }

  @Before
  public void deleteStore() {
    // Gives each test an empty REG store; if the file is absent, delete simply returns false.
    new File("target/.microemulator/suite-Registration/REG.rs").delete();
  }

  @Test
  public void everyStartAsksForTheDistributorUrlAndOnlyTheFirstAddsARecord() throws Exception {
    String distributor = new JarFile(JAR).getManifest().getMainAttributes().getValue("DISTRIBUTOR");
    assertNotNull(distributor);
    String url = "MIDlet requests that the device handle the following URL: http://wap.messenger.example/did/" + distributor;
    assertEquals(1, start(false));
    // Waits at most 10 seconds; a timeout yields null and fails the comparison.
    assertEquals(url, messages.poll(10, TimeUnit.SECONDS));
    // The store is not deleted between the two starts, so a count still at 1 shows the second
    // start added nothing.
    assertEquals(1, start(false));
    assertEquals(url, messages.poll(10, TimeUnit.SECONDS));
  }

  @Test
  public void refusedRequestAddsNoRecordAndStillCloses() throws Exception {
    assertEquals(0, start(true));
  }
}
