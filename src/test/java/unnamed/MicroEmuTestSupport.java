/*
 * Hosts the MIDlet inside the test JVM on MicroEmulator's MIDP classes, using a headless 176x208
 * device, an in-memory record store and resources from the test classpath. init must run before
 * start. start builds and starts a J2MEApp, press feeds key codes and waits for the event thread,
 * and the reading helpers inspect game objects under TileMatchGame.lock. RMS lives for the whole
 * JVM, so settings and saved games survive stop and start. destroyNotifications counts
 * notifyDestroyed calls so a test can time an exit.
 */
package unnamed;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

import ca.jamdat.flight.J2MEApp;

/** Runs the MIDlet in-process on MicroEmulator's MIDP implementation: keys in, screen out. */
public final class MicroEmuTestSupport {
    /**
     * A display component with no window; screen() copies the image that was last painted to it.
     */
    public static final NoUiDisplayComponent DISPLAY = new NoUiDisplayComponent();
    /**
     * Served by getAppProperty below; init puts MIDlet-Version into it.
     */
    public static final Properties APP_PROPERTIES = new Properties();
    /**
     * Static, so records written by one MIDlet are read by the next one after a restart.
     */
    public static final MemoryRecordStoreManager RMS = new MemoryRecordStoreManager();
    /**
     * Incremented by notifyDestroyed on the emulator's side and polled by the test thread, hence
     * volatile.
     */
    public static volatile int destroyNotifications;
    /**
     * Read and written only inside the synchronized init.
     */
    private static boolean ready;

    /**
     * Resources come from this class's classpath, and platformRequest is refused with false.
     */
    static final EmulatorContext CONTEXT = new EmulatorContext() {
        private final InputMethod inputMethod = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fontManager = new J2SEFontManager();
        public DisplayComponent getDisplayComponent() { return DISPLAY; }
        public InputMethod getDeviceInputMethod() { return inputMethod; }
        public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
        public FontManager getDeviceFontManager() { return fontManager; }
        public InputStream getResourceAsStream(String n) { return MicroEmuTestSupport.class.getResourceAsStream(n); }
        public boolean platformRequest(String url) { return false; }
    };
    /**
     * getLauncher returns null, destroyMIDletContext does nothing, and checkPermission returns 1
     * for every permission.
     */
    static final MicroEmulator EMULATOR = new MicroEmulator() {
        public RecordStoreManager getRecordStoreManager() { return RMS; }
        public Launcher getLauncher() { return null; }
        public String getAppProperty(String key) { return APP_PROPERTIES.getProperty(key); }
        public InputStream getResourceAsStream(String n) { return MicroEmuTestSupport.class.getResourceAsStream(n); }
        public void notifyDestroyed(MIDletContext ctx) { destroyNotifications++; }
        public void destroyMIDletContext(MIDletContext ctx) { }
        public int checkPermission(String permission) { return 1; }
        public boolean platformRequest(String url) { return false; }
    };

    private MicroEmuTestSupport() { }

    /** Sets up the 176x208 device once per JVM, with the given device locale. */
    public static synchronized void init(String locale) {
        // The locale is set on every call, before the ready check, so a later call can change it
        // even though the device is built only once.
        System.setProperty("microedition.locale", locale);
        if (ready) return;
        System.setProperty("java.awt.headless", "true");
        // System.out is replaced only while it is a plain PrintStream. The replacement is an
        // anonymous subclass with auto-flush on the standard output descriptor, so later calls
        // skip this step.
        if (System.out.getClass() == java.io.PrintStream.class)
            System.setOut(new java.io.PrintStream(new java.io.FileOutputStream(java.io.FileDescriptor.out), true) { });
        // Keeps a platform name that was already set.
        if (System.getProperty("microedition.platform") == null) System.setProperty("microedition.platform", "MicroEmulator");
        APP_PROPERTIES.setProperty("MIDlet-Version", "1.5.23");
        MIDletBridge.setMicroEmulator(EMULATOR);
        RMS.init(EMULATOR);
        try {
            // The resizable-location device is created, then its display rectangle is fixed at
            // 176x208 before it becomes the current device.
            DeviceImpl device = DeviceImpl.create(CONTEXT, MicroEmuTestSupport.class.getClassLoader(),
                    DeviceImpl.RESIZABLE_LOCATION, J2SEDevice.class);
            ((DeviceDisplayImpl) device.getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, 176, 208));
            DeviceFactory.setDevice(device);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        // Set only after the device is in place, so a failed setup is retried on the next call.
        ready = true;
    }

