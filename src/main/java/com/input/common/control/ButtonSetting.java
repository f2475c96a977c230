/*
 * Holds one immutable button mapping, pairing the key code that triggers it with the button id
 * reported for it and a display name, all fixed at construction.
 */
package com.input.common.control;

/**
 * One configured button: the Android key code that presses it, the
 * button id it reports and its name.
 */
public final class ButtonSetting
{
  public ButtonSetting(int keyCode,int buttonId,String name)
  {
    this.keyCode=keyCode;
    this.buttonId=buttonId;
    this.name=name;
  }
  
  public final int getKeyCode()
  {
    return keyCode;
  }
  
  public final int getButtonId()
  {
    return buttonId;
  }
  
  public final String getName()
  {
    return name;
  }
  
  private final int keyCode;
  private final int buttonId;
  private final String name;
}
