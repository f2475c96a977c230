package com.ixrilia.controller;

import java.io.IOException;

/**
 * The Connection interface manages the link between a controller and
 * a device.
 *
 */
public interface Connection
{
   /**
    * Gets the address of the connection, if any.
    *
    * @return the address of the connection
    */
   public String getAddress();

   /**
    * Reads the next packet from the device.
    *
    * @param send a buffer that may be reused
    * @return the data received
    * @throws IOException if an i/o error has occurred
    */
   public byte[] exchange(byte[] send) throws IOException;

   /**
    * Flushes pending data to the device.
    *
    * @throws IOException if an i/o error has occurred
    */
   public void flush() throws IOException;

   /**
    * Takes the data provided and writes it to the device.
    *
    * @param data the data to write to the device
    * @throws IOException if an i/o error has occurred
    */
   public void write(byte data[]) throws IOException;

   /**
    * Closes this connection.
    */
   public void close();

   /**
    * Determines whether this connection is open for communication.
    *
    * @return <code>true</code> if this connection is open.
    */
   public boolean isOpen();

   /**
    * Gets the name of the connection, if any.
    *
    * @return the name of the connection.
    */
   public String getName();

   /**
    * Checks whether the connection is ready to read or write data.
    *
    * @return <code>true</code> if the connection is ready to be
    *         accessed
    */
   public boolean isReady();
}