    /** Starts J2MEApp as the emulator does: construct, make current, startApp(). */
    public static J2MEApp start() throws Exception {
        // Gives the MIDlet built on this thread a fresh context. The finally block clears it even
        // when construction or startApp throws.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        try {
            J2MEApp m = new J2MEApp();
            MIDletBridge.setCurrentMIDlet(m);
            MIDletBridge.getMIDletAccess(m).startApp();
            return m;
        } finally {
            MIDletBridge.setThreadMIDletContext(null);
        }
    }

    /** Stops the MIDlet's tick thread, as the emulator does before a restart. */
    public static void stop(J2MEApp m) throws Exception {
        // Pauses, then destroys unconditionally, then waits 100 ms before returning.
        MIDletBridge.getMIDletAccess(m).pauseApp();
        MIDletBridge.getMIDletAccess(m).destroyApp(true);
        Thread.sleep(100);
    }

    /** A raw MIDP key code: -1..-4 arrows, -5 select, -6/-7 soft keys, '0'..'9', '*', '#'. */
    public static void press(int keyCode) throws InterruptedException {
        // Keys always go to the current MIDlet, the one the last start made current.
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        Display display = Display.getDisplay(m);
        DisplayAccess da = MIDletBridge.getMIDletAccess(m).getDisplayAccess();
        da.keyPressed(keyCode);
        da.keyReleased(keyCode);
        // A press is followed at once by a release, so holding a key cannot be tested here.
        sync(display, da);
        Thread.sleep(150);
    }

    /**
     * A runnable queued with callSerially runs only after the events queued before it, so the
     * latch opening shows the key was handled. A 5 s timeout ends in IllegalStateException, and
     * repaints are serviced afterwards.
     */
    static void sync(Display display, DisplayAccess da) throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        display.callSerially(new Runnable() { public void run() { latch.countDown(); } });
        if (!latch.await(5, TimeUnit.SECONDS)) throw new IllegalStateException("event thread stuck");
        da.serviceRepaints();
    }

    /** The id of the focused screen once it has loaded, or -1. */
    public static int screenId() {
        synchronized (TileMatchGame.lock) {
            FocusNode f = TileMatchGame.game.screen.focusNode;
            // Returns -1 while the focus is not a GameScreen or its level has not loaded.
            if (!(f instanceof GameScreen) || ((GameScreen) f).level == null) return -1;
            return ((GameScreen) f).screenId;
        }
    }

    /**
     * No lock is taken here, unlike screenId.
     */
    public static Board board() {
        return (Board) TileMatchGame.game.screen;
    }

    /** Waits until the screen with this id has focus and has ended its page flip and menu intro (it then takes keys). */
    public static void waitForScreen(int id) throws InterruptedException {
        // Polls every 30 ms for up to 20 s. The id and the readiness flags are checked in one
        // locked block, so they describe the same moment.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            synchronized (TileMatchGame.lock) {
                if (screenId() == id) {
                    GameScreen s = (GameScreen) board().focusNode;
                    if (!s.transitioning && !s.closing2 && !s.waitingForFinish && board().currentWidget != board()) return;
                }
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("screen " + id + " not ready; focus " + screenId());
            Thread.sleep(30);
        }
    }

    /** The last record of a record store (app.bin, n.bin, t.bin). */
    public static byte[] record(String name) throws Exception {
        // false means the store is not created, so a missing store throws. getNextRecordID() - 1
        // is the most recently added id; for example, after three records are added the next id is
        // 4 and record 3 is read.
        javax.microedition.rms.RecordStore store = RMS.openRecordStore(name, false);
        try {
            return store.getRecord(store.getNextRecordID() - 1);
        } finally {
            store.closeRecordStore();
        }
    }

    /** Copy of what was last painted on the device screen. */
    public static BufferedImage screen() {
        MutableImage img = DISPLAY.getDisplayImage();
        // null means nothing has been painted yet.
        if (img == null) return null;
        // Copies into a separate RGB image, so later paints leave the returned image unchanged.
        BufferedImage copy = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = copy.createGraphics();
        g.drawImage(((J2SEMutableImage) img).getImage(), 0, 0, null);
        g.dispose();
        return copy;
    }
}
