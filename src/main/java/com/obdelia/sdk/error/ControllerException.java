/*
 * Checked exception type carrying an optional message and no further state.
 */
package com.obdelia.sdk.error;

public  final class ControllerException extends Exception
{
  
  public ControllerException(String msg)
  {
    super(msg);
  }
  
  public ControllerException()
  {
    super();
  }
  
}
