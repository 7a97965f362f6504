/*
 * Base for the emulator tests. Each test gets a fresh CameraServer on a free loopback port with
 * user admin and password secret, and starts the MIDlet through MicroEmulator's headless launcher.
 * Tests then find screens and press commands by their labels, as a user would. The waiting helpers
 * poll a condition every 50 ms for up to 10 s, so checks on asynchronous screen changes and camera
 * requests neither race nor hang. After each test the MIDlet is exited if it is still current and
 * its screen offers Exit, and the server in camera is closed.
 */
package EvviDor.WebCamera;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.Callable;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import org.junit.After;
import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.DisplayableUI;
import stubs.CameraServer;

/** Starts the MIDlet in MicroEmulator, in-process, and uses it as a user does. */
abstract class EmulatorTestCase {

    /**
     * Tests that need other credentials or another port replace this, and end closes whichever
     * server it then holds.
     */
    CameraServer camera;
    /**
     * Set by start from the MIDlet that MicroEmulator made current.
     */
    WebCameraMIDlet midlet;

    @Before
    public void startCamera() throws Exception {
        camera = camera(0, "admin", "secret");
    }

    @After
    public void end() throws Exception {
        // Exit is pressed only while this test's MIDlet is still current and its screen offers
        // Exit. A test that already exited skips this step.
        if (MIDletBridge.getCurrentMIDlet() == midlet && command("Exit") != null) {
            press("Exit");
        }
        camera.close();
    }

    /**
     * Port 0 lets the system pick a free port, which is read back through port(). The server
     * thread starts before this returns, so requests are answered at once.
     */
    static CameraServer camera(int port, String user, String password) throws Exception {
        CameraServer server = new CameraServer(port, user, password);
        server.start();
        return server;
    }

    void start(Class<? extends WebCameraMIDlet> midletClass) {
        // Runs the emulator in this JVM and loads the MIDlet with the system class loader. The
        // cast below and reads of app fields such as ClientBuffer.imageBuffer then work on the
        // same classes as the tests.
        Headless.main(new String[] {"--appclassloader", "system", midletClass.getName()});
        midlet = (WebCameraMIDlet) MIDletBridge.getCurrentMIDlet();
    }

    Displayable current() {
        return display().getCurrent();
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /**
     * Looks only at the commands of the screen now shown and matches labels exactly. Gives null
     * when no screen is shown or no label matches.
     */
    private Command command(String label) {
        DisplayableUI screen = display().getCurrentUI();
        for (int i = 0; screen != null && i < screen.getCommandsUI().size(); i++) {
            Command command = ((CommandUI) screen.getCommandsUI().elementAt(i)).getCommand();
            if (command.getLabel().equals(label)) {
                return command;
            }
        }
        return null;
    }

    /** Waits until the screen shown offers the command, then returns that screen. */
    Displayable showing(String label) throws Exception {
        await("a screen with " + label, () -> command(label) != null);
        return current();
    }

    void press(String label) throws Exception {
        Displayable screen = showing(label);
        // Delivers the command through the emulator's display, for the same screen that showing
        // returned.
        display().commandAction(command(label), screen);
    }

    /**
     * Finds a form item by its exact label. A screen that is not a Form throws ClassCastException,
     * and a missing label throws AssertionError.
     */
    static TextField field(Displayable form, String label) {
        for (int i = 0; i < ((Form) form).size(); i++) {
            if (label.equals(((Form) form).get(i).getLabel())) {
                return (TextField) ((Form) form).get(i);
            }
        }
        throw new AssertionError("no field " + label);
    }

    void login(String port, String user, String password) throws Exception {
        // Each later lookup uses current(), so the Login form must stay shown while the fields are
        // filled. The address is always loopback, where CameraServer listens.
        field(showing("Login"), "IP Address:").setString("127.0.0.1");
        field(current(), "Port number:").setString(port);
        field(current(), "UserID:").setString(user);
        field(current(), "Password:").setString(password);
        press("Login");
    }

    /**
     * The first item of the Done screen must be a ChoiceGroup, and index camera is selected in it
     * before Done is pressed.
     */
    void watch(int camera) throws Exception {
        ((ChoiceGroup) ((Form) showing("Done")).get(0)).setSelectedIndex(camera, true);
        press("Done");
    }

    /** Starts the MIDlet, logs in to the camera and waits until the chosen camera's image comes. */
    void watchFromStart(Class<? extends WebCameraMIDlet> midletClass, int camera) throws Exception {
        start(midletClass);
        login(String.valueOf(this.camera.port()), "admin", "secret");
        watch(camera);
        // Waits for a 200 for the small image, so the caller knows a successful fetch happened
        // before it goes on.
        awaitRequest(this.camera, "/video.cgi?video=" + camera + "&size=160x120 200");
    }

    /** The login form of a WebCameraMIDlet constructed anew in the same emulator. */
    static Displayable loginFormOfNewMIDlet() throws Exception {
        // A one-element array carries the new MIDlet out of the lambda, which cannot assign to a
        // local variable.
        final MIDlet[] again = new MIDlet[1];
        // Joining the thread ensures the constructor has finished before its display is read.
        Thread thread = new Thread(() -> again[0] = new WebCameraMIDlet());
        thread.start();
        thread.join();
        DisplayAccess display = MIDletBridge.getMIDletAccess(again[0]).getDisplayAccess();
        await("the new login form", () -> display.getCurrent() != null);
        return display.getCurrent();
    }

    /** The colour that the canvas paints at x, y. */
    static int paintedColour(GameCanvas canvas, int x, int y) {
        // Paints into an off-screen image of the canvas size, so the colour read back is what
        // paint draws at this moment.
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masks off the alpha byte, so the value compares with Color.getRGB masked the same way in
        // awaitColour.
        return rgb[0] & 0xFFFFFF;
    }

    static void awaitColour(GameCanvas canvas, int x, int y, int camera) throws Exception {
        // The colour CameraServer fills camera N's images with.
        int expected = CameraServer.colour(camera).getRGB() & 0xFFFFFF;
        await("camera " + camera + "'s colour at " + x + "," + y,
                () -> paintedColour(canvas, x, y) == expected);
    }

    static void await(String what, Callable<Boolean> condition) throws Exception {
        // The condition is checked before every 50 ms sleep, so a condition that is already true
        // returns without sleeping. Once the 10 s deadline passes, the next false check fails with
        // the given description.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    static void awaitRequest(CameraServer server, String request) throws Exception {
        // Matches the whole "PATH STATUS" line exactly, so a 401, another size or another camera
        // does not count.
        await(request, () -> server.requests.contains(request));
    }

    /** Asserts that no request reaches the camera for a while. */
    static void assertNoMoreRequests(CameraServer server) throws Exception {
        // The first 500 ms lets a fetch already in flight finish before counting. Any request in
        // the next 2.5 s fails the test, and the failure lists the new lines.
        Thread.sleep(500);
        int seen = server.requests.size();
        Thread.sleep(2500);
        assertTrue("fetched " + server.requests.subList(seen, server.requests.size()),
                server.requests.size() == seen);
    }
}
