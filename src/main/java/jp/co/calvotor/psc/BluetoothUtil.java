/*
 * Manages Bluetooth for a caller that refers to connections by integer index: it scans for peers,
 * connects to them one at a time over RFCOMM with the Serial Port Profile UUID, listens for
 * incoming peers, and buffers received bytes until recv drains them. State lives in static fields
 * shared by all callers: the adapter, a queue of discovered devices, the list of Socket wrappers
 * and one executor, so setVT4 must run first. Discovery results enter through addDevice, and
 * update, called repeatedly, turns that queue into connectTo calls and restarts scans. Each Socket
 * runs its ConnectTask, AcceptTask or ConnectedTask on the executor under a CancellingTask
 * supervisor. The tasks report back by setting the wrapper's state and error and by calling the
 * bridge callbacks.
 */
package jp.co.calvotor.psc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import jp.co.calvotor.ari.LogMes;

/**
 * Most entry points are static synchronized, so they serialize on the class object. Per-connection
 * work runs on mBExec threads, and those threads come back into this lock only through
 * createSocket, getSocket and next.
 */
public class BluetoothUtil
{

/**
 * The well-known Serial Port Profile UUID. Both outgoing RFCOMM sockets and the listening server
 * socket use it, so a peer must listen or connect with the same UUID to meet.
 */
public static final UUID SERIAL_PORT_PROFILE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

/**
 * Per-Socket states kept in Socket.mState. A newly built Socket starts at 0, SOCKET_INITIAL, which
 * is the state connectTo and accept look for when choosing a socket to reuse.
 */
public static final int SOCKET_INITIAL = 0;
public static final int SOCKET_CONNECTING = 1;
public static final int SOCKET_CONNECTED = 2;
public static final int SOCKET_ACCEPTING = 3;
public static final int SOCKET_ERROR_OCCURED = 4;
public static final int SOCKET_CONNECTION_ERROR = 5;


/**
 * Adapter-level states returned by getState. Only DEVICE_ENABLE and DEVICE_DISABLE are ever
 * assigned in this class, starting from DEVICE_DISABLE.
 */
public static final int DEVICE_CHECKING = 0;
public static final int DEVICE_ENABLE = 1;
public static final int DEVICE_DISABLE = 2;

public static final int REQUEST_ENABLE = 0;     // bluetooth
public static final int REQUEST_DISCOVERABLE = 1;    // discoverable device

public static final int DURATION = 0;

public static final int PACKET_TYPE_NORMAL = 0;
public static final int PACKET_TYPE_CONNECT_REQUEST = 1;
public static final int PACKET_TYPE_CONNECTED = 2;

/**
 * Capacity of each ConnectedTask receive buffer. run refuses a chunk unless at least one byte
 * stays free, so at most 8191 bytes wait between recv calls.
 */
public static final int BUFFER_SIZE = 8192;

/**
 * Activity used to prompt for enabling and discoverability and as the sensor listener. It stays
 * null until setVT4 runs.
 */
private static VTCActivity mVT4 = null;

private static int mState = DEVICE_DISABLE;

private static boolean mDiscoverableResult = false;

private static BluetoothAdapter mAdapter = null;
/**
 * Discovered devices waiting to be connected, in the order addDevice queued them. startConnecting
 * always takes the head.
 */
private static List<BluetoothDevice> mDeviceList = null;

/**
 * All live Socket wrappers. The int handed to callers is Socket.mSocketIndex, which getSocket
 * finds by linear search; it is not a position in this list.
 */
private static ArrayList<Socket> mSocketArray = null;
/**
 * Only ever grows, so indices stay unique across closeSocket and closeAll, and a stale index can
 * never reach a newer socket.
 */
private static int mSocketIndexCounter = 0;
/**
 * Set by startDiscovery and cleared by stopDiscovering. update only rescans while this is true.
 */
private static boolean mIsDiscovering = false;
/**
 * Raised by next() when a connect attempt ends, and consumed by update or startConnecting.
 */
private static boolean mGoNext = false;
/**
 * mAlreadyCount and mNotYetCount count consecutive startDiscovery calls that found the scan
 * already running or not running. Each forces a cancel once it passes 30.
 */
private static int mAlreadyCount = 0;
private static int mNotYetCount = 0;
/**
 * Counts update calls so that its body runs only every 60th call.
 */
private static int mCnt = 0;
/**
 * Socket is an inner, non-static class, so creating one needs an enclosing instance. The static
 * methods use this one for that.
 */
private static BluetoothUtil mInstance = new BluetoothUtil();

/**
 * Created by setVT4. A cached pool starts a new thread whenever none is idle, and that matters
 * here because each CancellingTask blocks one thread while its wrapped task runs on another.
 */
private static ExecutorService mBExec = null;

/**
 * Does work only on every 60th call: calls 1 to 59 return at once and call 60 runs the body.
 * First, if next() signalled the end of a connect attempt and devices are queued, it starts the
 * next connection. Then, if no socket is connecting, discovery mode is on and the queue is empty,
 * it calls startDiscovery again to keep scanning.
 */
public static synchronized void update()
{
    if(++mCnt % 60 == 0)
    {
        if(mGoNext)
        {
            mGoNext = false;
            if(!mDeviceList.isEmpty())
                startConnecting();
        }
        // This check runs after startConnecting, and Socket.connect sets SOCKET_CONNECTING
        // synchronously. A connection launched in the same tick therefore suppresses the rescan.
        if(!isConnecting())
        {
            if(mIsDiscovering)
            {
                if(mDeviceList.isEmpty())
                    startDiscovery();
            }
        }
    }
}

public static synchronized void next()
{
    mGoNext = true;
}

/**
 * Must run before most other methods. It fetches the default adapter and, only when one exists,
 * creates or empties the device and socket lists, makes a new executor and cancels any running
 * scan. Without an adapter the lists and executor keep their previous values, which are null on
 * the first call.
 */
public static synchronized void setVT4(VTCActivity vt4)
{
    mVT4 = vt4;
    mAdapter = BluetoothAdapter.getDefaultAdapter();
    if(mAdapter != null)
    {
        if(mDeviceList == null)
            mDeviceList = new LinkedList< BluetoothDevice >();
        else
            mDeviceList.clear();

        if(mSocketArray == null)
            mSocketArray = new ArrayList<Socket>();
        else
            mSocketArray.clear();

        mBExec=Executors.newCachedThreadPool();

        // Leaves mIsDiscovering false, so update will not rescan until startDiscovery is called.
        stopDiscovering();
    }
}

/**
 * The state is set before the callback, so a getState call made during the callback already
 * returns DEVICE_ENABLE.
 */
public static synchronized void onEnabled(){
    LogMes.i("SEGADEBUG", "Be enabled bluetooth.");
	mState = DEVICE_ENABLE;
    SegaLibBridge.enabledBluetoothCallback();
}

public static synchronized void onDenied(){
    LogMes.i("SEGADEBUG", "Couldn't be enabled bluetooth.");
	SegaLibBridge.deniedBluetoothCallback();
	mState = DEVICE_DISABLE;
}

public static synchronized void onDeniedDiscoverable(){
     LogMes.i("SEGADEBUG", "Couldn't be discoverable device.");
    SegaLibBridge.deniedDiscoverableCallback();
}

public static synchronized void setDiscoverableResult(boolean value)
{
    mDiscoverableResult=value;
}

public static synchronized int getState()
{
    return mState;
}

/**
 * With no adapter it reports denial at once, and with an enabled adapter it reports success at
 * once. Otherwise it asks mVT4 to prompt the user and returns, and the outcome is recorded later
 * when onEnabled or onDenied is called. In that branch the pending queue and discovery counters
 * are reset, so scanning restarts from an empty queue.
 */
public static synchronized void ensureEnabled()
{
    LogMes.i("SEGADEBUG", "ensure begin");
    if(mAdapter == null)
    {
        onDenied();
        LogMes.i("SEGADEBUG", "Could't get a bluetooth adapter");
    }
    else
    {
        LogMes.i("SEGADEBUG", "Got a bluetooth adapter");
        if(mAdapter.isEnabled())
        {
            onEnabled();
        }
        else
        {
            // If BT is not on, request that it be enabled.
            mVT4.usageEnableBluetooth();
            LogMes.i("SEGADEBUG", "intent");
            
            if(!mDeviceList.isEmpty())
            {
                mDeviceList.clear();
            }
            mAlreadyCount = 0;
            mNotYetCount = 0;
         }
    }
}

/**
 * Both getters return null without an adapter, so callers must handle null.
 */
public static synchronized String getMyAddress()
{
    if(mAdapter == null)
    {
        return null;
    }
    LogMes.i("SEGADEBUG", "get address");
    return mAdapter.getAddress();
}

public static synchronized String getMyName()
{
    if(mAdapter == null)
    {
        return null;
    }
    LogMes.i("SEGADEBUG", "get name");
    return mAdapter.getName();
}

/**
 * Turns discovery mode on and starts or restarts the adapter scan; it needs a non-null adapter.
 * When the adapter is idle, it counts consecutive idle calls, cancels first on the 31st, then
 * starts; a false result from startDiscovery is only logged. When a scan is already running, it
 * counts those calls instead, and on the 31st it cancels and restarts the scan. Each branch resets
 * the other branch's counter. Driven by update, 31 calls means 31 × 60 = 1860 update calls.
 */
public static synchronized void startDiscovery()
{
    mIsDiscovering = true;
    if(!mAdapter.isDiscovering())
    {
        LogMes.i("SEGADEBUG", "start discovery");
        mNotYetCount++;
        if(mNotYetCount > 30)
        {
            LogMes.i("SEGADEBUG", "stop and start discovery");
            mAdapter.cancelDiscovery();
            mNotYetCount = 0;
        }
        boolean ret = mAdapter.startDiscovery();
        if(!ret)
        {
            LogMes.i("SEGADEBUG", "failed to start discovery");
        }
        mAlreadyCount = 0;
    }
    else
    {
        mNotYetCount = 0;
        mAlreadyCount++;

        if(mAlreadyCount > 30)
        {
            LogMes.i("SEGADEBUG", "stop and start discovery");
            mAdapter.cancelDiscovery();
            mAdapter.startDiscovery();
            mAlreadyCount = 0;
        }
        else
        {
            LogMes.i("SEGADEBUG", "already started discovery");
        }
    }
}

/**
 * Cancels the scan and turns discovery mode off. Like startDiscovery, it needs a non-null adapter.
 */
public static synchronized void stopDiscovering()
{
    mAdapter.cancelDiscovery();
    LogMes.i("SEGADEBUG", "stop discovery");
    mIsDiscovering = false;
}

/**
 * Queues a device and reports it through foundHostCallback, unless its address is already queued
 * or already held by a socket. Only CONNECTED sockets report a real address (others return
 * "!!unknown!!"), so a device whose socket is still connecting can be queued again.
 */
public static synchronized void addDevice(BluetoothDevice device)
{
    for(BluetoothDevice d : mDeviceList)
    {
        if(d.getAddress().equals(device.getAddress()))
        {
            LogMes.i("SEGADEBUG", "Don't add device. Because this device is already in the list.");
            return;
        }
    }
    for(Socket s : mSocketArray)
    {
        if(s.getAddress().equals(device.getAddress()))
        {
            LogMes.i("SEGADEBUG", "Don't add device. Because this device is already connected.");
            return;
        }
    }
    LogMes.i("SEGADEBUG", "add device" + device.getName());
    mDeviceList.add(device);
    SegaLibBridge.foundHostCallback(device.getName(), device.getAddress());
}

public static synchronized void ensureDiscoverable()
{
    mVT4.usageEnableDiscoverable();
}

/**
 * Static wrapper that supplies mInstance as the enclosing instance that Socket needs.
 */
public static synchronized int createSocket()
{
    return mInstance.innerCreateSocket();
}

/**
 * Builds a Socket in SOCKET_INITIAL, gives it the next counter value and registers it. For
 * example, with the counter at 3 the socket gets index 3 and the counter becomes 4.
 */
public synchronized int innerCreateSocket()
{
    Socket sock = new Socket();
    sock.setSocketIndex();
    mSocketArray.add(sock);
    return sock.getSocketIndex();
}

/**
 * True while any socket is mid-connect. update uses it to hold off rescans, because ConnectTask
 * cancels discovery while it connects.
 */
public static synchronized boolean isConnecting()
{
    for(Socket s : mSocketArray)
    {
        if(s.getState() == SOCKET_CONNECTING)
        {
            LogMes.i("SEGADEBUG", "now connecting");
            return true;
        }
    }
    return false;
}

/**
 * Only CONNECTED sockets can match, because other states report "!!unknown!!" as their address.
 */
public static synchronized boolean isConnected(String address)
{
    for(Socket s : mSocketArray)
    {
        if(s.getState() == SOCKET_CONNECTED && s.getAddress().equals(address))
        {
            return true;
        }
    }
    return false;
}


/**
 * Handles one device per call. It takes the head of the queue, removes it either way, and starts a
 * connection only when no connected socket already has that address. Clearing mGoNext keeps a
 * stale signal from being replayed. After a connect is started, the next device waits until that
 * task calls next() and then for update's next 60-call tick.
 */
public static synchronized void startConnecting()
{
    mGoNext = false;
    LogMes.i("SEGADEBUG", "start connecting " +mDeviceList.size());
    if(!mDeviceList.isEmpty())
    {
        
        Iterator<BluetoothDevice> it = mDeviceList.iterator();
        if(it.hasNext())
        {
            BluetoothDevice d = it.next();
 
            if(!isConnected(d.getAddress()))
            {
                LogMes.i("SEGADEBUG", "Connect to " + d.getAddress());
                connectTo(d.getAddress());
                // Removing the device here is fine because the iterator is not used again after
                // next().
                mDeviceList.remove(d);
            }
            else
            {
                LogMes.i("SEGADEBUG", "This device is already connected." + d.getAddress());
                mDeviceList.remove(d);
                
            }
        }
    }
    else
    {
        LogMes.i("SEGADEBUG", "DeviceList is empty.");
    }
}

/**
 * Linear search by index. Returns null for an index that was closed or never issued.
 */
public static synchronized Socket getSocket(int index)
{
    for(Socket s : mSocketArray)
    {
        if(s.getSocketIndex() == index)
        {
            return s;
        }
    }
    return null;
}

/**
 * Expects the index to exist. It prefers the device object found by discovery with the same
 * address, and otherwise builds one from the address with getRemoteDevice. Socket.connect only
 * schedules the attempt and returns at once.
 */
public static synchronized void connect(int socketIndex, String address)
{
    Socket socket = getSocket(socketIndex);
    
    for(BluetoothDevice d : mDeviceList)
    {
        if(address.equals(d.getAddress()))
        {
            socket.connect(d);
            return;
        }
    }
    
    BluetoothDevice dev = mAdapter.getRemoteDevice(address);
    LogMes.i("SEGADEBUG", "Connecting to" + dev.getAddress());
    socket.connect(dev);
}

/**
 * Reuses the first socket still in SOCKET_INITIAL, else creates one. Sockets in error states are
 * never reused and stay in the list until they are closed.
 */
public static synchronized void connectTo(String address)
{
    int index = -1;
    for(Socket s : mSocketArray) {
        if (s.getState() == SOCKET_INITIAL) {
            index = s.getSocketIndex();
            break;
        }
    }
    if (index == -1) {
        index = createSocket();
    }
    connect(index, address);
}

/**
 * Starts listening on an existing socket index.
 */
public static void accept(int socketIndex)
{
    Socket socket = getSocket(socketIndex);
    socket.accept();
}

/**
 * Picks a socket the same way connectTo does and starts listening on it. Each incoming connection
 * gets a new socket from AcceptTask.accepted, while the listening socket stays in ACCEPTING.
 */
public static synchronized void accept()
{
    int index = -1;
    for(Socket s : mSocketArray) {
        if (s.getState() == SOCKET_INITIAL) {
            index = s.getSocketIndex();
            break;
        }
    }
    if (index == -1) {
        index = createSocket();
    }
    accept(index);
}

/**
 * Closes and drops only the first ACCEPTING socket. The break right after remove ends the for-each
 * loop before its iterator sees the changed list, where it would otherwise throw
 * ConcurrentModificationException.
 */
public static synchronized void unaccept()
{
    for(Socket s : mSocketArray) {
        if (s.getState() == SOCKET_ACCEPTING) {
            s.close();
            mSocketArray.remove(s);
            break;
        }
    }
}

/**
 * Returns the index of the first socket whose peer address matches, or -1. Sockets that are not
 * yet connected report "!!unknown!!" and so never match a real address.
 */
public static synchronized int findSocket(String address)
{
    for(Socket s : mSocketArray)
    {
        if(s.getAddress().equals(address))
        {
            LogMes.i("SEGADEBUG", "Found a socket." + address);
            return s.getSocketIndex();
        }
    }
    LogMes.i("SEGADEBUG", "Couldn't find a socket.");
    return -1;
}

/**
 * Ignores a negative index, null data or a closed socket, logging each case. Socket.write drops
 * the data unless the socket is connected. The stream write runs on the calling thread while the
 * class lock is held.
 */
public static synchronized void send(int socketIndex, byte [] data)
{
    if(socketIndex < 0)
    {
        LogMes.i("SEGADEBUG", "Invalid socket index(send)" + socketIndex);
        return;
    }
    if(data == null)
    {
        LogMes.i("SEGADEBUG", "null pointer");
        return;
    }

    final Socket socket=getSocket(socketIndex);

    if(socket == null) {
        LogMes.i("SEGADEBUG", "The socket is already deleted(send)"+socketIndex);
    } else {
        socket.write(data);
    }
}

/**
 * Returns every byte buffered since the last call and empties the buffer. The result is an empty
 * array when nothing arrived, and null for a bad index or a socket without a connected task.
 */
public static synchronized byte [] recv(int socketIndex)
{
    if(socketIndex < 0)
    {
        LogMes.i("SEGADEBUG", "Invalid socket index(recv)" + socketIndex);
        return null;
    }
    Socket socket = getSocket(socketIndex);
    if(socket == null)
    {
        LogMes.i("SEGADEBUG", "Invalid socket index(recv)" + socketIndex);
        return null;
    }
    return socket.read();
}

/**
 * A negative index gives ERROR_NOTHING, while an unknown index gives ERROR_OTHER. Otherwise it
 * returns the socket's last setError value, which is 0 if setError was never called.
 */
public static synchronized int getError(int socketIndex)
{
    if(socketIndex < 0)
    {
        LogMes.i("SEGADEBUG", "Invalid socket index(getError)" + socketIndex);
        return Socket.ERROR_NOTHING;
    }
    Socket socket = getSocket(socketIndex);
    if(socket == null)
    {
        return Socket.ERROR_OTHER;
    }
    return socket.getError();
}

/**
 * Cancels the socket's tasks, then removes it from the list. Its index is never issued again.
 */
public static synchronized void closeSocket(int socketIndex)
{
    if(socketIndex < 0)
    {
        LogMes.i("SEGADEBUG", "Invalid socket index(close)" + socketIndex);
        return;
    }
    Socket socket = getSocket(socketIndex);
    if(socket != null)
    {
        socket.close();
        mSocketArray.remove(socket);
    }
}

/**
 * Registers mVT4 with the first accelerometer at the game rate. It does nothing on a device
 * without an accelerometer.
 */
public static synchronized void enableAccelerometor()
{
    SensorManager sm=(SensorManager)mVT4.getSystemService(Context.SENSOR_SERVICE);
    List<Sensor> sensors = sm.getSensorList(Sensor.TYPE_ACCELEROMETER);
    if(sensors.size() > 0)
    {
        sm.registerListener(mVT4, sensors.get(0), SensorManager.SENSOR_DELAY_GAME);
    }
}

/**
 * Unregisters mVT4 from every sensor it listens to.
 */
public static synchronized void disableAccelerometor()
{
    SensorManager sm=(SensorManager)mVT4.getSystemService(Context.SENSOR_SERVICE);
    sm.unregisterListener(mVT4);
}

/**
 * Closes every socket and empties the list. The adapter, the queued devices, discovery mode and
 * the index counter are left as they are.
 */
public static synchronized void closeAll()
{
    LogMes.i("SEGADEBUG", "Start closeall");
    if(mSocketArray != null)
    {
        for(Socket s : mSocketArray)
        {
            if(s != null)
            {
                s.close();
            }
        }
        mSocketArray.clear();
    }
    LogMes.i("SEGADEBUG", "End closeall");
}

/**
 * Per-connection wrapper handed out by index. It holds at most one task of each kind (connecting,
 * listening, connected), a state from the SOCKET_ constants and an error code from setError. Its
 * ReentrantLock is passed to its tasks, and close and ConnectTask.connected both take it. As a
 * RejectedExecutionHandler it only logs.
 */
public class Socket implements RejectedExecutionHandler {

