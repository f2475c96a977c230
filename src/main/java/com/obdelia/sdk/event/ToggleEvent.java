package com.obdelia.sdk.event;

import com.ixrilia.controller.Controller;

public final class ToggleEvent extends ControllerEvent
{
  /**
   * state is kept unchanged and returned by getState().
   */
  public ToggleEvent(Controller controller,boolean state)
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
