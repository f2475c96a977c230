/*
 * Runs a reader thread that pulls length-prefixed packets from a Connection, decodes them and
 * reports events to a Controller. Each run starts with a declaration phase in which only a few
 * 0xA1 report types are accepted; they fill a DeviceState until a 0x05 packet with action 0xFF
 * ends it. shutdown then records success or failure, wakes awaitClosed, cancels a 15-second
 * watchdog timer and, on success, tells the listener the device is declared and connected. After
 * that, button, joystick and level packets become listener calls, and status packets update
 * lastStatus. stop, the watchdog and read failures all end the loop by clearing running and
 * closing the connection.
 */
package com.ixrilia.controller;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;

class PacketReader implements Runnable
{
   private static final String className = PacketReader.class.getName();

   /**
    * Handed to exchange and replaced by whatever it returns; byte 0 holds the payload length.
    */
   private byte[] readBuffer;
   /**
    * Payload copy that only grows, so bytes past packetLength may be left over from an earlier,
    * longer packet.
    */
   private byte[] packet;

   private int packetLength;
   /**
    * lastX and lastY hold the last values reported by a 0xFD packet; both start at 0, so a first
    * 0xFD at (0,0) is skipped.
    */
   private int lastX;
   private int lastY;
   /**
    * Next range slot to fill from a 0x05/0x03 packet; reset to 0 whenever ranges are allocated.
    */
   private int dataIndex;

   private Object readLock = new Object();

   /**
    * Loop condition of run; cleared by stop and by a failed shutdown, and checked after each read
    * so a stop during a blocking read ends the loop quietly.
    */
   private volatile boolean running = true;

   private Controller listener;

   private Thread thread;

   private Connection connection;

   /**
    * Buttons currently held, kept in ascending order and ended by 254; the seventh slot is never
    * overwritten, so it stays a 254 sentinel when all six slots are in use.
    */
   private final short[] currentState;

   private final short[] newState;

   private DeviceState deviceState;

   private final Object closeLock = new Object();

   /**
    * Set once when the declaration ends, whatever the outcome; together with connected it decides
    * how incoming packets and the end of run are handled.
    */
   private volatile boolean closed;

   /**
    * True only when the declaration ended with a ready DeviceState.
    */
   private volatile boolean connected;

   /**
    * -1 until a status packet arrives; otherwise the last known code, or -2 for an unknown one.
    */
   private volatile byte lastStatus = -1;

   private Object statusLock = new Object();

   /**
    * Declaration watchdog; set to null under closeLock once cancelled, so shutdown and the timer
    * task cancel it at most once.
    */
   private Timer timer;

   /**
    * The setup failure that ended run, or null.
    */
   private Throwable error = null;

   /**
    * The thread is only created here; start must be called to begin reading. The timer is created
    * here too and is cancelled only by shutdown or its own task.
    */
   public PacketReader(Controller listener, Connection connection)
   {
      this.listener = listener;
      this.thread = new Thread(this, className);
      this.connection = connection;
      currentState = new short[7];
      newState = new short[6];
      // Every slot starts at 254, the end-of-set marker, so no button is held at first.
      for (int i = 0; i < 6; ++i)
      {
         currentState[i] = 254;
         newState[i] = 254;
      }
      currentState[6] = 254;

      this.deviceState = new DeviceState();
      this.timer = new Timer();
   }

   private static short readUnsignedByte(byte[] b, int offset)
   {
      return (short)(b[offset] & 0xFF);
   }

   private static short readShort(byte[] b, int offset)
   {
      // Big-endian signed 16 bits: bytes 0xFF 0xFE give -2.
      return (short)(((b[offset + 1] & 0xFF) << 0) +
                     ((b[offset + 0] & 0xFF) << 8));
   }

   private static int readUnsignedShort(byte[] b, int offset)
   {
      // Big-endian unsigned 16 bits: bytes 0x01 0x02 give 258.
      return ((b[offset + 1] & 0xFF) << 0) +
             ((b[offset + 0] & 0xFF) << 8);
   }

   private static int readInt(byte[] b, int offset)
   {
      // Big-endian 32 bits, with byte 0 as the most significant byte.
      return ((b[offset + 3] & 0xFF) << 0) +
             ((b[offset + 2] & 0xFF) << 8) +
             ((b[offset + 1] & 0xFF) << 16) +
             ((b[offset + 0] & 0xFF) << 24);
   }