    private ConnectTask mConnectTask;
    private AcceptTask mAcceptTask;
    private ConnectedTask mConnectedTask;
    private int mError;
    private ReentrantLock mLock = new ReentrantLock();
    private int mState = SOCKET_INITIAL;
    /**
     * Error codes returned to callers through getError.
     */
    private static final int ERROR_NOTHING = 0;
    private static final int ERROR_CONNECTION_FAILED = 1;
    private static final int ERROR_RECV = 2;
    private static final int ERROR_WRITE = 3;
    private static final int ERROR_OTHER = 4;

    private int mSocketIndex;

    public void Socket() {
        mLock = null;
        mSocketIndex = -2;
    }

    /**
     * Takes the next value of the shared counter, so it must be called exactly once per socket.
     */
    public void setSocketIndex() {
        mSocketIndex = mSocketIndexCounter++;
    }

    public int getSocketIndex() {
        return mSocketIndex;
    }

    /**
     * Sets SOCKET_ERROR_OCCURED and drops the task references without cancelling the tasks.
     * Callers cancel the task themselves.
     */
    public void setError(int error) {
        mState = SOCKET_ERROR_OCCURED;
        mError = error;

        mConnectTask = null;
        mAcceptTask = null;
        mConnectedTask = null;
    }

    public int getError() {
        return mError;
    }

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        mState = state;
    }

    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        LogMes.i("SEGADEBUG", "reject.");
    }

    /**
     * Wraps a ConnectTask in a CancellingTask with a 10 second limit and hands it to the pool. It
     * then marks the socket CONNECTING immediately, so isConnecting sees it before the task has
     * run. If the attempt runs past 10 seconds, the supervisor cancels it, and closing the
     * Bluetooth socket breaks the blocking connect.
     */
    public synchronized void connect(final BluetoothDevice device) {

        mConnectTask = new ConnectTask(device, SERIAL_PORT_PROFILE, mLock, mBExec, Socket.this);
        Cancelable canceller = new CancellingTask(mBExec, mConnectTask, 10, TimeUnit.SECONDS);
        mBExec.execute(canceller);

        setConnectTask(mConnectTask);
    }

    /**
     * Builds the listening task, whose constructor opens the server socket right away, schedules
     * it and marks this socket ACCEPTING.
     */
    public synchronized void accept() {
        mAcceptTask = new AcceptTask(SERIAL_PORT_PROFILE, mLock, mBExec, Socket.this);
        // No timeout: the accept task keeps listening until it is closed.
        Cancelable canceller = new CancellingTask(mBExec, mAcceptTask);
        mBExec.execute(canceller);

        setAcceptTask(mAcceptTask);
    }

    public synchronized void setConnectedTask(ConnectedTask task) {
        mState = SOCKET_CONNECTED;
        mConnectedTask = task;
    }

    public synchronized void setConnectTask(ConnectTask task) {
        mState = SOCKET_CONNECTING;
        mConnectTask = task;
    }

    public synchronized void setAcceptTask(AcceptTask task) {
        mState = SOCKET_ACCEPTING;
        mAcceptTask = task;
    }


    /**
     * Silently drops the data unless the socket is connected and has a live task.
     */
    public synchronized void write(byte[] data) {
        if (mState == SOCKET_CONNECTED && mConnectedTask != null) {
            mConnectedTask.write(data);
        }
    }

    /**
     * Returns the peer address when connected, and otherwise the marker "!!unknown!!". That marker
     * never equals a real address, so the address lookups in the outer class skip such sockets.
     */
    public synchronized String getAddress() {
        if (mState != SOCKET_CONNECTED) {
            return "!!unknown!!";
        } else if (mConnectedTask == null) {
            LogMes.i("SEGADEBUG", "This socket is already deleted.");
            return "!!unknown!!";
        }
        return mConnectedTask.getAddress();
    }

    public synchronized int getDataSize() {
        return mConnectedTask == null ? 0 : mConnectedTask.getDataSize();
    }

    /**
     * Returns null when there is no connected task.
     */
    public synchronized byte[] read() {
        return mConnectedTask == null ? null : mConnectedTask.read();
    }

    /**
     * Cancels whichever tasks exist while holding the shared ReentrantLock, which
     * ConnectTask.connected also takes. It takes that lock before this object's monitor, in the
     * order connected takes them, so the two cannot wait on each other. Each cancel runs only once
     * because of its mClosed flag. Callers remove the socket from mSocketArray afterwards.
     */
    public void close() {
        LogMes.i("SEGADEBUG", "start socket closing");
        mLock.lock();
        try {
          synchronized (this) {
            if (mConnectTask != null) {
                mConnectTask.cancel();
                mConnectTask = null;
            }
            if (mAcceptTask != null) {
                mAcceptTask.cancel();
                mAcceptTask = null;
            }
            if (mConnectedTask != null) {
                mConnectedTask.cancel();
                mConnectedTask = null;
            }
          }
        } finally {
            mLock.unlock();
        }
        LogMes.i("SEGADEBUG", "end socket closing");
    }
    }

