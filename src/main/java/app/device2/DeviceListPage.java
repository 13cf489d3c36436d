/*
 * A dialog page listing the devices held by a DeviceRepository, one row per DeviceStatus, with
 * actions to open, add, delete, import, restore and re-poll devices. The constructor builds the
 * rows and then subscribes to the repository, and onClose unsubscribes. Repository callbacks
 * refill the matching rows, a removal rebuilds the whole list, and onTick refills rows on a timer.
 * fillRow turns a DeviceStatus into the row's lock flag, voltage, time since last seen, name and
 * direction-and-distance columns.
 */
package app.device2;

import util.Format;
import util.CoordinateFormat;
import util.TimeFormat;

import java.util.Enumeration;
import java.util.Vector;

import la.DeviceListener;
import la.DeviceRepository;

import game.engine.GameEngine;
import game.engine.GeoPoint;

import app.ui.Image;

import app.ui2.LayoutNode;

import app.flight.DialogBox;

import app.map.DeviceStatus;

import ra.PollingClient;

import ui.widget.Button3;
import ui.widget.Component;
import ui.widget.TreeNode;

import ui.dialog.InputDialog;
import ui.dialog.InputListener;

public class DeviceListPage extends DialogBox implements DeviceListener {
  
  final int STATE_ZERO=0;
  final int STATE_ONE=1;
  final int STATE_TWO=2;
  final int STATE_THREE=3;
  
  Button3 connectButton=new Button3(GameEngine.getString(3));
  Button3 deleteButton=new Button3(GameEngine.getString(7));
  Button3 reloadButton=new Button3(GameEngine.getString(51));
  Button3 infoButton=new Button3(GameEngine.getString(876));
  Button3 startButton=new Button3(GameEngine.getString(773));
  Button3 importButton=new Button3(GameEngine.getString(692));
  Button3 addButton=new Button3(GameEngine.getString(25));
  Button3 reconnectButton=new Button3(GameEngine.getString(1010));
  /**
   * Shown in the lock column of the selected device only; its width sets that column's width.
   */
  Image flagIcon=null;
  
  DeviceRepository deviceList;
  DeviceManager deviceManager;
  /**
   * Both stamps are compared with GameEngine.startMillis in onTick and start at its value when the
   * page is built.
   */
  long lastRefreshTime;
  long lastFullScanTime;
  
  public DeviceListPage() {
    super(GameEngine.getString(877), null);
    deviceList=(DeviceRepository)GameEngine.getDisplayHelper().get(DeviceRepository.class);
    deviceManager=DeviceManager.getInstance();
    lastRefreshTime=lastFullScanTime=GameEngine.startMillis;
    multiSelect=true;
    deleteButton.icon="delete.png";
    addMenuButton(reconnectButton);
    addMenuButton(addButton);
    addMenuButton(startButton);
    addMenuButton(importButton);
    try {
      flagIcon=GameEngine.getCachedImage("/res/flag.png");
    }catch(Exception e) {
      GameEngine.reportError(-1231,e);
    }
    // Rows are built before the page subscribes, so the callbacks that follow act on a filled
    // list.
    loadDevices();
    deviceList.addListener(this);
    setPrimaryButton(connectButton);
    setSecondaryButton(deleteButton);
    listView.setMode(2);
  }
  
  @Override
  public void onCancelButton(Button3 btn) {
    setEditMode(false);
  }
  
  @Override
  public void onClose() {
    super.onClose();
    deviceList.removeListener(this);
  }
  
  @Override
  public void onPollResponse(DeviceStatus info, int i1, int i2, int i3) {
  }
  
  @Override
  public void onPacket(DeviceStatus info, int i1, int i2, int i3) {
    // A packet without a device status passes null, which makes updateRows refill every row.
    Integer id=info!=null?info.id:null;
    updateRows(id);
  }
  
  void addDeviceRow(DeviceStatus dev) {
    TreeNode mainNode=new TreeNode();
    // The row keeps the DeviceStatus itself; findRow, fillRow and the actions all read it back
    // from data.
    mainNode.data=dev;
    fillRow(mainNode);
    addRow(mainNode);
  }
  
  void loadDevices() {
    setStatusText(GameEngine.getString(1621));
    // Any previous rows are dropped first, so calling this again rebuilds the list rather than
    // duplicating it.
    clearRows();
    for(Enumeration<DeviceStatus> it=deviceList.devices.elements(); it.hasMoreElements();) {
      addDeviceRow(it.nextElement());
    }
    setStatusText(GameEngine.getString(894));
  }
  
