/*
 * Immutable event recording an axis index with low, high and center values for a controller; only
 * the axis has a getter of its own.
 */
package com.obdelia.sdk.event;

import com.ixrilia.controller.Controller;

public final class AnalogEvent extends ControllerEvent
{
  public AnalogEvent(Controller controller,int axis,int lowValue,int highValue,int centerValue)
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