/**
 * Outgoing RFCOMM attempt to one device, run on the pool under a CancellingTask. On success it
 * hands the BluetoothSocket to a new ConnectedTask. When it gives up or is cancelled, it leaves
 * the wrapper in SOCKET_CONNECTION_ERROR. Either way run ends by calling next(), so update moves
 * on to the next queued device.
 */
private final class ConnectTask implements Cancelable
                   {
                     
                     private final BluetoothDevice mDevice;
                     private final ReentrantLock mLock;
                     /**
                      * Makes cancel take effect only once and tells run to stop retrying.
                      */
                     private final AtomicBoolean mClosed = new AtomicBoolean();
                     /**
                      * Socket of the attempt in progress. cancel closes it from another thread to
                      * abort a blocking connect.
                      */
                     private BluetoothSocket mSocket;
                     private final ExecutorService mExec;
                     private final Socket mVT4Socket;

                     public ConnectTask(BluetoothDevice device, UUID uuid, ReentrantLock lock, ExecutorService exec, Socket vt4socket)
                     {
                        LogMes.i("SEGADEBUG", "connect task to" + device.getAddress());
                        mLock=lock;
                        mExec=exec;
                        mVT4Socket=vt4socket;
                        mSocket=null;
                        mDevice=device;
                     }
                     
                   /**
                    * Acts only on the first call. It closes the pending socket, clears the
                    * wrapper's connect task, then sets SOCKET_CONNECTION_ERROR. The order matters
                    * because setConnectTask also sets CONNECTING, and setting the error afterwards
                    * makes it the final state. If close throws, the wrapper's state is left
                    * unchanged.
                    */
                   public void cancel()
                     {
                     LogMes.e("SEGA_DEBUG", "cancel connect task");
                     if(!mClosed.getAndSet(true))
                        {
                          try
                          {
                            if(mSocket!=null)
                              mSocket.close();
                            mVT4Socket.setConnectTask(null);
                            mVT4Socket.setState(SOCKET_CONNECTION_ERROR);
                          }
                          catch(IOException e)
                          {
                            LogMes.e("SEGADEBUG","failed to close a bluetooth socket", e);
                          }
                          LogMes.e("SEGA_DEBUG", "end cancel connect task");
                        }
                     else
                       {
                         LogMes.e("SEGA_DEBUG", "end cancel connect task 2");
                       }

                     }

                   /**
                    * Cancels discovery first, since a running scan slows connection setup on
                    * Android. Each loop makes a fresh RFCOMM socket and connects it. A failure
                    * while not cancelled counts as an attempt. For the first two failures, unless
                    * the peer refused, it closes the socket, waits one second and retries. On the
                    * third failure or a refusal it cancels, so at most three tries are made. If
                    * the task was cancelled from outside, the resulting exception ends the loop
                    * without a retry.
                    */
                   public void run()
                     {
                        LogMes.i("SEGADEBUG", "start connecting");
                        mAdapter.cancelDiscovery();
                        int limit = 0;

                        while(!mClosed.get())
                        {
                          BluetoothSocket socket=null;
                          try
                          {
                            socket=mDevice.createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE);
                          }
                        catch(IOException e)
                          {
                            LogMes.e("SEGADEBUG","failed to create a bluetooth socket", e);
                            break;
                          }

                        mSocket=socket;

                        try
                          {
                            mSocket.connect();

                            connected(mSocket);
                            // Cleared so that a later cancel does not close the socket now owned
                            // by the ConnectedTask.
                            mSocket = null;
                            break;
                          }
                        catch(IOException e)
                          {
                            if(!mClosed.get())
                              {
                                limit++;
                                // retry up to twice unless the peer refused the connection
                                if(limit <= 2 && !e.getMessage().equals("Connection refused"))
                                  {
                                    try
                                      {
                                        mSocket.close();
                                        mSocket = null;
                                      }
                                    catch(IOException ee)
                                      {
                                        LogMes.e("SEGADEBUG", "failed to close a bluetooth socket", ee);
                                      }
                                    try{
                                      Thread.sleep(1000);
                                    }
                                    catch(InterruptedException ee)
                                      {
                                      }
                                  }
                                else
                                {
                                    BluetoothDevice d = mSocket.getRemoteDevice();
                                    LogMes.e("SEGADEBUG", "couldn't connect to a bluetooth device("+d.getAddress()+":"+d.getName()+")"+". Because -> "+e.getMessage());
                                    cancel();
                                    break;
                                }
                              }
                            else
                              {
                                break;
                              }
                          }
                         }
                        LogMes.i("SEGADEBUG", "end connecting");
                        
                        // Signals update that this attempt is over.
                        next();
                     }

                   /**
                    * Under the shared lock, wraps the socket in a ConnectedTask bound to the same
                    * wrapper. It clears the connect task before setting the connected task, so the
                    * wrapper ends in SOCKET_CONNECTED rather than the CONNECTING that
                    * setConnectTask(null) sets. The callback fires before the reader is scheduled,
                    * and the reader runs with no timeout.
                    */
                   void connected(BluetoothSocket socket)
                     {
                       mLock.lock();
                       try
                         {
                            LogMes.i("SEGADEBUG", "connected to a bluetooth device");
                            
                            BluetoothDevice device=socket.getRemoteDevice();
                            ConnectedTask task=new ConnectedTask(socket,mLock,mVT4Socket);
                            Cancelable canceller=new CancellingTask(mExec,task);
                            mVT4Socket.setConnectTask(null);
                            mVT4Socket.setConnectedTask(task);
                            SegaLibBridge.connectCallback(device.getName(),device.getAddress());
                            mExec.execute(canceller);
                         }
                       finally
                         {
                           mLock.unlock();
                         }
                     }
                   }

