/*
 * Opens a TCP connection on a background thread to the address a DataTransferMgr supplies, sends
 * binary command frames and reads replies, stepping sessionState until the exchange ends. The
 * constructor loads the Wi-Fi MAC and a service UUID and starts SocketThread. SocketThread's run
 * connects, calls setCommand to arm a 15000 ms timer and write the first frame, and then loops in
 * readResponses: collect 128 bytes, parse them through ProtocolUtility, and let handleSessionState
 * write again or close. Failures set flags that finishSession reports and clears. Frame contents
 * come from static request flags that writeCommand clears after each build.
 */
package app.monitor.protocol;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.galdador.android.predator.mobile.ui.Sub_TuningActivity;
import com.galdador.android.predator.mobile.ui.TuningFragment;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

public class RemoteControlSocket
{
    /**
     * Static, so every instance sends the same value; buildCommandFrame casts it to short, keeping
     * only its low 16 bits, so for example 0x10001 is sent as 1.
     */
    public static int notificationFlags;
    /**
     * Byte form of the Wi-Fi MAC from loadMacAddress, passed in every frame; it stays null when
     * the MAC could not be read.
     */
    private byte[] bMacAddr;
    /**
     * Cleared by setCommand. finishSession stores an exception description here, while
     * parsePairingResponse stores the MAC string from a pairing reply, and whether that is null
     * decides the next session state.
     */
    private String errorMessage;
    /**
     * Set from a fixed UUID string by loadServiceUuid and passed as the first field of every
     * frame.
     */
    private byte[] pairServiceUUID;
    /**
     * Static and so shared by all instances: it is true from the moment setCommand arms the 15000
     * ms timer until cancelTimeout runs.
     */
    public static boolean waitingForResponse;
    /**
     * Command code of the current exchange. It is set by the constructor and setCommand, replaced
     * by the code in each parsed reply, and reset to 0 by finishSession and closeConnection(true);
     * it becomes Cmd_Major in the next frame.
     */
    protected int command = 0;
    protected String serverAddress;
    private DataOutputStream outputStream;
    private DataInputStream inputStream;
    private DataTransferMgr listener = null;
    private Context ctx;
    private Socket socket;
    private Thread socketThread;
    /**
     * Replaced by the array buildPacket returns on each write, so the initial 128-byte size does
     * not limit what is sent.
     */
    private byte[] commandFrame = new byte[128];
    /**
     * Outcome flags set in the catch blocks and the read loop and consumed by finishSession, which
     * reports one and clears it; run clears all six right after a successful connect.
     */
    private boolean connectException, connectTimedOut, ioException, sessionTimeOut, socketException, socketTimeOut;
    // For Handle Socket Timeout Problem
    private static final Handler socketTimerHandler = new Handler();
    /**
     * Each instance posts its own runnable, so removeCallbacks on the shared static handler
     * cancels only this instance's timer.
     */
    private Runnable runSocketTimer = new RemoteControlSocket.SocketTimer();
    // for determine the socket session
    private int sessionState = 0;
    // buffers for the received header and payload
    private ByteArrayOutputStream headerBuffer = null;
    /**
     * Receives the whole 2048-byte read buffer on each pass, including bytes past what was
     * actually read.
     */
    private ByteArrayOutputStream payloadBuffer = null;
    
    static {
        // No timer is pending when the class is first used.
        RemoteControlSocket.waitingForResponse = false;
    }
    
    /**
     * Runs on the caller's thread. It reads the server address from the listener, loads the
     * identifiers and starts the socket thread; a null listener leaves serverAddress null, so no
     * thread starts.
     */
    public RemoteControlSocket(final Context ctx, final DataTransferMgr listener, final int command) {
        // The log file is deleted on each construction, so earlier log contents are lost whenever
        // a new instance is created.
        AppLogger.deleteLogFile();
        AppLogger.writeLogFile("Remote Control Socket Start ~ ");
        AppLogger.writeLogFile("new RemoteControlSocket, command is " + command);
        this.listener = listener;
        if (this.listener != null) {
            this.serverAddress = this.listener.getDeviceInfo();
        }
        this.ctx = ctx;
        PairedWifiManager.getInstance(ctx);
        this.command = command;
        // Must come before startSocketThread, because the thread's first write builds a frame from
        // bMacAddr and pairServiceUUID.
        this.prepareIdentifiers();
        this.startSocketThread();
        AppLogger.writeLogFile("initialize Command Socket, Socket Command is " + this.command);
    }
    
    /**
     * Removes this instance's pending 15000 ms timer and lowers the shared waitingForResponse
     * flag; with no timer pending it only logs.
     */
    private void cancelTimeout() {
        AppLogger.logDebug("RemoteControlSocket", "cancel socketTimerHandler");
        if (RemoteControlSocket.waitingForResponse) {
            AppLogger.logDebug("RemoteControlSocket", "removeCallback - socketTimerHandler");
            RemoteControlSocket.waitingForResponse = false;
        }
        RemoteControlSocket.socketTimerHandler.removeCallbacks(this.runSocketTimer);
    }
    
