package com.obdelia.sdk.event;

/**
 * Receives analog, toggle and generic controller events.
 */
public interface ControllerListener
{
  /**
   * Generic events that have no more specific callback.
   */
  public void onControllerEvent(ControllerEvent event);
  
  public void onAnalogEvent(AnalogEvent event);
  
  public void onToggleEvent(ToggleEvent event);
}
