/*
 * Wraps one remote Bluetooth device as a Connection whose RFCOMM socket and streams are opened
 * lazily by the first exchange, write or flush, since each calls open. exchange reads one
 * length-prefixed packet, and close drops the socket so that a later call reconnects.
 */
package com.ixrilia.controller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * A connection to a Bluetooth controller over an RFCOMM socket. The
 * controller sends packets of one length byte and that many bytes of
 * data. The socket is opened on first use.
 *
 */
final class BluetoothConnection implements Connection
{
   // The serial port service the controller offers.
   private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

   private final BluetoothDevice device;
   private final String name;
   private BluetoothSocket socket;
   private DataInputStream in;
   private OutputStream out;

   private BluetoothConnection(BluetoothDevice device, String name)
   {
      this.device = device;
      this.name = name;
   }

   /**
    * @return a connection to the device with the given Bluetooth address,
    *         or <code>null</code> if the address is not a Bluetooth one
    */
   static Connection createInstance(String address, String name)
   {
      if (!BluetoothAdapter.checkBluetoothAddress(address))
      {
         return null;
      }
      // The adapter is asked for the device only after the address has passed the check, since
      // getRemoteDevice rejects malformed addresses.
      return new BluetoothConnection(ConnectorFactory.getAdapter().getRemoteDevice(address), name);
   }

   private void open() throws IOException
   {
      if (socket == null)
      {
         BluetoothSocket s = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
         s.connect();
         in = new DataInputStream(s.getInputStream());
         out = s.getOutputStream();
         // The socket is stored only after connect and both streams succeed, so a failed attempt
         // leaves it null and the next call tries again.
         socket = s;
      }
   }

   @Override
   public String getAddress()
   {
      return device.getAddress();
   }

   /**
    * Reads one packet: its length in element 0, then its data.
    *
    * @return the packet, or <code>null</code> at the end of the stream
    */
   @Override
   public byte[] exchange(byte[] send) throws IOException
   {
      open();
      // A single unsigned byte, 0 to 255, or -1 at end of stream.
      int length = in.read();
      if (length < 0)
      {
         return null;
      }
      // The caller's array is reused when it holds at least length + 1 bytes; otherwise a new one
      // is made. For length 5 the packet has six bytes, with element 0 being 5. Lengths above 127
      // read back negative from the byte, so a reader must mask with 0xFF.
      byte[] packet = (send != null && send.length > length) ? send : new byte[length + 1];
      packet[0] = (byte)length;
      in.readFully(packet, 1, length);
      return packet;
   }

   @Override
   public void flush() throws IOException
   {
      open();
      out.flush();
   }

   @Override
   public void write(byte[] data) throws IOException
   {
      open();
      out.write(data);
   }

   @Override
   public void close()
   {
      if (socket != null)
      {
         try
         {
            socket.close();
         }
         catch (IOException e)
         {
         }
         // Cleared even when close fails, so isOpen turns false and open will build a new socket.
         socket = null;
      }
   }

   @Override
   public boolean isOpen()
   {
      return socket != null && socket.isConnected();
   }

   @Override
   public String getName()
   {
      return name;
   }

   @Override
   public boolean isReady()
   {
      return isOpen();
   }
}
