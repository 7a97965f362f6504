/*
 * Polls a camera's HTTP image URL and paints each fetched frame on a full-screen canvas. run()
 * blanks the screen and starts a Timer whose task fires every 250 ms. The task skips a tick while
 * a fetch is in progress or until nDelayTime ms have passed since the last fetch. Otherwise
 * getImage downloads the whole response, decodes it into imageBuffer and calls render.
 * ChangeParameter swaps URL and credentials in place, so the running timer uses them on its next
 * fetch, and StopVideo pauses fetching without stopping the timer. The Graphics g is set only in
 * run(), so render and ChangeParameter's blanking need run() to have executed first.
 */
package EvviDor.WebCamera;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.game.GameCanvas;

class ClientBuffer extends GameCanvas implements Runnable {

    /**
     * Start time of the last fetch in ms; starting at 0 makes the first tick with bShowVideo true
     * fetch at once.
     */
    private long StartTime = 0;
    private long CurrentTime = 0;
    private long ProcessTime = 0;
    /**
     * Render mode read by render: the constructor and ChangeParameter set only 0 (frame drawn
     * unscaled and centred) or 2 (frame stretched to the canvas).
     */
    private int nMethod = 0;
    /**
     * Minimum ms between fetches; since the task ticks every 250 ms, a 1000 ms delay gives a fetch
     * on the first tick more than 1000 ms after the last one.
     */
    private int nDelayTime = 1500;
    private int input_camera_index = 0;
    private String BasicAuthString = "";
    private String locale = "en-US";
    private String ua = "Profile/MIDP-2.0 Configuration/CLDC-1.0";
    private boolean timersRunning = false;
    /**
     * Set by the timer task for the duration of its body; refresh clears it when it schedules a
     * new task.
     */
    private boolean bBusyProcess = false;
    private Timer timer = null;
    private MyTimerTask timerTaskOne = null;
    /**
     * Gates fetching only; the timer keeps ticking while this is false.
     */
    private boolean bShowVideo = false;
    private boolean bLargeMode = false;
    private WebCameraMIDlet parent;
    private Display display;
    private boolean stop;
    boolean boolInitialParam = false;
    private ImageItem imageItem = new ImageItem("Image ...", null, ImageItem.LAYOUT_CENTER, null);
    private Form receiverForm = new Form("WebCamera");
    private Command CMD_CONFIG = new Command("Setting", Command.ITEM, 1);
    private Command CMD_BACK = new Command("Back", Command.ITEM, 1);
    private Command CMD_REFRESH = new Command("Refresh", Command.ITEM, 1);
    private Command CMD_EXIT = new Command("Exit", Command.EXIT, 1);
    private String url;
    private int port;
    private String UserID;
    private String Password;
    private String webCameraAddress;
    /**
     * Last decoded frame; if a new download fails to decode, the previous frame stays here and is
     * rendered again.
     */
    Image imageBuffer = null;
    Image imageScaleBuffer = null;
    Graphics g = null;

    /**
     * Stores the connection parameters, reads user agent and locale, and picks the mode; no
     * fetching starts until run() calls refresh.
     */
    public ClientBuffer(WebCameraMIDlet parent, String url, final int port,
            final String UserID, final String Password,
            final int inputcamera_index, boolean bViewSize) {
        super(true);

        this.parent = parent;
        this.url = url;
        this.port = port;
        this.UserID = UserID;
        this.Password = Password;
        this.input_camera_index = inputcamera_index;
        display = Display.getDisplay(this.parent);
        ConnectionManager();
        // The timer task and refresh do nothing until this is true.
        boolInitialParam = true;
        if (bViewSize == true) {
            bLargeMode = true;
            nDelayTime = 1500;
            nMethod = 2;
        } else {
            bLargeMode = false;
            nDelayTime = 1000;
            nMethod = 0;
        }
        bShowVideo = true;
    }

    public void ChangeParameter(String url, final int port,
            final String UserID, final String Password,
            final int inputcamera_index, boolean bViewSize) {
        this.url = url;
        this.port = port;
        this.UserID = UserID;
        this.Password = Password;
        this.input_camera_index = inputcamera_index;
        // Blank the canvas when the mode changes, so remnants of a larger frame don't stay around
        // a smaller centred one.
        if (bViewSize != bLargeMode) {
            int w = this.getWidth();
            int h = this.getHeight();

            Image image = Image.createImage(w, h);
            Graphics g1 = image.getGraphics();
            g1.setColor(10, 10, 10);
            g1.fillRect(0, 0, w, h);
            g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
            flushGraphics();
        }

        // Same mode table as the constructor: large mode stretches with a 1500 ms delay, small
        // mode draws unscaled with 1000 ms; setting bShowVideo resumes fetching after a
        // StopVideo(true).
        if (bViewSize == true) {
            bLargeMode = true;
            nDelayTime = 1500;
            nMethod = 2;
        } else {
            bLargeMode = false;
            nDelayTime = 1000;
            nMethod = 0;
        }
        bShowVideo = true;
    }

