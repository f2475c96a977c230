/*
 * Immutable joystick reading: raw x and y with bounds for each axis. Each axis is exposed raw, or
 * scaled to -100..100 through ControllerEvent.scaleAxis, which clamps values outside the bounds.
 */
package com.obdelia.sdk.event;

import com.ixrilia.controller.Controller;

public final class JoystickEvent extends ControllerEvent
{
  public JoystickEvent(Controller controller,int joystickId,int x,int y,int minX,int maxX,int minY,int maxY)
  {
    super(controller);
    this.joystickId=joystickId;
    this.x=x;
    this.y=y;
    this.minX=minX;
    this.maxX=maxX;
    this.minY=minY;
    this.maxY=maxY;
  }
  
  public final int getX()
  {
    return x;
  }
  
  public final int getY()
  {
    return y;
  }
  
  /**
   * Example: x=512 with minX=0 and maxX=1024 gives 0; x=0 gives -100.
   */
  public final int getScaledX()
  {
    return scaleAxis(x,minX,maxX);
  }
  
  public final int getScaledY()
  {
    return scaleAxis(y,minY,maxY);
  }
  
  @Override
  public final String toString()
  {
    return super.toString()+" joystickID="+joystickId+" x="+x+" y="+y+" minx="+minX+" miny="+minY+" maxx="+maxX+" maxy="+maxY;
  }
  
  private final int joystickId;
  private final int x;
  private final int y;
  private final int minX;
  private final int maxX;
  private final int minY;
  private final int maxY;
}
