import java.io.File;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.FileRecordStoreManager;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs a MIDlet headless in MicroEmulator 2.0.4 inside the test JVM, as a phone would.
 * start() does what org.microemu.app.Headless.main does (new Headless(), Common.initParams with
 * "--appclasspath DIR_OR_JAR --resizableDevice 240 320 MIDletClass", Common.initMIDlet): the game
 * is loaded and instrumented by MicroEmulator's MIDletClassLoader, so getClass() and
 * "".getClass().getResourceAsStream("/x") read the app classpath as on a phone. Its classes are
 * not the test's classes: reach them by name with get/set/call. Record stores are MicroEmulator's
 * own files, kept in rmsDir instead of ~/.microemulator/suite-NAME.
 */
public class Phone {
    public static final File TARGET_CLASSES = new File("target/classes");

    /**
     * This is volatile because it is written by any thread's uncaught handler and read by the test
     * thread.
     */
    private static volatile Throwable crash;

    private final String midletClass;
    private final File appClasspath;
    private final File rmsDir;
    private MIDlet midlet;
    private Displayable hidden;

    static {
        // The handler is installed once per JVM and covers every thread, the game's included.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash = e);   // reported by sync/waitFor
    }

    /** The real game from target/classes, with a fresh temporary record store folder. */
    public Phone() { this("RainbowStrikerEE", TARGET_CLASSES, tempDir()); }

    /** MIDlet midletClass from a classes folder or jar, record stores in rmsDir. */
    public Phone(String midletClass, File appClasspath, File rmsDir) {
        this.midletClass = midletClass;
        this.appClasspath = appClasspath;
        this.rmsDir = rmsDir;
    }

    public static File tempDir() { return unchecked(() -> Files.createTempDirectory("rms").toFile()); }

