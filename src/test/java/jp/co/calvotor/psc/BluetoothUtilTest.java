/*
 * Robolectric tests for BluetoothUtil, driven through the shadow adapter, devices, sockets and
 * server sockets. They cover enabling, the discovery loop, connecting to queued devices, accepting
 * peers, and data in both directions. What BluetoothUtil hands the engine is read back through
 * Engine from "VT4" log lines, and its branches are counted from its debug log tag. Connects and
 * accepts run on other threads, so results are awaited rather than checked at once. Sockets kept
 * by BluetoothUtil are closed after every test.
 */
package jp.co.calvotor.psc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import static jp.co.calvotor.psc.Engine.eventually;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothUtilTest {
	private static final String PEER = "00:11:22:33:44:55";
	private BluetoothAdapter adapter;
	private VTCActivity activity;

	@Before
	public void startGame() {
		adapter = BluetoothAdapter.getDefaultAdapter();
		activity = Robolectric.buildActivity(VTCActivity.class).setup().get();
	}

	@After
	public void closeSockets() {
		BluetoothUtil.closeAll();
	}

	/**
	 * Counts lines in BluetoothUtil's debug tag whose text matches exactly, which is how a test
	 * counts how often a branch ran.
	 */
	private static long logged(String message) {
		return ShadowLog.getLogsForTag("SEGADEBUG").stream().filter(item -> item.msg.equals(message)).count();
	}

	private BluetoothDevice peer(String address, String name) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}

	/** The host's part: Robolectric's RFCOMM socket knows no peer, a device's does. */
	static BluetoothSocket rfcommSocketOf(BluetoothDevice device) throws IOException {
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BluetoothUtil.SERIAL_PORT_PROFILE);
		ReflectionHelpers.setField(socket, "mDevice", device);
		return socket;
	}

	@Test
	public void enablingAndTheAdaptersAddressAndName() {
		shadowOf(adapter).setEnabled(true);
		BluetoothUtil.ensureEnabled();
		// An adapter that is already on needs no prompt, so no activity is started for a result.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(BluetoothUtil.DEVICE_ENABLE, BluetoothUtil.getState());
		shadowOf(adapter).setAddress("AA:BB:CC:DD:EE:FF");
		adapter.setName("Player");
		assertEquals("AA:BB:CC:DD:EE:FF", BluetoothUtil.getMyAddress());
		assertEquals("Player", BluetoothUtil.getMyName());

		// With Bluetooth unsupported, a fresh game screen's ensureEnabled reports denial. The call
		// list then holds the earlier enabled callback followed by the denied one, and the
		// adapter's address and name read as null.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		Robolectric.buildActivity(VTCActivity.class).setup();
		BluetoothUtil.ensureEnabled();
		assertEquals("[enabledBluetoothCallback(), deniedBluetoothCallback()]", Engine.calls("[a-z]+Bluetooth"));
		assertEquals(BluetoothUtil.DEVICE_DISABLE, BluetoothUtil.getState());
		assertNull(BluetoothUtil.getMyAddress());
		assertNull(BluetoothUtil.getMyName());
	}

	@Test
	public void discoveryLoopRescansEverySixtiethUpdateAndRestartsAfterThirtyCalls() {
		shadowOf(adapter).setEnabled(false);
		BluetoothUtil.ensureEnabled();
		shadowOf(adapter).setEnabled(true);
		BluetoothUtil.startDiscovery();
		assertTrue(adapter.isDiscovering());
		// Sixty updates while discovery runs reach the periodic check exactly once, and it logs
		// "already started discovery".
		for (int i = 0; i < 60; i++) {
			BluetoothUtil.update();
		}
		assertEquals(1, logged("already started discovery"));
		// The count goes from 1 to 30 rather than 31, so 29 of these calls log "already started"
		// and the thirtieth stops and restarts discovery instead.
		for (int i = 0; i < 30; i++) {
			BluetoothUtil.startDiscovery();
		}
		assertEquals(30, logged("already started discovery"));
		assertEquals(1, logged("stop and start discovery"));
		// Even with discovery cancelled before each call, 31 more calls bring exactly one more
		// restart.
		for (int i = 0; i < 31; i++) {
			adapter.cancelDiscovery();
			BluetoothUtil.startDiscovery();
		}
		assertEquals(2, logged("stop and start discovery"));
		// Once a device is queued, sixty updates no longer log a rescan, so the count stays at 30.
		BluetoothUtil.addDevice(peer(PEER, "Peer"));
		for (int i = 0; i < 60; i++) {
			BluetoothUtil.update();
		}
		assertEquals(30, logged("already started discovery"));
		BluetoothUtil.stopDiscovering();
		assertFalse(adapter.isDiscovering());
	}

	/** Queues the peer and connects to it, as a finished discovery does. */
	private BluetoothSocket connected() throws Exception {
		BluetoothDevice device = peer(PEER, "Peer");
		BluetoothSocket socket = rfcommSocketOf(device);
		BluetoothUtil.addDevice(device);
		BluetoothUtil.startConnecting();
		// The connect finishes on another thread, so its callback is awaited.
		assertTrue(Engine.awaits("connectCallback(Peer, " + PEER + ")"));
		return socket;
	}

	@Test
	public void connectingToAQueuedDeviceGivesAConnectedSocket() throws Exception {
		connected();
		// Across both adds of the same peer, only one foundHostCallback appears in the call list.
		BluetoothUtil.addDevice(peer(PEER, "Peer"));
		assertEquals("[foundHostCallback(Peer, " + PEER + ")]", Engine.calls("found"));
		int index = BluetoothUtil.findSocket(PEER);
		assertTrue(index >= 0);
		assertTrue(BluetoothUtil.isConnected(PEER));
		assertEquals(0, BluetoothUtil.getError(index));
		// After closeSocket the peer can no longer be found, and its slot reads null.
		BluetoothUtil.closeSocket(index);
		assertEquals(-1, BluetoothUtil.findSocket(PEER));
		assertNull(BluetoothUtil.getSocket(index));
	}

	@Test
	public void closingAsAConnectSucceedsEndsBoth() throws Exception {
		rfcommSocketOf(peer(PEER, "Peer"));
		int index = BluetoothUtil.createSocket();
		// Holds the wrapper's own lock, so the connect thread queues on it first (queue length 1)
		// and the closer queues behind it (2). Releasing the lock must let both finish: the
		// connect callback arrives, and the close still clears the slot.
		ReentrantLock lock = ReflectionHelpers.getField(BluetoothUtil.getSocket(index), "mLock");
		lock.lock();
		BluetoothUtil.connect(index, PEER);
		assertTrue(eventually(() -> lock.getQueueLength() == 1));
		Thread closer = new Thread(() -> BluetoothUtil.closeSocket(index));
		closer.start();
		assertTrue(eventually(() -> lock.getQueueLength() == 2));
		lock.unlock();
		closer.join(5000);
		assertFalse(closer.isAlive());
		assertTrue(Engine.calls().contains("connectCallback(Peer, " + PEER + ")"));
		assertNull(BluetoothUtil.getSocket(index));
	}

	@Test
	public void aFailedConnectTriesThreeTimesThenMovesOn() throws Exception {
		BluetoothDevice device = peer(PEER, "Peer");
		BluetoothSocket socket = rfcommSocketOf(device);
		shadowOf(socket).setConnectException(new IOException("Host is down"));
		socket.close();
		BluetoothUtil.addDevice(device);
		BluetoothUtil.addDevice(peer("66:77:88:99:AA:BB", "Next"));
		int index = BluetoothUtil.createSocket();
		BluetoothUtil.startConnecting();
		// startConnecting uses the already created socket, which shows CONNECTING at once.
		assertEquals(BluetoothUtil.SOCKET_CONNECTING, BluetoothUtil.getSocket(index).getState());
		long start = System.currentTimeMillis();
		assertTrue(eventually(() -> BluetoothUtil.getSocket(index).getState() == BluetoothUtil.SOCKET_CONNECTION_ERROR));
		// Per the test name, the connect is tried three times, and the error state comes no sooner
		// than 1500 ms after the start.
		assertTrue(System.currentTimeMillis() - start >= 1500);
		assertTrue(eventually(() -> logged("end connecting") == 1));
		// After "end connecting", sixty updates move on to the next queued device and log its
		// connect exactly once.
		for (int i = 0; i < 60; i++) {
			BluetoothUtil.update();
		}
		assertEquals(1, logged("Connect to 66:77:88:99:AA:BB"));
	}

	@Test
	public void acceptingGivesEachPeerANewSocketUntilUnaccepted() throws Exception {
		// The listening socket is created first, and each accepted peer gets a new index after it,
		// in order of arrival.
		int listening = BluetoothUtil.createSocket();
		BluetoothUtil.accept();
		assertEquals(BluetoothUtil.SOCKET_ACCEPTING, BluetoothUtil.getSocket(listening).getState());
		// The host's part: peers connect to the listening server socket.
		Object task = ReflectionHelpers.getField(BluetoothUtil.getSocket(listening), "mAcceptTask");
		BluetoothServerSocket server = ReflectionHelpers.getField(task, "mServerSocket");
		// Hands a peer to the server socket that BluetoothUtil's accept task listens on.
		shadowOf(server).deviceConnected(peer(PEER, "Peer"));
		assertTrue(Engine.awaits("acceptCallback(Peer, " + PEER + ")"));
		shadowOf(server).deviceConnected(peer("66:77:88:99:AA:BB", "Two"));
		assertTrue(Engine.awaits("acceptCallback(Two, 66:77:88:99:AA:BB)"));
		int first = BluetoothUtil.findSocket(PEER);
		int second = BluetoothUtil.findSocket("66:77:88:99:AA:BB");
		assertTrue(first > listening && second > first);
		// A peer that comes while unaccept holds the class lock.
		synchronized (BluetoothUtil.class) {
			shadowOf(server).deviceConnected(peer("AA:AA:AA:AA:AA:AA", "Three"));
			// Waits until some thread is BLOCKED with "accepted" in its stack, so unaccept runs
			// while a peer is being handed over. The listening slot must go, earlier peers must
			// stay connected, and the third peer's callback must still arrive.
			assertTrue(eventually(() -> Thread.getAllStackTraces().entrySet().stream().anyMatch(
					e -> e.getKey().getState() == Thread.State.BLOCKED && Arrays.toString(e.getValue()).contains("accepted"))));
			BluetoothUtil.unaccept();
		}
		assertNull(BluetoothUtil.getSocket(listening));
		assertTrue(BluetoothUtil.isConnected(PEER));
		assertTrue(Engine.awaits("acceptCallback(Three, AA:AA:AA:AA:AA:AA)"));
	}

	/** The host's part: the adapter is busy and can't listen. */
	@Implements(BluetoothAdapter.class)
	public static class BusyAdapter extends ShadowBluetoothAdapter {
		@Implementation
		protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
			throw new IOException("busy");
		}
	}

	@Test
	@Config(shadows = BusyAdapter.class)
	public void aListenThatFailsIsAnErrorAndUnacceptDropsIt() {
		int index = BluetoothUtil.createSocket();
		BluetoothUtil.accept();
		// A listen that throws leaves error 1 on that socket, and unaccept still drops its slot.
		assertEquals(1, BluetoothUtil.getError(index));
		BluetoothUtil.unaccept();
		assertNull(BluetoothUtil.getSocket(index));
	}

	@Test
	public void dataGoesBothWaysOnceAndOverflowIsAnError() throws Exception {
		BluetoothSocket socket = connected();
		int index = BluetoothUtil.findSocket(PEER);
		// A send to index -1 and a send of null data are ignored, so the sink holds only the first
		// three bytes.
		BluetoothUtil.send(index, new byte[] {1, 2, 3});
		BluetoothUtil.send(-1, new byte[] {4});
		BluetoothUtil.send(index, null);
		InputStream sink = shadowOf(socket).getOutputStreamSink();
		byte[] sent = new byte[sink.available()];
		sink.read(sent);
		assertArrayEquals(new byte[] {1, 2, 3}, sent);

		shadowOf(socket).getInputStreamFeeder().write(new byte[] {5, 6});
		// Received bytes wait in the socket until recv takes them. A second recv gives an empty
		// array, while index -1 gives null and error 0.
		assertTrue(eventually(() -> BluetoothUtil.getSocket(index).getDataSize() == 2));
		assertArrayEquals(new byte[] {5, 6}, BluetoothUtil.recv(index));
		assertArrayEquals(new byte[0], BluetoothUtil.recv(index));
		assertNull(BluetoothUtil.recv(-1));
		assertEquals(0, BluetoothUtil.getError(-1));

		// Kilobyte by kilobyte, each read before the next, as the pipe holds no more.
		OutputStream peer = shadowOf(socket).getInputStreamFeeder();
		// Each kilobyte is awaited before the next is written. For a BUFFER_SIZE of 4096 the loop
		// checks 1024, 2048 and 3072 bytes unread.
		for (int unread = 1024; unread < BluetoothUtil.BUFFER_SIZE; unread += 1024) {
			peer.write(new byte[1024]);
			int expected = unread;
			assertTrue(eventually(() -> BluetoothUtil.getSocket(index).getDataSize() == expected));
		}
		assertEquals(0, BluetoothUtil.getError(index));
		// One more kilobyte brings the unread total to at least BUFFER_SIZE, which must show as
		// error 2.
		peer.write(new byte[1024]);
		assertTrue(eventually(() -> BluetoothUtil.getError(index) == 2));
		// On a closed index, recv gives null and the error reads 4.
		BluetoothUtil.closeSocket(index);
		assertNull(BluetoothUtil.recv(index));
		assertEquals(4, BluetoothUtil.getError(index));
		// closeAll also clears a fresh socket that never connected, and leaves nothing connecting.
		BluetoothUtil.createSocket();
		BluetoothUtil.closeAll();
		assertFalse(BluetoothUtil.isConnecting());
		assertEquals(-1, BluetoothUtil.findSocket(PEER));
	}
}
