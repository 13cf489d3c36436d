package app.gps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import app.map.Series;
import game.engine.GameEngine;
import game.engine.GeoPoint;
import layers.Layer;
import layers.LayerOwner;
import location.FixCallback;
import location.LocationFix;
import location.StateCallback;
import net.JsonObject;
import net.Reply;
import net.ReplyHandler;
import records.Waypoint;
import storage.ExternalStorage;
import tasks.AlertListener;
import text.Messages;
import trackapi.TrackListener;
import trackapi.TrackService;
import trackio.TrackAlgorithm;
import trackio.TrackConverter;
import trackio.TrackLayer;
import track.Track;
import ui.dialog.Dialogs;
import ui.dialog.InputDialog;
import ui.dialog.InputListener;
import ui.prompt.DialogListener;
import util.CloudApi;
import util.Format;
import util.Hash;
import util.MapDisplay;
import util.PrefUtils;
import util.StorageFile;
import util.TimeFormat;
import util.TrackPoint;

public class TrackManager implements TrackService,LayerOwner,StateCallback,FixCallback {
	final int capacity = 256;
	final boolean loaded = false;
	/**
	 * List for storing listeners for changes in the tracks
	 */
	Vector<TrackListener> listeners = new Vector<TrackListener>();
	
	/**
	 * Object used for recording a track
	 */
	TrackRecorder recorder = null;
	/**
	 * Track locked by a pending operation
	 */
	String lockedName = null;
	/**
	 * Track being downloaded
	 */
	String pendingName = null;
	int state = 0;
	boolean dirty = false;
	/**
	 * Recording mode used when recording is restored
	 */
	int pendingIndex = -1;
	int counter = 0;
	int level = 1;
	/** Cloud synchronization state */
	int doneState = 2;
	/** Cloud synchronization state */
	int status = 0;
	/** Currently opened track layers */
	Hashtable<String,TrackLayer> openTracks = new Hashtable<String,TrackLayer>();
	/** Recording should be restored when focus returns */
	boolean resumePending = false;
	
    class TrackCache {
        private Hashtable<String,TrackInfo> tracks=new Hashtable<String,TrackInfo>();
        void clear(){
            tracks.clear();
        }
        TrackInfo findTrack(long trkId, String trkName){
            // Ids of 0 or less are never looked up by id.
            TrackInfo tmd=null;
            if (trkId>0){
                tmd=getById(trkId);
            }
            if (tmd==null) 
                tmd=getByName(trkName);
            return tmd;
        }
        TrackInfo getByName(String name){
            return tracks.get(name);
        }
        TrackInfo getById(long id){
            for (Enumeration<TrackInfo> e=tracks.elements() ; e.hasMoreElements() ;) {
                TrackInfo tmd = e.nextElement();
                if (tmd.id==id)
                    return tmd;
            }
            return null;
        }
        Set<String> getNames(){
            // Returns a copy, so callers can iterate while the cache changes.
            Set<String> s=tracks.keySet();
            HashSet<String> res= new HashSet<String>();
            res.addAll(s);
            return res;
        }
        void put(String key,TrackInfo value){
            tracks.put(key, value);
        }
        void remove(String key){
            tracks.remove(key);
        }
        int size(){
            return tracks.size();
        }
    }
	
	TrackCache cache = new TrackCache();
	/** Recently used tracks */
	Vector<String> recentTracks = null;
	public TrackManager(){
		super();
		// Registers for audio state changes, which drive onStateChanged.
		GameEngine.getGpsManager().addStateListener(this);
		// Every new position is recorded, see onFixDetails.
		GameEngine.getGpsManager().addFixListener(this,1);
	}
	/**
	 * A new position from the GPS service goes to the recording, or to the live track
	 */
	public void onFixDetails(int mode, int satellites, int latitude, int longitude, int precision,
			int heading, int altitude, double hdop, int vdop, int pdop, int diffAge, int fixStatus,
			int fixQuality) {
		addFix(new LocationFix(latitude,longitude,altitude,GameEngine.getGpsManager().getSpeed(),heading/1000,satellites,System.currentTimeMillis()));
	}
	/**
	 * Registered for positions only (type 1), so dilution changes never arrive here
	 */
	public void onDopChanged(double hdop, double vdop, int precision) {
	}
	/**
	 * Converts current time to a string 
	 * @return a String containing current date in format <i>Ymd</i>
	 */
	public String getDateName(){
		return TimeFormat.format(System.currentTimeMillis(),"Ymd");
	}
	public TrackLayer newLayer(String name, GeoPoint g){
		// Create new track, layer, bind and show properties
		TrackLayer result = new TrackLayer(name,true);
		result.setOwner(this);
		GameEngine.getMap().addLayer(result);
		Series s=new Series();
		if (g!=null)
			s.add(null,g);
		final Track t=result.addSeries(s);
		t.editable=true;				
		result.setEditing(true);
		t.setActive(true);
		GameEngine.bindMenu();
		return result;
	}
	/**
	 * Converts time to a string 
	 * @return a String containing the date in format <i>Ymd</i>
	 */
	public String formatDate(long ts){
		return TimeFormat.format(ts,"Ymd");
	}

