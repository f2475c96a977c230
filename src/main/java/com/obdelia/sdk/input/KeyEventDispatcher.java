/*
 * Filters Android key events and passes the accepted ones to registered KeyListener objects.
 * dispatchKeyEvent forwards only events flagged FLAG_FROM_SYSTEM whose key code falls in the D-pad
 * or gamepad button ranges. It calls onKeyDown or onKeyUp on every listener from getListeners and
 * returns true if any listener did. The gamepad bounds are resolved once in the static
 * initializer, which also creates the ListenerRegistry singleton that getInstance returns.
 */
package com.obdelia.sdk.input;

import android.os.Build;
import android.view.KeyEvent;

import com.ixrilia.controller.ListenerRegistry;

import java.util.List;

public abstract class KeyEventDispatcher
{
  public final boolean dispatchKeyEvent(KeyEvent event)
  {
    boolean result=false;
    boolean consume=false;
    if((event.getFlags()&KeyEvent.FLAG_FROM_SYSTEM)!=0)
    {
      final int keyCode=event.getKeyCode();
      // The keyCode!=0 test guards every range: the gamepad ranges use bounds read at class load,
      // which are 0 below API 12.
      consume=keyCode!=0&&(DPAD_UP<=keyCode&&keyCode<=DPAD_CENTER||GAME_BUTTON_A<=keyCode&&keyCode<=GAME_BUTTON_MODE||GAME_BUTTON_1<=keyCode&&keyCode<=GAME_BUTTON_16);
    }
    if(consume)
    {
      switch(event.getAction())
      {
        case KeyEvent.ACTION_DOWN:
        {
          final List listeners=getListeners();
          // Iteration holds the list's own monitor, and size is read once, so the list must not
          // shrink during the loop.
          synchronized(listeners)
          {
            for(int size=listeners.size(),i=0;i<size;i++)
            {
              // The listener call comes before ||result, so every listener runs even after one has
              // consumed the event.
              result=((KeyListener)listeners.get(i)).onKeyDown(event.getKeyCode(),event)||result;
            }
          }
          break;
        }
        case KeyEvent.ACTION_UP:
        {
          final List listeners=getListeners();
          synchronized(listeners)
          {
            for(int size=listeners.size(),i=0;i<size;i++)
            {
              result=((KeyListener)listeners.get(i)).onKeyUp(event.getKeyCode(),event)||result;
            }
          }
          break;
        }
        // Other actions reach no listener and return false.
        default:
          break;
      }
    }
    return result;
  }
  
  protected abstract List getListeners();
  
  private static final int DPAD_UP;
  private static final int DPAD_CENTER;
  private static final int GAME_BUTTON_A;
  private static final int GAME_BUTTON_MODE;
  private static final int GAME_BUTTON_1;
  private static final int GAME_BUTTON_16;
  
  public static KeyEventDispatcher getInstance()
  {
    return INSTANCE;
  }
  
  private static final KeyEventDispatcher INSTANCE;
  
  // Gamepad key codes only exist from API level 12 on, so they are looked up by name.
  private static int readKeyCode(final String fieldName)
  {
    int keyCode=0;
    if(Build.VERSION.SDK_INT>=12)
    {
      try
      {
        // getInt(null) reads the static field; a failed lookup is printed and leaves 0.
        keyCode=KeyEvent.class.getField(fieldName).getInt(null);
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
    return keyCode;
  }
  
  static
  {
    DPAD_UP=KeyEvent.KEYCODE_DPAD_UP;
    DPAD_CENTER=KeyEvent.KEYCODE_DPAD_CENTER;
    GAME_BUTTON_A=readKeyCode("KEYCODE_BUTTON_A");
    GAME_BUTTON_MODE=readKeyCode("KEYCODE_BUTTON_MODE");
    GAME_BUTTON_1=readKeyCode("KEYCODE_BUTTON_1");
    GAME_BUTTON_16=readKeyCode("KEYCODE_BUTTON_16");
    INSTANCE=new ListenerRegistry();
  }
}
