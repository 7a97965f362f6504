/*
 * Collects the camera server address, port and credentials on a login form, saves them in the
 * record store, offers sixteen cameras, then shows video on a ClientBuffer canvas. commandAction
 * drives the flow. Login shows the camera list and stores the fields. Done builds the video.cgi
 * URL and starts or updates the viewer through runclient. Back, Camera, FullScreen/Normal and
 * Return first pause fetching with StopVideo(true). One ClientBuffer is created and reused through
 * ChangeParameter, and a MyCanvas probe made at construction decides between ClientBuffer and
 * Client.
 */
package EvviDor.WebCamera;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class WebCameraMIDlet extends MIDlet implements CommandListener {

    /**
     * Names of record stores, one per setting, each holding its value as record 1.
     */
    static final String RMS_USERNAME = "userName";
    static final String RMS_PASSWORD = "passWord";
    static final String RMS_IPADDRESS = "ipAddress";
    static final String RMS_IPPORT = "ipPort";
    Thread drawThread = null;
    private Form cameraChoiceForm = null;
    private ChoiceGroup inputCameraSelector = null;
    /**
     * true requests 320x240 frames and selects ClientBuffer's stretched large mode, false requests
     * 160x120.
     */
    private boolean bViewSize = false;
    private int nScreenW = 0;
    private int nScreenH = 0;
    private boolean doubleBufferState = false;
    /**
     * Zero-based camera index sent in the URL's video parameter.
     */
    private int input_camera_index = 0;
    private static final int DEFAULT_PORT = 80;
    private static Display display;
    private Form LoginForm;
    private Form receiverForm = new Form("WebCamera");
    private boolean isPaused;
    private TextField ipField;
    private TextField portField;
    private TextField userField;
    private TextField passwordField;
    private String nameID = "";
    private String passWord = "";
    private String ipAddress = "";
    private String ipAddressSelect = "";
    private String szViewSize = "";
    private String ipPort = "80";
    private int port = DEFAULT_PORT;
    private Client client;
    private ClientBuffer clientBuffer = null;
    private MyCanvas mc;
    private Command CMD_EXIT = new Command("Exit", Command.EXIT, 1);
    private Command CMD_LOGIN = new Command("Login", Command.ITEM, 1);
    private Command CMD_CONFIG = new Command("Setting", Command.ITEM, 1);
    private Command CMD_BACK = new Command("Back", Command.ITEM, 1);
    private Command CMD_REFRESH = new Command("Refresh", Command.ITEM, 1);
    private Command CMD_QUALITY = new Command("Quality", Command.ITEM, 1);
    private Command CMD_CAMERA = new Command("Camera", Command.ITEM, 1);
    private Command CMD_CHANGESIZE = new Command("FullScreen/Normal", Command.ITEM, 1);
    private Command CMD_RETURN = new Command("Return", Command.ITEM, 1);
    private Command CMD_OK = new Command("Done", Command.EXIT, 1);

    /**
     * Probes the screen, loads saved settings and shows the login form; only the port gets a
     * default, 80, when nothing was saved.
     */
    public WebCameraMIDlet() {
        display = Display.getDisplay(this);
        doubleBufferState = checkDoubleBuffered();

        nameID = getRmsValue(RMS_USERNAME);
        if (nameID.length() == 0) {
            nameID = "";
        }
        passWord = getRmsValue(RMS_PASSWORD);
        if (passWord.length() == 0) {
            passWord = "";
        }
        ipAddress = getRmsValue(RMS_IPADDRESS);
        if (ipAddress.length() == 0) {
            ipAddress = "";
        }
        ipPort = getRmsValue(RMS_IPPORT);
        if (ipPort.length() == 0) {
            ipPort = "80";
        }

        InitialLoginForm();
    }

    public void mainconfig() {
        InitialLoginForm();
    }

    /**
     * A MyCanvas is created only to read its measurements and double-buffer state.
     */
    public boolean checkDoubleBuffered() {
        mc = new MyCanvas();
        nScreenW = mc.nScreenW;
        nScreenH = mc.nScreenH;
        return (mc.doubleBufferState);
    }

    /**
     * Builds a new login form on each call, prefilled with the last known values.
     */
    public void InitialLoginForm() {
        LoginForm = new Form("WebCamera");
        ipField = new TextField("IP Address:", ipAddress, 64, TextField.ANY);
        LoginForm.append(ipField);
        portField = new TextField("Port number:", ipPort, 6, TextField.NUMERIC);
        LoginForm.append(portField);
        userField = new TextField("UserID:", nameID, 20, TextField.ANY);
        LoginForm.append(userField);
        passwordField = new TextField("Password:", passWord, 20, TextField.PASSWORD);
        LoginForm.append(passwordField);
        LoginForm.addCommand(CMD_EXIT);
        LoginForm.addCommand(CMD_LOGIN);
        LoginForm.setCommandListener(this);
        display.setCurrent(LoginForm);
    }

    /**
     * Builds the camera list once and reuses it; with bFirst true it preselects the current camera
     * and shows the form, otherwise it only makes sure the form exists.
     */
    public void showChoiceScreen(boolean bFirst) {
        if (cameraChoiceForm == null) {
            cameraChoiceForm = new Form("Select Camera");
            inputCameraSelector = new ChoiceGroup("List", Choice.EXCLUSIVE);
            inputCameraSelector.append("Camera 1", null);
            inputCameraSelector.append("Camera 2", null);
            inputCameraSelector.append("Camera 3", null);
            inputCameraSelector.append("Camera 4", null);
            inputCameraSelector.append("Camera 5", null);
            inputCameraSelector.append("Camera 6", null);
            inputCameraSelector.append("Camera 7", null);
            inputCameraSelector.append("Camera 8", null);
            inputCameraSelector.append("Camera 9", null);
            inputCameraSelector.append("Camera 10", null);
            inputCameraSelector.append("Camera 11", null);
            inputCameraSelector.append("Camera 12", null);
            inputCameraSelector.append("Camera 13", null);
            inputCameraSelector.append("Camera 14", null);
            inputCameraSelector.append("Camera 15", null);
            inputCameraSelector.append("Camera 16", null);

            cameraChoiceForm.append(inputCameraSelector);
            cameraChoiceForm.addCommand(CMD_OK);
            cameraChoiceForm.addCommand(CMD_EXIT);
            cameraChoiceForm.setCommandListener(this);
        }
        if (bFirst == true) {
            inputCameraSelector.setSelectedIndex(input_camera_index, true);

            display.setCurrent(cameraChoiceForm);
        }
    }

    /**
     * Builds the same URL as runclient; on first creation the ClientBuffer is not started here,
     * and with bFirst true it is shown and run on drawThread.
     */
    public void showDisplayScreen(int newcamera_index, boolean newbViewSize, boolean bFirst) {
        
         this.input_camera_index = newcamera_index;
         this.bViewSize = newbViewSize;
            
            String szVideoSize = "";
            if (bViewSize == true) {
                szVideoSize = this.input_camera_index + "&size=" + 320 + "x" + 240;
            } else {
                szVideoSize = this.input_camera_index + "&size=" + 160 + "x" + 120;
            }        

                String szHttp = "http://";
                String add = ipAddress + ":" + String.valueOf(port) + "/video.cgi?video=" + szVideoSize;
               
                add = szHttp + add;
                if (doubleBufferState == true) {
                    if (clientBuffer == null) {
                       
                    clientBuffer = new ClientBuffer(this, add, port, nameID, passWord, input_camera_index, bViewSize);
                    clientBuffer.addCommand(CMD_BACK);
                    clientBuffer.addCommand(CMD_CAMERA);  
                    clientBuffer.addCommand(CMD_CHANGESIZE);
                    clientBuffer.addCommand(CMD_RETURN);
                    clientBuffer.addCommand(CMD_EXIT);
                    clientBuffer.setCommandListener(this);
                    }
                    if(bFirst == true){
                    display.setCurrent(clientBuffer);
                    drawThread = new Thread(clientBuffer);
                    drawThread.start();
                    }
                } else {
                    System.out.println("Dont use Double Buffer Method");
                    client = new Client(this, add, port, nameID, passWord, input_camera_index, bViewSize);
                    client.start();
                }
    }

    public boolean isPaused() {
        return isPaused;
    }

    public void startApp() {
        isPaused = false;
    }

    public void pauseApp() {
        isPaused = true;
    }

    public void destroyApp(boolean unconditional) {
        if (clientBuffer != null) {
            clientBuffer.Destroy();
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        // Forces a garbage collection before handling each command.
        System.gc();
        if (command == CMD_EXIT) {
            if (clientBuffer != null) {
                clientBuffer.StopVideo(true);
            }
            destroyApp(true);
            notifyDestroyed();
        } else if (command == CMD_LOGIN) {
            showChoiceScreen(true);
              // Each field is saved to its own record store before the in-memory copies are
              // updated.
              saveRmsValue(RMS_USERNAME, userField.getString());
              saveRmsValue(RMS_PASSWORD, passwordField.getString());
              saveRmsValue(RMS_IPADDRESS, ipField.getString());
              saveRmsValue(RMS_IPPORT, portField.getString());
              nameID = userField.getString();
              passWord = passwordField.getString();
              ipAddress = ipField.getString();
              ipPort = portField.getString();
              try {
                  // A NUMERIC field can still be empty, so a failed parse falls back to port 80.
                  port = Integer.parseInt(ipPort);
              } catch (NumberFormatException e) {
                  port = DEFAULT_PORT;
              }
        } else if (command == CMD_BACK) {
            if (clientBuffer != null) {
                clientBuffer.StopVideo(true);
            }
            showChoiceScreen(true);
        } else if (command == CMD_CAMERA) {
            if (clientBuffer != null) {
                clientBuffer.StopVideo(true);
            }
            showChoiceScreen(true);
        } else if (command == CMD_CONFIG) {
        } else if (command == CMD_CHANGESIZE) {
         if (clientBuffer != null) {
                clientBuffer.StopVideo(true);
            }
         // Toggles the frame size and restarts with the same camera; ChangeParameter blanks the
         // canvas because the size differs.
         if(bViewSize == true){
              bViewSize = false;
          }else{
              bViewSize = true;
          }
         runclient(this.input_camera_index,bViewSize);
        }else if (command == CMD_RETURN) {
            if (clientBuffer != null) {
                clientBuffer.StopVideo(true);
            }
            mainconfig();
        } else if (command == CMD_OK) {
            if (clientBuffer != null) {
                clientBuffer.StopVideo(true);
            }
            // The selected list position, 0 to 15, becomes the camera index.
            runclient(inputCameraSelector.getSelectedIndex(), bViewSize);
        } 
    }

    /**
     * Sets camera and size, builds the URL, then either creates and starts the single ClientBuffer
     * or updates the existing one with ChangeParameter, which also resumes fetching.
     */
    public void runclient(int newcamera_index, boolean newbViewSize) {
        
         this.input_camera_index = newcamera_index;
         this.bViewSize = newbViewSize;
        
            String szVideoSize = "";
            if (bViewSize == true) {
                szVideoSize = this.input_camera_index + "&size=" + 320 + "x" + 240;
            } else {
                szVideoSize = this.input_camera_index + "&size=" + 160 + "x" + 120;
            }

                String szHttp = "http://";
                String add = ipAddress + ":" + String.valueOf(port) + "/video.cgi?video=" + szVideoSize;
               
                add = szHttp + add;
                System.out.println(add);
                if (doubleBufferState == true) {
                    if (clientBuffer == null) {
                    System.out.println("Use Double Buffer Method");
                    clientBuffer = new ClientBuffer(this, add, port, nameID, passWord, input_camera_index, bViewSize);
                    // start() runs the canvas's run() on a new thread, which blanks the screen and
                    // starts its polling timer.
                    clientBuffer.start();
                    clientBuffer.addCommand(CMD_BACK);
                    clientBuffer.addCommand(CMD_CAMERA);  
                    clientBuffer.addCommand(CMD_CHANGESIZE);
                    clientBuffer.addCommand(CMD_RETURN);
                    clientBuffer.addCommand(CMD_EXIT);
                    clientBuffer.setCommandListener(this);
                    }else{
                    System.out.println("Change Parameter");
                    clientBuffer.ChangeParameter(add,port, nameID, passWord, input_camera_index, bViewSize);
                    }
                    
                    // The canvas becomes the current screen whether it was just created or reused.
                    display.setCurrent(clientBuffer);
                } else {
                    System.out.println("Dont use Double Buffer Method");
                    client = new Client(this, add, port, nameID, passWord, input_camera_index, bViewSize);
                    client.start();
                }
    }

    /**
     * Overwrites record 1 when the store has any record, otherwise adds the first record. Errors
     * are printed and otherwise ignored, so a failed save leaves the old value in place.
     */
    private void saveRmsValue(String sName, String sValue) {
        try {
            RecordStore rStore = RecordStore.openRecordStore(sName, true);
            // Encoded with the platform default charset, matching the String constructor used in
            // getRmsValue.
            byte[] bytes = sValue.getBytes();

            if (rStore.getNumRecords() > 0) {
                rStore.setRecord(1, bytes, 0, bytes.length);
            } else {
                rStore.addRecord(bytes, 0, bytes.length);
            }

            rStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns record 1 as a string, or an empty string when the store has no records or any error
     * occurs; the store is opened with create true, so reading creates an empty one if it is
     * missing.
     */
    private String getRmsValue(String sName) {
        String str = "";

        try {
            RecordStore rStore = RecordStore.openRecordStore(sName, true);

            if (rStore.getNumRecords() > 0) {
                str = rStore.getRecord(1) == null ? "" : new String(rStore.getRecord(1));
            }
            rStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return str;
    }
}
