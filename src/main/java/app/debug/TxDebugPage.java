/*
 * Scans for up to six MR units and lists each one with its signal strength and a share icon.
 * Clicking the icon asks the connected unit for that unit's location. Answers arrive on the TPA
 * and TP bus topics as "id|value" text. onMessage adds a line with the decoded team code, and for
 * TP a voltage, to each row whose name after six characters equals the id. Subscriptions are made
 * in the constructor and removed in onDestroy.
 */
package app.debug;

import events.EventBus;

import util.Format;

import app.devices.BluetoothScreen;
import app.flight.DialogBox;
import app.gps.BluetoothGpsModule;
import app.ui.Image;
import app.ui2.ClickListener;

import game.engine.GameEngine;

import java.util.Vector;

import ui.widget.Button3;
import ui.widget.Component;
import ui.widget.TreeNode;

public class TxDebugPage extends DialogBox implements EventBus.Listener {
    Button3 stopButton = new Button3(GameEngine.getString(124));
    Button3 blScanButton = new Button3("BL Scan");
    /**
     * Names already listed in the current scan, so repeated advertisements do not add a second
     * row. It is cleared at the start of each scan.
     */
    Vector<String> seenDevices= new Vector<String>();
    BluetoothGpsModule connection = null;
    boolean scanning = false;
    Image shareIcon;
    long scanStartTime = 0;
    boolean scanDone=false;

    public TxDebugPage(BluetoothGpsModule connection) {
        super("Tx Debug");
        Image icon=GameEngine.loadImage("/res/skin/share7.png");
        // The share icon is scaled once to six line spacings square and reused for every row.
        shareIcon= Format.scaleImage(icon, GameEngine.lineSpacing*6, GameEngine.lineSpacing*6);
        scanStartTime=0;
        scanDone=false;
        addOption(blScanButton);
        this.connection=connection;
        this.scrollable=false;
        this.fullScreen=false;
        EventBus.getInstance().subscribe("TPA", this);
        EventBus.getInstance().subscribe("TP", this);
    }

    @Override
    public void onDestroy() {
        EventBus.getInstance().unsubscribe("TPA", this);
        EventBus.getInstance().unsubscribe("TP", this);
        super.onDestroy();
    }

    @Override
    public void onMessage(String key, Object value) {
        if(key.equals("TPA")) {
            // For TPA values, the team is shown as the hex of its low 16 bits followed by its top
            // byte, so 0x05001234 shows "1234 5".
            String[] data= Format.split((String) value,'|');
            for(int i=0;i<getRowCount();i++) {
                TreeNode node=getRow(i);
                String name=(String)node.data;
                // Row names must be at least six characters long. The rest of the name is the id
                // matched against the message.
                name=name.substring(6);
                if(name.equals(data[0])) {
                    int team=Integer.parseInt(data[1]);
                    String teamStr=Integer.toHexString(team&0xFFFF)+" "+Integer.toHexString((team>>24)&0xFF);
                    node.insertItem(0,"name",0,0,(String)node.data+" "+teamStr,0,0,0,false,1,0,-GameEngine.lineSpacing*5);
                }
            }
        } else if(key.equals("TP")) {
            String[] data= Format.split((String) value,'|');
            for(int i=0;i<getRowCount();i++) {
                TreeNode node=getRow(i);
                String name=(String)node.data;
                name=name.substring(6);
                if(name.equals(data[0])) {
                    int team=Integer.parseInt(data[1]);
                    double voltage=0;
                    // Only positive values above 0xFFFF carry a voltage. The low 16 bits are
                    // hundredths of a volt and the high 16 bits are the team, so 0x00AB0190 shows
                    // "ab 4.0V". Smaller values show 0.0V.
                    if(team>0xFFFF) {
                        voltage=(team&0xFFFF)/100.0;
                        team=(team>>16)&0xFFFF;
                    }
                    String teamStr=Integer.toHexString(team&0xFFFF)+" "+voltage+"V";
                    node.insertItem(0,"name",0,0,(String)node.data+" "+teamStr,0,0,0,false,1,0,-GameEngine.lineSpacing*5);
                }
            }
        }
    }
    @Override
    public void onButton(Component b) {
        if(b==stopButton) {
            clearResults();
        }
        else if(b==blScanButton) {
            // Any running scan is stopped before a new one starts with an empty list.
            BluetoothScreen.stopScan();
            startScan();
        }
        else
            super.onButton(b);
    }
    void addDeviceItem(String name,int rssi) {
        TreeNode node=new TreeNode("",name);
        node.insertItem(0,"name",0,0,name+"("+rssi+")",0,0,0,false,1,0,-GameEngine.lineSpacing*5);
        int spacing=GameEngine.lineSpacing;
        node.addIconItem("share",0,2,shareIcon,5,false,spacing*8,spacing*6).setClickListener(new RequestSender(name));
        addNode(node);
    }
    void startScan() {
        setStatus("Scaning ... ");
        clearResults();
        scanStartTime = System.currentTimeMillis();
        scanDone = false;
        seenDevices.clear();
        BluetoothScreen.startScan(new BluetoothScreen.ScanFilter() {
            @Override
            public boolean matches(String name, String address, int rssi) {
                GameEngine.logWarning("BLE Scan " + name + " " + address + " " + rssi);
                if (isDestroyed())
                    return true;
                // An NB- device makes the filter return true and presses blScanButton after 500
                // ms, which starts a new scan.
                if(name!=null && name.startsWith("NB-")) {
                    GameEngine.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            onButton(blScanButton);
                        }
                    }, 500);
                    return true;
                } else if (name != null && (name.startsWith("MR60_")
                        ||name.startsWith("MR61_")
                        ||name.startsWith("MR62_")
                        ||name.startsWith("MR70_")
                    )) {
                    // Each unit name is listed once. The filter returns true when the sixth row is
                    // added and false otherwise.
                    if (!seenDevices.contains(name)) {
                        seenDevices.add(name);
                        addDeviceItem(name, rssi);
                        // Check number limit
                        if (getRowCount() >= 6) {
                            return true;
                        }
                    }
                    return false;
                }
                return false;
            }
        });
    }
    /**
     * Share-click handler bound to one listed name. The part after the first six characters must
     * parse as an int, and that number is sent through the page's connection as the location query
     * target.
     */
    class RequestSender implements ClickListener {
        String name;

        RequestSender(String name) {
            this.name = name;
        }
        @Override
        public boolean onClick(int sx,int ry) {
            String id=name.substring(6);
            connection.sendQueryLocation(Integer.parseInt(id));
            GameEngine.showMessage("Request is sending");
            return true;
        }
    }
}
