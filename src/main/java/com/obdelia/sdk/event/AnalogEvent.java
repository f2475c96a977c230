package com.obdelia.sdk.event;

import com.ixrilia.controller.f;

public final class AnalogEvent extends ControllerEvent
{
  /**
   * All values are stored as given, with no check against the low and high bounds.
   */
  public AnalogEvent(f controller,int axis,int lowValue,int highValue,int centerValue)
  {
    super(controller);
    this.axis=axis;
    this.lowValue=lowValue;
    this.highValue=highValue;
    this.centerValue=centerValue;
  }
  
  public final int getAxis()
  {
    return axis;
  }
  
  private final int axis;
  
  private final int lowValue;
  
  private final int highValue;
  
  private final int centerValue;
}
