/*
 * Mediates between one device Connection and the application's listeners. connect picks the path:
 * a connection that is an ObserverRegistry reports straight back to this object, and any other is
 * read by a PacketReader thread. Either way, the device-side calls such as deviceDeclared,
 * buttonPressed and joystickMoved build events and hand them to copies of the listener vectors. A
 * disconnecting flag shared by disconnect and deviceDisconnected tells a requested disconnect from
 * a dropped link.
 */
package com.ixrilia.controller;

import com.obdelia.sdk.event.AnalogEvent;
import com.obdelia.sdk.event.ButtonEvent;
import com.obdelia.sdk.event.ButtonListener;
import com.obdelia.sdk.event.ControllerEvent;
import com.obdelia.sdk.event.ControllerListener;
import com.obdelia.sdk.event.JoystickEvent;
import com.obdelia.sdk.event.JoystickListener;
import com.obdelia.sdk.event.ToggleEvent;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Vector;

/**
 * The controller. It connects to a device through a Connection, keeps
 * the DeviceState the device declares, and turns what its readers
 * (PacketReader, HidGamepad) report into controller events for its
 * listeners.
 *
 */
public class Controller
{
   private static int count;

   /**
    * Ids count up from 1 in creation order across all controllers.
    */
   private final int id = ++count;

   private final Vector controllerListeners = new Vector(1);
   private final Vector buttonListeners = new Vector(1);
   private final Vector joystickListeners = new Vector(1);

   private Connection connection;
   private PacketReader reader;
   private DeviceState state;

   // Set while a disconnect was asked for, so the ToggleEvent can tell it from a lost link.
   private volatile boolean disconnecting;

   /**
    * @return the version of this library as "major.minor.patch"
    */
   public static String getVersion()
   {
      return "1.2.0";
   }

   public final void addControllerListener(ControllerListener listener)
   {
      controllerListeners.addElement(listener);
   }

   public final void addButtonListener(ButtonListener listener)
   {
      buttonListeners.addElement(listener);
   }

   public final void addJoystickListener(JoystickListener listener)
   {
      joystickListeners.addElement(listener);
   }

   /**
    * @return the id of this controller
    */
   public final int getId()
   {
      return id;
   }

   /**
    * @return <code>true</code> while a declared device is connected
    */
   public final boolean isConnected()
   {
      // With a reader, the reader's own view decides; on the other path the connection's openness
      // does, and before any connect both are null and the answer is false.
      return (reader != null) ? reader.isConnected() : (connection != null) && connection.isOpen();
   }

   /**
    * @return the state the connected device has declared
    */
   public final DeviceState getState()
   {
      return state;
   }

   /**
    * Connects to the device behind the given connection. A HID connection
    * reports to this controller itself; any other one is read by a
    * PacketReader, and this call returns once the device has declared
    * itself or the attempt has failed.
    *
    * @param connection the connection to the device
    * @throws IOException if the device could not be reached
    */
   public final void connect(Connection connection) throws IOException
   {
      this.connection = connection;
      // Reset so that a disconnect asked for during an earlier session is not reported for this
      // one.
      disconnecting = false;
      if (connection instanceof ObserverRegistry)
      {
         // Dropped so that isConnected and disconnect take the connection path, not a reader left
         // from an earlier connect.
         reader = null;
         ((ObserverRegistry)connection).setListener(this);
         ((ObserverRegistry)connection).connect();
      }
      else
      {
         reader = new PacketReader(this, connection);
         reader.start();
         try
         {
            reader.awaitClosed();
         }
         catch (InterruptedException e)
         {
            // An interrupt while waiting is turned into an IOException subtype, which keeps to the
            // declared throws clause.
            throw new InterruptedIOException();
         }
         // The reader thread cannot throw to this caller, so its stored error is rethrown here; a
         // SecurityException passes through as unchecked.
         Throwable error = reader.getError();
         if (error instanceof SecurityException)
         {
            throw (SecurityException)error;
         }
         if (error instanceof IOException)
         {
            throw (IOException)error;
         }
      }
   }

   /**
    * Disconnects from the device.
    *
    * @throws IOException if an i/o error has occurred
    */
   public final void disconnect() throws IOException
   {
      disconnecting = true;
      if (reader != null)
      {
         // A connection on the reader path is stopped through the reader; only on the other path
         // is the connection closed here.
         reader.stop();
      }
      else if (connection != null)
      {
         connection.close();
      }
   }

   final void deviceDeclared(DeviceState state)
   {
      this.state = state;
   }

   final void deviceConnected()
   {
      ControllerEvent event = new ControllerEvent(this);
      // toArray gives a copy, so a listener may add listeners during dispatch without disturbing
      // this loop.
      for (Object listener : controllerListeners.toArray())
      {
         ((ControllerListener)listener).onControllerEvent(event);
      }
   }

   final void deviceDisconnected()
   {
      // The flag passed is true when no disconnect was asked for, meaning the link was lost.
      ToggleEvent event = new ToggleEvent(this, !disconnecting);
      for (Object listener : controllerListeners.toArray())
      {
         ((ControllerListener)listener).onToggleEvent(event);
      }
   }

   final void buttonPressed(int button)
   {
      // A press is sent with value 1, a release with 0.
      ButtonEvent event = new ButtonEvent(this, button, (byte)1);
      for (Object listener : buttonListeners.toArray())
      {
         ((ButtonListener)listener).onButtonDown(event);
      }
   }

   final void buttonReleased(int button)
   {
      ButtonEvent event = new ButtonEvent(this, button, (byte)0);
      for (Object listener : buttonListeners.toArray())
      {
         ((ButtonListener)listener).onButtonUp(event);
      }
   }

   final void joystickMoved(int axis, int x, int y, int minX, int maxX, int minY, int maxY)
   {
      JoystickEvent event = new JoystickEvent(this, axis, x, y, minX, maxX, minY, maxY);
      for (Object listener : joystickListeners.toArray())
      {
         ((JoystickListener)listener).onJoystickMoved(event);
      }
   }

   /**
    * Reports the battery level, already clamped to [count, limit].
    */
   final void levelChanged(int level, int limit, int tick, int count)
   {
      // The event receives the lower bound count before the upper limit, unlike this method's
      // parameter order.
      AnalogEvent event = new AnalogEvent(this, level, count, limit, tick);
      for (Object listener : controllerListeners.toArray())
      {
         ((ControllerListener)listener).onAnalogEvent(event);
      }
   }
}