	/**
	 * Checks if track with given name exits and provides different name otherwise
	 * @param name string representing base for track name
	 * @return string unique name
	 */
	public String uniqueName(String name) {
		StorageFile t=GameEngine.getStorageFile();
		String result=name;
		int index=1;
		// The counter is appended to the base name each time, giving name, name(1), name(2), never
		// name(1)(2).
		while (t.exists("tracks/"+result+".ltt")){
			// Try another name
			result=name+"("+index+")";
			index++;
		}
		return result;
	}
	public void onStateChanged(int status) {
		// Status 0 while recording marks the recording for resumption, and status 1 then resumes
		// it.
		if (status==1 && resumePending){
			resumePending=false;
			restoreRecording();
		}
		if (status==0 && isRecording())
			resumePending=true;
	}
	public boolean copyTrack(String name, final String hint) {
		String defaultName=(hint==null)?"":hint;
		InputDialog inputForm = new InputDialog(GameEngine.getString(404), defaultName,
				null, new InputListener() {
					public boolean onInput(int result, String resultString, Object param) {
						if (resultString != null && !"".equals(resultString)) {
							// Copy to new name
							createTrack(resultString,readTrackData((String)param));
						}
						return true;
					}
				}, 0);
		inputForm.param=name;
		GameEngine.showDialog(inputForm);
		return true;
	}
	/**
	 * Deletes the folder of the track with specified name
	 * @param name string name of track
	 * @return true on successful delete, false otherwise
	 */
	public boolean deleteFolder(String name) {
		return GameEngine.getStorageFile().delete("tracks/"+name+"/");
	}
	public TrackLayer showTrack(String name) {
		// Store track name
		addRecent(name);
		// Hide the track if it is already shown
		if (isShown(name)){
			hideTrack(name);
		}
		TrackLayer result = getLayer(name);
		result.setOwner(this);
		GameEngine.getMap().addLayer(result);
		return result;
	}
	public TrackInfo getInfo(String name) {
		return cache.getByName(name);
	}
	/**
	 * Obtains size of the stored ltt-file indicated by the name 
	 * @param name name of the track 
	 * @return size of the track in bytes
	 */
	public int getSize(String name) {
		int result=-1;
		StorageFile t=GameEngine.getStorageFile();
		if (t.exists("tracks/"+name+".ltt")){
			result=(int)t.fileSize("tracks/"+name+".ltt");		
		}		
		return result;
	}
	
