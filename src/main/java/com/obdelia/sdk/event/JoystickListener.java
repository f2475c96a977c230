/*
 * Single callback receiving each JoystickEvent.
 */
package com.obdelia.sdk.event;

public interface JoystickListener
{
  public void onJoystickMoved(JoystickEvent event);
}