/**
 * Listening task. The constructor opens an RFCOMM server socket registered under the name "SSP"
 * with the given UUID. run accepts in a loop and gives each incoming connection a new wrapper,
 * until it is cancelled or accept fails.
 */
private final class AcceptTask implements Cancelable
                   {
                       private final BluetoothServerSocket mServerSocket;
                       private final ReentrantLock mLock;
                       private final AtomicBoolean mClosed=new AtomicBoolean();
                       private final ExecutorService mExec;
                       private final Socket mVT4Socket;

                        AcceptTask(UUID uuid, ReentrantLock lock, ExecutorService exec, Socket vt4socket)
                     {
                        BluetoothServerSocket socket=null;
                        try
                          {
                            socket=mAdapter.listenUsingRfcommWithServiceRecord("SSP", uuid );
                          }
                        catch(IOException e)
                          {
                            LogMes.e("SEGA_DEBUG", "listen failed", e);
                            // Nothing listens: run and cancel have nothing to do, and the
                            // caller's getError reports the failure.
                            mClosed.set(true);
                            vt4socket.setError(Socket.ERROR_CONNECTION_FAILED);
                          }
                        mServerSocket=socket;
                        mLock=lock;
                        mExec=exec;
                        mVT4Socket=vt4socket;
                     }

                     /**
                      * Acts only on the first call. Closing the server socket makes a blocking
                      * accept throw, which ends run. Clearing the wrapper's accept task leaves its
                      * state at ACCEPTING, because setAcceptTask sets that state.
                      */
                     public void cancel()//cancelable
                     {
                      LogMes.e("SEGA_DEBUG", "cancel acept task");
                        if(!mClosed.getAndSet(true))
                          {
                            try
                              {
                                mServerSocket.close();
                                mVT4Socket.setAcceptTask(null);
                              }
                            catch(IOException e)
                              {
                                LogMes.e("SEGA_DEBUG", "close failed", e);
                              }
                          }
                     }

                     /**
                      * Any accept failure, including the one caused by cancel, calls cancel and
                      * stops the loop. If the task was already cancelled, that cancel call does
                      * nothing.
                      */
                     public void run()
                     {
                        LogMes.i("SEGA_DEBUG", "listening start");
                        while(!mClosed.get())
                          {
                              BluetoothSocket socket=null;
                              try
                              {
                                socket=mServerSocket.accept();
                              }
                            catch(IOException e)
                            {
                                cancel();
                                LogMes.e("SEGA_DEBUG", "accept failed", e);
                                break;
                            }
                            if(socket!=null)
                              {
                                accepted(socket);
                              }
                          }
                     }

                     /**
                      * Creates a new wrapper through createSocket, which takes the class lock from
                      * a pool thread, and marks it CONNECTED. Its ConnectedTask shares the
                      * listener's lock. The listening wrapper keeps waiting for further peers.
                      */
                     void accepted(BluetoothSocket socket)
                     {
                        // Taken before the listener's lock: a closer holds the class lock while it
                        // waits for that lock.
                        int s = createSocket();

                        Socket vt4socket=getSocket(s);

                        mLock.lock();
                        try
                          {
                              BluetoothDevice device=socket.getRemoteDevice();
                              LogMes.i("SEGA_DEBUG", "accepted");
                              ConnectedTask task=new ConnectedTask(socket,mLock,vt4socket);
                              Cancelable canceller=new CancellingTask(mExec,task);
                              vt4socket.setConnectedTask(task);

                              SegaLibBridge.acceptCallback(device.getName(),device.getAddress());
                              mExec.execute(canceller);
                          }
                        finally
                          {
                              mLock.unlock();
                          }
                     }

                   }

 
 /**
  * A Runnable that can be stopped from another thread. Every task here ends its blocking I/O in
  * cancel by closing its socket.
  */
 public interface Cancelable extends Runnable
 {
     void cancel();
 }

 /**
  * Supervisor run on the pool. It submits the wrapped task to mBExec and waits for it, with or
  * without a timeout, so the timeout starts when the supervisor runs, not when it was queued. Each
  * supervised task therefore occupies two pool threads. Cancelling the supervisor forwards to the
  * task.
  */
 public class CancellingTask implements Cancelable 
                    {
 	              private final ExecutorService mExec;
	              private final Cancelable mTask;
                      private final long mTimeout;
                      private final TimeUnit mUnit;

                      /**
                       * A timeout of 0 means waiting without limit.
                       */
                      public CancellingTask(ExecutorService exec, Cancelable task)
                         {
                            this(exec, task, 0, null);
                         }

                      public CancellingTask(ExecutorService exec, Cancelable task, long timeout, TimeUnit unit)
                         {
                            mExec=exec;
                            mTask=task;
                            mTimeout=timeout;
                            mUnit=unit;
                         }

                      public void cancel()
                         {
                            mTask.cancel();
                         }
                         
 	              /**
 	               * An interrupt while waiting cancels the task. An exception thrown by the task
 	               * arrives as ExecutionException and is only logged.
 	               */
 	              public void run()
	              {
                        try
                        {
                            LogMes.e("SEGADEBUG", "start cancelling task");
                            Future<?> future=mBExec.submit(mTask);
                            waitForCompletionOrTimeout(future);
                        }
                        catch(InterruptedException e)
                        {
                            mTask.cancel();
                        }
                        catch(ExecutionException e)
                        {
                            LogMes.e("SEGADEBUG", "task failed", e);
                        }
	              }

                      /**
                       * With mTimeout at or below 0 it blocks until the task ends. Otherwise it
                       * waits up to mTimeout in mUnit, for example 10 seconds for ConnectTask, and
                       * cancels the task when time runs out. The Future itself is never cancelled;
                       * the task's own cancel closes its socket so that its run can end.
                       */
                      private void waitForCompletionOrTimeout(Future<?> future)
                                  throws InterruptedException, ExecutionException
                      {
                        if(mTimeout<=0)
                        {
                            future.get();
                        }
                        else
                        {
                            try
                              {
                                future.get(mTimeout,mUnit);
                              }
		            catch(TimeoutException e)
                              {
                                mTask.cancel();
                              }
                        }
                      }

                    }

