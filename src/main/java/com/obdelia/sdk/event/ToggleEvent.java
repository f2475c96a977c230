package com.obdelia.sdk.event;

import com.ixrilia.controller.f;

public final class ToggleEvent extends ControllerEvent
{
  /**
   * state is kept unchanged and returned by getState().
   */
  public ToggleEvent(f controller,boolean state)
  {
    super(controller);
    pressed=state;
  }
  
  public final boolean getState()
  {
    return pressed;
  }
  
  private final boolean pressed;
}