    /**
     * true pauses fetching, false resumes it.
     */
    public void StopVideo(boolean bFlag) {
        if (bFlag) {
            bShowVideo = false;
        } else {
            bShowVideo = true;
        }
    }

    public void start() {
        (new Thread(this)).start();
    }

    /**
     * Nearest-neighbour scaling in two passes, columns then rows: each pass clips to a one-pixel
     * strip and offsets the source so the wanted source line lands in it. With source width 160
     * and reqWidth 320, column 10 draws at offset 10 - 10*160/320 = 5, so destination column 10
     * shows source column 5.
     */
    public Image resizeImage(Image sourceImage, int reqWidth, int reqHeight) {
        int x = 0;
        int y = 0;
        int sourceWidth = sourceImage.getWidth();
        int sourceHeight = sourceImage.getHeight();
        Image temporaryImage = Image.createImage(reqWidth, sourceHeight);
        Graphics gc = temporaryImage.getGraphics();

        for (x = 0; x < reqWidth; x++) {
            gc.setClip(x, 0, 1, sourceHeight);
            gc.drawImage(sourceImage, x - (x * sourceWidth / reqWidth), 0,
                    Graphics.LEFT | Graphics.TOP);
        }
        sourceImage = null;
        Image resizedImage = Image.createImage(reqWidth, reqHeight);
        gc = resizedImage.getGraphics();

        for (y = 0; y < reqHeight; y++) {
            gc.setClip(0, y, reqWidth, 1);
            gc.drawImage(temporaryImage, 0, y - (y * sourceHeight / reqHeight),
                    Graphics.LEFT | Graphics.TOP);
        }
        temporaryImage = null;

        return resizedImage;
    }

    public void render(Graphics g) {

        int cgw = this.getWidth();
        int cgh = this.getHeight();
        int w = imageBuffer.getWidth();
        int h = imageBuffer.getHeight();
        // Centre the frame, clamping to 0 when it is larger than the canvas so its top-left corner
        // stays visible; a 160x120 frame on a 240x320 canvas lands at (40, 100).
        int x = (cgw - w) / 2;
        int y = (cgh - h) / 2;

        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }

        switch (nMethod) {
            default:
                // The label shows the zero-based camera index plus one.
                g.drawImage(imageBuffer, x, y, Graphics.LEFT | Graphics.TOP);
                g.setColor(255, 0, 0);
                g.drawString("Camera " + (input_camera_index + 1), x, y,
                        Graphics.LEFT | Graphics.TOP);
                break;
            case 1:
                int imagewidth = cgw;
                int imageheight = -1;
                if (cgw > w) {
                    imageheight = (cgw * h) / w;
                } else if (cgw < w) {
                    imageheight = (h * w) / cgw;
                } else {
                    imageheight = h;
                }

                imageScaleBuffer = this.resizeImage(imageBuffer, imagewidth,
                        imageheight);
                g.drawImage(imageScaleBuffer, 0, 0,
                        Graphics.LEFT | Graphics.TOP);
                g.setColor(255, 0, 0);
                g.drawString("Camera " + (input_camera_index + 1), 0, 0,
                        Graphics.LEFT | Graphics.TOP);
                break;
            case 2:
                // Stretches to the exact canvas size, so the aspect ratio is not kept.
                Image cameraImage = this.resizeImage(imageBuffer, cgw, cgh);
                g.drawImage(cameraImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                g.setColor(255, 0, 0);
                g.drawString("Camera " + (input_camera_index + 1), 0, 0,
                        Graphics.LEFT | Graphics.TOP);
                cameraImage = null;
                break;
        }
        // GameCanvas drawing goes to an off-screen buffer; nothing appears until this flush.
        flushGraphics();
    }

    /**
     * Cancels any running task and timer, then schedules a fresh task every 250 ms starting at
     * once, and clears the busy flag so the new task can run.
     */
    private void refresh() {
        if (boolInitialParam == true) {
            if (timersRunning == true) {
                timerTaskOne.cancel();
                timerTaskOne = null;
                timer.cancel();
                timer = null;
                timer = new Timer();
                timerTaskOne = new MyTimerTask(this);
                timer.schedule(timerTaskOne, 0, 250);
                timersRunning = true;
                bBusyProcess = false;
            } else {
                timer = new Timer();
                timerTaskOne = new MyTimerTask(this);
                timer.schedule(timerTaskOne, 0, 250);
                timersRunning = true;
                bBusyProcess = false;
            }
        }
    }

    public void ConnectionManager() {
        String javaProfile = System.getProperty("microedition.profiles");
        String javaConfiguration = System.getProperty("microedition.configuration");
        // The User-Agent is built from the device's MIDP profile and configuration properties; the
        // locale falls back to en-US when the property is absent.
        ua = "Profile/" + javaProfile + " Configuration/" + javaConfiguration;
        locale = System.getProperty("microedition.locale");
        if (locale == null) {
            locale = "en-US";
        }
        System.out.println(ua);
        System.out.println(locale);
    }

