package unnamed;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts the program as a phone does, unnamed.WRAPPER with the project's JAD, in MicroEmulator
 * Headless inside the test's JVM; presses the phone's keys and reads what it shows.
 */
public final class Phone {
    public final MIDlet midlet;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** Starts the MIDlet; adServerUrl null leaves the Ad-Server-URL setting out of the JAD. */
    public static Phone start(String adServerUrl) throws IOException {
        return start(adServerUrl, null);
    }

    /**
     * As start(adServerUrl); with rmsHome the record stores are files under rmsHome (taken as
     * user.home, the same folder for the whole JVM), so they outlive the MIDlet as on a phone.
     * Otherwise each start has new, empty stores in memory.
     */
    public static Phone start(String adServerUrl, File rmsHome) throws IOException {
        File jad = File.createTempFile("app", ".jad");
        jad.deleteOnExit();
        try (FileWriter out = new FileWriter(jad)) {
            for (String line : Files.readAllLines(Paths.get("app.jad"), StandardCharsets.UTF_8)) {
                if (line.startsWith("Ad-Server-URL:")) {
                    if (adServerUrl == null) {
                        continue;
                    }
                    line = "Ad-Server-URL: " + adServerUrl;
                }
                out.write(line + "\n");
            }
        }
        String[] args = {"--appclassloader", "system", "unnamed.WRAPPER",
                "--propertiesjad", jad.getAbsolutePath()};
        if (rmsHome != null) {
            System.setProperty("user.home", rmsHome.getAbsolutePath());
            args = new String[] {"--rms", "file", args[0], args[1], args[2], args[3], args[4]};
        }
        Headless.main(args);
        return new Phone(MIDletBridge.getCurrentMIDlet());
    }

    public Displayable current() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrent();
    }

    /** The labels of the current screen's commands. */
    public List<String> commands() {
        List<String> labels = new ArrayList<String>();
        if (current() == null) {
            return labels;
        }
        try {
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            for (Object c : (Vector) m.invoke(current())) {
                labels.add(((Command) c).getLabel());
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        return labels;
    }

    /** SOFT1, SOFT2, SELECT, UP, DOWN, LEFT, RIGHT, 0..9, ASTERISK or POUND. */
    public void press(String name) {
        hold(name, 60);
    }

    /** Presses the key and releases it after ms. */
    public void hold(String name, long ms) {
        Device device = DeviceFactory.getDevice();
        J2SEInputMethod input = (J2SEInputMethod) device.getInputMethod();
        for (Iterator it = device.getButtons().iterator(); it.hasNext();) {
            J2SEButton button = (J2SEButton) it.next();
            if (button.getName().equals(name)) {
                char c = name.length() == 1 ? name.charAt(0) : 0;
                input.buttonPressed(button, c);
                sleep(ms);
                input.buttonReleased(button, c);
                sleep(60);
                return;
            }
        }
        throw new IllegalArgumentException(name);
    }

    public BufferedImage screen() {
        BufferedImage img = new BufferedImage(176, 220, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).paintDisplayable(g, 0, 0, 176, 220);
        g.dispose();
        return img;
    }

    /** True once the MIDlet has called notifyDestroyed. */
    public boolean destroyed() {
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    /** Waits up to ms for the condition; returns whether it came true. */
    public static boolean waitFor(long ms, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (Boolean.TRUE.equals(condition.call())) {
                return true;
            }
            sleep(50);
        }
        return Boolean.TRUE.equals(condition.call());
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