   private static String decodeString(byte[] b, int offset, int length)
   {
      String s = null;
      try
      {
         // UTF-8 is a charset every Java platform must support, so the null result is not expected
         // in practice.
         s = new String(b, offset, length, "UTF-8");
      }
      catch (UnsupportedEncodingException e)
      {
      }
      return s;
   }

   private void abort()
   {
      this.stop();
   }

   /**
    * Ends the declaration once: later calls return at once because closed is already set.
    */
   private void shutdown(boolean ready)
   {
      synchronized (closeLock)
      {
         if (closed)
         {
            return;
         }
         closed = true;
         connected = ready;

         // If we became ready, fire the declaration event.
         if (ready)
         {
            // Runs while closeLock is held, so awaitClosed callers cannot go on before the
            // listener has the DeviceState.
            listener.deviceDeclared(deviceState);
         }
         else  // abort read thread
         {
            // A failed declaration also ends the read loop.
            running = false;
         }

         // Notify any threads waiting for the reader to close.
         closeLock.notify();

         // Kill the timer in a thread-safe manner.
         if (timer != null)
         {
            timer.cancel();
            timer = null;
         }
      }
      if (ready)
      {
         // Called after closeLock is released so the listener callback does not hold the lock.
         listener.deviceConnected();
      }
   }

   private int readPacket()
   {
      int rc = -1;
      try
      {
         // The previous buffer is passed back for reuse; an IOException is reported as -2.
         readBuffer = connection.exchange(readBuffer);
      }
      catch (IOException ex)
      {
         return -2;
      }
      if (readBuffer != null)
      {
         // The first byte is signed, so a length byte of 0x80 or above reads as negative and is
         // rejected; the length must also fit after that byte, e.g. a 4-byte buffer allows at most
         // 3.
         packetLength = readBuffer[0];

         if (packetLength >= 0 && packetLength < readBuffer.length)
         {
            // Grown only when too small; a packet of length 0 keeps any existing array.
            if (packet == null || packet.length < packetLength)
            {
               packet = new byte[packetLength];
            }
            System.arraycopy(readBuffer, 1, packet, 0, packetLength);
            rc = 0;
         }
      }
      // Returns 0 for a valid packet, -1 for a null buffer or bad length byte, and -2 for a read
      // error.
      return rc;
   }

   /**
    * Waits on the given object until the reader thread has exited
    * or about five seconds have passed.
    *
    * @throws InterruptedException if interrupted while waiting
    */
   public final void joinReader(Object signal)
      throws java.lang.InterruptedException
   {
      // Wait for the reader thread to exit. Timeout after a bit.
      for (long timeout = 0; timeout < 5000 && thread.isAlive(); timeout += 250)
         signal.wait(250);

      // If the timeout expired without the thread exiting, report an error.
      if (thread.isAlive())
      {
         // The caller must hold the monitor of signal, since wait requires it; the loop allows at
         // most twenty waits of 250 ms and leaves early once the thread has died.
         System.err.println(getClass().getName()
                            + ":Failed to join() with reader thread; " +
                            "reader thread did not properly exit");
      }
   }

   /**
    * Is the reader currently connected?
    */
   public final boolean isConnected()
   {
      // connected alone says the declaration succeeded; this also needs the connection to still
      // report open.
      return ((connection != null) && connection.isOpen() && connected);
   }

   /**
    * Starts the reader thread.
    */
   public final void start()
   {
      thread.start();
   }

   /**
    * Stops the reader thread.
    */
   public final void stop()
   {
      // Clearing running before the connection is closed means a read that fails because of the
      // close finds running false, so run exits without recording an error.
      synchronized (readLock)
      {
         running = false;
         readLock.notify();
      }
      connection.close();
   }

   public final Throwable getError()
   {
      return error;
   }

   public final void awaitClosed() throws java.lang.InterruptedException
   {
      // Wait for reader to notify thread is about to close or has.
      synchronized (closeLock)
      {
         // Loops so a spurious wake-up cannot return before shutdown has set closed.
         while (!closed)
         {
            closeLock.wait();
         }
      }
   }

   public final boolean isOpened()
   {
      // Unlike isConnected, this ignores the state of the connection itself.
      return connected;
   }

