/*
 * Drives the whole MIDlet through login, camera choice and viewing, checking the requests
 * CameraServer records and the colours the ClientBuffer canvas paints. It covers login values read
 * back by a second MIDlet instance and images sent without Content-Length. It also covers the
 * FullScreen/Normal switch between 160x120 and 320x240, and the Back, Return and Exit commands
 * stopping requests. Finally, it checks that polling continues after 401 answers on port 80.
 */
package EvviDor.WebCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import org.junit.Test;
import org.microemu.MIDletBridge;
import stubs.CameraServer;

public class WebCameraMIDletTest extends EmulatorTestCase {

    @Test
    public void loginSavesValuesAndDoneFetchesTheChosenCamera() throws Exception {
        // Swaps in a server whose credentials have non-ASCII characters, so a 200 comes only if
        // login sends them as UTF-8 Basic authorization.
        camera.close();
        camera = camera(0, "jörg", "pässwörd");
        start(WebCameraMIDlet.class);
        assertEquals("WebCamera", showing("Login").getTitle());
        assertEquals("80", field(current(), "Port number:").getString());

        login(String.valueOf(camera.port()), "jörg", "pässwörd");
        assertEquals("Select Camera", showing("Done").getTitle());
        watch(2);

        awaitRequest(camera, "/video.cgi?video=2&size=160x120 200");
        ClientBuffer canvas = (ClientBuffer) showing("FullScreen/Normal");
        await("an image", () -> canvas.imageBuffer != null);
        assertEquals(160, canvas.imageBuffer.getWidth());
        assertEquals(120, canvas.imageBuffer.getHeight());
        // Camera 2's colour at the centre shows the image was decoded and drawn, not only fetched.
        awaitColour(canvas, canvas.getWidth() / 2, canvas.getHeight() / 2, 2);

        // A second MIDlet built in the same emulator must show these values, so the login must
        // have stored them outside the first instance.
        Displayable form = loginFormOfNewMIDlet();
        assertEquals("127.0.0.1", field(form, "IP Address:").getString());
        assertEquals(String.valueOf(camera.port()), field(form, "Port number:").getString());
        assertEquals("jörg", field(form, "UserID:").getString());
        assertEquals("pässwörd", field(form, "Password:").getString());
    }

    @Test
    public void anImageSentWithoutContentLengthIsDrawn() throws Exception {
        camera.contentLength = false;
        watchFromStart(WebCameraMIDlet.class, 6);
        ClientBuffer canvas = (ClientBuffer) showing("FullScreen/Normal");
        // The centre colour proves that an answer read until the connection closed still gives a
        // whole image.
        awaitColour(canvas, canvas.getWidth() / 2, canvas.getHeight() / 2, 6);
    }

    @Test
    public void fullScreenSwitchesToTheLargeImageOnTheWholeCanvasAndBack() throws Exception {
        watchFromStart(WebCameraMIDlet.class, 0);
        ClientBuffer canvas = (ClientBuffer) showing("FullScreen/Normal");

        press("FullScreen/Normal");
        awaitRequest(camera, "/video.cgi?video=0&size=320x240 200");
        // x 0 stays clear of the white number CameraServer draws near the right edge. Camera 0's
        // colour on the bottom row shows the large image covers the canvas to its edge.
        awaitColour(canvas, 0, canvas.getHeight() - 1, 0);

        // Cleared so the next await sees only requests made after switching back, not the 160x120
        // ones from before.
        camera.requests.clear();
        press("FullScreen/Normal");
        awaitRequest(camera, "/video.cgi?video=0&size=160x120 200");
    }

    @Test
    public void backStopsFetchingAndDoneResumesWithTheNewCamera() throws Exception {
        watchFromStart(WebCameraMIDlet.class, 0);
        ClientBuffer canvas = (ClientBuffer) showing("FullScreen/Normal");

        press("Back");
        assertEquals("Select Camera", showing("Done").getTitle());
        assertNoMoreRequests(camera);

        watch(5);
        awaitRequest(camera, "/video.cgi?video=5&size=160x120 200");
        // Done must resume on the very same canvas object rather than a new one.
        assertSame(canvas, showing("FullScreen/Normal"));
        press("Camera");
        // The Camera command reopens the selection form, which must still mark camera 5.
        assertEquals(5, ((ChoiceGroup) ((Form) showing("Done")).get(0)).getSelectedIndex());
    }

    @Test
    public void returnShowsTheLoginFormAndLoginResumesWithTheNewValues() throws Exception {
        // A second server on another free port with other credentials. It is closed in finally
        // because end closes only camera.
        CameraServer other = camera(0, "guest", "other");
        try {
            watchFromStart(WebCameraMIDlet.class, 1);
            ClientBuffer canvas = (ClientBuffer) showing("FullScreen/Normal");

            press("Return");
            assertEquals("WebCamera", showing("Login").getTitle());
            // The first server must get no further requests once Return is pressed.
            assertNoMoreRequests(camera);

            login(String.valueOf(other.port()), "guest", "other");
            watch(3);
            awaitRequest(other, "/video.cgi?video=3&size=160x120 200");
            assertSame(canvas, showing("FullScreen/Normal"));
        } finally {
            other.close();
        }
    }

    @Test
    public void exitOnTheVideoScreenStopsFetchingAndEndsTheMIDlet() throws Exception {
        watchFromStart(WebCameraMIDlet.class, 0);

        press("Exit");
        // Because the current MIDlet now differs, end skips pressing Exit.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        assertNoMoreRequests(camera);
    }

    @Test
    public void wrongPasswordAndEmptyPortKeepTheAppPollingPort80() throws Exception {
        // Binding port 80 needs that port free and may need elevated privileges on some systems.
        // The empty port field is expected to fall back to 80.
        CameraServer port80 = camera(80, "admin", "secret");
        try {
            start(WebCameraMIDlet.class);
            login("", "admin", "wrong");
            watch(1);
            // Two 401 lines for camera 1 show the app fetched again after a refused fetch instead
            // of stopping.
            await("two refused fetches", () -> port80.requests.stream()
                    .filter("/video.cgi?video=1&size=160x120 401"::equals).count() >= 2);
            // The MIDlet must still be running and still showing the ClientBuffer canvas.
            assertSame(midlet, MIDletBridge.getCurrentMIDlet());
            assertEquals(ClientBuffer.class, showing("FullScreen/Normal").getClass());
        } finally {
            port80.close();
        }
    }
}
