/*
 * Base event holding the source controller, plus an axis scaler used by subclasses.
 */
package com.obdelia.sdk.event;

import com.ixrilia.controller.Controller;

/**
 * Base class for controller events.
 */
public class ControllerEvent
{
  
  public ControllerEvent(Controller controller)
  {
    this.controller=controller;
  }
  
  public final Controller getController()
  {
    return this.controller;
  }
  
  @Override
  public String toString()
  {
    return "controllerId="+controller.getId();
  }
  
  // Maps value from [min, max] to [-100, 100].
  static int scaleAxis(final int value,final int min,final int max)
  {
    int clamped=value;
    if(clamped<min)
    {
      clamped=min;
    }
    else if(clamped>max)
    {
      clamped=max;
    }
    // Example: 75 in [0, 100] gives 150, minus 100 is 50. When min equals max, the division gives
    // NaN, which casts to 0, so the result is -100.
    final float fdata=(float)(clamped-min)/(max-min)*200.0F;
    int rVal=(int)Math.floor(fdata+0.5)-100;
    rVal=rVal<-100?-100:rVal>100?100:rVal;
    return rVal;
  }
  
  private Controller controller;
}
