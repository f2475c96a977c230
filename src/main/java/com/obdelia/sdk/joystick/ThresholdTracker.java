/*
 * Turns joystick events into button events by treating each axis as a three-state switch.
 * onJoystickMoved compares the scaled x and y against a threshold of 60 and keeps the last
 * direction for each axis in xState and yState. On a change it releases the old direction before
 * pressing the new one. The fire methods notify the ButtonListener objects in the listeners vector
 * under a private lock and do nothing while it is null.
 */
package com.obdelia.sdk.joystick;

import com.obdelia.sdk.event.ButtonEvent;
import com.obdelia.sdk.event.ButtonListener;
import com.obdelia.sdk.event.JoystickEvent;
import com.obdelia.sdk.event.JoystickListener;

import java.util.Vector;

public final class ThresholdTracker implements JoystickListener
{
  @Override
  public final void onJoystickMoved(JoystickEvent event)
  {
    int currDirection;
    final int xData=event.getScaledX();
    // On x, below -60 is 3 and above 60 is 4; on y the codes are 1 and 2; 0 is centered. Example:
    // x moving from 70 to -80 fires up for 4, then down for 3; exactly 60 counts as centered.
    if(xData<-threshold)
    {
      currDirection=3;
    }
    else if(xData>threshold)
    {
      currDirection=4;
    }
    else
    {
      currDirection=0;
    }
    if(currDirection!=xState)
    {
      if(xState!=0)
      {
        fireButtonUp(new ButtonEvent(event.getController(),xState));
      }
      xState=currDirection;
      if(currDirection!=0)
      {
        fireButtonDown(new ButtonEvent(event.getController(),xState));
      }
    }
    final int yData=event.getScaledY();
    if(yData<-threshold)
    {
      currDirection=1;
    }
    else if(yData>threshold)
    {
      currDirection=2;
    }
    else
    {
      currDirection=0;
    }
    if(currDirection!=yState)
    {
      if(yState!=0)
      {
        fireButtonUp(new ButtonEvent(event.getController(),yState));
      }
      yState=currDirection;
      if(currDirection!=0)
      {
        fireButtonDown(new ButtonEvent(event.getController(),yState));
      }
    }
  }
  
  private void fireButtonDown(ButtonEvent event)
  {
    synchronized(lock)
    {
      if(listeners!=null)
      {
        for(int i=0;i<listeners.size();i++)
        {
          ((ButtonListener)listeners.elementAt(i)).onButtonDown(event);
        }
      }
    }
  }
  
  private void fireButtonUp(ButtonEvent event)
  {
    synchronized(lock)
    {
      if(listeners!=null)
      {
        for(int i=0;i<listeners.size();i++)
        {
          ((ButtonListener)listeners.elementAt(i)).onButtonUp(event);
        }
      }
    }
  }
  
  private ThresholdTracker()
  {
    super();
    lock=new Object();
    listeners=null;
    xState=0;
    yState=0;
    threshold=60;
  }
  
  private final Object lock;
  private Vector listeners;
  private int xState;
  private int yState;
  private final int threshold;
}
