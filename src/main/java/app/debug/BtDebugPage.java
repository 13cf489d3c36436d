/*
 * Shows a debug dialog that logs Bluetooth traffic for one MR unit, sends it test commands, and
 * can scan for and connect a serial printer. The constructor subscribes to the bus topics, and
 * onDestroy removes them and closes the printer link. Incoming bus messages append log lines. When
 * the unit disconnects, they drop it and start a new BLE scan. The two scan filters run as
 * callbacks and share the scanFinished and printerScanFinished flags with onButton. onButton ends
 * a scan only by setting its flag, which makes the next filter callback return true.
 */
package app.debug;

import events.EventBus;

import app.devices.BluetoothScreen;
import app.flight.DialogBox;
import app.gps.BluetoothGpsModule;
import app.gps.SerialLink;

import game.engine.GameEngine;

import ui.widget.Button3;
import ui.widget.Component;

public class BtDebugPage extends DialogBox implements EventBus.Listener {
    Button3 connectPrinterButton = new Button3("Connect Printer");
    Button3 scanStopButton = new Button3(GameEngine.getString(124));
    Button3 stopLogButton = new Button3("Stop Log");
    Button3 rxOnButton = new Button3("Rx on");
    Button3 rxOffButton = new Button3("Rx off");
    Button3 txOnButton = new Button3("Tx on");
    Button3 txOffButton = new Button3("Tx off");
    Button3 blScanButton = new Button3("BL Scan");
    Button3 printButton = new Button3("print");
    /**
     * The unit under test. It is null while none is connected, which blocks the unit command
     * buttons in onButton, and the BLE scan filter replaces it when it finds a matching unit.
     */
    BluetoothGpsModule btConnection = null;
    SerialLink printerConnection = null;
    /**
     * Toggled by stopLogButton. While it is true, incoming BT_DEBUG lines are not added to the log
     * at all.
     */
    boolean logPaused = false;
    long bleScanStart = 0;
    /**
     * True when no BLE scan is wanted. startBleScan clears it and the filter sets it again once it
     * has acted. onButton also sets it to end a scan, after which the filter answers true without
     * acting.
     */
    boolean scanFinished = true;
    long printerScanStart = 0;
    /**
     * Plays the same role as scanFinished for the printer scan. startPrinterScan refuses to start
     * while it is false.
     */
    boolean printerScanFinished = true;
    public BtDebugPage(BluetoothGpsModule connection) {
        super("BT Debug");
        addButton(scanStopButton);
        scanStopButton.setListener(this);
        addButton(stopLogButton);
        stopLogButton.setListener(this);
        addButton(rxOnButton);
        rxOnButton.setListener(this);
        addButton(rxOffButton);
        rxOffButton.setListener(this);
        addButton(txOnButton);
        txOnButton.setListener(this);
        addButton(txOffButton);
        txOffButton.setListener(this);
        addButton(blScanButton);
        blScanButton.setListener(this);
        addButton(connectPrinterButton);
        connectPrinterButton.setListener(this);
        addOption(printButton);
        btConnection=connection;
        EventBus.getInstance().subscribe("BT_DEBUG", this);
        // Subscribing under the unit's key lets its disconnect message reach onMessage. The
        // connection passed in must not be null, since getKey is called on it here.
        EventBus.getInstance().subscribe(btConnection.getKey(),this);
        EventBus.getInstance().subscribe("BTP",this);
    }
    @Override
    public void onDestroy() {
        EventBus.getInstance().unsubscribe("BT_DEBUG", this);
        if(btConnection!=null)
            EventBus.getInstance().unsubscribe(btConnection.getKey(),this);
        EventBus.getInstance().unsubscribe("BTP",this);
        // The printer link is owned by this page and is closed here. The unit connection is not
        // closed in this method.
        if(printerConnection!=null) {
            printerConnection.close();
            printerConnection = null;
        }
        super.onDestroy();
    }