	public void processTracks(Vector<String> trackNames, int operation) {
		runBatch(trackNames,operation,false);
	}
	public boolean rename(String oldName, final String newName, boolean force) {
		// returns false if the file cannot be renamed
		boolean result=true;
		// Renaming to the same name is a no-op success. If the old file is missing, the result
		// stays true and related data is still updated.
		if (oldName.equals(newName))
			return true;
		try {
			if (exists(oldName)) {
				File oldFile = new File(GameEngine.getImageCacheDir()+"tracks/"+oldName+".ltt");
				File newFile = new File(GameEngine.getImageCacheDir()+"tracks/"+newName+".ltt");
				File dir= newFile.getParentFile();
				if (!dir.exists())
					dir.mkdirs();
				result = oldFile.renameTo(newFile);			
			}
			if (result){
				// Update related data
				if (!force){
					for (int j=0;j<listeners.size();j++){
						listeners.elementAt(j).onTrackRemoved(oldName);
						listeners.elementAt(j).onTrackAdded(newName,getSize(newName));
					}
				}
				TrackInfo tdo=cache.getByName(oldName);
				TrackInfo tdn=cache.getByName(newName);
				// The cached entry is dropped only when the new name is free in the cache. A
				// successful server rename then re-lists the track under its new name.
				if (tdo!=null && tdn==null){
					cache.remove(oldName);
					if (GameEngine.isStarted() && tdo.id>0){
						// rename on server and reload its data
						CloudApi.renameTrack(0,(int)tdo.id,newName,new ReplyHandler(){
							public void onReply(Reply reply) {
								String s="";
								if (!reply.success){
									s=GameEngine.audioHost.getErrorText();
								}else if (reply.getJson().getInt(0)==0){
									syncCloud(newName);
									return;
								}else{
									s=GameEngine.getString(1237);
								}
								GameEngine.showMessage(s);
							}										
						});
					}
				}
			}
		} catch (Exception e) {
			GameEngine.reportError(-2061,e);
			result=false;
		}
		return result;
	}
	/** Remove name from the recent tracks list
	 * @param name
	 */
	void removeRecent(String name) {
		loadRecent();
		recentTracks.remove(name);
		if (recentTracks!=null && recentTracks.size()>0)
			Format.writeText("tracks/recently.log", Format.join('|',recentTracks));		
	}
	public void saveLayer(final Track track, final boolean toConnections) {
		// Ask for a name and save the layer data
		final byte[] data = track.toBytes();        		

		if (data != null) {
			String name = track.getName();
			if (name == null)
				name = "";
			else
				name += "_";
			// The suggested name is the layer name followed by "_". An existing name asks for
			// confirmation before it is overwritten.
			InputDialog inputForm = new InputDialog(GameEngine.getString(404), name, null,
					new InputListener() {
						public boolean onInput(int result, final String resultString, Object param) {
							if (resultString != null && !"".equals(resultString)) {
								if (GameEngine.getTrackManager().exists( resultString)){
									// onInput runs on the UI thread, where a modal answer cannot be
									// awaited: the overwrite is asked without blocking.
									Dialogs.confirm(GameEngine.getString(43),Messages.format(18,resultString),0,0,new DialogListener(){
										public void onConfirm(){
											if (GameEngine.getTrackManager().saveFile(data,resultString))
												replaceLayer(track,resultString,toConnections);
										}
									},null);
									return true;
								}else if (!GameEngine.getTrackManager().createTrack(resultString, data)){
									return false;
								}
								replaceLayer(track,resultString,toConnections);
								return true;
							}
							return false;
						}
					}, 0);
			GameEngine.showDialog(inputForm);
		} else {
			Format.alert(GameEngine.getString(405));
		}
	}
	/**
	 * The unsaved layer is replaced by one loaded from the saved track
	 */
	void replaceLayer(Track track, String name, boolean toConnections) {
		if (toConnections){
			GameEngine.getMap().removeLayer(track);
			track.dispose();
			showTrack(name);
		}
	}
	/**
	 * Helper method for loading track data from cloud
	 * @param fName name of track for which data is requested. If empty string then data for all tracks is requested. 
	 * */
	public void syncCloud(final String fName) {
		CloudApi.listTracks(0,fName, new ReplyHandler(){
			public void onReply(Reply reply) {
				if (reply.success){
					JsonObject obj=reply.getJson();
					if (obj.getObject("data")!=null){
						// Only a full listing (empty name) marks the cloud sync as done. The
						// status is set before the entries are processed.
						if (fName.equals("")){
							status=doneState;
						}
						JsonObject a=obj.getObject("data");
						int d=a.size();
						for (int i=d-1;i>=0;i--){
							JsonObject trackInfo=a.get(i);
							long t_id=trackInfo.getInt("track_id");
							String md5=trackInfo.getString("track_md5");
							boolean is_shared=trackInfo.getInt("is_shared")==1;
							String group = trackInfo.getString("group");
							String actualName=trackInfo.getString("track_name");
							if (!group.equals(""))
								actualName=group+"/"+actualName;
							int dl = trackInfo.getInt("data_length");
							// Matched by cloud id first, and by "group/name" only when the id is
							// unknown or not cached.
							TrackInfo meta=cache.findTrack(t_id, actualName);
							if (meta!=null){
								// update track name and md5 
								meta.shared=is_shared;
								meta.id=t_id;
								meta.md5=md5;
								cache.remove(meta.name);
								meta.name=actualName;
								cache.put(actualName, meta);
								meta.size=dl;
								meta.checksum=readChecksum(actualName);
								for (int j=0;j<listeners.size();j++) 
									listeners.elementAt(j).onTrackInfo(actualName,meta);			
							}else{
								// Create
								meta=new TrackInfo(t_id,actualName,md5,readChecksum(actualName),dl,is_shared);
								cache.put(actualName, meta);								
								// A new cloud entry with a local file is reported as info for an
								// existing track. Without one it is reported as an added,
								// cloud-only track.
								if (exists(actualName)){
									// Local track found 
									for (int j=0;j<listeners.size();j++) 
										listeners.elementAt(j).onTrackInfo(actualName,meta);									
								}else{
									for (int j=0;j<listeners.size();j++) 
										listeners.elementAt(j).onTrackAdded(actualName,dl);
								}
							}
						}
						// Cleanup is offered only after a full listing and while option TAU is 1
						// (default 1). CleanupTask.onDecline sets it to 0.
						if (fName.equals("") && (PrefUtils.getInt("TAU", 1)==1)){
							cleanupTracks();
						}
					}
				}
			}

		});		
	}
	/**
	 * Reads track checksum from the ltt-file
	 * @param name string with name of the track
	 * @return string with checksum. Empty string if the track does not exist.
	 */
	public String readChecksum(String name) {
		StorageFile t=GameEngine.getStorageFile();
		if (!t.exists("tracks/"+name+".ltt")){
			return "";
		}
		String result=null;
		t.open("tracks/"+name+".ltt");
		int size=(int)t.length();
		//read chksum
		if (size>10){
			t.skip(4);
			short type=t.readShort();
			if (type==16){
				int nsize=t.readInt();
				result=t.readString(nsize);
			}
		}
		

		// The fallback hashes the data without checksum sections, the same input writeTrack
		// hashes, so both paths agree for the same content.
		if (result==null){
			// If cheksum is not read then calculate it from the track data without the checksum section
			t.seek(0);
			byte [] trackData = new byte[size];		
			t.read(trackData, 0, size);
			result=Hash.md5(stripHeader(trackData));
		}
		
		t.close();	
		return result;
	}
	public Vector<String> getRecentTracks() {
		loadRecent();
		return recentTracks;
	}
	public void addListener(TrackListener listener) {
		listeners.addElement(listener);		
	}
	public boolean isRecording() {
		return recorder!=null;
	}
	/** The live session runs: the recording is the live track's, see AudioHost */
	public boolean isRunning() { return isRecordingTrack(GameEngine.audioHost.getLiveTrackName()); }
	public boolean isTracking() { return isRecording(); }
	/**
	 * True while a recording is paused
	 */
	public boolean isPaused() {
		return isRecording() && recorder.isPaused();
	}
	/**
	 * Pauses the recording: fixes are not recorded until continueRecording
	 */
	public void pause() {
		if (isRecording()){
			recorder.pause();
		}
	}
	/**
	 * Adds a waypoint to the recording track, in its file and on its layer
	 * @param w the waypoint
	 */
	public void sendWaypoint(Waypoint w) {
		if (!isRecording())
			return;
		try{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			Track.writeWaypoint(new DataOutputStream(baos), w);
			byte[] b=baos.toByteArray();
			// The section header written by writeWaypoint is dropped, appendSection adds its own.
			appendSection(recorder.getName(),Track.SECTION_WAYPOINT,Arrays.copyOfRange(b,6,b.length));
			getLayer(recorder.getName()).addWaypoint(w);
		}catch (Exception e){
			GameEngine.reportError(-2062,e);
		}
	}
	/**
	 * Share id of a stored track, the path on the server that shows it
	 * @param name track name
	 * @param type kind of share
	 * @return path relative to the server url
	 */
	public String encodeShareId(String name, int type) {
		try {
			return "track/share?uid="+GameEngine.settings.userId+"&type="+type+"&name="+URLEncoder.encode(name,"UTF-8");
		} catch (Exception e) {
			return "track/share?uid="+GameEngine.settings.userId+"&type="+type;
		}
	}
	/**
	 * Turns a text into a track name that stays one file inside the tracks folder
	 * @param raw text such as "serial_date_date"
	 * @return the text with every character other than a letter, digit, '_', '-' or '.' replaced by '_'
	 */
	public String encode(String raw) {
		StringBuilder sb=new StringBuilder(raw.length());
		for (int i=0;i<raw.length();i++){
			char c=raw.charAt(i);
			sb.append(Character.isLetterOrDigit(c) || c=='_' || c=='-' || c=='.' ? c : '_');
		}
		return sb.toString().replace("..","__");
	}

	/**
	 * Starts recording of a track, creating and showing it if needed
	 * 
	 * @param name
	 *            track name to start
	 */
	public void startRecording(String name, final int mode) {
		// Create track if it does not exist
		if (!exists(name)) {
			createTrack(name,null);
		}
		beginRecording(name,mode);
		// show the track if it is not
		if (!isShown(name))
			showTrack(name);
	}
	public void stopRecording() {
		if (isRecording()){
			recorder.stop();
			// Size and name are read before the layer is closed and the recorder reference
			// cleared.
			int ts=getSize(recorder.getName());
			// Notify listeners
			for(int i=0;i<listeners.size();i++){
				listeners.elementAt(i).onRecordingStopped(recorder.getName(),ts);
			}
			closeLayer(recorder.getName());
			recorder=null;
			resumePending=false;
			GameEngine.showAndLogMessage(GameEngine.getString(401));
			GameEngine.mapView.refresh();
		}
	}
	public void notifyOpened(String name) {
		for (int i=0;i<listeners.size();i++){
			listeners.elementAt(i).onTrackOpened(name);
		}
	}
	public void processTrack(String name, int operation, boolean parallel){
		// Check pending operation
		if (lockedName!=null){
			Format.alert(Messages.format(19,lockedName));
			return;
		}
		TrackBatch tl=new TrackBatch();
		tl.processTrack(name, operation,parallel,this);		
	}
	public void adjustRecording(int meters) {
		if (isRecording()){
			recorder.adjust(meters);
		}
	}