   /**
    * Reader thread entry point. Continuously reads packets from the
    * device and reports them to the listener.
    */
   @Override
   public void run()
   {
      error = null;
      try
      {
         // The result of isReady is ignored.
         connection.isReady();
         connection.flush();
      }
      catch (SecurityException ex)
      {
         // A SecurityException is always recorded; an IOException is recorded only while still
         // running, since one raised after stop is expected.
         error = ex;
         abort();
      }
      catch (IOException ex)
      {
         if (running)
         {
            error = ex;
            abort();
         }
      }
      // The watchdog is armed only when setup succeeded; otherwise the loop below is skipped and
      // shutdown(false) runs at once.
      if (running)
      {
         // Abort if the declaration has not completed within 15 seconds.
         TimerTask timerTask = new TimerTask()
         {
            @Override
            public final void run()
            {
               if (!closed)
               {
                  // Aborting clears running and closes the connection; the loop then exits with
                  // closed still false, so run calls shutdown(false).
                  abort();
               }
               synchronized (closeLock)
               {
                  if (timer != null)
                  {
                     // Cancelling from inside its own task is allowed for java.util.Timer and
                     // stops its thread once this task returns.
                     timer.cancel();
                     timer = null;
                  }
               }
            }
         };
         timer.schedule(timerTask, 15000);
      }

      while (running)
      {
         short nameLength, index;
         int value;
         int depth, factor;
         int offset;
         byte action, axis, x, y;
         int min, max;
         int version, status, mode, scale;
         String label;

         int result = readPacket();
         // stop may have been called while readPacket was blocked; the packet is dropped.
         if (!running)
         {
            break;
         }
         switch (result)
         {
            case 0:
               if (packetLength == 0)  /* Packet contains no data; ignore it */
               {
                  break;

               }
               else if (packet[0] == (byte)0xA1)
               {
                  // Once the declaration has failed nothing more is handled; once it has succeeded
                  // every type, including the declaration types, is handled.
                  if (closed)
                  {
                     if (!connected)
                     {
                        break;
                     }
                  }
                  else
                  {
                     // Before the declaration completes only these types are handled.
                     switch (packet[1])
                     {
                        case 0x03:
                        case 0x04:
                        case 0x05:
                        case 0x1B:
                           break;

                        default:
                           // Skips to the next read; packets of other types sent before the
                           // declaration ends are simply lost.
                           continue;
                     }
                  }

                  switch (packet[1])
                  {
                     default:
                        break;
                     case 0x03:
                        if (packetLength >= 45)
                        {
                           version = readUnsignedShort(packet, 2);
                           status = readUnsignedShort(packet, 4);
                           mode = readUnsignedShort(packet, 6);
                           scale = readUnsignedShort(packet, 8);
                           int count = readUnsignedShort(packet, 10);
                           nameLength = readUnsignedByte(packet, 12);
                           // The name length is clipped to the bytes left: a length of 40 in a
                           // 45-byte packet decodes min(40, 32) = 32 bytes.
                           label = decodeString(packet, 13, Math.min(nameLength, packetLength - 13));
                           deviceState.setVersion(version);
                           deviceState.setStatus(status);
                           deviceState.setMode(mode);
                           deviceState.setScale(scale);
                           deviceState.setCount(count);
                           deviceState.setLabel(label);
                        }
                        break;

                     case 0x04:
                        // Index, value and a length-prefixed name.
                        if (packetLength >= 37)
                        {
                           index = readUnsignedByte(packet, 2);
                           value = readUnsignedByte(packet, 3);
                           nameLength = readUnsignedByte(packet, 4);
                           label = decodeString(packet, 5, Math.min(nameLength, packetLength - 5));

                           // Stored only after action 0x01 has allocated strings; before that, or
                           // when the count is zero or negative, stringCount rules out every
                           // index.
                           if (index < deviceState.getStringCount())
                           {
                              deviceState.setValue(index, value);
                              deviceState.setName(index, label);
                           }
                        }
                        break;

                     case 0x05:

                        // The action byte determines how to handle the value.

                        if (packetLength >= 7)
                        {
                           action = packet[2];

                           value = readInt(packet, 3);

                           switch (action)
                           {
                              case 0x01:
                                 // value = number of strings; the index is one unsigned byte.
                                 deviceState.allocateStrings(Math.min(value, 0x100));
                                 break;

                              case 0x0E:
                                 deviceState.setDepth(value);
                                 break;
                              case 0x02:
                                 // value = number of ranges; the axis is seven bits wide.
                                 deviceState.allocateRanges(Math.max(0, Math.min(value, 0x80)));
                                 dataIndex = 0;
                                 break;

                              case 0x10:
                                 deviceState.setInterval(value);
                                 break;

                              case 0x0F:
                                 deviceState.setMaxLimit(value);
                                 break;

                              case 0x03:
                                 // Bit counts beyond the allocated range count are ignored; 8 bits
                                 // gives a range of -128 to 127.
                                 if (dataIndex >= 0 && dataIndex < deviceState.getRangeCount())
                                 {
                                    deviceState.setRange(dataIndex++, value);
                                 }
                                 break;

                              case (byte)0xFF:
                                 // A second end-of-declaration packet after the first is ignored.
                                 if (closed)
                                 {
                                    break; // ignore
                                 }
                                 if (running)
                                 {
                                    // Only when DeviceFactoryLocator finds that platform does the
                                    // reader answer with empty writes before finishing: two when
                                    // count is 3, version at most 1 and status at most 0,
                                    // otherwise one.
                                    if (DeviceFactoryLocator.isBlackBerry())
                                    {
                                       if (deviceState.getCount() == 0x03 &&
                                           deviceState.getVersion() <= 1 &&
                                           deviceState.getStatus() <= 0)

                                       {
                                          // This configuration gets two empty packets.
                                          try
                                          {
                                             byte[] data = {};
                                             connection.write(data);
                                             connection.write(data);
                                          }
                                          catch (IOException ex)
                                          {
                                             if (running)
                                             {
                                                abort();
                                             }
                                          }
                                       }
                                       else
                                       {
                                          try
                                          {
                                             byte[] data = {};
                                             connection.write(data);
                                          }
                                          catch (IOException ex)
                                          {
                                             if (running)
                                             {
                                                abort();
                                             }
                                          }
                                       }
                                    }
                                 }
                                 // This packet completes the declaration.
                                 shutdown(deviceState.isReady());
                                 break;
                           }
                        }
                        break;

                     case 0x07: // Button packet.

                        if (packetLength >= 8)
                        {
                           // Copy the six state bytes to the new button set array.
                           int i = 0;
                           // Payload bytes 2 to 7 become the six slots of the new set.
                           for (int j = 2; j < 8; ++j)
                           {
                              newState[i++] = readUnsignedByte(packet, j);
                           }

                           // Compare the new button set with the current one until the
                           // end marker of the new set is found.

                           int l = 0, m = 0;
                           // A merge of two ascending lists: equal entries are held, a smaller new
                           // entry is a press, and a smaller old entry is a release. Example: old
                           // {3,7}, new {3,9} releases 7, then compares 9 against the old end
                           // marker 254 and presses 9.
                           for (; m < 6 && newState[m] != 254; m++)
                           {
                              if (newState[m] == 255)
                              {
                                 // 255 is stored as the end marker, so the next packet's
                                 // comparison stops here, while this walk goes on to the next
                                 // slot.
                                 newState[m] = 254; // convert no-button value
                              }
                              else if (newState[m] == currentState[l])
                              {
                                 l++;
                              }
                              else
                              {
                                 // If the new button set byte is the lesser value of the two,
                                 // then we've found a new button.

                                 if (newState[m] < currentState[l])
                                 {
                                    // new button
                                    listener.buttonPressed(newState[m]);
                                 }
                                 else
                                    // A button release was found.
                                 {
                                    listener.buttonReleased(currentState[l]);
                                    // keep pointer pointed on old list.
                                    m--;
                                    l++;
                                 }
                              }
                           }
                           // Remaining buttons of the old set have been released.

                           while (l < 6 && currentState[l] != 254)
                           {
                              listener.buttonReleased(currentState[l++]);
                           }

                           // Copy 'new' button set state to 'old' set for next call.
                           for (int z = 0; z < 6; ++z)
                           {
                              // Slot 6 is left alone so the sentinel stays 254.
                              currentState[z] = newState[z];
                           }
                        }
                        break;

                     case 0x08:
                     case (byte)0xFD:
                        if (packetLength >= 5)
                        {
                           // The axis is limited to 0..127, matching the 128-range cap of action
                           // 0x02.
                           axis = (byte)(packet[2] & 0x7F);
                           x = packet[3];
                           y = packet[4];
                           // Repeated 0xFD packets with unchanged values are skipped.
                           if (packet[1] == (byte)0xFD)
                           {
                              // Only 0xFD packets update or check the last values, so 0x08 packets
                              // are always reported.
                              if ((x == lastX) &&
                                  (y == lastY))
                              {
                                 break;
                              }
                              lastX = x;
                              lastY = y;
                           }
                           // Axes without an allocated range are dropped; the same range bounds
                           // are passed for both x and y.
                           if (axis < deviceState.getRangeCount())
                           {
                              min = deviceState.getMinValue(axis);
                              max = deviceState.getMaxValue(axis);
                              listener.joystickMoved(axis, x, y, min, max,
                                      min, max);
                           }
                        }
                        break;

                     case 0x09: // x-y packet with 16-bit values.
                        if (packetLength >= 7)
                        {
                           axis = (byte)(packet[2] & 0x7F);
                           // Signed 16-bit big-endian values at payload bytes 3 and 5.
                           short adcX = readShort(packet, 3);
                           short adcY = readShort(packet, 5);
                           if (axis < deviceState.getRangeCount())
                           {
                              min = deviceState.getMinValue(axis);
                              max = deviceState.getMaxValue(axis);
                              listener.joystickMoved(axis, adcX, adcY,
                                      min, max, min, max);
                           }
                        }
                        break;

                     case 0x0A: // x-y packet with 32-bit values.
                        if (packetLength >= 11)
                        {
                           axis = (byte)(packet[2] & 0x7F);
                           // 32-bit big-endian values at payload bytes 3 and 7.
                           int adcX = readInt(packet, 3);
                           int adcY = readInt(packet, 7);
                           if (axis < deviceState.getRangeCount())
                           {
                              min = deviceState.getMinValue(axis);
                              max = deviceState.getMaxValue(axis);
                              listener.joystickMoved(axis, adcX, adcY, min, max,
                                      min, max);
                           }
                        }
                        break;

                     case 0x11:
                        if (packetLength >= 4)
                        {
                           int level = readUnsignedShort(packet, 2);

                           // These come from actions 0x0E, 0x10 and 0x0F of the declaration.
                           int limit = deviceState.getNeedleDepth();
                           int tick = deviceState.getTagInterval();
                           int count = deviceState.getMaxTag();

                           // Clamp the level to [count, limit].
                           if (level < count)
                           {
                              // With count 10 and limit 100, a level of 5 is reported as 10, 150
                              // as 100, and 50 as 50.
                              level = count;
                           }
                           else if (level > limit)
                           {
                              level = limit;
                           }
                           listener.levelChanged(level, limit, tick, count);
                        }
                        break;

                     case 0x1B:
                        if (packetLength >= 8)
                        {
                           depth = readUnsignedShort(packet, 2);
                           factor = readUnsignedShort(packet, 4);
                           offset = readUnsignedShort(packet, 6);

                           // Stored in DeviceState only; no listener call follows.
                           deviceState.setLevel(depth);
                           deviceState.setLimit(factor);
                           deviceState.setOffset(offset);
                        }
                        break;
                  }
               }
               else if ((packet[0] & ~0x0F) == 0)
               {
                  /* command status packets */
                  synchronized (statusLock)
                  {
                     // Codes 0 to 4, 14 and 15 are kept as they are; 5 to 13 are stored as -2.
                     switch (packet[0])
                     {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 14:
                        case 15:
                           lastStatus = packet[0];
                           break;
                        default:
                           lastStatus = -2;
                           break;
                     }
                     // Wakes one thread waiting on statusLock for the new code.
                     statusLock.notify();
                  }
               }
               break;

            case -1: // No data or invalid length
               if (running)
               {
                  // Any invalid or failed read ends the reader.
                  abort();
               }
               break;

            case -2: // Read error
               if (running)
               {
                  abort();
               }
               break;

            default:
               if (running)
               {
                  abort();
               }
               throw new IllegalStateException();
         }
      }
      // A failed declaration already told the listener nothing, so nothing more is sent.
      if (closed)
      {
         if (connected)
         {
            listener.deviceDisconnected();
         }
      }
      else
      {
         // Reached when the loop ended before the declaration finished, e.g. by timeout, stop or a
         // read error; this marks the reader closed, wakes awaitClosed and cancels the watchdog.
         shutdown(false);
      }
   }
}