    @Override
    public void onMessage(String key, Object value) {
        if(key.equals("BT_DEBUG")) {
            if(!logPaused) {
                // BT_DEBUG values must be strings of at least seven characters, because the first
                // seven are cut off before the line is shown.
                String msg=((String) value).substring(7);
                addLine(msg,null);
                refreshDisplay();
            }
        } else if(value.equals("disconnected")) {
            if(btConnection!=null && key.equals(btConnection.address)) {
                // The page unsubscribes from the dropped unit before closing it, then removes the
                // device from the GPS manager and starts a fresh scan for another unit.
                EventBus.getInstance().unsubscribe(btConnection.getKey(), this);
                clearResults();
                btConnection.close();
                GameEngine.getGpsManager().removeDevice(btConnection.address);
                btConnection = null;
                startBleScan();
            } else if(printerConnection!=null && key.equals(printerConnection.address)) {
                addLine("Printer is disconnected ",null);
            }
        } else if(key.equals("BTP")) {
            String msg=(String)value;
            addLine(msg,null);
        }
    }
    @Override
    public void onButton(Component b) {
        // the unit commands need a unit
        if(btConnection==null && (b==printButton||b==rxOnButton||b==rxOffButton||b==txOnButton||b==txOffButton)) {
            GameEngine.showMessage("No MR is connected");
            return;
        }
        if(b==scanStopButton) {
            clearResults();
        } else if(b==connectPrinterButton) {
            // This button is a three-way toggle. A running BLE scan is ended. Otherwise, with no
            // printer scan running, any scan is stopped and a printer scan starts. Otherwise the
            // running printer scan is ended.
            if(!scanFinished) {
                scanFinished=true;
                GameEngine.showMessage("MR ScanLe Close");
                return;
            }
            else if(printerScanFinished){
                BluetoothScreen.stopScan();
                startPrinterScan();
                return;
            }
            printerScanFinished=true;
            GameEngine.showMessage("Printer ScanLe Close");
        }else if(b==printButton) {
            if (printerConnection != null) {
                // The text sent to the printer is the unit's name minus its first six characters,
                // so that name must be at least six characters long.
                printerConnection.send(btConnection.name.substring(6));
            }else {
                GameEngine.showMessage("No Printer is finded");
            }
        } else if(b==stopLogButton) {
            logPaused=!logPaused;
        } else if(b==rxOnButton) {
            btConnection.sendNcfg("RFD,1",false);
        } else if(b==rxOffButton) {
            btConnection.sendNcfg("RFD,-2147483647",false);
        } else if(b==txOnButton) {
            btConnection.sendNcfg("RFD,2",false);
        } else if(b==txOffButton) {
            btConnection.sendNcfg("RFD,-2147483646",false);
        } else if(b==blScanButton) {
            // Handles the same three cases as connectPrinterButton, but the idle case starts a BLE
            // scan. The filter also presses this button after seeing an NB- device, which restarts
            // the scan.
            if(!scanFinished) {
                scanFinished=true;
                GameEngine.showMessage("MR ScanLe Close");
                return;
            }
            else if(printerScanFinished){
                BluetoothScreen.stopScan();
                startBleScan();
                return;
            }
            printerScanFinished=true;
            GameEngine.showMessage("Printer ScanLe Close");
        } else
            super.onButton(b);
    }
    /**
     * Detaches any current unit before scanning. The field is nulled before the old connection is
     * unsubscribed, closed and its source disabled, so onButton treats the page as having no unit
     * during the scan.
     */
    void startBleScan() {
        clearResults();
        bleScanStart = System.currentTimeMillis();
        scanFinished = false;
        if (btConnection != null) {
            String address=btConnection.address;
            BluetoothGpsModule connection = btConnection;
            btConnection = null;
            EventBus.getInstance().unsubscribe(connection.getKey(), this);
            connection.close();
            GameEngine.getGpsManager().disableSource(address);
        }
        BluetoothScreen.startScan(new BluetoothScreen.ScanFilter() {
            @Override
            public boolean matches(String name, String address, int rssi) {
                GameEngine.logWarning("BLE Scan " + name + " " + address + " " + rssi);
                // Once the page is destroyed or the scan is marked finished, the filter answers
                // true for every device without acting.
                if (isDestroyed()||scanFinished)
                    return true;
                // An NB- device ends this scan and, 500 ms later on the main thread, presses
                // blScanButton. With both flags then true, that press stops the scan and starts a
                // new one.
                if(name!=null && name.startsWith("NB-")) {
                    GameEngine.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            onButton(blScanButton);
                        }
                    }, 500);
                    scanFinished = true;
                    return true;
                } else if (name != null &&
                        (name.startsWith("MR60_")
                                || name.startsWith("MR61_")
                                || name.startsWith("MR62_")
                                || name.startsWith("MR70_")
                        )) {
                    // A unit name registers its address as a blspp source in the GPS manager. The
                    // device the manager returns becomes the new connection and is subscribed
                    // under its key.
                    GameEngine.getGpsManager().updateSource(address, name, "blspp://" + address, true, true);
                    btConnection=(BluetoothGpsModule)GameEngine.getGpsManager().getDevice(address);
                    EventBus.getInstance().subscribe(btConnection.getKey(),BtDebugPage.this);
                    addLine(name+" Opened",null);
                    scanFinished=true;
                    return true;
                }
                return false;
            }
        });
    }
    void startPrinterScan() {
        // Returns at once while a printer scan is running. Otherwise any old printer link is
        // closed before the new scan starts.
        if(!printerScanFinished)
            return;
        if (printerConnection != null) {
            printerConnection.close();
            printerConnection = null;
        }
        printerScanStart = System.currentTimeMillis();
        printerScanFinished = false;
        BluetoothScreen.startScan(new BluetoothScreen.ScanFilter() {
            @Override
            public boolean matches(String name, String address, int rssi) {
                GameEngine.logWarning("BLE Scan " + name + " " + address + " " + rssi);
                if (isDestroyed()||printerScanFinished)
                    return true;
                if (name!=null && name.startsWith("RS232")) {
                    // Only the first RS232 device seen opens a link. Its blspp address gets
                    // autoSendAlive=0 appended.
                    if(printerConnection==null) {
                        printerConnection=new SerialLink("blspp://" + address+";autoSendAlive=0", name);
                        printerConnection.open();
                        addLine(name+" Opened",null);
                    }
                    printerScanFinished=true;
                    return true;
                }
                return false;
            }
        });
    }
}