	public void removeListener(TrackListener listener) {
		listeners.removeElement(listener);		
	}
	public void openCloudTrack(int trackId, final String name) {
		try {
			GameEngine.showMessage(GameEngine.getString(1247));
			CloudApi.downloadTrack(trackId,trackId, new ReplyHandler(){
				public void onReply(Reply reply) {
					String s="";
					if (!reply.success){
						s=GameEngine.getString(407);
					}else{
						JsonObject obj=reply.getJson();
						int tid=obj.getInt("id");
						int owner=obj.getInt("uid");
						if (tid>0) {
							byte[] data=obj.getBytes("data");
							TrackLayer ltt = new TrackLayer(name,data);
							ltt.setOwner(TrackManager.this);
							// Ownership is set only when the uploader id equals the current user.
							// The layer is built from the downloaded bytes and not saved.
							if (owner==GameEngine.settings.userId){
								ltt.ownedByUser=true;
							}
							ltt.cloudId=tid;
							ltt.fromCloud=true;
							ltt.refresh();
							GameEngine.getMap().addLayer(ltt);
							//Send notification  
							for (int i=0;i<listeners.size();i++){
								listeners.elementAt(i).onTrackOpened(name);
							}
							s="";
						} else {
							s=GameEngine.getString(407);
						}
					}
					GameEngine.showMessage(s);
				}									
			});
		} catch (Exception e) {
			GameEngine.reportError(-1174,e);
		}				
	}

	public boolean isDownloading(String name) {
		return name.equals(pendingName);
	}
	/**
	 * Exports track to a file
	 * @param name track name
	 * @param format 0 for KML, 1 for GPX
	 * @return path of the exported file or <tt>null</tt> on failure
	 */
	public String export(String name, int format) {
		// Export Track with name
        TrackConverter tu = new TrackConverter();
		byte[] trackData=null;
        StorageFile t=GameEngine.getStorageFile();
        t.open("tracks/"+name+".ltt");
        t.seek(0);
        int size=(int)t.length();
        // An empty file leaves trackData null, so stripHeader returns null.
        if (size>0) {
        	trackData = new byte[size];
        	t.read(trackData, 0, size);
        }
 		t.close();
		tu.load(stripHeader(trackData));
		String output=null;
		t = ExternalStorage.getFile();
		String path=null;
		// Only 0 (KML) and 1 (GPX) produce a file.
		switch (format){
		case 0:
			output=tu.toKml();
			path="tracks/"+GameEngine.getString(1685)+"/"+name+".kml";
			break;
		case 1:
			output=tu.toGpx();
			path="tracks/"+GameEngine.getString(1685)+"/"+name+".gpx";
			break;
		default:
			return null;
		}
		
		t.open(path);
		// Truncated first so a shorter export does not leave old bytes behind.
		t.truncate(0);
		try{
			byte[] b = output.getBytes("UTF-8");
			t.write(b, 0, b.length);
			GameEngine.showMessage(GameEngine.getString(1149)+":"+path);
		}catch (Exception e){
			GameEngine.logError(e);
			Format.alert(GameEngine.getString(402));
			return null;
		}finally{
			t.close();
		}
		
		return path;
	}	
	public Set<String> getCloudNames() {
		return cache.getNames();
	}
	/**
	 * Obtain name track data
	 * @param name string for which data is requested
	 * @return array of bytes or <tt>null</tt> if track does not found or on error
	 */
	byte[] readTrackFile(String name) {
		byte[] trackData=null;
		try{
			StorageFile t=GameEngine.getStorageFile();
			if (!t.exists("tracks/"+name+".ltt"))
				return null;

			t.open("tracks/"+name+".ltt");
			int size=(int)t.length();

			
			trackData = new byte[size];		
			t.read(trackData, 0, size);
			t.close();							
		}catch (Exception e){
			GameEngine.logError(e);
			return null;
		}
		return trackData;
	}

