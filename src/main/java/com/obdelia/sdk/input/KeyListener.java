/*
 * Key callbacks whose boolean results tell the dispatcher whether the event was handled.
 */
package com.obdelia.sdk.input;

import android.view.KeyEvent;

import com.ixrilia.controller.Connection;

public interface KeyListener extends Connection
{
  public boolean onKeyDown(int keyCode,KeyEvent event);
  
  public boolean onKeyUp(int keyCode,KeyEvent event);
}
