/*
 * Shows a form that displays images fetched over HTTP from the camera URL, and keeps them coming
 * with two timers. The constructor fills in the request headers and shows the form, and start
 * hands run to a new thread, which schedules a fetch task every 250 ms and a watchdog every 5 s.
 * The fetch task sets check_iamlive after each fetch that does not throw, and the watchdog counts
 * it down and calls refresh to restart fetching once it reaches 0. The Back, Setting and Exit
 * commands clear boolInitialParam and call killtimer before handing control to the parent.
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
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;


public class Client implements Runnable, CommandListener {

    private int input_camera_index =0;
    private String BasicAuthString = "";
    private String locale = "en-US";
    /**
     * Default value only: ConnectionManager replaces it from system properties in the constructor,
     * before any request is made.
     */
    private String ua = "Profile/MIDP-2.0 Configuration/CLDC-1.0";
    /**
     * True while the fetch timer is scheduled; refresh uses it to decide whether an old timer must
     * be cancelled first, and killtimer clears it.
     */
    private boolean timersRunning = false;
    /**
     * Set by MyTimerTask for the length of one fetch, so ticks that come during a slow request are
     * skipped instead of starting a second one.
     */
    private boolean bBusyProcess = false;

    private Timer timer = null;
    private Timer timerCheck = null;
    private MyTimerTask    timerTaskOne   = null;
    private MyTimerTaskCheck    timerTaskCheck   = null;
    /**
     * Watchdog counter: run starts it at 2, each fetch that does not throw sets it to 1, and each
     * watchdog tick lowers it by one.
     */
    private int check_iamlive = 0;
    // main midlet
    private WebCameraMIDlet parent;
    // display
    private Display display;
    private boolean stop;
    /**
     * Gate for fetching: refresh and MyTimerTask do nothing while it is false. It is set at the
     * end of the constructor and cleared by Back, Setting and Exit.
     */
    boolean boolInitialParam = false;

    private Alert alStaus;

    private static final int ALERT_DISPLAY_TIME = 3000;


    private StringItem waitingItem = new StringItem("Waiting for connection","");
    private ImageItem imageItem = new ImageItem("Image ...",null,ImageItem.LAYOUT_CENTER,null);

    private Form receiverForm = new Form("WebCamera");
    private Command CMD_CONFIG          = new Command("Setting",Command.ITEM,1);
    private Command CMD_BACK          = new Command("Back",Command.ITEM,1);
    private Command CMD_REFRESH          = new Command("Refresh",Command.ITEM,1);
    private Command CMD_EXIT        = new Command("Exit",Command.EXIT,1);
    private String    url;
    private int    port;
    private String UserID;
    private String Password;
    private String webCameraAddress;
    /**
     * Last decoded image. A failed fetch leaves it unchanged, so the form keeps showing the
     * previous picture.
     */
    Image imageBuffer = null;

    public Client(WebCameraMIDlet parent, String url, int port,
                String userID, String password, int input_camera_index,boolean bViewSize) {
        this.parent = parent;
        this.url = url;
        this.port = port;
        this.UserID  = userID;
        this.Password  = password;

        this.input_camera_index =  input_camera_index;
        // The display must be fetched before InitialReceiverForm, which makes the form current.
        display = Display.getDisplay(this.parent);
        ConnectionManager();
        InitialReceiverForm();

        // Set last, so fetching is allowed only once the headers and form are ready.
        boolInitialParam =true;
    }

    public void InitialReceiverForm() {

        waitingItem.setLayout(StringItem.LAYOUT_CENTER);
        receiverForm.append(waitingItem);
        receiverForm.addCommand(CMD_BACK);
        receiverForm.addCommand(CMD_REFRESH);
        receiverForm.addCommand(CMD_CONFIG);
        receiverForm.addCommand(CMD_EXIT);
        receiverForm.setCommandListener(this);
        display.setCurrent(receiverForm);
    }

    public void start() {
        (new Thread(this)).start();
    }

    public void paint(Graphics g) {
        // do nothing
    }

    /**
     * Replaces item 0, which is the waiting text at first, with a new ImageItem for imageBuffer,
     * so the form always holds a single image slot. With false the form is left as it is.
     */
    public void showImage(boolean haveimage) {

        if(haveimage){
            ImageItem imageItem = new ImageItem(null,imageBuffer, ImageItem.LAYOUT_DEFAULT,null);
        
            if (receiverForm.size()!=0) {
                receiverForm.set(0,imageItem);
            }
            else {
                receiverForm.append(imageItem);
            }
        }
    }

    private void check() {
        timerCheck = new Timer();
        timerTaskCheck = new MyTimerTaskCheck(this);
        // The watchdog runs at once and then every 5000 ms on its own timer thread.
        timerCheck.schedule(timerTaskCheck, 0, 5000);
    }
    
     /**
      * Restarts fetching: cancels any running fetch timer, then schedules a new MyTimerTask to run
      * at once and then every 250 ms. bBusyProcess is cleared so the new task is not held back by
      * a flag left set by the cancelled one.
      */
     private void refresh() {
         System.out.println("refresh");
           // Does nothing once Back, Setting or Exit have cleared the flag, so a late watchdog
           // tick cannot restart fetching.
           if (boolInitialParam == true) {
                if (timersRunning == true){
                    // A cancelled Timer or TimerTask cannot be scheduled again, so both are
                    // created anew below.
                    timerTaskOne.cancel();timerTaskOne = null;
                    timer.cancel(); timer = null;

                    timer = new Timer();
                    timerTaskOne = new MyTimerTask(this);
                    timer.schedule(timerTaskOne, 0, 250);
                    timersRunning = true;
                    bBusyProcess  = false;
                } else {
                    timer = new Timer();
                    timerTaskOne = new MyTimerTask(this);
                    timer.schedule(timerTaskOne, 0, 250);
                    timersRunning = true;
                    bBusyProcess  = false;
                }
             }
              
     }
    /**
     * Displays a alert window.
     * @param sticky If set to <b>true</b>, the alert will not disappear by
     * its own. Use "Dismiss" button to force it out. If set to <b>false</b>
     * the alert will disappear automatically
     */
    public void showAlert(String message, boolean sticky, Displayable back) {
        alStaus = new Alert("Status",message,null,AlertType.INFO);

        if(sticky)
            alStaus.setTimeout(Alert.FOREVER);
        else
            alStaus.setTimeout(ALERT_DISPLAY_TIME);

        // Once the alert times out or is dismissed, the display returns to back.
        display.setCurrent(alStaus,back);
    }

       /**
        * Builds the User-Agent from the device's profile and configuration properties and reads
        * the locale, falling back to en-US when that property is absent. Both values go into the
        * headers of every request.
        */
       public void ConnectionManager(){
          ua = "Profile/" + System.getProperty("microedition.profiles") +
               " Configuration/" +
               System.getProperty("microedition.configuration");
               locale = System.getProperty("microedition.locale");
               if(locale==null){locale="en-US";}
               System.out.println(ua);
               System.out.println(locale);
    }


    /**
     * Sends a GET with the Basic credentials, reads the whole body into memory, decodes it into
     * imageBuffer and updates the form. Only failures while opening the connection or its input
     * stream reach the caller as IOException; read and decode failures are printed and leave
     * imageBuffer as it was.
     */
    private void getImage(String url) throws IOException {
        HttpConnection c = null;
        InputStream is = null;
        ByteArrayOutputStream bis = null;

        try {
        c = (HttpConnection)Connector.open(url);
        c.setRequestMethod(HttpConnection.GET);
        c.setRequestProperty("User-Agent", ua);
        c.setRequestProperty("Accept-Language", locale);
        c.setRequestProperty("Content-Length", "0");
        String authString = BasicAuth.encode(UserID, Password);
        c.setRequestProperty("Authorization", "Basic "+authString);

        } catch (IOException ioe) {
            System.out.println("open Exception 1");
            throw ioe;
        } catch (Exception e) {
            System.out.println("open Exception 2");
        }
        try {
            is = c.openInputStream();
        } catch (IOException ioe) {
            System.out.println("openDataInputStream Exception 1");
            // The connection is closed here because the caller never receives it.
            c.close();
            throw ioe;
        } catch (Exception e) {
            System.out.println("openDataInputStream Exception 2");
        }

        if (c != null) {
            try {
                // The body is read to its end, whether or not the server reports a length.
                int ch;
                bis = new ByteArrayOutputStream();

                // Reads one byte per call and stops only at end of stream.
                while ((ch = is.read()) != -1) {
                    bis.write(ch);
                }
                byte imageData[] = bis.toByteArray();
                // A body that is not a decodable image throws here and is caught below, so the
                // previous image is kept.
                imageBuffer = Image.createImage(imageData, 0, imageData.length);
            } catch (IOException ioe) {
                System.out.println("Exception a");
            } catch (Exception e) {
                System.out.println("Exception b");
            } finally {
                // Clean up
                if (c != null)  { c.close();   }
                if (is != null) { is.close();  }
                if (bis != null) { bis.close(); }
                // The current image is shown even when this fetch failed, as long as an earlier
                // one succeeded.
                if (imageBuffer == null){
                  showImage(false);
                } else {
                     showImage(true);
                }
            }
        }
    }

    /**
     * Runs on the thread made by start and returns at once, leaving the work to the timers. The
     * starting value of 2 gives the first fetches two watchdog ticks before a restart.
     */
    public void run() {
        System.out.println("client run");
        check_iamlive = 2;
       refresh();
       check();
    }
    /**
     * Refresh, Back and Setting are ignored while the parent reports it is paused. Exit, or
     * dismissing the alert, stops the timers and ends the MIDlet in any state.
     */
    public void commandAction(Command c, Displayable d) {
        if (c==CMD_REFRESH) {
            if(!parent.isPaused()){
                refresh();
            }
        }
        if (c==CMD_BACK) {
            if(!parent.isPaused()){
                // Cleared before killtimer, so a fetch or watchdog tick that is still running
                // finds fetching disabled.
                boolInitialParam = false;
                killtimer();
                parent.showChoiceScreen(true);
            }
        }
        if (c==CMD_CONFIG) {
            if(!parent.isPaused()){
                boolInitialParam = false;
                killtimer();
                parent.mainconfig();
            }
        }
        if (c==Alert.DISMISS_COMMAND || c==CMD_EXIT) {
            boolInitialParam = false;
            killtimer();
            parent.notifyDestroyed();
            parent.destroyApp(true);
            System.out.println("stop");
        }
    }
    
    /**
     * Cancels both tasks and both timers, with null checks because a command can arrive before run
     * has created them. timerCheck is cancelled but not cleared, so only a new call to check can
     * start the watchdog again.
     */
    public void killtimer()
    {
        if (timerTaskCheck != null) {
                timerTaskCheck.cancel();
        }
        timerTaskCheck = null;
        if (timerCheck != null) {
                timerCheck.cancel();
        }
        if (timerTaskOne != null) {
                timerTaskOne.cancel();
        }
        timerTaskOne = null;

        if (timer != null) {
                timer.cancel();
        }
        timer = null;
        timersRunning = false;
    }

    /**
     * Timer task that fetches a new camera image on each run.
     */
    private static class MyTimerTask  extends TimerTask {

        private  int num;
        private final Client client;

        /**
         * The timer task constructor.
         * @param client The client
         */
        public MyTimerTask(Client client) {
            this.client = client;
        }

        /**
         * This method is called automatically each time when the timeout expires.
         */
        public void run() {
            // Skips the tick while an earlier fetch is still in progress, so a slow request
            // swallows ticks instead of piling them up.
            if (!client.bBusyProcess && client.boolInitialParam) {
                client.bBusyProcess = true;
                try {
                    client.getImage(client.url);
               
                    num ++;
                    if(num > 1000 || num < 0){num = 0;}
                    // Tells the watchdog that a fetch completed; it is reached only when getImage
                    // did not throw.
                    client.check_iamlive = 1;
                } catch (ConnectionNotFoundException e) {
                    System.out.println("Exception 1");
                } catch (IOException te) {
                    System.out.println("Exception 2");

                } catch (Exception e3) {
                    System.out.println("Exception 3");
                    
                }
                // Cleared after failed attempts as well, so the next tick can try again.
                client.bBusyProcess = false;
            }
        }
    }

    /**
     * Timer task that restarts image fetching when no image has arrived recently.
     */
    private static class MyTimerTaskCheck  extends TimerTask {

        private  int checknum;
        private final Client client;

        /**
         * The timer task constructor.
         * @param client The client
         */
        public MyTimerTaskCheck(Client client) {
            this.client = client;

        }

        /**
         * This method is called automatically each time when the timeout expires.
         */
        public void run() {
            checknum ++;
            if(checknum > 1000 || checknum < 0){checknum = 0;}
            // A refresh happens when the value is 0 or below, which means no image arrived
            // during the last check period.
            if(client.check_iamlive <= 0){
                // Trace with no successful fetch: the ticks at 0 s and 5 s lower the counter from
                // 2 to 1 and then to 0, and the tick at 10 s finds 0 and refreshes. A success sets
                // it back to 1, which puts off the refresh until the second tick after it.
                client.refresh();
            }

            // Lowered even after a refresh, so while fetches keep failing the value goes negative
            // and every later tick refreshes again.
            client.check_iamlive --;
        }
    }

}
