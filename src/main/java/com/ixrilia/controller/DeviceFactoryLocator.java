/*
 * Picks one DeviceFactory by reflection and passes connection opening and scanner creation on to
 * it. The first call to openConnection or getScanner makes getFactory try three class names in a
 * fixed order and cache the first that instantiates, so later calls reuse it. isBlackBerry is a
 * separate probe that only checks whether a platform class loads.
 */
package com.ixrilia.controller;

import android.util.Log;

/**
 * Locates the device factory for the current platform by trying
 * the known factory classes in turn.
 *
 */
public final class DeviceFactoryLocator
{

   /**
    * Stays null until a lookup succeeds; if all three fail a RuntimeException is thrown and the
    * next call tries again.
    */
   private static DeviceFactory factory = null;

   private DeviceFactoryLocator()
   {
   }

   public static Connection openConnection(String friendlyName, String deviceAddress)
   {
      return getFactory().openConnection(friendlyName, deviceAddress);
   }

   public static DeviceScanner getScanner()
   {
      return getFactory().getScanner();
   }

   /**
    * A missing class is swallowed, so the answer is false rather than an exception.
    */
   static boolean isBlackBerry()
   {
      boolean result = false;
      try
      {
         Class.forName("net.rim.device.api.system.Device");
         result = true;
      }
      catch (ClassNotFoundException cnfe)
      {
      }
      return result;
   }

   private static DeviceFactory getFactory()
   {
      if (factory == null)
      {
         // Any failure, not just a missing class, moves on to the next candidate; only the third
         // failure escapes, wrapped with its cause.
         try
         {
            factory = (DeviceFactory)Class.forName("com.ixrilia.controller.ConnectorFactory").newInstance();
         }
         catch (Exception e)
         {
            Log.i("IDeviceFactory", "not Android");
            try
            {
               factory = (DeviceFactory)Class.forName("com.ixrilia.zc.BbDeviceFactory").newInstance();
            }
            catch (Exception ex)
            {
               Log.i("IDeviceFactory", "not BlackBerry");
               try
               {
                  factory = (DeviceFactory) Class.forName("com.ixrilia.zc.Jsr82DeviceFactory").newInstance();
               }
               catch (Exception exx)
               {
                  throw new RuntimeException(exx);
               }
            }
         }
      }
      return factory;
   }
}