  @Override
  public void onSelectionStart() {
    getMenu().clear();
    setSecondaryButton(deleteButton);
    setSecondaryLabel(GameEngine.getString(10));
    super.onSelectionStart();
  }
  
  TreeNode findRow(DeviceStatus dev) {
    for(int iterIndex=0; iterIndex<getRowCount(); iterIndex++) {
      TreeNode row=getRow(iterIndex);
      // Rows match by object identity, so a different DeviceStatus object for a device already
      // listed finds no row.
      if(row.data==dev) {
        return row;
      }
    }
    return null;
  }
  
  // When updateAll is set, only devices seen within the last minute are refreshed
  void refreshRows(boolean updateAll) {
    for(int iterIndex=0; iterIndex<getRowCount(); iterIndex++) {
      TreeNode row=getRow(iterIndex);
      DeviceStatus dev=(DeviceStatus)row.data;
      // Example: on a per-second pass a device last seen 45 s before startMillis is refilled,
      // while one seen 75 s before waits for the next full pass.
      if(!updateAll || GameEngine.startMillis-dev.lastTime<60000) {
        fillRow(row);
      }
    }
  }
  
  void updateRows(Integer devId) {
    deviceList.getSelected();
    for(int i=0; i<getRowCount(); i++) {
      TreeNode row=getRow(i);
      DeviceStatus dev=(DeviceStatus)row.data;
      // A null id refills every row; otherwise each row whose device has that id is refilled.
      if(devId!=null) {
        if(dev.id!=devId.intValue()) {
          continue;
        }
      }
      fillRow(row);
    }
  }
  
  void fillRow(TreeNode mainNode) {
    DeviceStatus curSelectedDev=deviceList.getSelected();
    DeviceStatus dev=(DeviceStatus)mainNode.data;
    String name=" "+dev.name;
    Image icon=dev.marker.getIcon();
    mainNode.clearFrom(0);
    mainNode.setIcon(icon);
    LayoutNode checkNode=mainNode.setImageColumn(0,"LOCK",0,2,flagIcon,5,false,flagIcon.getWidth(),GameEngine.fontHeight+GameEngine.lineSpacing*2);
    // Visibility 2 makes LayoutNode.draw skip the node, so the lock flag appears only on the
    // selected device.
    if(dev!=curSelectedDev) {
      checkNode.style.visibility=2;
    }
    // Time and distance stay empty unless the device has a location.
    String timeText="";
    String distanceText="";
    if(dev.marker.hasPosition()) {
      long curMillis=System.currentTimeMillis();
      long lastSeen=dev.lastTime;
      // Seconds since last seen, measured by the wall clock rather than startMillis: a gap of
      // 90,500 ms shows as 90 s.
      timeText=TimeFormat.formatDuration((int)((curMillis-lastSeen)/1000));
    }
    // The voltage counts hundredths of a volt with the second decimal cut off: 1234 gives "
    // 12.3V", and 0 leaves the column empty.
    String voltText=dev.voltage!=0?(" "+String.format("%d.%dV",new Object[] {
          Integer.valueOf(dev.voltage/100),
          Integer.valueOf(dev.voltage%100/10)})):"";
    int voltColor=-1;
    if(dev.voltage==0) {
      voltColor=-1;
    }else if(dev.voltage<700) {
      voltColor=12582912;
    }else {
      voltColor=49152;
    }
    mainNode.setTextColumn(1,"VOLT",0,2,voltText,2,
        voltColor,voltColor,
        false,1,256);
    mainNode.setTextColumn(2,"TIME",0,2,timeText,2,
        -1,-1,
        false,1,256);
    mainNode.setTextColumn(3,"NAME",0,0,name,0,
        -1,-1,
        false,1,0);
    if(dev.marker.hasPosition()) {
      GeoPoint origin;
      // The reference point is the GPS position when a fix is available, else the map center.
      if(GameEngine.getGpsManager().isFixAvailable())
        origin=GameEngine.getGpsManager().getPosition().clone();
      else
        origin=GameEngine.getMap().getCenter();
      GeoPoint nodePoint=dev.marker.getPosition().clone();
      // Direction uses the geographic x and y of both points; distance converts by itself.
      origin.setZoom((byte)1);
      nodePoint.setZoom((byte)1);
      String directionStr=
        CoordinateFormat.direction(origin.x,origin.y,nodePoint.x,nodePoint.y);
      // The reference point is fetched again by the same rule as origin and passed with the device
      // position to GeoPoint.distance.
      GeoPoint center=(GameEngine.getGpsManager().isFixAvailable())?GameEngine.getGpsManager().getPosition():GameEngine.getMap().getCenter();
      double distanceKm=
        GeoPoint.distance(center,dev.marker.getPosition());
      distanceText=directionStr+GameEngine.getSeparator(GameEngine.language)+Format.formatDistance(distanceKm);
    }
    mainNode.setTextColumn(4,"DISTANCE",0,2,distanceText+" ",2,
        -1,-1,
        false,1,0);
  }
  