    /** Starts a fresh emulator and the MIDlet (startApp), and waits for its first events. */
    public Phone start() {
        // This is set before Headless is constructed, so AWT starts without a display.
        System.setProperty("java.awt.headless", "true");
        // Cleared so that a crash left over from an earlier test does not fail this one.
        crash = null;
        onDaemon(() -> {
            new Headless();
            Common common = (Common) MIDletBridge.getMicroEmulator();
            // Each Phone has its own suite folder, so tests share record stores only when restart
            // reuses rmsDir.
            common.setRecordStoreManager(new FileRecordStoreManager() {
                protected File getSuiteFolder() {
                    return rmsDir;
                }
            });
            List<String> args = new ArrayList<>(Arrays.asList("--appclasspath", appClasspath.getPath(),
                    "--resizableDevice", "240", "320", midletClass));
            common.initParams(args, new DeviceEntry("Default device", null,
                    "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            common.initMIDlet(true);
        });
        // The current MIDlet must be the requested class; otherwise none started, or another
        // MIDlet is current.
        midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null || !midlet.getClass().getName().equals(midletClass)) {
            throw new AssertionError("MIDlet " + midletClass + " did not start from " + appClasspath, crash);
        }
        // startApp has run at this point; sync lets the event thread handle what it queued.
        sync();
        return this;
    }

    /** Destroys the MIDlet as MicroEmulator does (Common.dispose), ends its threads; keeps rmsDir. */
    public void stop() {
        if (midlet == null) {
            return;
        }
        // Cleared first, so running() is false from here on and a second stop() returns at once.
        midlet = null;
        onDaemon(Common::dispose);
        ((Timer) get(DeviceFactory.getDevice().getInputMethod(), "keyReleasedDelayTimer")).cancel();
        // dispose() waits 5 s for MIDletThreads and then only interrupts them: end endless loops now
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof MIDletThread) {
                unchecked(() -> {
                    // Each game thread gets 300 ms to end by itself, then another 200 ms after an
                    // interrupt.
                    t.join(300);
                    t.interrupt();
                    t.join(200);
                    if (t.isAlive()) {
                        t.stop();   // works up to Java 19, throws from Java 20 on
                        t.join(1000);
                    }
                });
            }
        }
    }

    /** stop() then start() with the same record store folder: the game's second run. */
    public Phone restart() { stop(); return start(); }

    public File rmsDir() { return rmsDir; }
    public ClassLoader loader() { return midlet.getClass().getClassLoader(); }
    public MIDletAccess access() { return MIDletBridge.getMIDletAccess(midlet); }
    public Display display() { return displayAccess().getDisplay(); }
    public Displayable current() { return displayAccess().getCurrent(); }
    public Canvas canvas() { return (Canvas) current(); }
    public DisplayAccess displayAccess() { return access().getDisplayAccess(); }

    /** False once the MIDlet is destroyed, e.g. after it called notifyDestroyed() to exit. */
    public boolean running() { return midlet != null && MIDletBridge.getMIDletContext(midlet) != null; }

    /** Waits until the event thread has handled everything queued so far (keys, show/hide). */
    public void sync() {
        // twice, because Display.setCurrent queues the hideNotify event from inside its own event
        for (int i = 0; i < 2 && running() && displayAccess() != null; i++) {
            CountDownLatch done = new CountDownLatch(1);
            display().callSerially(done::countDown);
            // The wait also ends once the MIDlet is gone, since its event thread may never run the
            // callback.
            waitFor(() -> done.getCount() == 0 || !running(), 5000);
        }
    }

    /** Key down / up on the current Displayable, as MicroEmulator delivers keys (event thread). */
    public void keyDown(int keyCode) { displayAccess().keyPressed(keyCode); sync(); }
    public void keyUp(int keyCode) { displayAccess().keyReleased(keyCode); sync(); }

    /** Presses and releases a phone key: '0'..'9' 48..57, '*' 42, '#' 35, soft keys -6 -7. */
    public void press(int keyCode) {
        keyDown(keyCode);
        if (running()) {   // not when the key made the game exit
            keyUp(keyCode);
        }
    }

    /** The device's key code of a game action: UP -1, DOWN -2, LEFT -3, RIGHT -4, FIRE -5. */
    public int keyCode(int gameAction) { return DeviceFactory.getDevice().getInputMethod().getKeyCode(gameAction); }

    public void pressUp() { press(keyCode(Canvas.UP)); }
    public void pressDown() { press(keyCode(Canvas.DOWN)); }
    public void pressLeft() { press(keyCode(Canvas.LEFT)); }
    public void pressRight() { press(keyCode(Canvas.RIGHT)); }
    public void pressFire() { press(keyCode(Canvas.FIRE)); }
    public void pressLeftSoft() { press(-6); }
    public void pressRightSoft() { press(-7); }

    /** pauseApp() / startApp(), as MicroEmulator's window does when minimised / restored. */
    public void pause() { onDaemon(() -> access().pauseApp()); }
    /**
     * resume syncs so that the events startApp queued are handled before it returns; pause does
     * not.
     */
    public void resume() { onDaemon(() -> access().startApp()); sync(); }

    /** Sets another Displayable current, so the game's Canvas gets hideNotify. */
    public void hide() {
        // The current Displayable is kept so that show() can put the game's screen back.
        hidden = current();
        displayAccess().setCurrent(new Form("Incoming call"));
        sync();
    }

    /** Sets the hidden Displayable current again: showNotify. */
    public void show() { displayAccess().setCurrent(hidden); sync(); }

    /** Polls condition until true; fails after timeoutMs or as soon as the game has crashed. */
    public void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // A crash ends the wait at once, even if the condition would never be met.
        while (crash == null && !condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + timeoutMs + " ms");
            }
            // The condition is polled every 2 ms.
            LockSupport.parkNanos(2000000);
        }
        if (crash != null) {
            throw new AssertionError("the game crashed", crash);
        }
    }

    /** A field of any access: of target, or static when target is a class name or a Class. */
    public Object get(Object target, String field) {
        return unchecked(() -> field(target, field).get(self(target)));
    }

    public int getInt(Object target, String field) { return ((Number) get(target, field)).intValue(); }
    public int[] getInts(Object target, String field) { return (int[]) get(target, field); }
    public void set(Object target, String field, Object value) {
        unchecked(() -> field(target, field).set(self(target), value));
    }

    /** Calls the first method of any access whose parameters fit args; static for a class name. */
    public Object call(Object target, String method, Object... args) {
        for (Class<?> c = type(target); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Subclass methods are tried before superclass ones. Within a class, the first
                // fitting method in getDeclaredMethods order wins, and Java leaves that order
                // unspecified, so two overloads that both fit may be picked either way.
                if (m.getName().equals(method) && fits(m.getParameterTypes(), args)) {
                    m.setAccessible(true);
                    return unchecked(() -> m.invoke(self(target), args));
                }
            }
        }
        throw new AssertionError("no method " + method + Arrays.toString(args) + " in " + type(target));
    }

    /** The class of target; a class name gives the game's class, as the MIDlet class loader has it. */
    public Class<?> type(Object target) {
        // The class is loaded through the MIDlet's class loader and initialised, so its statics
        // are the running game's.
        return target instanceof String ? unchecked(() -> Class.forName((String) target, true, loader()))
                : target instanceof Class ? (Class<?>) target : target.getClass();
    }

    /**
     * A class name or Class means static access, with null as the receiver.
     */
    private static Object self(Object t) { return t instanceof String || t instanceof Class ? null : t; }

    private Field field(Object target, String name) {
        // A field of the class itself hides a field of the same name in its superclasses.
        for (Class<?> c = type(target); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new AssertionError("no field " + name + " in " + type(target));
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        boolean fits = types.length == args.length;
        for (int i = 0; fits && i < types.length; i++) {
            // Arguments arrive boxed, so primitive parameters are compared with their box type: an
            // Integer fits int.
            Class<?> t = MethodType.methodType(types[i]).wrap().returnType();
            // A null argument fits any reference parameter but never a primitive one.
            fits = args[i] == null ? !types[i].isPrimitive() : t.isInstance(args[i]);
        }
        return fits;
    }

    private interface Action { void run() throws Exception; }

    private static void unchecked(Action action) {
        unchecked(() -> {
            action.run();
            return null;
        });
    }

    /** Runs code; rethrows what the game threw as it is, checked exceptions wrapped. */
    private static <T> T unchecked(Callable<T> code) {
        try {
            return code.call();
        } catch (InvocationTargetException | ExecutionException e) {
            throw rethrow(e.getCause());
        } catch (Exception e) {
            throw rethrow(e);
        }
    }

    private static RuntimeException rethrow(Throwable e) {
        // Errors, assertion failures among them, pass through unwrapped.
        if (e instanceof Error) {
            throw (Error) e;
        }
        return e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
    }

    /** Runs a MIDlet call on a new daemon thread, so that threads the game starts there are daemons. */
    private static void onDaemon(Action action) {
        FutureTask<Object> task = new FutureTask<>(() -> unchecked(action), null);
        Thread t = new Thread(task, "phone");
        // Threads started from a daemon thread are daemons too, so a game thread left running does
        // not keep the JVM alive.
        t.setDaemon(true);
        t.start();
        // A MIDlet call that takes longer than 30 s fails with a TimeoutException wrapped in a
        // RuntimeException.
        unchecked(() -> task.get(30, TimeUnit.SECONDS));
    }
}
