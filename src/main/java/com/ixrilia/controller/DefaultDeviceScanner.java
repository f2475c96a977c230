/*
 * Collects connectable devices into one shared Vector. startScan blocks its caller while discovery
 * broadcasts reach onReceive, which adds a Bluetooth connection for each found device. It waits
 * until the finished broadcast or stopScan calls finish to wake it, and then the present HID
 * gamepads are appended.
 */
package com.ixrilia.controller;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.obdelia.sdk.app.AppContext;

import java.util.Vector;

/**
 * Finds the Bluetooth controllers nearby by a discovery, and the HID
 * gamepads present.
 *
 */
final class DefaultDeviceScanner extends BroadcastReceiver implements DeviceScanner
{
   private final Vector devices = new Vector();

   /**
    * Volatile because it is written by the receiver or stopScan and read by the waiting thread and
    * by isScanning.
    */
   private volatile boolean scanning;

   /**
    * Runs a Bluetooth discovery until it finishes or is cancelled, then
    * adds the HID gamepads present.
    */
   @Override
   public void startScan()
   {
      devices.removeAllElements();
      Application application = AppContext.getApplication();
      IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
      filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
      scanning = true;
      // Registered before discovery starts so that no found-device broadcast is missed.
      application.registerReceiver(this, filter);
      try
      {
         // If discovery cannot start, the wait is skipped and the list holds only HID gamepads.
         if (ConnectorFactory.getAdapter().startDiscovery())
         {
            synchronized (this)
            {
               while (scanning)
               {
                  wait();
               }
            }
         }
      }
      catch (InterruptedException e)
      {
      }
      finally
      {
         // Unregistered on every path, an interrupt included, so later broadcasts no longer add to
         // the list.
         application.unregisterReceiver(this);
         scanning = false;
      }
      for (int id : HidDevice.getDeviceIds())
      {
         devices.addElement(new HidGamepad(id, HidDevice.getDevice(id).getName()));
      }
   }

   @Override
   public void onReceive(Context context, Intent intent)
   {
      if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction()))
      {
         BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
         // A device with no name is listed under its address.
         Connection connection = BluetoothConnection.createInstance(device.getAddress(), device.getName() != null ? device.getName() : device.getAddress());
         if (connection != null)
         {
            devices.addElement(connection);
         }
      }
      else
      {
         // The filter lets only found and discovery-finished actions through, so anything else
         // here ends the scan.
         finish();
      }
   }

   private synchronized void finish()
   {
      scanning = false;
      notifyAll();
   }

   @Override
   public Vector getDevices()
   {
      return devices;
   }

   @Override
   public void stopScan()
   {
      ConnectorFactory.getAdapter().cancelDiscovery();
      finish();
   }

   @Override
   public boolean isScanning()
   {
      return scanning;
   }
}
