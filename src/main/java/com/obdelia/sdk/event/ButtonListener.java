/*
 * Callback pair invoked with a ButtonEvent for each down and up transition.
 */
package com.obdelia.sdk.event;

public interface ButtonListener
{
  public void onButtonDown(ButtonEvent event);
  
  public void onButtonUp(ButtonEvent event);
}
