/*
 * Simulates a Bluetooth game pad for Robolectric tests, playing the remote end of a Bluetooth
 * connection to the code under test. The constructor clears the static application and adapter
 * held by AppContext and ConnectorFactory, gets a new adapter, opens the RFCOMM socket for the
 * fixed address and keeps that socket's input feeder. Bytes written through packet, and through
 * the declare and buttons helpers built on it, become the pad's input. discover must be called
 * while the code under test is discovering. It answers with the found and finished broadcasts.
 */
package com.ixrilia.controller;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.obdelia.sdk.app.AppContext;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.util.function.BooleanSupplier;

/**
 * Test side of a Bluetooth controller "Pad": what it sends through the socket Robolectric gives
 * every device, and a discovery that finds it.
 */
public class Pad {
	/**
	 * connection() and discover both use this one address, so the device a discovery finds is the
	 * one whose socket the tests feed.
	 */
	public static final String ADDRESS = "00:11:22:33:44:55";
	public final BluetoothAdapter adapter;
	public final BluetoothSocket socket;
	public final OutputStream feed;
	/** The name the pad gives a discovery; null for a device that gives none. */
	public String name = "Pad";

	public Pad() throws Exception {
		// The SDK keeps the application and the adapter once found; each test has its own.
		ReflectionHelpers.setStaticField(AppContext.class, "application", null);
		ReflectionHelpers.setStaticField(ConnectorFactory.class, "adapter", null);
		adapter = ConnectorFactory.getAdapter();
		socket = adapter.getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(null);
		feed = shadowOf(socket).getInputStreamFeeder();
	}

	/** Sends one packet: its length, 0xA1, the type and the data, padded with zeros to size bytes. */
	public void packet(int type, int size, int... data) throws Exception {
		// The length byte counts every byte after it. For example, declare sends size 7 with 5
		// data bytes, giving 7 with no padding. If the data outgrows size - 2, the length grows
		// with it and nothing is padded.
		feed.write(Math.max(size, data.length + 2));
		feed.write(0xA1);
		feed.write(type);
		for (int b : data) feed.write(b);
		// Padding starts after the marker, type and data. So packet(0x04, 37, four bytes) writes
		// 37, then 0xA1, the type, the 4 bytes and 31 zeros: 37 bytes after the length byte.
		for (int i = data.length + 2; i < size; i++) feed.write(0);
		// Flushing here makes the whole packet readable at once, not just part of it.
		feed.flush();
	}

	/** A declaration packet (0x05): an action and its 32-bit value. */
	public void declare(int action, int value) throws Exception {
		// The value goes big-endian, high byte first. For 100 the bytes are 0, 0, 0, 100. The >>>
		// shift keeps the top byte of a negative value in 0..255.
		packet(0x05, 7, action, value >>> 24, (value >> 16) & 0xFF, (value >> 8) & 0xFF, value & 0xFF);
	}

	/** Pressed buttons (0x07): at most six ids, ascending. */
	public void buttons(int... ids) throws Exception {
		// Slots without an id stay 254. More than six ids makes arraycopy throw
		// IndexOutOfBoundsException.
		int[] data = { 254, 254, 254, 254, 254, 254 };
		System.arraycopy(ids, 0, data, 0, ids.length);
		packet(0x07, 8, data);
	}

	/**
	 * Declares "Pad" with buttons 0-3 (game actions A=5, B=6, UP=1, DOWN=2), an 8-bit and a 16-bit
	 * joystick and battery levels 10..100; complete ends the declaration.
	 */
	public void declare(boolean complete) throws Exception {
		// The header packet ends with the name length 3 and the three name characters.
		packet(0x03, 45, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 3, 'P', 'a', 'd');
		// The count 4 matches the four 0x04 button packets that follow.
		declare(0x01, 4);
		int[] actions = { 5, 6, 1, 2 };
		// Each button packet holds its id i, its game action, 1 and the label 'A' + i, so the
		// labels run A to D.
		for (int i = 0; i < 4; i++) packet(0x04, 37, i, actions[i], 1, 'A' + i);
		declare(0x02, 2);
		declare(0x03, 8);
		declare(0x03, 16);
		declare(0x0E, 100);
		declare(0x0F, 10);
		// Leaving out the 0xFF packet keeps the declaration open, so tests can check an unfinished
		// one.
		if (complete) declare(0xFF, 0);
	}

	public Connection connection() {
		return BluetoothConnection.createInstance(ADDRESS, "Pad");
	}

	/** Lets a running discovery find this pad (or nothing) and finish. */
	public void discover(boolean found) throws Exception {
		// The broadcasts are sent only once a discovery is running, so they cannot arrive before
		// it starts.
		await(adapter::isDiscovering);
		Context context = RuntimeEnvironment.getApplication();
		if (found) {
			BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
			// name may be null, which gives a found device with no name.
			shadowOf(device).setName(name);
			context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		}
		context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		// Cancelling turns isDiscovering back to false, as it is after a finished discovery.
		adapter.cancelDiscovery();
	}

	/** Waits up to 10 s for the condition, running the main looper meanwhile. */
	public static void await(BooleanSupplier condition) throws Exception {
		// 1000 rounds of 10 ms gives the 10 s limit. If the condition is still false after that,
		// assertTrue fails the test.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}
}