  @Override
  public void onDeviceRemoved(DeviceStatus dev) {
    // the device has already left the registry, so the rebuilt list drops its row
    loadDevices();
  }
  
  @Override
  public void onDeviceUpdated(DeviceStatus info) {
    TreeNode row=findRow(info);
    // a device the registry has just added gets its row here
    if(row!=null) {
      fillRow(row);
    }else {
      addDeviceRow(info);
    }
  }
  
  @Override
  public void onHide() {
    // Focus is cleared only when another display has become active.
    if(getActiveDisplay()!=this) {
      setFocus(null);
    }
    super.onHide();
  }
  
  @Override
  public void onTick() {
    super.onTick();
    boolean updateAll=false;
    // Work happens at most once per second. Every 60 s all rows are refilled; the per-second
    // passes in between refill only rows seen in the last minute.
    if(GameEngine.startMillis-lastFullScanTime>60000) {
      lastFullScanTime=lastRefreshTime=GameEngine.startMillis;
    }else if(GameEngine.startMillis-lastRefreshTime>1000) {
      lastRefreshTime=GameEngine.startMillis;
      updateAll=true;
    }else {
      return;
    }
    refreshRows(updateAll);
  }
  
  @Override
  public void onSelectionChanged() {
    getMenu().clear();
    Vector selectedRows=getSelectedRows();
    // With no selection the menu stays empty and the buttons are left as they were.
    if(selectedRows==null) {
      return;
    }
    setSecondaryButton(deleteButton);
    setSecondaryLabel(GameEngine.getString(10));
  }
  
  @Override
  public void onAction(Component src) {
    TreeNode selectedRow=getSelectedRow();
    if(src==connectButton) {
      // nothing to open without a selected row
      if(selectedRow==null) {
        return;
      }
      DeviceStatus device=(DeviceStatus)selectedRow.data;
      // The settings page gets the device's id, name and marker face, plus the repository and this
      // page.
      GameEngine.bindDisplay(new DeviceSettingsPage(device.id,device.name,
              device.marker.face,deviceList,this));
    }else if(src==reconnectButton) {
      PollingClient.getInstance().pollStale();
      GameEngine.showMessage(GameEngine.getString(275));
    }else if(src==addButton) {
      GameEngine.bindDisplay(
        new InputDialog(GameEngine.getString(1698),"",null,new InputListener() {
          @Override
          public boolean onInput(int op,String listString,Object from) {
            // Null or empty input is ignored; a number such as " 42 " is trimmed to 42 and added.
            if(listString!=null && !"".equals(listString)) {
              Integer id=null;
              try {
                id=Integer.valueOf(Integer.parseInt(listString.trim()));
              }catch(Exception e) {
                GameEngine.logError(e);
              }
              // Text that does not parse, such as "abc", leaves id null after the exception is
              // logged, and the user sees a message instead.
              if(id==null) {
                GameEngine.showMessage(GameEngine.getString(385));
              }else {
                deviceManager.addDevice(id.intValue());
              }
            }
            return true;
          }
        },0));
    }else if(src==deleteButton) {
      if(hasSelection()) {
        Vector nodes=getSelectedRows();
        // Ids are gathered first, so the removal pass works from plain ids and not from the
        // selected rows.
        Vector deviceIds=new Vector();
        for(int i=0; i<nodes.size(); i++) {
          TreeNode node=(TreeNode)nodes.get(i);
          deviceIds.add(Integer.valueOf(((DeviceStatus)node.data).id));
        }
        for(int i=0; i<deviceIds.size(); i++) {
          int devId=((Integer)deviceIds.get(i)).intValue();
          // Each id is removed from both the repository and the device manager, then edit mode
          // ends.
          deviceList.remove(devId);
          deviceManager.removeDevice(devId);
        }
        setEditMode(false);
        repaint();
      }
    }else if(startButton==src) {
      deviceManager.restoreDevices();
    }else if(importButton==src) {
      deviceManager.importDevices();
    }else {
      super.onAction(src);
    }
  }
  
}
