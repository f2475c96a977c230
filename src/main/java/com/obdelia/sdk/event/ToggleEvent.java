/*
 * Immutable event pairing a controller with a single boolean state.
 */
package com.obdelia.sdk.event;

import com.ixrilia.controller.Controller;

public final class ToggleEvent extends ControllerEvent
{
  public ToggleEvent(Controller controller,boolean state)
  {
    super(controller);
    this.state=state;
  }
  
  public final boolean getState()
  {
    return state;
  }
  
  private final boolean state;
}
