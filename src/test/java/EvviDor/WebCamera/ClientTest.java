/*
 * Runs the MIDlet on a phone whose canvas reports no double buffering, so the image is expected on
 * a Form viewer. Checks that the viewer's Back and Setting commands stop all camera requests. Also
 * checks that a fetch left unanswered is restarted until a working camera answers with a 200.
 */
package EvviDor.WebCamera;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import org.junit.Test;

/** The form viewer, which phones without a double-buffered Canvas use. */
public class ClientTest extends EmulatorTestCase {

    /** A phone whose Canvas is not double-buffered. */
    public static class SingleBufferedMIDlet extends WebCameraMIDlet {
        public boolean checkDoubleBuffered() {
            return false;
        }
    }

    @Test
    public void formViewerShowsTheImageAndBackStopsFetching() throws Exception {
        // With no Content-Length the PNG ends only when the server closes the connection, so the
        // viewer must read to end of stream before the image can appear.
        camera.contentLength = false;
        watchFromStart(SingleBufferedMIDlet.class, 4);
        Form viewer = (Form) showing("Refresh");
        await("the image on the form", () -> viewer.get(0) instanceof ImageItem);
        // 160 is the width of the normal-size image this viewer requests, 160x120.
        assertEquals(160, ((ImageItem) viewer.get(0)).getImage().getWidth());

        press("Back");
        assertEquals("Select Camera", showing("Done").getTitle());
        assertNoMoreRequests(camera);
    }

    @Test
    public void settingOnTheFormViewerStopsFetchingAndShowsTheLoginForm() throws Exception {
        watchFromStart(SingleBufferedMIDlet.class, 0);

        press("Setting");
        assertEquals("WebCamera", showing("Login").getTitle());
        assertNoMoreRequests(camera);
    }

    @Test
    public void checkRestartsPollingInEachPeriodThatBringsNoImage() throws Exception {
        camera.close();
        // Accepts connections but never answers, so each fetch hangs. The 15 s accept timeout
        // makes the test fail instead of waiting forever if a connection never comes.
        ServerSocket stalled = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        stalled.setSoTimeout(15000);
        start(SingleBufferedMIDlet.class);
        login(String.valueOf(stalled.getLocalPort()), "admin", "secret");
        watch(0);
        // The first fetch and the check's first restart, about 10 s later, get no answer.
        Socket first = stalled.accept();
        Socket second = stalled.accept();
        stalled.close();

        // Listens again on the stalled port, so the next restart reaches a working camera. A 200
        // proves polling continued after two unanswered fetches.
        camera = camera(stalled.getLocalPort(), "admin", "secret");
        awaitRequest(camera, "/video.cgi?video=0&size=160x120 200");
        // The hung connections stay open until the 200 arrives, so neither of them ever gets an
        // answer.
        first.close();
        second.close();
    }
}
