/*
 * Mutable record of two sticks, each with an id, an x and y position and a range. setLeft or
 * setRight writes all four values for one side at once. The default constructor sets both ids to
 * -1 and leaves the floats at zero; only the ids have getters.
 */
package com.obdelia.sdk.input;

public final class StickState
{
  public final int getLeftId()
  {
    return leftId;
  }
  
  public final void setLeft(int id,float x,float y,float range)
  {
    leftId=id;
    leftX=x;
    leftY=y;
    leftRange=range;
  }
  
  public final int getRightId()
  {
    return rightId;
  }
  
  public final void setRight(int id,float x,float y,float range)
  {
    rightId=id;
    rightX=x;
    rightY=y;
    rightRange=range;
  }
  
  public StickState()
  {
    super();
    leftId=-1;
    rightId=-1;
  }
  
  public StickState(int leftId,float leftX,float leftY,float leftRange,int rightId,float rightX,float rightY,float rightRange)
  {
    super();
    this.leftId=leftId;
    this.rightId=rightId;
    this.leftX=leftX;
    this.leftY=leftY;
    this.leftRange=leftRange;
    this.rightX=rightX;
    this.rightY=rightY;
    this.rightRange=rightRange;
  }
  
  private int leftId;
  private int rightId;
  private float leftX;
  private float rightX;
  private float leftY;
  private float rightY;
  private float leftRange;
  private float rightRange;
}
