/*
 * Looks up Android input devices. getDeviceIds filters the system's ids down to gamepads and
 * joysticks, getDevice wraps one id, and getAxes turns that device's motion ranges into Axis
 * values holding id, minimum, maximum and flat zone.
 */
package com.ixrilia.controller;

import android.view.InputDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * A gamepad or joystick that Android reports as an input device.
 *
 */
final class HidDevice
{
   private final InputDevice device;

   private HidDevice(InputDevice device)
   {
      this.device = device;
   }

   /**
    * @return the ids of the gamepads and joysticks present
    */
   static int[] getDeviceIds()
   {
      int[] ids = InputDevice.getDeviceIds();
      int n = 0;
      for (int id : ids)
      {
         InputDevice device = InputDevice.getDevice(id);
         // A device removed since the id list was taken yields null and is skipped through a zero
         // mask.
         int sources = (device != null) ? device.getSources() : 0;
         // The whole source mask must match, not just a shared class bit, so a keyboard, which
         // shares the button class bit with a gamepad, is not taken.
         if ((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
             || (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)
         {
            // Matches are packed to the front of the same array: for ids 2, 5 and 8 with only 5 a
            // gamepad, n becomes 1 and the result is just 5.
            ids[n++] = id;
         }
      }
      int[] result = new int[n];
      System.arraycopy(ids, 0, result, 0, n);
      return result;
   }

   /**
    * @return the device with the given id, or <code>null</code> if there is none
    */
   static HidDevice getDevice(int id)
   {
      InputDevice device = InputDevice.getDevice(id);
      return (device != null) ? new HidDevice(device) : null;
   }

   String getName()
   {
      return device.getName();
   }

   /**
    * @return a new list of the device's axes
    */
   List getAxes()
   {
      List axes = new ArrayList();
      for (InputDevice.MotionRange range : device.getMotionRanges())
      {
         axes.add(new Axis(range.getAxis(), range.getMin(), range.getMax(), range.getFlat()));
      }
      return axes;
   }

   /**
    * One axis of a device: its MotionEvent axis id and its range.
    */
   static final class Axis
   {
      private final int id;
      private final float min;
      private final float max;
      private final float flat;

      Axis(int id, float min, float max, float flat)
      {
         this.id = id;
         this.min = min;
         this.max = max;
         this.flat = flat;
      }

      int getId()
      {
         return id;
      }

      float getMin()
      {
         return min;
      }

      float getMax()
      {
         return max;
      }

      float getFlat()
      {
         return flat;
      }
   }
}