/**
 * Owns a connected BluetoothSocket. run polls the input stream and appends bytes to mBuffer, read
 * drains that buffer for recv, and write sends on the caller's thread. A read error or an overfull
 * buffer marks the wrapper ERROR_RECV and closes the socket.
 */
private final class ConnectedTask implements Cancelable
                    {
                      /**
                       * mBuffer holds received bytes not yet read, and mSize is how many. Access
                       * goes through the synchronized received, read and getDataSize methods.
                       */
                      private byte[] mBuffer;
                      private int mSize;
                      private final BluetoothSocket mSocket;
                      private InputStream mInStream;
                      private OutputStream mOutStream;
                      private final ReentrantLock mLock;
                      private final AtomicBoolean mClosed = new AtomicBoolean();
                      private Socket mVT4Socket;
                            
            /**
             * Takes both streams once. They are kept for the task's lifetime until cancel drops
             * them.
             */
            public ConnectedTask(BluetoothSocket socket, ReentrantLock lock, Socket vt4socket)
                        {
                           InputStream in = null;
                           OutputStream out = null;

                           mBuffer=null;
                           mSize=0;
                           mVT4Socket=null;

                           try
                             {
                               in = socket.getInputStream();
                               out = socket.getOutputStream();
                             }
                           catch (IOException e)
                             {
                               LogMes.e("SEGA_DEBUG", "sockets not created", e);
                             }

                           mSocket=socket;
                           mInStream = in;
                           mOutStream = out;
                           mLock=lock;
                           mBuffer = new byte[BUFFER_SIZE];
                           mVT4Socket = vt4socket;
                        }


                      /**
                       * Acts only on the first call. It closes the socket, which unblocks pending
                       * I/O, drops the streams and clears the wrapper's connected task.
                       */
                      public  void cancel()//cancelable
                        {
                            LogMes.e("SEGA_DEBUG", "cancel connected task");
                            if(!mClosed.getAndSet(true))
                              {
                                  try
                                    {
                                        mSocket.close();
                                        mOutStream = null;
                                        mInStream = null;
                                        mVT4Socket.setConnectedTask(null);
                                    }
                                catch(IOException e)
                                    {
                                        LogMes.e("SEGA_DEBUG", "close failed", e);
                                    }
                              }
                        }
                      
                      /**
                       * Reads only what available() reports, so in.read does not wait for more
                       * data. A chunk is accepted only if mSize + s < 8192. For example, with 8000
                       * bytes buffered, 191 new bytes are read for a total of 8191, while 192 set
                       * ERROR_RECV and close the connection.
                       */
                      public void run()
                        {
                            byte[] buffer = new byte[BUFFER_SIZE];
                            InputStream in=mInStream;
                        
                            while (!mClosed.get()) {
                                try {
                                    int s = in.available();
                                    if(s > 0){
                                      if(mSize + s < BUFFER_SIZE){
                                             int bytes=in.read(buffer,0,s);
                                             received(buffer,bytes);
                                             continue;
                                        }
                                        else
                                        {
                                              cancel();
                                              mVT4Socket.setError(Socket.ERROR_RECV);
                                              break;
                                          }
                                     }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    cancel();
                                    mVT4Socket.setError(Socket.ERROR_RECV);
                                    break;
                                }
                            }
                            
                        }
                      
                    /**
                     * Write to the connected OutStream.
                     * @param buffer  The bytes to write
                     */
                    public synchronized void write(byte[] buffer)
                    {
                        // Writes under this object's monitor on the caller's thread. After cancel
                        // the stream is null and the call does nothing. An IOException marks the
                        // wrapper ERROR_WRITE and closes the connection.
                        try
                          {
                            if(mOutStream!=null)
                               mOutStream.write(buffer);
                          }
                        catch(IOException e)
                          {
                            cancel();
                            mVT4Socket.setError(Socket.ERROR_WRITE);

                            LogMes.e("SEGA_DEBUG", "write failed");
                          }
                    }

                      
                    /**
                     * Appends byte by byte and stops once the buffer reaches BUFFER_SIZE, dropping
                     * the rest of the chunk. run's size check keeps it from getting that far.
                     */
                    synchronized void received(byte[] buffer, int size)
                        {
                            for(int index=0;index<size;++index)
                              {
                                mBuffer[mSize++]=buffer[index];
                                if(mSize>=BUFFER_SIZE)
                                  {
                                    LogMes.d("SEGA_DEBUG","buffer overflow");
                                    break;
                                  }
                              }
                        }
                      
                    /**
                     * Copies the mSize buffered bytes into a new array and resets mSize to 0, so
                     * each byte is returned only once. With nothing buffered it returns an empty
                     * array.
                     */
                    synchronized byte[] read()
                        {
                            byte[] buffer=new byte[mSize];
                            
                            for(int i=0;i<mSize;++i)
                                buffer[i]=mBuffer[i];
                            
                            mSize=0;
                            
                            return buffer;
                        }
                    
                    synchronized int getDataSize()
                    {
                        return mSize;
                    }

                    /**
                     * Peer address taken from the socket's remote device.
                     */
                    String getAddress()
                    {
                        return mSocket.getRemoteDevice().getAddress();
                    }
                }

}
