/*
 * Base for connections that drive their Controller themselves. Controller calls setListener before
 * connect, so the declaration made by connect has a controller to reach. flush does nothing here,
 * and readiness equals being open.
 */
package com.ixrilia.controller;

import java.io.IOException;

/**
 * The base of connections that report to their controller themselves
 * (HidGamepad) instead of being read by a PacketReader.
 *
 */
abstract class ObserverRegistry implements Connection
{
   /**
    * Sets the controller this connection reports to.
    */
   abstract void setListener(Controller controller);

   /**
    * Connects to the device and declares it to the controller.
    *
    * @throws IOException if the device is not there or in use
    */
   public abstract void connect() throws IOException;

   /**
    * @return whether the device can be read from another thread
    */
   public abstract boolean supportsAsyncReading();

   public void flush()
   {
   }

   public boolean isReady()
   {
      return isOpen();
   }
}
