package com.ixrilia.controller;

import java.util.Vector;

/**
 * The DeviceScanner interface handles scanning for devices and
 * accessing the scan results.
 *
 */
public interface DeviceScanner
{
   /**
    * Starts a new scan for nearby devices.
    */
   public void startScan();

   /**
    * Gets a vector of discovered devices.
    *
    * @return the vector holding the discovered devices
    */
   public Vector getDevices();

   /**
    * Cancels an active scan.
    */
   public void stopScan();

   /**
    * Checks whether a scan is taking place or not.
    *
    * @return <code>true</code> when a scan is running
    */
   public boolean isScanning();
}