    /**
     * Opens an HTTP GET with user agent, language and Basic credentials, reads the whole body into
     * memory, decodes it as an image and renders it.
     */
    private void getImage(String urlStr) throws IOException {
        HttpConnection connection = null;
        InputStream in = null;
        ByteArrayOutputStream output = null;

        try {
            connection = (HttpConnection) Connector.open(urlStr);
            connection.setRequestMethod(HttpConnection.GET);
            connection.setRequestProperty("User-Agent", ua);
            connection.setRequestProperty("Accept-Language", locale);
            connection.setRequestProperty("Content-Length", "0");
            String authString = BasicAuth.encode(UserID, Password);
            // The header value is "Basic " followed by BasicAuth.encode of the user ID and
            // password.
            connection.setRequestProperty("Authorization", "Basic " + authString);

        } catch (IOException e) {
            System.out.println("open Exception 1");
            throw e;
        } catch (Exception e) {
            System.out.println("open Exception 2");
        }

        try {
            in = connection.openInputStream();
        } catch (IOException e) {
            System.out.println("openDataInputStream Exception 1");
            connection.close();
            throw e;
        } catch (Exception e) {
            System.out.println("openDataInputStream Exception 2");
        }

        if (connection != null) {
            try {
                int i = 0;
                output = new ByteArrayOutputStream();
                // Reads one byte at a time until end of stream, so the whole body is buffered
                // before decoding.
                while ((i = in.read()) != -1) {
                    output.write(i);
                }
                byte[] data = output.toByteArray();
                // A decode failure is caught below and leaves imageBuffer holding the previous
                // frame.
                imageBuffer = Image.createImage(data, 0, data.length);
                data = null;
            } catch (IOException e) {
                System.out.println("Exception a");
            } catch (Exception e) {
                System.out.println("Exception b");
            } finally {
                // Closing and rendering happen whether or not the read or decode succeeded.
                if (connection != null) {
                    connection.close();
                }
                if (in != null) {
                    in.close();
                }
                if (output != null) {
                    output.close();
                }
                // Nothing is drawn before the first image.
                if (imageBuffer != null) {
                    render(g);
                }
            }
        }
    }

    /**
     * Runs on its own thread: obtains the canvas Graphics, paints a dark background and starts the
     * polling timer.
     */
    public void run() {
        g = getGraphics();

        int w = this.getWidth();
        int h = this.getHeight();

        Image image = Image.createImage(w, h);
        Graphics g1 = image.getGraphics();
        g1.setColor(10, 10, 10);
        g1.fillRect(0, 0, w, h);
        g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
        flushGraphics();

        System.out.println("clientBuffer run");

        refresh();
    }

    /**
     * Stops polling and drops the current frame.
     */
    public void Destroy() {
        killtimer();
        imageBuffer = null;
    }

    /**
     * Cancelling the Timer stops all further runs of its task; timersRunning false makes the next
     * refresh create a timer without cancelling anything.
     */
    public void killtimer() {
        if (timerTaskOne != null) {
            timerTaskOne = null;
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timersRunning = false;
    }

    /**
     * Timer task that holds its canvas and counts successful fetches to trigger periodic garbage
     * collection.
     */
    private static class MyTimerTask extends TimerTask {

        private final ClientBuffer owner;
        private int numFresh;

        public MyTimerTask(ClientBuffer clientBuffer) {
            owner = clientBuffer;
            numFresh = 0;
        }

        public void run() {
            if ((owner.bBusyProcess == false) && (owner.boolInitialParam == true)) {
                owner.bBusyProcess = true;
                try {
                    owner.CurrentTime = System.currentTimeMillis();
                    owner.ProcessTime = owner.CurrentTime - owner.StartTime;

                    // With nDelayTime 1000 and the last fetch starting at t, the ticks at t+250
                    // through t+1000 are skipped and the tick at t+1250 fetches.
                    if ((owner.ProcessTime > owner.nDelayTime) && (owner.bShowVideo == true)) {
                        owner.getImage(owner.url);
                        // StartTime takes the time taken before the download, so the delay is
                        // measured from the start of the previous fetch; if getImage throws, it is
                        // not updated and the next tick retries.
                        owner.StartTime = owner.CurrentTime;
                        numFresh++;
                        // Collects garbage after every sixth completed fetch.
                        if (numFresh > 5) {
                            System.gc();
                            numFresh = 0;
                        }
                    }
                } catch (ConnectionNotFoundException e) {
                    System.out.println("Exception 1");
                } catch (IOException e) {
                    System.out.println("Exception 2");
                } catch (Exception e) {
                    System.out.println("Exception 3");
                }
                // Cleared after any caught exception too, so the next tick can fetch again.
                owner.bBusyProcess = false;
            }
        }
    }
}
