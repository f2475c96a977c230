/*
 * Resolves the MotionEvent axis constants by name when the class loads, so the code that pairs
 * joystick axes can refer to them on any API level.
 */
package com.ixrilia.controller;

import android.os.Build;
import android.view.MotionEvent;

import java.lang.reflect.Field;

final class MotionAxes {

    final static int axisX = lookupAxisCode("AXIS_X");

    final static int axisY = lookupAxisCode("AXIS_Y");

    final static int axisZ = lookupAxisCode("AXIS_Z");

    final static int axisRz = lookupAxisCode("AXIS_RZ");

    final static int axisHatX = lookupAxisCode("AXIS_HAT_X");

    final static int axisHatY = lookupAxisCode("AXIS_HAT_Y");

    final static int axisLTrigger = lookupAxisCode("AXIS_LTRIGGER");

    final static int axisRTrigger = lookupAxisCode("AXIS_RTRIGGER");

    private static int lookupAxisCode(final String name) {

        // Below API level 12, or if the field is missing or unreadable, the axis code is 0 and the
        // stack trace is printed.
        int axisAsInt = 0;
        if (Build.VERSION.SDK_INT >= 12) {
            try {
                final Field field = MotionEvent.class.getField(name);
                axisAsInt = field.getInt(null);
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        return axisAsInt;
    }
}