	public TrackLayer getLayer(String name) {
		TrackLayer result=null;
		// Lookup order: layers kept open, then layers in the connection, and only then a new layer
		// built from the ltt path.
		if (openTracks.containsKey(name)){
			result=openTracks.get(name);
		}
		if (result==null){
			// Load object
			result=(TrackLayer)GameEngine.getMap().findLayer(name);
			if (result==null){
				result=new TrackLayer("tracks/"+name+".ltt");
			}						
		}
		return result;

	}
	/**
	 * Helper method that imports track data under a name entered by the user
	 * @param data array of bytes to import to the file  
	 * @return True
	 */
	public boolean importData(byte[] data, String fn) {
		String defaultName= fn == null ? "" : fn;
		final byte[] ltt=data;
 
		InputDialog inputForm = new InputDialog(GameEngine.getString(404), defaultName,
				null, new InputListener() {
					public boolean onInput(int result, String resultString, Object param) {
						if (resultString != null && !"".equals(resultString))
							createTrack(resultString,ltt);
						return true;
					}
				}, 0);
		GameEngine.showDialog(inputForm);
		return true;
	}
	public void downloadTrack(int trackId, final String trackName){
		try {
			CloudApi.downloadTrack(trackId,trackId, new ReplyHandler(){
				public void onReply(Reply reply) {
					if (reply.id>=0){
						if (!reply.success){
							Format.alert(GameEngine.getString(1246));
						}else{				
							try{
								JsonObject obj=reply.getJson();
								int tid=obj.getInt("id");
								if (tid>0) {
									byte[] data=obj.getBytes("data");
									String name=obj.getString("track_name");
									String md5=obj.getString("track_md5");
									String group=obj.getString("group");
									obj.getInt("track_type");
									obj.getInt("difficulty");
									obj.getInt("version");
									boolean is_shared=obj.getInt("is_shared")==1;
									if (!group.equals(""))
										name=group+"/"+name;
									// Names built from the server reply are refused if any segment
									// is "..".
									if (!isInsideTracksFolder(name)){
										Format.alert(GameEngine.getString(1246));
										return;
									}
									// The entry goes into the cache before saveFile so writeTrack
									// finds it and replaces the checksum read here with the one
									// for the new data.
									TrackInfo meta=new TrackInfo(tid, name, md5, readChecksum(name), data.length, is_shared);
									cache.put(name, meta);
									if (!saveFile(data,name)){
										Format.alert(GameEngine.getString(1246));
										return;
									}
									pendingName=null;
									for (int j=0;j<listeners.size();j++) 
										listeners.elementAt(j).onDownloaded(name,data.length);
									// A shown track is hidden and shown again on the main thread
									// so the layer reloads the new file.
									if (isShown(name)){	// Already in connections, reload it
										GameEngine.runOnMainThread(new AlertListener(name) {
											public void run() {
													hideTrack(value);
													showTrack(value);
											}
										},0);
									}
									Format.alert(GameEngine.getString(406));
								} 							
							}catch (Exception e){
								GameEngine.logError(e);
							}
						}
					}
									
				}
				
			});
			// pendingName is set only after the request is issued and is cleared when a download
			// is saved. Meanwhile beginRecording, deleteTrack and cleanup leave that name alone.
			pendingName = trackName;
			for (int i=0;i<listeners.size();i++){
				listeners.elementAt(i).onDownloadStarted(trackName,0);
			}		
		} catch (Exception e) {
			GameEngine.reportError(-1174,e);
		}
	}
	public void notifyModified(String name) {
		for (int i=0;i<listeners.size();i++){
			listeners.elementAt(i).onTrackModified(name);
		}
	}
	public void closeLayer(String name) {
		if (openTracks.containsKey(name)){
			// Clear and remove from hashtable
			openTracks.get(name).release();
			openTracks.remove(name);
		}
	}
	public boolean renameTrack(String oldName, String newName) {
		return rename(oldName,newName,false);
	}
	/**
	 * Checks if loading of the cloud tracks is finished
	 */
	public boolean isSynced(){
		// True once a full listing reply with data has set status.
		return status==doneState;
	}
	public void refreshCache(boolean force) {
		// Fill cache 
		if (force || cache.size()==0){
			cache.clear();
			String[] names = listTracks();
			for (int i=0;i<names.length;i++){
				getInfo(names[i]);
			}
	
			String[] dirs = listFolders();
			for (String dn : dirs){
				names = listFolderTracks(dn);
				for (int i=0;i<names.length;i++){
					getInfo(dn+"/"+names[i]);
				}
			}
			syncCloud("");
		}
	}
	public boolean isRecorderActive() {
		if (isRecording())
			return recorder.isActive();
		return false;
	}
	
