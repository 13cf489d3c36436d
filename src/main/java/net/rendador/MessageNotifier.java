/*
 * Keeps a socket to the message server and turns the frames it pushes into app events. The outer
 * thread's run loop connects once a session exists, sends a registration frame, then waits on the
 * receiver thread's monitor for up to two minutes before sending it again. The thread made by
 * startReceiver reads length-prefixed JSON frames and dispatches them. Both threads share the
 * stream fields and the volatile flags: the receiver sets failed on a read error and run then
 * closes everything and reconnects, while stopping or paused ends the receiver's loop.
 */
package net.rendador;

import util.Format;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;

import game.engine.GameEngine;

import o6.PresenceManager;

import o7.Connector;
import o7.SocketConnection;

import ui.dialog.Dialogs;

import v8.NotificationCenter;

import net.JsonObject;

public class MessageNotifier extends Thread {

    /**
     * Set by connect and cleared by closeStreams; the receiver reads them again on each pass, so
     * they are volatile.
     */
    volatile DataInputStream input;
    volatile DataOutputStream output;
    volatile SocketConnection socket;
    /** The message server: prefs MN_HOST and MN_PORT, with these defaults. */
    static final String DEFAULT_HOST = "msg.geotrak.example";
    static final int DEFAULT_PORT = 20000;
    /**
     * The current receiver thread, or null once it has exited; its monitor is what run waits on
     * and what requestStop and wakeReceiver notify.
     */
    Thread receiver = null;
    volatile boolean connected = false;
    volatile boolean failed = false;
    volatile boolean stopping = false;
    volatile boolean paused = false;

    public MessageNotifier() {
        super("MN" + Math.random());
    }

    /**
     * Notifying the receiver's monitor cuts short run's timed wait, so the loop sees stopping at
     * once instead of after up to two minutes.
     */
    public void requestStop() {
        stopping = true;
        Thread r = receiver;
        if (r != null) {
            synchronized (r) {
                r.notifyAll();
            }
        }
    }

    public void disconnect() {
        closeStreams();
        connected = false;
    }

    /**
     * Returns false and reports on any failure, after closing whatever was opened.
     */
    boolean connect(String host, int port) {
        try {
            socket = (SocketConnection) Connector.open("socket://" + host + ":" + port);
            socket.setSocketOption(SocketConnection.DELAY, 0);
            socket.setSocketOption(SocketConnection.LINGER, 2);
            input = socket.i();
            output = socket.d();
            return true;
        } catch (Exception e) {
            GameEngine.reportError(2042, e);
            closeStreams();
            return false;
        }
    }

