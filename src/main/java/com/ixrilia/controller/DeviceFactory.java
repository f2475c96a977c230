package com.ixrilia.controller;

/**
 * The DeviceFactory interface makes the connections and the scanner
 * of one platform.
 *
 */
interface DeviceFactory
{
   /**
    * Makes a connection to the device at the given address (a Bluetooth
    * address or "hid://gamepad/<id>").
    *
    * @return the connection, or <code>null</code> if there is no such device
    */
   public Connection openConnection(String friendlyName, String deviceAddress);

   /**
    * @return the scanner that finds devices
    */
   public DeviceScanner getScanner();
}
