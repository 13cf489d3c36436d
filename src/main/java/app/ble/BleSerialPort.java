/*
 * A Bluetooth LE serial port. open parses the port ID and starts a watchdog thread that keeps
 * calling connect, which opens a GATT connection and polls until the callback chain (MTU request,
 * service discovery, configureServices) reaches the ready state and starts a WriteThread. Bytes
 * written to the output stream land in txBuffer, and the WriteThread sends them one chunk at a
 * time, waiting for each write callback before sending the next. Notifications from the device are
 * appended to rxBuffer, which the input stream reads. The threads coordinate through the volatile
 * state, writer, writeFailures and lastActivityTime fields and the lock monitor; shutdown stops
 * the watchdog and tears the connection down.
 */
package app.ble;

import buffer.BufferInputStream;
import buffer.BufferOutputStream;
import buffer.RingBuffer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.gpslook.android.MainActivity;

import game.engine.GameEngine;

import status.StatusNotifier;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import port.PortBase;

public class BleSerialPort extends PortBase{
	/**
	 * configureServices matches these service and characteristic UUIDs; the 0x2902 descriptor is
	 * the standard Client Characteristic Configuration descriptor, and writing
	 * ENABLE_NOTIFICATION_VALUE to it turns notifications on.
	 */
	static final public UUID SERVICE_FFF0 = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	static final public UUID CHAR_FFF1 = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	static final public UUID CHAR_FFF2 = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	static final public UUID SERVICE_FFE0_A = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	static final public UUID CHAR_FFE1 	   = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	static final public UUID CHAR_FFE2 		=UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
	static final public UUID DESCRIPTOR_CCCD    = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	static final public UUID SERVICE_FFE5 = UUID.fromString("0000ffe5-0000-1000-8000-00805f9b34fb");
	static final public UUID SERVICE_FFE0_B 		= UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	static final public UUID CHAR_FFE9 = UUID.fromString("0000ffe9-0000-1000-8000-00805f9b34fb");
	static final public UUID CHAR_FFE4 = UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb");
	
	/**
	 * Labels used when naming discovered services and characteristics after configureServices
	 * fails; a lookup miss falls back to the UUID text.
	 */
	public HashMap<UUID,String> 	uuidNames= new HashMap<UUID,String>();
	
	/**
	 * Largest payload per characteristic write. The default 20 is the default ATT MTU of 23 minus
	 * its 3-byte header. onMtuChanged replaces it with mtu-3, and configureServices may then
	 * replace it with 200 or 128.
	 */
	int chunkSize=20;
	/**
	 * Milliseconds the WriteThread sleeps between sends.
	 */
	int writeInterval=15;
	/**
	 * Both buffers hold 16384 bytes. txBuffer is filled by the output stream and drained by the
	 * WriteThread; rxBuffer is filled by notifications and drained by the input stream.
	 */
	RingBuffer txBuffer=new RingBuffer(16384);
	RingBuffer rxBuffer=new RingBuffer(16384);
	int readCount = 0;
	long lastReadTime = 0;
	long lastWriteTime=0;
	int retryCount=0;
	/**
	 * Set while connect runs, so a second call returns at once; shutdown clears it to cut
	 * connect's wait loops short.
	 */
	volatile boolean connecting = false;
	boolean autoReconnect = true;
	boolean autoSendAlive = true;
	
	/**
	 * Negative codes mean failure or disconnection: connect's poll loop stops on any of them, and
	 * the watchdog tears down every state except READY_MAX and IDLE.
	 */
	final int STATE_ERROR_CONNECT=-3;
	final int STATE_ERROR_SERVICES=-2;
	final int STATE_DISCONNECTED=-1;
	final int STATE_IDLE=0;
	final int STATE_CONNECTING=1;
	final int STATE_DISCOVERING=2;
	final int STATE_MTU_SET=3;
	final int STATE_READY_MAX=5;
	 