	/**
	 * Creates the folder of the specified track if it does not exist
	 * @param name name of track
	 * @return <code>true</code>
	 */
	public boolean createFolder(String name){
		StorageFile t=GameEngine.getStorageFile();
		if (!t.exists("tracks/"+name+"/"))
			t.makeDir("tracks/"+name+"/");
		return true;
	}
	/**
	 * Loads the layer of the track and keeps it opened
	 * @param name name of track
	 */
	public void openLayer(String name) {
		if (!openTracks.containsKey(name)){
			TrackLayer layer=getLayer(name);
			// Loaded once. The layer stays in openTracks until closeLayer releases it.
			layer.load();
			openTracks.put(name, layer);
		}
	}
	public void destroy() {
		closeRecorder();
	}
	/** Add name to the recent tracks list keeping only the last entries
	 * @param name
	 */
	void addRecent(String name) {
		loadRecent();
		recentTracks.add(name);
		// The newest name sits at the end. Walking back from the second-to-last entry removes
		// earlier copies of the name and anything beyond five entries. Showing c with a,b,c,d,e
		// gives a,b,d,e,c; showing f gives b,c,d,e,f.
		for (int i=recentTracks.size()-2;i>=0;i--){
			if (name.equals(recentTracks.get(i)) || recentTracks.size()-i>5)
				recentTracks.remove(i);
		}
		if (recentTracks!=null && recentTracks.size()>0)
			Format.writeText("tracks/recently.log", Format.join('|',recentTracks));
	}
	/**
	 * Obtain track data without the checksum sections
	 * @param name string for which data is requested
	 * @return array of bytes or <tt>null</tt>
	 */
	byte[] readTrackData(String name) {
		byte[] data=readTrackFile(name);
		return data!=null ? stripHeader(data) : data;
	}
	public void addFix(LocationFix fix) {
		if (isRecording()){
			recorder.add(fix);
		}else{
			try{
				JsonObject obj=new JsonObject(JsonObject.OBJECT,"",null);
				obj.add(fix.toJson());
				byte[] data=obj.toBytes();
				// Outside a recording, each fix is stored as a type 8 section appended to the
				// audioHost track, which is created if missing.
				appendSection(GameEngine.audioHost.getTrackName(),8,data);
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}
	public void newTrack(final GeoPoint point, boolean record) {
		if (record){
			if (GameEngine.getGpsManager().isOpen()){
				GameEngine.showDialog(new InputDialog(GameEngine.getString(404), "", null, new InputListener() {
					public boolean onInput(int result, String resultString, Object param) {
						// Recording a new track needs the audio source open first. createTrack
						// fails for an existing name, so nothing starts then.
						if (resultString != null && !resultString.trim().equals("") && createTrack(resultString,null)){
							beginRecording(resultString,-1);
							showTrack(resultString);
						}
						return true;
					}
				}, 0));
			}else{
				Format.alert(GameEngine.getString(1243));
			}
		}else{
			GameEngine.showDialog(new InputDialog(GameEngine.getString(404), "", null, new InputListener() {
				public boolean onInput(int result, String resultString, Object param) {
					if (resultString != null && !resultString.trim().equals("") && createTrack(resultString.trim(),null)){
						TrackLayer layer=showTrack(resultString.trim());
						layer.setEditing(true);
						// The optional starting point becomes the first series, made active for
						// editing.
						if (point!=null){
							Series s=new Series();
							s.add(null,point);
							layer.addSeries(s).setActive(true);
						}
						GameEngine.bindMenu();
					}
					return true;
				}
			}, 0));
		}
	}
	public void dropLayer(String name, boolean force) {
		// The track named by audioHost stays unless force is set.
		if (!force && name.equals(GameEngine.audioHost.getTrackName())){
			GameEngine.showMessage(GameEngine.getString(403));
		}else{
			Layer layer=GameEngine.getMap().findLayer(name);
			if (layer!=null){
				GameEngine.getMap().removeLayer(layer);
			}
		}
	}
	/**
	 * Appends the sections of both tracks and stores them in the second track
	 * @param first name of the first track
	 * @param second name of the second track
	 */
	public void mergeTracks(String first, String second) {
		try{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// The merged file always has version 1. Only tracks whose own version is 1 contribute
			// their sections.
			dos.writeInt(1);
			byte[] data=readTrackData(first);
			if (data!=null && data.length>4 && Format.readInt(data,0)==1){
				dos.write(data, 4, data.length-4);
				// Each contributed track is followed by an empty type 4 section. For bodies of 100
				// and 50 bytes the result is 4 + 100 + 6 + 50 + 6 = 166 bytes.
				dos.writeShort(4);
				dos.writeInt(0);
			}
			byte[] data2=readTrackData(second);
			if (data2!=null && data2.length>4 && Format.readInt(data2,0)==1){
				dos.write(data2, 4, data2.length-4);
				dos.writeShort(4);
				dos.writeInt(0);
			}
			byte[] merged=baos.toByteArray();
			// Overwrites the second track. readTrackData already removed the checksum sections and
			// writeTrack adds a new one.
			writeTrack(second,merged,true);
			for (int i=0;i<listeners.size();i++){
				listeners.elementAt(i).onTrackSizeChanged(second,merged.length);
			}
		}catch (Exception e){
			GameEngine.reportError(-2058,e);
		}
	}
	public String[] listFolderTracks(String folder) {
		Vector files = new Vector();
		
		StorageFile t=GameEngine.getStorageFile();
		if (t.exists("tracks/")){
			t.open("tracks/"+folder);
			String[] filesinDir=t.listFiles();
			t.close();
			//Selects only ones that are with extension .ltt
			for (int i=0;i<filesinDir.length;i++){
				if (!filesinDir[i].endsWith(".ltt"))
					continue;
				// Names are returned without the ".ltt" extension. If the tracks folder is
				// missing, an alert is shown and an empty array is returned.
				files.addElement(filesinDir[i].substring(0,filesinDir[i].length()-4));
			}
			String[] result=new String[files.size()];
			files.copyInto(result);
			files.removeAllElements();
			return result;
		}
		Format.alert(GameEngine.getString(1234)+"tracks/");
		return new String[0];
	}
	public void removeMemo(String name) {
	}
	public String[] listFolders() {
		StorageFile t=GameEngine.getStorageFile();
		if (t.exists("tracks/")){
			t.open("tracks/");
			String[] filesinDir=t.listDirs();
			t.close();
			return filesinDir;
		}else{
			Format.alert(GameEngine.getString(1234)+"tracks/");
			return new String[0];
		}
	}
	public boolean isRecordingTrack(String name) {
		return isRecording()&& recorder.isRecording(name);
	}
	public void continueRecording() {
		if (isRecording()){
			recorder.resume();
		}		
	}

	public void notifyRefreshed(String name) {
		for (int i=0;i<listeners.size();i++){
			listeners.elementAt(i).onTrackRefreshed(name);
		}
	}
	/**
	 * Appends a section to the ltt-file of the track, creating the track if needed
	 * @param name track name
	 * @param type section type
	 * @param data section data
	 * @return <code>true</code> on success and <code>false</code> on failure
	 */
	public boolean appendSection(String name,int type,byte[] data) {
		int length=0;
		try {
			GameEngine.pauseTasks();
			StorageFile t=GameEngine.getStorageFile();
			if (!t.open("tracks/"+name+".ltt")){
				if (!createTrack(name,null)){
					GameEngine.logWarning(GameEngine.getString(1239));
					GameEngine.showMessage(GameEngine.getString(1239));
					return false;
				}
				if (!t.open("tracks/"+name+".ltt")){
					GameEngine.logWarning(GameEngine.getString(1240));
					GameEngine.showMessage(GameEngine.getString(1239));
					return false;
				}
			}
			length = (int)t.length();
			try{
				// Skipping to the end appends the new section after the existing ones. An empty
				// file first gets the version header.
				if (length>0){
		   			// skip to the end of the ltt file
		   			t.skip(t.length());
				}else{
					length+=4;
					t.writeInt(1);
				}
				// Worked size: a 200-byte file plus 10 bytes of data ends at 200 + 2 + 4 + 10 =
				// 216 bytes, the length reported to listeners.
				t.writeShort(type);
				if (data!=null){
					t.writeInt(data.length);
					t.write(data, 0, data.length);
					length+=(data.length+6);
				}else{
					// A null payload still writes a section with size 0.
					t.writeInt(0);
					length+=6;
				}
			}catch(Exception e){
				GameEngine.reportError(-1179,e);
				return false;
			}finally{
			    t.close();				
			}
		} finally {
			// Paired with pauseTasks above; runs on every return path, including the failures to
			// create or open.
			GameEngine.resumeTasks();
		}
		// Notify
		try{
			for (TrackListener listener:listeners){
				listener.onTrackAdded(name,length);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	    return true;
	}
	/**
	 * Starts recording track with given name in a given mode
	 * @param name string representing track name 
	 * @param mode one of the possible recording mode
	 * @return <code>true</code> on success and <code>false</code> on failure 
	 */
	public boolean beginRecording(String name,int mode) {
		// Check pending and recording names and start
		String msg="";
		// Recording is refused for the track being downloaded and while another recording runs.
		if (name.equals(pendingName)){
			msg=GameEngine.getString(1235);
		}else if (isRecording()) {
			msg=GameEngine.getString(1236);
		}else{
			try{
				if (!GameEngine.getGpsManager().isOpen()){
					GameEngine.getGpsManager().startTracking();
				}
				// Open layer for given track
				openLayer(name);
				recorder = new TrackRecorder();
				if (!recorder.start(name,mode)){
					closeLayer(name);
					recorder=null;
					return false;
				}
				int ts=getSize(name);
				// Notify listeners
				for(int i=0;i<listeners.size();i++){
					listeners.elementAt(i).onRecordingStarted(name,ts);
				}
			}catch (Exception e){
				GameEngine.reportError(-2053,e);
				return false;
			}
	    	GameEngine.logWarning("Track start recording");
	    	return true;
		}
    	Format.alert(msg);
    	return false;
	}
	public String[] listTracks() {
		Vector files = new Vector();		
		
		StorageFile t=GameEngine.getStorageFile();
		if (t.exists("tracks/")){
			t.open("tracks/");
			String[] filesinDir=t.listFiles();
			t.close();
			//Selects only ones that are with extension .ltt
			for (int i=0;i<filesinDir.length;i++){
				if (!filesinDir[i].endsWith(".ltt"))
					continue;
				files.addElement(filesinDir[i].substring(0,filesinDir[i].length()-4));
            }
		}else{
			Format.alert(GameEngine.getString(1234)+"tracks/");
		}
	    String[] result=new String[files.size()];
	    files.copyInto(result);
	    files.removeAllElements();
		return result;
	}
	/**
	 * Helper method for batch processing of selected tracks
	 * @param trackNames
	 * @param operation id of the desired operation
	 * @param force true for forced mode
	 */
	void runBatch(Vector<String> trackNames, int operation, boolean force) {
		TrackBatch tu = new TrackBatch();
		tu.processTracks(trackNames,operation, force, this);
	}
	public boolean isLocked(String name) {
		return name.equals(lockedName);
	}
	public TrackRecorder getRecorder() {
		if (isRecording()){
			return recorder;			
		}
		return null;
	}
	/**
	 * Helper method to cleanup local tracks
	 */
	public void cleanupTracks(){
		Vector<String> ac = new Vector<String>();
		Vector<String> remove = new Vector<String>();
		String[] tnames = listTracks();
		if (tnames!=null){
			for (String track:tnames)
				ac.add(track);
		}
		tnames=listFolders();
		if (tnames!=null){
			for (String s:tnames){	// subdir tracks
				for (String track:listFolderTracks(s)){
					ac.add(s+"/"+track);
				}
			}
		}
		for (String tname:ac){
			if (!Format.isSystemName(tname)
					&& !tname.startsWith(GameEngine.getString(906))
					&& !tname.startsWith(GameEngine.getString(649))
					&& !tname.endsWith(GameEngine.getString(1248))
					&& !isDownloading(tname)
					&& !isLocked(tname)
					&& !isRecordingTrack(tname)
					){
				int s = getSize(tname);
				// Only files larger than 1024 bytes are candidates. A track with no cloud info
				// counts as access 2. Access 1 or 2 puts it on the removal list.
				if (s>1024){
					int access=0;
					TrackInfo md=getInfo(tname);    			    				
					if (md==null)
						access=2;
					else
						access=md.getAccess();
					if (access==2 || access==1)
						remove.add(tname);        				
				}
			}
		}
		if (remove.size()>0){
			// The question times out after 30000 ms.
			Dialogs.ask(null, GameEngine.getString(43),
					Messages.format(3,remove.size()), 30000, GameEngine.getString(935),
					GameEngine.getString(10), GameEngine.getString(936), new CleanupTask(this,remove));
		}
	}
	public boolean exists(String name) {
		StorageFile t=GameEngine.getStorageFile();
		return t.exists("tracks/"+name+".ltt");
	}
	public boolean deleteTrack(String name) {
		boolean result = false;
			try{
				// Tracks that are recording, downloading, shown or locked are never deleted.
				if (isRecordingTrack(name) || name.equals(pendingName) || isShown(name) || name.equals(lockedName))
					return false;
				StorageFile t=GameEngine.getStorageFile();
				// Remove from recent tracks
				removeRecent(name);
				result=t.delete("tracks/"+name+".ltt");
				if (result ){
					// Update related data
					TrackInfo tdn=cache.getByName(name);
					// The cloud entry stays cached so the track is still listed. Only its local
					// checksum is overwritten.
					if (tdn!=null){
						tdn.checksum="00000000000000000000000000000000";
					}
					for (int j=0;j<listeners.size();j++) 
						listeners.elementAt(j).onTrackRemoved(name);
				}
			}catch (Exception e){
				GameEngine.reportError(-1172,e);			
			}
			return result;
	}
	public boolean saveFile(byte[] data, String name) {
		// Strip the folder prefix and the extension from the name
		try {
			String s = name.replace('\\', '/');
			// Accepts paths like "tracks/a.ltt" or "tracks\a.ltt" and stores them under track name
			// "a".
			if (s.startsWith("tracks/"))
				s = s.substring(7);
			int ext=s.lastIndexOf('.');		
			if (ext!=-1 && s.substring(ext+1).equals("ltt")){
				s=s.substring(0,ext);
			}
			return writeTrack(s,data,true);
		} catch (Exception e) {
			GameEngine.reportError(-2013,e);
			return false;
		}
	}
	/**
	 * Notifies all listeners of changed track size
	 * @param name string name of the track
	 * @param length int that represents size of track in bytes
	 */
	public void notifySizeChanged(String name,int length){
		for (int i=0;i<listeners.size();i++){
			listeners.elementAt(i).onTrackSizeChanged(name,length);
		}
	}
	
	public boolean isShown(String name) {
		MapDisplay d=GameEngine.getDisplay();
		if (d!=null){
			// Display items are keyed by the name's hash code. A layer in the connection also
			// counts as shown.
			if (d.findItem(name.hashCode(),0)!=null)
				return true;			
		}
		if (GameEngine.getMap().hasLayer(name)){
			// Connection found
			return true;
		}
		return false;		
	}
	public synchronized void restoreRecording() {
		if (isRecording()){
			recorder.resume();
		}else{
			// Without a live recorder, recording restarts on the audioHost track with the stored
			// mode, which is then reset to -1.
			startRecording(GameEngine.audioHost.getTrackName(),pendingIndex);
			pendingIndex=-1;
			GameEngine.mapView.refresh();
		}
		return;
	}
	
	public void hideTrack(String name) {
		dropLayer(name,false);
		return;
	}
	public boolean createTrack(String name, byte[] data) {
		boolean result=false;
		try {
			StorageFile t=GameEngine.getStorageFile();
			if (t.exists("tracks/"+name+".ltt")){
				// Track already exists
				GameEngine.showMessage(GameEngine.getString(1244));
				return false;
			}
			return writeTrack(name,data,true);
		}catch (Exception e){
			GameEngine.logError(e);
		}
		return result;
	}
	public void closeRecorder() {
		if (isRecording()){
			recorder.close();
		}
		return;		
	}

	Vector<TrackPoint> readPoints(String name){
		Vector<TrackPoint> points = new Vector<TrackPoint>();
		try{
		    TrackConverter converter= new TrackConverter("tracks/"+name+".ltt");
		    points = converter.getPoints();
		    converter.close();
		}catch (Exception e){
			GameEngine.reportError(-1173,e);
		}
		return points;
	}
	/**
	 * Loads the recent tracks list dropping tracks that no longer exist
	 */
	void loadRecent() {
		// Read only once. Names whose ltt file no longer exists are dropped from the loaded list.
		if (recentTracks==null){
			String s=Format.readText("tracks/recently.log");
			if (s!=null){
				recentTracks=Format.split('|',s);
				for (int i=recentTracks.size()-1;i>=0;i--){
					if (!exists(recentTracks.get(i)))
						recentTracks.remove(i);
				}
			}else{
				recentTracks=new Vector<String>();
			}
		}
	}
	public void deleteCloudTrack(int id) {
				CloudApi.deleteTrack(id,id, new ReplyHandler(){
					public void onReply(Reply reply) {
						String s="";
						if (!reply.success){
							s=GameEngine.audioHost.getErrorText();
						}else{
							if (reply.getJson().getInt(0)!=0){
								s=GameEngine.audioHost.getFailureText();
							}else{									
								// The request passes the track id as the request id, so reply.id
								// identifies the cached entry.
								TrackInfo tmd=cache.getById(reply.id);
								if (tmd!=null){
									String name = tmd.name;
									cache.remove(name);
									// A remaining local file turns the track into a local-only one
									// (null info). Otherwise the track disappears from the lists.
									if (exists(name)){
										// Local track found 
										for (int j=0;j<listeners.size();j++) 
											listeners.elementAt(j).onTrackInfo(name,null);										
									}else{
										for (int j=0;j<listeners.size();j++) 
											listeners.elementAt(j).onTrackRemoved(name);
									}								
								}
								s=GameEngine.audioHost.getSuccessText();
							}
						}
						Format.alert(s);
					}									
				});					
	}
	/**
	 * Removes checksum sections (types 12 and 16) from track data
	 * @param data byte array with ltt-header and sections
	 * @return byte array without checksum sections or <tt>null</tt> on empty input or error
	 */
	byte[] stripHeader(byte[] data) {
		// Returns null for null or empty input. Otherwise the 4-byte version is copied and each
		// section (unsigned short type, int size, data) is copied unless it is a checksum section.
		if (data==null || data.length==0)
			return null;
		try{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();		
			DataOutputStream dos = new DataOutputStream(baos);
			DataInputStream in=new DataInputStream(new ByteArrayInputStream(data));
			
			dos.writeInt(in.readInt());
			while(in.available()>0){
				int type=in.readUnsignedShort();
				int size=in.readInt();
				// A section whose size runs past the end of the data ends the copy, so it and
				// anything after it are dropped.
				if (size>in.available())
					break;
				// Types 12 and 16 are removed, so a hash of the result stays the same however
				// often the checksum section is rewritten.
				if (type==12 || type==16){
					in.skip(size);					
				}else{
					dos.writeShort(type);
					dos.writeInt(size);			
					if (size>0){
						byte [] section = new byte[size];
						in.read(section);
						dos.write(section);
					}				
				}
			}
			return baos.toByteArray();			
		}catch (Exception e){
			GameEngine.logError(e);
		}
		return null;
	}
	
	public boolean writeTrack(String name,byte[] trackData, boolean force){
		// Names containing a ".." segment are refused before any file is opened.
		if (!isInsideTracksFolder(name)){
			return false;
		}
		StorageFile t=GameEngine.getStorageFile();
		if (!force && t.exists("tracks/"+name+".ltt")){
			Format.alert(GameEngine.getString(1242));
			return false;
		}
		// The checksum covers the data without types 12 and 16, so incoming checksum sections
		// are neither kept nor hashed. Data without a whole version header is refused before the
		// file is opened.
		byte[] stripped=stripHeader(trackData);
		if (trackData!=null && stripped==null){
			return false;
		}
		t.open("tracks/"+name+".ltt");
		if (trackData!=null){		
			t.truncate(0);
			t.seekWrite(0);
			
			String chksum = Hash.md5(stripped);
			
			// Keeps a cached cloud entry's local checksum in step with the file just written.
			TrackInfo tdn=getInfo(name);
			if (tdn!=null){
				tdn.checksum=chksum;
			}		
			
			int trackSize=stripped.length;
			// Write version, then checksum section
			t.write(stripped, 0, 4);
			try{
				byte[] b = chksum.getBytes("UTF-8");
				t.writeShort(16);
				t.writeInt(b.length);
				t.write(b, 0, b.length);
			}catch (Exception e){
				e.printStackTrace();
			}
			// Write anything after version
			t.write(stripped, 4,stripped.length-4);			
		}else{
			// Write header with version over an emptied file
			t.truncate(0);
			t.writeInt(1);
			// Write entry for algorithm
			try{
				byte[]b=TrackAlgorithm.getInstance().toBytes();
				if (b!=null){
					t.writeShort(15);
					t.writeInt(b.length);
					t.write(b, 0, b.length);
				}				
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		t.close();
		// Listeners get the length of the data passed in, and nothing is sent for an empty new
		// track.
		if (trackData!=null){
			notifySizeChanged(name,trackData.length);
		}
		return true;
	}
	
	/**
	 * Checks that a track name does not leave the tracks folder
	 * @param name track name, optionally with group folder
	 * @return <code>true</code> if no path segment refers to a parent folder
	 */
	private static boolean isInsideTracksFolder(String name) {
		if (name==null)
			return false;
		for (String part : name.replace('\\', '/').split("/")){
			if (part.equals(".."))
				return false;
		}
		return true;
	}

	public boolean isModified(String trackName) {
		TrackLayer lt=(TrackLayer)GameEngine.getMap().findLayer(trackName);
		if (lt!=null){
			return lt.isModified();
		}
		return false;
	}	
}