    private void startSocketThread() {
        // An empty or missing address starts no thread, so the instance stays idle until
        // setCommand is called.
        if (this.serverAddress != null && !this.serverAddress.equals("")) {
            this.socketThread = null;
            (this.socketThread = new Thread(new SocketThread())).start();
        }
    }
    
    private void loadServiceUuid() {
        this.pairServiceUUID = ProtocolUtility.uuidToBytes("C2F626ED-33ED-48FA-8E34-942AF44B6B9E");
    }
    
    /**
     * Returns false and leaves bMacAddr unchanged when WifiConnectionMgr reports no MAC;
     * prepareIdentifiers ignores the return value, so a frame can then be built with a null MAC
     * buffer.
     */
    private boolean loadMacAddress() {
        final String getMacInfo =  new WifiConnectionMgr(this.ctx).getWifiMacAddress();
        AppLogger.logDebug("RemoteControlSocket", "  getMacInfo:" + getMacInfo);
        if (getMacInfo == null) {
            return false;
        }
        this.bMacAddr = ProtocolUtility.macToBytes(getMacInfo);
        return true;
    }
    
    private void prepareIdentifiers() {
        this.loadMacAddress();
        this.loadServiceUuid();
    }
    
    /**
     * Builds the 82-byte payload and wraps it with buildPacket into commandFrame. Cmd_Major is the
     * current command. Cmd_Minor comes from sessionState: 3 for commands 1 to 3 after a pairing
     * (state 12), 4 in state 0, 2 in state 2, and 0 otherwise. For example, command 1 in state 11
     * gives major 1 and minor 0, and the same command in state 12 gives minor 3.
     */
    private void buildCommandFrame() {
        // Set parameter
        final byte[] rawID = this.pairServiceUUID;
        final byte[] macBuf = this.bMacAddr;
        final byte[] command = new byte[82];
        int remoteCmd = 0x0;
        switch (this.command) {
            case 1: {
                remoteCmd = (this.sessionState == 12 ? 3 : 0);
                break;
            }
            case 2: {
                remoteCmd = (this.sessionState == 12 ? 3 : 0);
                break;
            }
            case 3: {
                remoteCmd = (this.sessionState == 12 ? 3 : 0);
                break;
            }
        }
        final short Cmd_Major = (short)this.command;
        // This switch runs after the command switch, so states 0 and 2 override whatever value was
        // chosen there.
        switch (this.sessionState) {
            case 0: {
                remoteCmd = 4;
                break;
            }
            case 2: {
                remoteCmd = 2;
                break;
            }
        }
        final short Cmd_Minor = (short)remoteCmd;
        // The hex string only feeds the log; the try keeps a failure in that step from stopping
        // the frame build.
        try {
            final String mac = ProtocolUtility.bytesToHex(macBuf);
            AppLogger.writeLogFile("[Output Buffer] => MAC address is [" + mac + "]");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        final short notificationFlags = (short)RemoteControlSocket.notificationFlags;
        // Monitor Function Parameter
        // Keyboard backlight
        if (ProtocolUtility.keyboardLevelRequested) {
            // The byte cast keeps only the low 8 bits of 25 * requestedKeyboardLevel. For example,
            // 4 gives 100, while 11 gives 275, which is stored as 19. When keyboardLevelRequested
            // is off the byte is -1 (0xFF).
            command[2] = (byte)(25 * ProtocolUtility.requestedKeyboardLevel);
        }
        else {
            command[2] = -1;
        }
        // Fan mode
        if (ProtocolUtility.fanModeRequested) {
            // The cast keeps the low 8 bits of the fan mode; without a request, command[63] stays
            // 0.
            command[63] = (byte)ProtocolUtility.requestedFanMode;
        }
        // tuningIndex is read on every build, whatever page flags are set, and is sent as the mode
        // field.
        final short mode = TuningFragment.tuningIndex;
        // The page blocks run after the backlight and fan bytes are set. A tuning selection of two
        // or more bytes therefore overwrites command[2], and one of 63 or more also overwrites
        // command[63].
        if (ProtocolUtility.PAGE_TUNING) {
            command[0] = 1;
            // This copies selectedBytes into command[1] onward. selectedBytes may hold at most 81
            // bytes, or the 82-byte payload overflows.
            for (int i = 1; i < Sub_TuningActivity.selectedBytes.length + 1; ++i) {
                command[i] = Sub_TuningActivity.selectedBytes[i - 1];
            }
        }
        // Runs after the tuning block, so when both page flags are set command[0] ends up as
        // PageID_On.
        if (ProtocolUtility.PAGE_MONITOR) {
            command[0] = (byte)ProtocolUtility.PageID_On;
            // The copy is shifted by one: command[i] takes pah[i + 1], so command[32] gets
            // pah[33], and the last byte of pah is the last one copied. A pah of at most 83 bytes
            // keeps i inside the 82-byte payload, and one shorter than 34 bytes copies nothing.
            for (int i = 32; i < ProtocolUtility.pah.length - 1; ++i) {
                command[i] = ProtocolUtility.pah[i + 1];
            }
        }
        // The payload length argument must match the 82-byte array built above; the other fixed
        // values are passed unchanged for every frame.
        this.commandFrame = ProtocolUtility.buildPacket(rawID, (short)1, (short)46, Cmd_Major, Cmd_Minor, (short)82, (short)0, mode, 0, 0, macBuf, notificationFlags, (short)0, command);
    }
    
    /**
     * The message is only logged; the visible effect is the ACTION_COMMAND_RECONNECT broadcast.
     */
    private void handleSocketError(final String SocketError) {
        AppLogger.logDebug("RemoteControlSocket", "save Socket Exception Message, message is " + SocketError);
        this.sendBroadcastAction("ACTION_COMMAND_RECONNECT");
    }
    
    /**
     * Writes one frame if the socket is connected. Any failure ends the session at once:
     * sessionState becomes -1, the socket is closed, and finishSession reports the flag that was
     * set. That flag is sessionTimeOut for a missing or unconnected socket, and socketException or
     * ioException for a failed write.
     */
    private synchronized void writeCommand() {
        boolean result = false;
        if (this.socket != null) {
            AppLogger.logDebug("RemoteControlSocket", "[write] Socket isConnected : " + this.socket.isConnected());
            if (this.socket.isConnected()) {
                try {
                    // A new wrapper around the socket's output is made on each write; the earlier
                    // wrapper is dropped without being closed, because closing a socket stream
                    // also closes the socket.
                    this.outputStream = new DataOutputStream(new BufferedOutputStream(this.socket.getOutputStream()));
                    // buildCommandFrame reads the request flags, so it must run before they are
                    // cleared; because they are cleared before the write, a failed write still
                    // uses up the request.
                    this.buildCommandFrame();
                    // Reset request flags
                    ProtocolUtility.PAGE_TUNING = false;
                    ProtocolUtility.fanModeRequested = false;
                    ProtocolUtility.keyboardLevelRequested = false;
                    ProtocolUtility.PAGE_MONITOR = false;
                    AppLogger.logDebug("RemoteControlSocket", "Receiver SMS = set to default false");
                    AppLogger.logDebug("RemoteControlSocket", " write stream start");
                    this.outputStream.write(this.commandFrame);
                    this.outputStream.flush();
                    AppLogger.logDebug("RemoteControlSocket", " stream  flush end");
                    // Sent after every successful flush, including the writes that follow a reply.
                    this.sendBroadcastAction("UI_UPDATE_RECONNECTING_SUCCESS");
                    result = true;
                }
                catch (SocketException e) {
                    e.printStackTrace();
                    AppLogger.writeLogFile("  write RCSocket cause SocketException, Session is END! (" + this.sessionState + ")");
                    // SocketException is a subclass of IOException, so it has to be caught first
                    // to be recorded as socketException.
                    this.socketException = true;
                    AppLogger.writeLogFile("catch Socket SocketException ,message is " + e.getMessage());
                    this.handleSocketError(e.getMessage());
                    result = false;
                }
                catch (IOException ee) {
                    AppLogger.writeLogFile("write RCSocket cause IOException :" + ee.toString());
                    ee.printStackTrace();
                    this.ioException = true;
                    AppLogger.writeLogFile("catch Socket IO Exception ,message is " + ee.getMessage());
                    this.handleSocketError(ee.getMessage());
                    result = false;
                }
            }
            else {
                AppLogger.logError("RemoteControlSocket", "Socket is disconnection ");
                this.sessionTimeOut = true;
                result = false;
            }
        }
        else {
            AppLogger.logError("RemoteControlSocket", "Socket is null.");
            this.sessionTimeOut = true;
            result = false;
        }
        if (!result) {
            AppLogger.logDebug("RemoteControlSocket", "write RCSocket Result is failed");
            this.sessionState = -1;
            this.closeConnection(false);
            this.finishSession();
        }
    }
    
    /**
     * Exactly one outcome is reported, in this priority: sessionTimeOut, socketTimeOut,
     * socketException, ioException, and then connectTimedOut or connectException per command.
     * Each flag is cleared when it is reported. For commands other than 1, 2, 3 and 7 with no flag
     * set, the method returns early and command is not reset.
     */
    private synchronized void finishSession() {
        AppLogger.writeLogFile("  ");
        // Runs first, so the timer cannot fire again for a session that is already being reported.
        this.cancelTimeout();
        if (this.sessionTimeOut) {
            this.sessionTimeOut = false;
            AppLogger.writeLogFile("Command is " + this.command + ". socket is disconnected with server");
        }
        else if (!this.socketTimeOut) {
            if (this.socketException) {
                this.socketException = false;
                AppLogger.writeLogFile("Command is " + this.command + ". catch Socket SocketException");
                this.errorMessage = "SocketException, This SocketException may be thrown during socket creation or setting options, and is the superclass of all other socket related exceptions.";
            }
            else if (this.ioException) {
                this.ioException = false;
                AppLogger.writeLogFile("Command is " + this.command + ". catch Socket IOException");
                this.errorMessage = "IOException.";
            }
            else {
                switch (this.command) {
                    case 1: {
                        AppLogger.writeLogFile("[Socket Command is Pair with Device Info]");
                        if (!this.connectTimedOut) {
                            if (this.connectException) {
                                this.connectException = false;
                                this.errorMessage = "ConnectException, A ConnectException is thrown if a connection cannot be established to a remote host on a specific port.";
                                break;
                            }
                            break;
                        }
                        else {
                            this.connectTimedOut = false;
                            this.errorMessage = "SocketTimeoutException, This exception is thrown when a timeout expired on a socket read or accept operation.";
                            break;
                        }
                    }
                    case 2: {
                        AppLogger.writeLogFile("[Socket Command is Pair with Page Monitor]");
                        if (!this.connectTimedOut) {
                            if (this.connectException) {
                                this.connectException = false;
                                this.errorMessage = "ConnectException, A ConnectException is thrown if a connection cannot be established to a remote host on a specific port.";
                                break;
                            }
                            break;
                        }
                        else {
                            this.connectTimedOut = false;
                            this.errorMessage = "SocketTimeoutException, This exception is thrown when a timeout expired on a socket read or accept operation.";
                            break;
                        }
                    }
                    case 3: {
                        AppLogger.writeLogFile("[Socket Command is PAGE TUNING]");
                        if (!this.connectTimedOut) {
                            if (this.connectException) {
                                this.connectException = false;
                                this.errorMessage = "ConnectException, A ConnectException is thrown if a connection cannot be established to a remote host on a specific port.";
                                break;
                            }
                            break;
                        }
                        else {
                            this.connectTimedOut = false;
                            this.errorMessage = "SocketTimeoutException, This exception is thrown when a timeout expired on a socket read or accept operation.";
                            break;
                        }
                    }
                    case 7: {
                        AppLogger.writeLogFile("[Socket Command is Pair with NB]");
                        if (!this.connectTimedOut) {
                            if (this.connectException) {
                                this.connectException = false;
                                this.errorMessage = "ConnectException, A ConnectException is thrown if a connection cannot be established to a remote host on a specific port.";
                                break;
                            }
                            break;
                        }
                        else {
                            this.connectTimedOut = false;
                            this.errorMessage = "SocketTimeoutException, This exception is thrown when a timeout expired on a socket read or accept operation.";
                            break;
                        }
                    }
                    default: {
                        AppLogger.writeLogFile("no Result!");
                        return;
                    }
                }
                this.command = 0;
            }
        }
        else {
            // A timeout from SocketTimer is reported by log lines alone and sets no errorMessage.
            this.socketTimeOut = false;
            AppLogger.logDebug("RemoteControlSocket", "Socket 15000 ms Timeout start.");
            AppLogger.writeLogFile("Command is " + this.command + ". server did not respond over " + 15000 + " ms");
        }
        // Every path that reaches here resets the command; only the default branch above returns
        // before this.
        this.command = 0;
    }
    
    /**
     * The broadcast is implicit, with only an action set, and is sent through the Context stored
     * by the constructor.
     */
    private void sendBroadcastAction(final String action) {
        final Intent intent = new Intent();
        intent.setAction(action);
        this.ctx.sendBroadcast(intent);
    }
    
    /**
     * Closes the streams and the socket and nulls each field. Later writes then see a null socket,
     * and a later read fails with NullPointerException, which the read loop reports as
     * ioException. resetCommand true also clears the command.
     */
    public synchronized void closeConnection(final boolean resetCommand) {
        AppLogger.logDebug("RemoteControlSocket", "close RemoteControl Socket start~");
        try {
            if (resetCommand) {
                this.command = 0;
            }
            if (this.socketThread != null) {
                // Thread.interrupted tests and clears the calling thread's own interrupt flag, so
                // the socket thread is interrupted only when the caller's flag was not set. An
                // interrupt does not unblock a socket read; closing the socket below does that.
                if (!Thread.interrupted()) {
                    AppLogger.logDebug("RemoteControlSocket", "interrupt Thread ");
                    this.socketThread.interrupt();
                    AppLogger.logDebug("RemoteControlSocket", "interrupt Thread ok!");
                }
            }
            // All closes share one try, so an IOException from an earlier close leaves the later
            // fields as they were.
            if (this.inputStream != null) {
                this.inputStream.close();
                AppLogger.logDebug("RemoteControlSocket", "data intput Stream close!");
            }
            this.inputStream = null;
            if (this.outputStream != null) {
                this.outputStream.close();
                AppLogger.logDebug("RemoteControlSocket", "data outputStream close!");
            }
            this.outputStream = null;
            if (this.headerBuffer != null) {
                this.headerBuffer.close();
                AppLogger.logDebug("RemoteControlSocket", "data Output Stream close!");
            }
            this.headerBuffer = null;
            if (this.socket != null) {
                this.socket.close();
                AppLogger.logDebug("RemoteControlSocket", "Socket close!");
            }
            this.socket = null;
            AppLogger.logDebug("RemoteControlSocket", "close RemoteControl Socket end!");
        }
        catch (IOException e) {
            AppLogger.writeLogFile("close RemoteControl Socket IOException :" + e.toString());
            e.printStackTrace();
        }
        AppLogger.writeLogFile("close RemoteControl Socket!");
    }
    
    /**
     * Public entry point, and also the first step of each connection in run. Commands 1 and 2 set
     * sessionState 11 and command 3 sets 21, and in those three cases a fresh 15000 ms timer is
     * armed before the write. Other codes keep the current state and arm nothing; for example,
     * command 7 on a fresh instance keeps state 0, so its first frame carries minor code 4.
     */
    public void setCommand(final int command) {
        this.command = command;
        AppLogger.writeLogFile("    ");
        AppLogger.writeLogFile("set Remote Control Socket Command is " + this.command);
        this.errorMessage = null;
        boolean isWaitResponse = false;
        String commandMessage = null;
        switch (this.command) {
            case 1: {
                this.sessionState = 11;
                commandMessage = "[Socket Command is Pair with DeviceInfo]";
                AppLogger.writeLogFile(commandMessage);
                isWaitResponse = true;
                break;
            }
            case 2: {
                this.sessionState = 11;
                commandMessage = "[Socket Command is Pair with MonitorFragment]";
                AppLogger.writeLogFile(commandMessage);
                isWaitResponse = true;
                break;
            }
            case 3: {
                this.sessionState = 21;
                commandMessage = "[Socket Command is Pair with TuningFragment";
                AppLogger.writeLogFile(commandMessage);
                isWaitResponse = true;
                break;
            }
        }
        if (isWaitResponse) {
            this.cancelTimeout();
            RemoteControlSocket.waitingForResponse = true;
            AppLogger.logDebug("RemoteControlSocket", "Wait Socket 15000 ms Thread start...");
            // The static handler was created with no Looper argument, so it runs the timer on the
            // looper of the thread that first initialized this class, not on the socket thread.
            // Only setCommand and finishSession cancel it, so a session still open 15000 ms after
            // the last setCommand is closed by the timer.
            RemoteControlSocket.socketTimerHandler.postDelayed(this.runSocketTimer, 15000L);
        }
        // The write happens whatever the command code is.
        this.writeCommand();
    }
    
    /**
     * This fires when no reply ended the wait within 15000 ms. It closes the socket, which also
     * breaks the socket thread's blocked read, and then reports the timeout. It holds the lock
     * that the socket thread holds while it writes, parses and closes, so the two never interleave.
     */
    private class SocketTimer implements Runnable
    {
        /**
         * Runs on the handler's looper thread. closeConnection(false) keeps the command, so
         * finishSession still logs which command timed out.
         */
        @Override
        public void run() {
            synchronized (RemoteControlSocket.this) {
                AppLogger.logDebug("RemoteControlSocket", "Socket 15000 ms Timeout start.");
                RemoteControlSocket.socketTimerHandler.removeCallbacks(RemoteControlSocket.this.runSocketTimer);
                RemoteControlSocket.this.socketTimeOut = true;
                RemoteControlSocket.this.closeConnection(false);
                RemoteControlSocket.this.finishSession();
            }
        }
    }
    
    /**
     * Body of the background thread. run connects and drives the exchange, readResponses collects
     * replies, parseResponse and parsePairingResponse move sessionState, and handleSessionState
     * decides whether to write again or close. Its methods lock the SocketThread object, while the
     * parse and state steps also take the outer instance lock shared with SocketTimer.
     */
    public class SocketThread implements Runnable
    {
        /**
         * Meaning of sessionState here: -1 closes at once; 1 keeps the socket open without
         * writing; 0 writes one more frame, which gets minor code 4, and then ends the session;
         * any other state writes the next frame and keeps reading. For example, a pairing reply
         * with resCode 1 and a 6-byte MAC gives 12, so a frame with minor 3 is written and reading
         * continues.
         */
        private void handleSessionState() {
            if (RemoteControlSocket.this.sessionState != -1) {
                if (RemoteControlSocket.this.sessionState == 1) {
                    AppLogger.writeLogFile("Socket state is idle! Wait next command ~");
                }
                else {
                    RemoteControlSocket.this.writeCommand();
                }
                if (RemoteControlSocket.this.sessionState != 0) {
                    return;
                }
                AppLogger.writeLogFile("set Socket state to end.");
                RemoteControlSocket.this.sessionState = -1;
            }
            AppLogger.writeLogFile("Socket state is end! It will close Socket.");
            RemoteControlSocket.this.closeConnection(false);
        }
        
        /**
         * Each pass reads until the first 128 bytes of a reply are in (up to 2048 bytes) and then
         * hands the result to parseResponse and handleSessionState. The loop repeats until
         * sessionState becomes -1.
         */
        private synchronized void readResponses() {
            // Each pass allocates fresh buffers, so bytes from an earlier reply never reach the
            // next parse. The loop ends only when a catch, end of stream, a closed socket or a
            // state step sets sessionState to -1.
            do {
                boolean hasInput = false;
                try {
                    final byte[] incomingData = new byte[2048];
                    int readByteSize = 0;
                    RemoteControlSocket.this.headerBuffer = null;
                    RemoteControlSocket.this.payloadBuffer = null;
                    RemoteControlSocket.this.headerBuffer = new ByteArrayOutputStream(128);
                    RemoteControlSocket.this.payloadBuffer = new ByteArrayOutputStream(2048);
                    int totasLength = 0;
                    do {
                        // A reply may arrive in pieces: each read appends to incomingData until
                        // the first 128 bytes are in.
                        readByteSize = RemoteControlSocket.this.inputStream.read(incomingData, totasLength, incomingData.length - totasLength);
                        // Each read waits at most 2000 ms, as set in run. A SocketTimeoutException
                        // is an IOException, so it lands in the IOException catch below and ends
                        // the session.
                        if (readByteSize >= 0) {
                            totasLength += readByteSize;
                            AppLogger.writeLogFile("  check passed length : " + totasLength);
                        }
                        else if (readByteSize == -1) {
                            // End of stream means the peer closed its side; it is recorded as
                            // sessionTimeOut and stops the inner loop.
                            RemoteControlSocket.this.sessionTimeOut = true;
                        }
                    } while (totasLength < 128 && readByteSize >= 0);
                    // The parser receives arrays of constant size: headerBuffer gets 128 bytes and
                    // payloadBuffer the whole 2048-byte buffer.
                    RemoteControlSocket.this.headerBuffer.write(incomingData, 0, 128);
                    RemoteControlSocket.this.payloadBuffer.write(incomingData, 0, 2048);
                    // hasInput depends only on the last read. Reads of 60 and then 100 bytes give
                    // 160 and a parse; end of stream after 60 bytes discards them and ends the
                    // session.
                    hasInput = readByteSize >= 0;
                }
                catch (NullPointerException e) {
                    // closeConnection nulls inputStream, so a read after another thread has closed
                    // the connection arrives here and is reported as ioException with a reconnect
                    // broadcast.
                    e.printStackTrace();
                    RemoteControlSocket.this.sessionState = -1;
                    AppLogger.writeLogFile("  main RCSocket cause Null PointerException, Session is END! (" + RemoteControlSocket.this.sessionState + ")");
                    RemoteControlSocket.this.ioException = true;
                    AppLogger.writeLogFile("catch Socket Null Pointer Exception ,message is " + e.getMessage());
                    RemoteControlSocket.this.handleSocketError(e.getMessage());
                }
                catch (SocketException e2) {
                    e2.printStackTrace();
                    RemoteControlSocket.this.sessionState = -1;
                    AppLogger.writeLogFile("  main RCSocket cause SocketException, Session is END! (" + RemoteControlSocket.this.sessionState + ")");
                    RemoteControlSocket.this.socketException = true;
                    AppLogger.writeLogFile("catch Socket SocketException ,message is " + e2.getMessage());
                    // The message "Socket closed" is treated as a local close, such as
                    // closeConnection on timeout. That case is not broadcast and clears
                    // socketException, so finishSession reports the timeout instead.
                    if (e2.getMessage().equals("Socket closed")) {
                        RemoteControlSocket.this.socketException = false;
                        AppLogger.writeLogFile("do not need to send exception message!");
                    }
                    else {
                        RemoteControlSocket.this.handleSocketError(e2.getMessage());
                    }
                }
                catch (IOException ee) {
                    ee.printStackTrace();
                    RemoteControlSocket.this.sessionState = -1;
                    AppLogger.writeLogFile("  main RCSocket cause IOException, Session is END! (" + RemoteControlSocket.this.sessionState + ")");
                    RemoteControlSocket.this.ioException = true;
                    AppLogger.writeLogFile("catch Socket IO Exception ,message is " + ee.getMessage());
                    RemoteControlSocket.this.handleSocketError(ee.getMessage());
                }
                AppLogger.writeLogFile(" ");
                // Under the timer's lock; a socket that the timer has closed ends the session.
                synchronized (RemoteControlSocket.this) {
                    // A null socket means the connection was closed during the read, so the reply
                    // is not parsed.
                    if (hasInput && RemoteControlSocket.this.socket != null) {
                        AppLogger.writeLogFile("set Next Session by parser ByteArrayOutputStream:");
                        this.parseResponse(RemoteControlSocket.this.headerBuffer.toByteArray(), RemoteControlSocket.this.payloadBuffer.toByteArray());
                    }
                    else {
                        RemoteControlSocket.this.sessionState = -1;
                    }
                    AppLogger.writeLogFile("  Session is " + RemoteControlSocket.this.sessionState);
                    // Runs on every pass, so a -1 set by a catch or by end of stream goes through
                    // its close branch.
                    this.handleSessionState();
                }
            } while (RemoteControlSocket.this.sessionState != -1);
        }
        
        /**
         * header is not read. The response code and payload come from what parseInputData stored
         * in ProtocolUtility, so this must follow that call. errorMessage keeps its previous value
         * if getMacString throws.
         */
        private void parsePairingResponse(final byte[] header) {
            final short resCode = ProtocolUtility.getResCode();
            AppLogger.writeLogFile("[InputData] -> resCode: " + Integer.toString(resCode));
            final byte[] macArray = ProtocolUtility.getPayLoad();
            if (macArray != null) {
                AppLogger.writeLogFile("[InputData] -> mac length: " + macArray.length);
            }
            try {
                RemoteControlSocket.this.errorMessage = ProtocolUtility.getMacString(macArray);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            AppLogger.writeLogFile("   transform Mac Address: " + RemoteControlSocket.this.errorMessage);
            // resCode 1 with a readable 6-byte MAC gives 12 (paired), and with any other MAC gives
            // 0, which sends one closing frame; for example, a 4-byte payload gives 0. resCode 3
            // ends the session at once. Other codes leave the state unchanged, so
            // handleSessionState writes another frame in the same state.
            if (resCode == 1) {
                RemoteControlSocket.this.sessionState = ((RemoteControlSocket.this.errorMessage != null && macArray.length == 6) ? 12 : 0);
            }
            else if (resCode == 3) {
                RemoteControlSocket.this.sessionState = -1;
            }
            AppLogger.writeLogFile("   Pair Session is: " + Integer.toString(RemoteControlSocket.this.sessionState));
        }
        
        /**
         * parseInputData must run before the getters, since they read what it stored. The reply's
         * command replaces this.command and so becomes Cmd_Major of the next frame; codes other
         * than 1 to 3 leave sessionState as it is.
         */
        private void parseResponse(final byte[] header, final byte[] payload) {
            ProtocolUtility.parseInputData(header, payload);
            RemoteControlSocket.this.command = ProtocolUtility.getCommand();
            AppLogger.writeLogFile("[InputData] -> command is " + Integer.toString(RemoteControlSocket.this.command));
            AppLogger.writeLogFile("   ->now Session : " + Integer.toString(RemoteControlSocket.this.sessionState));
            switch (RemoteControlSocket.this.command) {
                case 1:
                case 2:
                case 3: {
                    this.parsePairingResponse(header);
                    break;
                }
            }

            AppLogger.logDebug("RemoteControlSocket", "  Socket set Session : " + RemoteControlSocket.this.sessionState);
        }
        
        /**
         * Connects with a 2000 ms limit for both connect and read, runs the exchange, and in
         * finally closes whatever is still open and calls finishSession, so every path through run
         * ends with a report. It is synchronized on the SocketThread object.
         */
        @Override
        public synchronized void run() {
            // This lookup only feeds the log line below; on failure the exception is printed and
            // servAddr stays null.
            InetAddress servAddr = null;
            try {
                servAddr = InetAddress.getByName(RemoteControlSocket.this.serverAddress);
            }
            catch (UnknownHostException e) {
                e.printStackTrace();
            }
            AppLogger.writeLogFile("Start Socket Thread");
            try {
                AppLogger.writeLogFile("server Addr: " + servAddr);
                RemoteControlSocket.this.socket = SocketFactory.getDefault().createSocket();
                // An address that did not resolve stays unresolved, so connect fails with an
                // IOException
                final InetSocketAddress sockAddr = new InetSocketAddress(RemoteControlSocket.this.serverAddress, 8988);
                // Port 8988 with a 2000 ms connect timeout. A timeout raises
                // SocketTimeoutException and a refused connection raises ConnectException, both
                // handled by the catches below.
                RemoteControlSocket.this.socket.connect(sockAddr, 2000);
                RemoteControlSocket.this.socket.setSoTimeout(2000);
                // All six outcome flags are cleared once connected, so finishSession reports only
                // what happens on this connection.
                RemoteControlSocket.this.connectTimedOut = (RemoteControlSocket.this.sessionTimeOut = (RemoteControlSocket.this.socketTimeOut = (RemoteControlSocket.this.connectException = (RemoteControlSocket.this.socketException = (RemoteControlSocket.this.ioException = false)))));
                RemoteControlSocket.this.inputStream = new DataInputStream(RemoteControlSocket.this.socket.getInputStream());
                // A null or unconnected socket goes straight to finally. readResponses returns
                // only once sessionState is -1, so the body repeats only if another thread's
                // setCommand has set a new state in between.
                do {
                    if (RemoteControlSocket.this.socket == null || !RemoteControlSocket.this.socket.isConnected()) {
                        return;
                    }
                    AppLogger.writeLogFile("set Remote Control Socket Command QQ");
                    // Re-sends the current command, which arms the timer and writes the first
                    // frame for commands 1 to 3.
                    RemoteControlSocket.this.setCommand(RemoteControlSocket.this.command);
                    this.readResponses();
                    AppLogger.writeLogFile(" mSocket is " + String.valueOf(RemoteControlSocket.this.socket));
                }
                while (RemoteControlSocket.this.sessionState != -1);
                AppLogger.writeLogFile(" break this while ");
            }
            catch (SocketTimeoutException e3) {
                e3.printStackTrace();
                RemoteControlSocket.this.connectTimedOut = true;
                AppLogger.writeLogFile("catch Socket SocketTimeoutException ,message is " + e3.getMessage());
                RemoteControlSocket.this.handleSocketError(e3.getMessage());
            }
            catch (ConnectException e4) {
                // ConnectException is a SocketException, so this catch has to come before the
                // SocketException one.
                e4.printStackTrace();
                RemoteControlSocket.this.connectException = true;
                AppLogger.writeLogFile("catch Socket ConnectException ,message is " + e4.getMessage());
                RemoteControlSocket.this.handleSocketError(e4.getMessage());
            }
            catch (SocketException e5) {
                e5.printStackTrace();
                RemoteControlSocket.this.socketException = true;
                AppLogger.writeLogFile("catch Socket SocketException ,message is " + e5.getMessage());
                // The same "Socket closed" rule as in readResponses: a local close is not
                // broadcast.
                if (e5.getMessage().equals("Socket closed")) {
                    RemoteControlSocket.this.socketException = false;
                    AppLogger.writeLogFile("do not need to send exception message!");
                }
                else {
                    RemoteControlSocket.this.handleSocketError(e5.getMessage());
                }
            }
            catch (IOException ee) {
                ee.printStackTrace();
                RemoteControlSocket.this.ioException = true;
                AppLogger.writeLogFile("catch Socket IO Exception ,message is " + ee.getMessage());
                RemoteControlSocket.this.handleSocketError(ee.getMessage());
            }
            finally {
                // Fields may already be null if closeConnection ran earlier, so each is closed
                // only if still set. finishSession runs only if none of these closes throws.
                try {
                    if (RemoteControlSocket.this.inputStream != null) {
                        RemoteControlSocket.this.inputStream.close();
                        RemoteControlSocket.this.inputStream = null;
                        AppLogger.writeLogFile("DataInputStream close!");
                    }
                    if (RemoteControlSocket.this.outputStream != null) {
                        RemoteControlSocket.this.outputStream.close();
                        RemoteControlSocket.this.outputStream = null;
                        AppLogger.writeLogFile("DataOutputStream close!");
                    }
                    if (RemoteControlSocket.this.headerBuffer != null) {
                        RemoteControlSocket.this.headerBuffer.close();
                        RemoteControlSocket.this.headerBuffer = null;
                        AppLogger.writeLogFile("ByteArrayOutputStream close!");
                    }
                    if (RemoteControlSocket.this.socket != null) {
                        RemoteControlSocket.this.socket.close();
                        RemoteControlSocket.this.socket = null;
                        AppLogger.writeLogFile("Socket close!");
                    }
                    // Cancels the pending timer and reports the flag set on the way out, or the
                    // command-specific result when no flag is set.
                    RemoteControlSocket.this.finishSession();
                }
                catch (IOException ee2) {
                    ee2.printStackTrace();
                }
            }
        }
    }
}