	 /**
	  * Non-null only while a connection is ready; the callbacks ignore notifications and write
	  * results while it is null.
	  */
	 volatile WriteThread writer=null;
	 volatile int state = STATE_IDLE;
	volatile int writeFailures = 0;
	 volatile long lastActivityTime = System.currentTimeMillis();
	 private volatile BluetoothGatt gatt = null;
	 /**
	  * Shared monitor for the notification callback, sendNext and onWriteResult, so characteristic
	  * values, pendingData and needsWrite are never changed halfway through a send.
	  */
	 volatile String lock = "Lock";
	 {
		uuidNames.put(CHAR_FFE4, "RX_CHAR_UUID");
		uuidNames.put(CHAR_FFE9, "TX_CHAR_UUID");
		uuidNames.put(SERVICE_FFE0_B , "RX_SERVICE_UUID");  
		uuidNames.put(SERVICE_FFE5, "TX_SERVICE_UUID");
		uuidNames.put(DESCRIPTOR_CCCD, "CCCD");
	 }
	 /**
	  * Callbacks advance the state machine: connected, then requestMtu, then onMtuChanged, then
	  * discoverServices, then onServicesDiscovered, then configureServices, and finally a new
	  * WriteThread.
	  */
	 private final BluetoothGattCallback gattCallback = new BluetoothGattCallback(){
		 
		 @Override
		 public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			 // Notifications that arrive during setup, before the writer exists, are dropped.
			 if ( writer==null){
				 return;
			 }
			// The watchdog tears the link down after 60 s without activity, so every notification
			// counts as a sign of life.
			lastActivityTime=System.currentTimeMillis();
			byte[] data=null;
			synchronized(lock){
				data=characteristic.getValue();
			}
			if ( data!=null){
				rxBuffer.write(data,0,data.length);
			}
		}
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS){
				byte[] data=characteristic.getValue();
			}
		}
		 
		 @Override
		 public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			 if (writer==null) return;
			 // This completion is what lets the WriteThread send its next chunk; on success the
			 // sent chunk is discarded.
			 writer.onWriteResult(status==BluetoothGatt.GATT_SUCCESS);
		}
		
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			
			try{
				if ( status == BluetoothGatt.GATT_SUCCESS){
					if ( newState==BluetoothGatt.STATE_CONNECTED){
						
						if (gatt != null){
							// Service discovery starts only from onMtuChanged, whether the MTU
							// request succeeds or not. Until then the state stays at STATE_MTU_SET.
							gatt.requestMtu(517);
						}
						// services are discovered once the MTU has been negotiated
						lastActivityTime=System.currentTimeMillis();
						// connect's poll loop keeps waiting in this state until discovery
						// finishes.
						state=STATE_MTU_SET;
					}else  if ( newState==BluetoothGatt.STATE_DISCONNECTED){
						
						// Setting stopped makes the writer's loop exit at its next check.
						if ( writer!=null){
							writer.stopped=true;
							writer=null;
						}
						state=STATE_DISCONNECTED;	
						
						StatusNotifier.getInstance().setStatus(address, "disconnected");
					}
					
				}else {
					// A negative state ends connect's poll loop early, so the failed attempt is
					// torn down without waiting out the full timeout.
					state=STATE_ERROR_CONNECT;
					GameEngine.logInfo("onConnectionStateChange , BLE connect error  "+status);
					StatusNotifier.getInstance().setStatus(address, "disconnected");
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		 
		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
			if ( status==BluetoothGatt.GATT_SUCCESS){
				try{
					// Example: an MTU of 517 gives 514-byte chunks sent 40 ms apart, unless
					// configureServices overrides them.
					chunkSize=mtu-3;
					writeInterval=40;
					gatt.discoverServices();	
				}catch(Exception e){
					e.printStackTrace();
				}						
			}else{
				// refused: the default chunk size stays, and the services are discovered all the same
				gatt.discoverServices();
			}
		}
		 
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if ( status == BluetoothGatt.GATT_SUCCESS){
				try{
					// false leads to STATE_ERROR_SERVICES, which connect treats as a failed
					// attempt and disconnects.
					boolean enabled=configureServices(gatt);				
					
					if  ( !enabled){
						List<BluetoothGattService> services=gatt.getServices();
						for( int iService=0;iService<services.size();iService++){
							String strServiceName=uuidNames.get(services.get(iService).getUuid());
							if ( strServiceName==null || strServiceName==""){
								strServiceName=services.get(iService).getUuid().toString();
							}
							List<BluetoothGattCharacteristic> characteristics=services.get(iService).getCharacteristics();
							for( int j=0;j<characteristics.size();j++){
								String chName=uuidNames.get(characteristics.get(j).getUuid());
								if (chName==null || chName=="" ){
									chName=characteristics.get(j).getUuid().toString();
								}
							}
						}
						state=STATE_ERROR_SERVICES;
					
					}else{
						// Any earlier writer is stopped before the new one starts, so only one
						// thread drains txBuffer.
						state=STATE_READY_MAX;
						
						if ( writer !=null){
							writer.stopped=true;
							writer=null;
						}
						writer= new WriteThread();
						writer.start();
					}
				}catch(Exception e){
					state=STATE_ERROR_SERVICES;
					e.printStackTrace();
				}
			}else{
				state=STATE_ERROR_SERVICES;
			}

		}
		 
	 };

	 // Enables notifications and picks the write characteristic of a supported serial service.
	 boolean configureServices(BluetoothGatt gatt){
		 // Notification setup goes through the field, not the parameter, so the method returns
		 // false once disconnect has cleared it.
		 if ( this.gatt==null) return false;
		 boolean ffe5=false;
		 boolean ffe0=false;
		 List<BluetoothGattService> services=gatt.getServices();
		 
		 // Services are checked in the order the device lists them. The first complete FFF0 or
		 // FFE0 pair returns at once with its own chunk size and interval; otherwise an FFE0
		 // receive-only service and an FFE5 send service must both be found.
		 for( int iService=0;iService<services.size();iService++){
			 UUID sv=services.get(iService).getUuid(); 
			 // compareTo returns 0 only for equal UUIDs.
			 if ( SERVICE_FFF0.compareTo(sv)==0){
        		 BluetoothGattService service = services.get(iService);
        		  BluetoothGattCharacteristic  rx_ch = service.getCharacteristic(CHAR_FFF1);
        		   BluetoothGattCharacteristic  tx_ch = service.getCharacteristic(CHAR_FFF2);
                 if ( rx_ch==null || tx_ch==null){
                	 continue;
                 }
                 {
                	 // Example of this branch: chunks of up to 200 bytes, sent 60 ms apart.
                	 writeCharacteristic=tx_ch;
             		 this.gatt.setCharacteristicNotification(rx_ch, true);
             		
             		  // Only one GATT operation may be in flight, so only the CCCD is written.
             		  BluetoothGattDescriptor cccd= rx_ch.getDescriptor(DESCRIPTOR_CCCD);
             		  if ( cccd!=null ){
             			 cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
             		 	 this.gatt.writeDescriptor(cccd);
             		  }
             		  
                	 chunkSize=200;
                	 writeInterval=60;
                	 return true;
                 }
                 
			 }else if ( SERVICE_FFE0_B.compareTo(sv)==0){
				 BluetoothGattService service = services.get(iService);
        		  BluetoothGattCharacteristic  rx_ch = service.getCharacteristic(CHAR_FFE1);
        		   BluetoothGattCharacteristic  tx_ch = service.getCharacteristic(CHAR_FFE2);
                 if ( rx_ch==null || tx_ch==null){
                	 {
		                 // Without the FFE1/FFE2 pair, FFE4 is used for receiving only, so writing
		                 // still depends on finding FFE5/FFE9.
		                 rx_ch= service.getCharacteristic(CHAR_FFE4);
		                 if ( rx_ch==null ) continue;		                 
		         		 this.gatt.setCharacteristicNotification(rx_ch, true);		               
		        		   BluetoothGattDescriptor descript= rx_ch.getDescriptor(DESCRIPTOR_CCCD);
		           		
		        		   descript.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		        		   this.gatt.writeDescriptor(descript);
		        		   ffe0=true;

                 	}	                 
                	 // Scanning continues so that a later FFE5 service can supply the write
                	 // characteristic.
                	 continue;
                 }else{
                	 //both rx,tx
                	 {
                		 writeCharacteristic=tx_ch;
		         	  this.gatt.setCharacteristicNotification(rx_ch, true);
		              BluetoothGattDescriptor desc= rx_ch.getDescriptor(DESCRIPTOR_CCCD);
		        		   desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		        		   this.gatt.writeDescriptor(desc);
		                // Example of this branch: chunks of up to 128 bytes, sent 20 ms apart.
		                chunkSize=128;
		                writeInterval=20;
		                return true;
                	 }
             	}              
			 }else if ( SERVICE_FFE5.compareTo(sv)==0){
				 BluetoothGattCharacteristic  tx_ch = services.get(iService).getCharacteristic(CHAR_FFE9);
				 if ( tx_ch==null ) continue;
				 // writeCharacteristic is set here even if the method later returns false.
				 writeCharacteristic=tx_ch;
				 ffe5=true;
			 }else{
				 continue;
			 }			
		 }
		 // The split setup succeeds only when both halves were found; it keeps whatever chunk size
		 // onMtuChanged chose.
		 if (  ffe5 && ffe0){
			 return true;
		 }
		 
		 return false;
	 }
	 
	 /**
	  * Device address, taken from the port ID without its first two characters.
	  */
	 String address="";
	 boolean reconnecting=false;
	 ConnectWatchdog watchdog=null;
	 /**
	  * Runs on the watchdog thread and blocks it. It polls up to 25 × 400 ms = 10 s for readiness.
	  * On failure it disconnects, then pauses 5 × 300 ms = 1.5 s if the attempt took over 3 s, or
	  * 10 × 300 ms = 3 s otherwise, which spaces out retries.
	  */
	 void connect(boolean isReconnect){
 
		 // Reset the failure count so that failures from the previous link don't trigger an
		 // immediate teardown.
		 writeFailures=0;
		 reconnecting=false;
		 
		 
		 BluetoothAdapter bluetoothAdapter= BluetoothAdapter.getDefaultAdapter();
		 if (bluetoothAdapter==null) {
			 GameEngine.logWarning("No BlueTooth Adapter");
			 return;
		 }
		 if (!bluetoothAdapter.isEnabled()) {
			 MainActivity.instance.requestEnableBluetooth(null);
			 GameEngine.logWarning("BlueTooth Adapter is not enable");
	        return;
	    }
		// A call made while another connect is running returns at once.
		if ( connecting ) return;
		connecting=true;
		long tryBegin=System.currentTimeMillis();
		 state=STATE_CONNECTING;		 
		 StatusNotifier.getInstance().setStatus(address, "connecting");
		 
		 // An address the adapter rejects (e.g. lower case) leaves device null, so this try fails.
		 final BluetoothDevice device = BluetoothAdapter.checkBluetoothAddress(address)?bluetoothAdapter.getRemoteDevice(address):null;
		
		 
		 
		 if  (device!=null){
			 // autoConnect false asks for a direct connection attempt instead of waiting for the
			 // device to appear in the background.
			 gatt = device.connectGatt(MainActivity.instance, false, gattCallback);
			
			 int tryLimit=25;
			 while ( tryLimit>0 ){
				 tryLimit--;
				 // The loop exits early when shutdown clears connecting, on any error state, or
				 // once the link is ready.
				 if ( !connecting) break;
				 if ( state<0) break;
				 if ( state==STATE_READY_MAX) break;
				 try{
					 Thread.sleep(400);
				 }catch(Exception e){
					
				 }				 	
			 }
		
		 
    		 if ( state!=STATE_READY_MAX){
    			 disconnect();
    			 tryLimit=0;
    			 try{
	    			 long tryTook=System.currentTimeMillis()-tryBegin;
	    			 if ( tryTook>3000){
			    		 while ( tryLimit<5) {
			    			 tryLimit++;
			    			 if ( !connecting) break;		    			
			    			 Thread.sleep(300);				 	
			    		 }
	    			 }else{
	    				 while ( tryLimit<10) {
			    			 tryLimit++;
			    			 if ( !connecting) break;		    			
			    			 Thread.sleep(300);				 	
			    		 }
	    			 }
    			 }catch(Exception e){ }
    		 }
    		 
		 }
		 connecting=false;
	 
		 // Report the result only after the wait loops, so callers see connected or failed, never
		 // a partial state.
		 if ( state!=STATE_READY_MAX){
			 StatusNotifier.getInstance().setStatus(address, "failed");
				
		 }else{
			 StatusNotifier.getInstance().setStatus(address, "connected");
		 }			 
	 }
	 
	 /**
	  * Stops the writer, then refreshes, disconnects and closes the GATT client. state becomes
	  * DISCONNECTED only if a client existed. Clearing txBuffer drops unsent data; rxBuffer is
	  * left as it is.
	  */
	 void disconnect(){
		 if (writer!= null){
			 writer.stopped=true;
			 writer=null;
		 }
		 
		 
        if (gatt != null){
        	
        	try{  // clear the cached services through the hidden refresh method
				// refresh is not public API, so it is looked up by reflection to clear cached
				// services; any failure is printed and ignored.
				Method refresh = BluetoothGatt.class.getMethod("refresh");
				if (refresh != null) {
					refresh.setAccessible(true);
					refresh.invoke(gatt);
				}
        	}catch(Exception e){
        		e.printStackTrace();
        	}  
        	
            gatt.disconnect();
            gatt.close();
            state=STATE_DISCONNECTED;
            lastActivityTime=System.currentTimeMillis() ;
            gatt = null;
        }	
        txBuffer.clear();
	 }
	 
	    /**
	     * Every 2 s, tears the link down if it is not ready, has had more than 10 write failures,
	     * or has been idle for 60 s, then reconnects. IDLE is excluded, so the first pass goes
	     * straight to connect.
	     */
	    class ConnectWatchdog extends Thread {
	    	boolean stopRequested=false;
	    	boolean firstConnect=true;
	    	
	        @Override
	        public void run() {
	        	
	            while (!stopRequested) {
					try {
						if (  (state!=STATE_READY_MAX || writeFailures>10 || System.currentTimeMillis() - lastActivityTime > 60000 )
								&& state!=STATE_IDLE){
							disconnect();
							// With autoReconnect off, the first teardown reports "stop" and ends
							// the thread.
							if ( !autoReconnect ){
								 StatusNotifier.getInstance().setStatus(address, "stop");
								return;
							}else{
								Thread.sleep(	1500);
							}
						}
						
						if ( !stopRequested
								&& state!=STATE_READY_MAX){
							// Blocks here for the whole connect attempt, up to about 13 s.
							connect(!firstConnect);							 
							firstConnect=false;
						}
						Thread.sleep(2000);
					} catch (Exception e) {
						e.printStackTrace();
					}
				
	            }
	        }
	    }
	    /**
	     * Sends one chunk at a time. pendingData holds the chunk in flight, and needsWrite turns
	     * true again only through onWriteResult or the 5 s timeout in run, so a lost callback
	     * can't stall sending.
	     */
	    class WriteThread extends Thread  {
	    	volatile boolean needsWrite=false;
	    	volatile boolean stopped=false;
	    	volatile byte[] pendingData=null;
	    	
			volatile long lastWriteTime=System.currentTimeMillis();
		
	    	void sendNext(){
	    		// 1 means the stack accepted the write; writeBytes returns 0 when it refuses and
	    		// -1 when there is no write characteristic.
	    		int writeResult=1; // success
	    		synchronized(lock){
		    		if ( !needsWrite )  {
		    			return ;
		    		}
		    		
		    		if ( pendingData==null ){
		    			int len=txBuffer.available();
		    			
		    			if ( len>0){
			    			// Example: with 50 bytes queued and chunkSize 20, 20 bytes go now and
			    			// the rest follow on later rounds after each callback.
			    			int lenThis=len;
				    		if ( lenThis> chunkSize){
				    			lenThis= chunkSize;
				    		}		
				    		pendingData = new byte[lenThis];
				    		txBuffer.read(pendingData, 0, lenThis);
		    			}else{
		    				// nothing queued: send a keep-alive sentence after 15 s without writing
		    				if ( System.currentTimeMillis() - lastWriteTime> 15000 && autoSendAlive ){
		    					// A keep-alive is sent only when txBuffer is empty, so it never
		    					// interleaves with queued data.
		    					pendingData ="$GPALV\r\n".getBytes();
		    				}
		    			}
		    		}
		    		if ( pendingData!= null  ){
			    		writeResult = writeBytes(pendingData); 				
						lastWriteTime=System.currentTimeMillis();
						txBuffer.available();
						
						// On success, wait for the callback before the next send. On failure,
						// needsWrite stays true and pendingData is kept, so the same bytes are
						// retried on the next round.
						if ( writeResult==1 ){
							needsWrite=false;
							writeFailures=0;	
						}else{
							writeFailures++;
						}
		    		}
	    		}
	    		// The sleep happens outside lock, so callbacks are not held up during the
	    		// back-off.
	    		if ( writeResult != 1){
	    			try{
	    				Thread.sleep(100);
	    			}catch(Exception e){
	    				e.printStackTrace();
	    			}
	    		}
	    	}
	    	
	    	/**
	    	 * Called from onCharacteristicWrite. A failed write keeps its chunk for the next send,
	    	 * and either outcome allows another send.
	    	 */
	    	void onWriteResult( boolean result){
	    		synchronized(lock){
		    		if  ( result!= true ){
		    			// write failed: keep pendingData for a retry
		    		}else{
		    			pendingData=null;
		    		}			
		    		needsWrite=true;
	    		}
	    	}
	    	
	    	@Override
	    	public void run() {
	    		// Start ready to write, so data already queued goes out immediately.
	    		needsWrite=true;
	            while (!stopped) {
	            	if ( !needsWrite){
	            		//period alive check
	            		if ( System.currentTimeMillis() - lastWriteTime> 5000 ){
	            			needsWrite=true;
	            		}
	            	}
					try {						
						sendNext();				
						 // When nothing is in flight and nothing is queued, wait up to 500 ms on
						 // txBuffer's monitor instead of spinning.
						 if ( pendingData==null ){
							 if ( txBuffer.available()==0){
								 synchronized(txBuffer){
									txBuffer.wait(500); 
								 }
								 continue;
							 }							 
						 }
						 // Pace sends by writeInterval, which is chosen per device in onMtuChanged
						 // or configureServices.
						 Thread.sleep(writeInterval);	
					} catch (Exception e) {
						e.printStackTrace();
					}					
	            }
	        }
	    }

	    BluetoothGattCharacteristic  writeCharacteristic =null;
	    /**
	     * Only queues the value; the actual result arrives later in onCharacteristicWrite.
	     */
	    public int writeBytes( byte[] s ){
	    	if ( writeCharacteristic==null ) return -1;
	    	
	    	writeCharacteristic.setValue(s);
            return gatt.writeCharacteristic(writeCharacteristic)?1:0;
		}

		@Override
		protected void shutdown() {
			if ( watchdog!=null){
				watchdog.stopRequested=true;
				watchdog=null;
			}
			connecting=false;
			disconnect();
			
            GameEngine.showMessage(GameEngine.getString(99));
		}

			@Override
			protected int read(byte[] buffer, int offset, int length) {
				return 0;
			}

		@Override
		public void close() {
			shutdown();			
		}
		
		@Override
		protected int write(byte[] buffer, int offset, int length){ return 0;};

		@Override
		public OutputStream openOutputStream() {
			try {
				ensureOpen();
				if (this.availableOutputStreams==0) {
					throw new IOException("no more output streams available");
				} else {
					BufferOutputStream stream = new BufferOutputStream(this.txBuffer);
					--this.availableOutputStreams;
					++this.outputStreamCount;
					return stream;
				}
			} catch (Throwable t) {
				throw sneakyThrow(t);
			}
		}

		@Override
		public InputStream openInputStream(){
			try {
				ensureOpen();
				if (this.availableInputStreams==0) {
					throw new IOException("no more input streams available");
				} else {
					BufferInputStream stream = new BufferInputStream(this.rxBuffer);
					--this.availableInputStreams;
					++this.inputStreamCount;
					return stream;
				}
			} catch (Throwable t) {
				throw sneakyThrow(t);
			}
		}

		@Override
		public void open( String uri,
		int mode, boolean timeouts){
			if(uri.length() == 0) {
				throw new IllegalArgumentException("Missing port ID");
			} else if(Character.isDigit(uri.charAt(0))) {
				throw new IllegalArgumentException("Missing device name");
			} else {
				String[] prop = uri.split(";");
				String address=prop[0];
				if ( prop.length>1){
					for(int i=1; i < prop.length; ++i) {
						String single[] = prop[i].split("=");
						if(single[0].equals("autoReconnect")) {
							autoReconnect=  single[1].equals("1");
						}else  if(single[0].equals("autoSendAlive")) {
							autoSendAlive = single[1].equals("1");
						}
					}
				}
				
				this.address = address.substring(2);
				// Reopening replaces any running watchdog, which stops at its next loop check.
				if(this.watchdog != null) {
					this.watchdog.stopRequested = true;
			                    this.watchdog = null;
				}
				                 this.watchdog = new ConnectWatchdog();
				          this.watchdog.start();
			}
			
		}

		// rethrows a checked exception without declaring it
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
			// Generic types are erased, so this cast never fails and a checked exception
			// propagates unchecked. The declared return type lets callers write "throw
			// sneakyThrow(t)".
			throw (T) thrown;
		}
}