    /**
     * Each close has its own try, so a failure on one still closes the rest; a field is set to
     * null only after its close succeeds.
     */
    public void closeStreams() {
        try {
            if (input != null) {
                input.close();
                input = null;
            }
        } catch (Exception e) {
            GameEngine.reportError(2039, e);
        }
        try {
            if (output != null) {
                output.close();
                output = null;
            }
        } catch (Exception e) {
            GameEngine.reportError(2040, e);
        }
        try {
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (Exception e) {
            GameEngine.reportError(2041, e);
        }
    }

    public void wakeReceiver() {
        Thread r = receiver;
        if (r != null) {
            synchronized (r) {
                try {
                    r.notifyAll();
                } catch (Exception e) {
                    GameEngine.logError(e);
                }
            }
        }
    }

    public void pause() {
        paused = true;
    }

    public void resumeNotifier() {
        paused = false;
    }

    /**
     * The receiver is started before connected is set, which is why its loop sleeps while
     * connected is false instead of treating that as a failure.
     */
    public void connectAndStart() {

        if (connect(GameEngine.getStringSetting("MN_HOST", DEFAULT_HOST), GameEngine.getIntSetting("MN_PORT", DEFAULT_PORT))) {
            startReceiver();
            connected = true;
            GameEngine.logWarning("Connected to MessageServer");
        } else {
            connected = false;
        }
    }

    void startReceiver() {
        GameEngine.logWarning("MessageReciever new start");
        receiver = new Thread("MN_R") {

            public void run() {

                GameEngine.logWarning("MessageReciever Thread run start");
                GameEngine.onThreadStarted();
                int l = 0;
                // paused ends this thread too; run then disconnects and, once resumed, starts a
                // fresh receiver through connectAndStart.
                while (!stopping && !paused && !failed) {
                    if(!connected){
                        try{
                            Thread.sleep(1000);
                        } catch(Exception e){
                        }
                        continue;
                    }
                    if (input != null) {
                        try {
                            // wait until a frame is available
                            while (!stopping && (input!=null&&input.available() == 0)) {
                                Thread.sleep(500);
                            }
                            if (stopping) {
                                break;
                            }
                            // A frame is a four-byte big-endian length read by readInt, then that
                            // many bytes of JSON. Lengths over 65536 are rejected before
                            // allocating, and a negative length makes the allocation throw, which
                            // also marks the connection failed.
                            l = input.readInt();
                            if (l > 1024 * 64) {
                                throw new Exception("Data Too Large " + l);
                            }
                            byte buf[] = new byte[l];
                            int l2 = Format.readFully(input, buf);
                            // A byte count that differs from the declared length is thrown as a
                            // format error, which marks the connection failed.
                            if (l2 != l) {
                                throw new Exception("DataFormat Eroor");
                            }
                            JsonObject jo = new JsonObject();
                            jo.parse(buf);
                            GameEngine.logWarning("MessageNotify R:" + jo.toString());
                            // Only these two msg values act; any other message is logged and
                            // dropped.
                            if (jo.get("msg") != null && jo.getString("msg").equals("notify")) {
                                NotificationCenter.getInstance().onNotify();
                            } else if (jo.get("msg") != null && jo.getString("msg").equals("notify.loginStausChanged")) {

                                int user = jo.getInt("user_id");
                                int status = jo.getInt("status");
                                // status 1 is handled as the user coming online; any other value
                                // as going offline.
                                if (status == 1) {
                                    if (user == GameEngine.settings.userId) {
                                        // the current user logged in elsewhere
                                        Dialogs d = Dialogs.showDialog(null, GameEngine.getString(43), GameEngine.getString(1687), 1, -1);
                                        GameEngine.account.signOut();
                                        GameEngine.account.pendingMessage = GameEngine.getString(1687);
                                        // The notice stays on screen until the user closes it.
                                        while (!d.isDestroyed()) {
                                            Thread.sleep(500);
                                        }
                                        // This thread blocks until the dialog is gone and then
                                        // shuts the app down, so no further frames are read.
                                        GameEngine.shutdownAll();
                                    } else {
                                        PresenceManager.getInstance().onUserOnline(user);

                                    }
                                } else {
                                    PresenceManager.getInstance().onUserOffline(user);
                                }
                            }
                        } catch (InterruptedIOException ie) {
                            // An interrupted read ends the loop without a report; any failure here
                            // leaves run to disconnect and reconnect.
                            failed = true;
                        } catch (IOException ioe) {
                            // A read timeout is not a failure: the loop goes round and polls
                            // again.
                            if ("Read timed out".equals(ioe.getMessage())) {
                                continue;
                            }
                            failed = true;
                            GameEngine.reportError(2043, ioe);
                        } catch (Exception e) {
                            failed = true;
                            GameEngine.reportError(2043, e);
                        }
                    } else {
                        // Connected but without an input stream is treated as a failure, so run
                        // reconnects.
                        failed = true;
                    }

                }
                // Inside this anonymous class, this is the receiver thread itself, the same object
                // run waits on; notifying it wakes run at once to handle the failure or stop.
                synchronized (this) {
                    try {
                        notifyAll();
                    } catch (Exception e) {
                    }
                }
                // Cleared last, so run's later passes see no receiver and sleep instead of waiting
                // on it.
                receiver = null;
                GameEngine.onThreadEnded();
                GameEngine.logWarning("Message Recv Thread run exit !");

            }
        };
        receiver.start();
    }

    public void run() {
        GameEngine.logWarning("Start MessageNotifyProcesser " + this);
        GameEngine.onThreadStarted();
        while (!stopping) {
            try {
                // The 5-second sleeps before and after disconnecting space out reconnect attempts
                // after an error.
                if (failed || paused) {
                    Thread.sleep(5000);
                    GameEngine.logWarning("MessageNotify close for error=" + failed + " pause=" + paused);
                    disconnect();
                    failed = false;
                    Thread.sleep(5000);
                }

                // With no session id there is nothing to register, so the loop only polls every 10
                // seconds.
                if (GameEngine.getSession().getSessionId() == null || paused) {
                    Thread.sleep(10000);
                    continue;
                }

                if (!connected) {
                    connectAndStart();
                }

                byte[] b = "GEOTRAK".getBytes("UTF-8");
                if (connected && GameEngine.getSession().getSessionId() != null && output != null) {
                    JsonObject jo = new JsonObject(JsonObject.OBJECT, null, null);
                    jo.put("cmd", "regester");
                    jo.put("session", GameEngine.getSession().getSessionId());
                    byte[] jb = jo.toBytes();
                    // header: 7-byte tag, length at offset 7, type byte at offset 11
                    int length = jb.length + 12;
                    byte[] buf = new byte[length];
                    System.arraycopy(b, 0, buf, 0, b.length);
                    Format.writeInt(buf, 7, jb.length + 1);
                    buf[11] = 1;
                    System.arraycopy(jb, 0, buf, 12, jb.length);
                    output.write(buf, 0, buf.length);
                    output.flush();
                    Thread.sleep(3000);
                    GameEngine.logWarning("MessageNotify Regester " + GameEngine.getSession().getSessionId());
                }
            } catch (Exception e) {
                failed = true;
                GameEngine.reportError(2037, e);
            }
            // Copied to a local because the receiver may set the field to null while this runs.
            Thread r = receiver;
            // The registration is resent after each wait, so a live connection registers again
            // about every two minutes, or sooner when the receiver or requestStop notifies.
            if (!failed && connected && r != null) {
                synchronized (r) {
                    try {
                        if (GameEngine.getSession().getSessionId() != null) {
                            r.wait(120000);
                        } else {
                            r.wait(10000);
                        }
                    } catch (Exception e) {
                        GameEngine.reportError(2038, e);
                    }
                }
            } else {
                try {
                    Thread.sleep(10000);
                } catch (Exception e) {
                }
            }
        }
        if (connected) {
            disconnect();
        }
        GameEngine.onThreadEnded();
        GameEngine.logWarning("MessageNotifyProcesser  exit !");
    }
}
