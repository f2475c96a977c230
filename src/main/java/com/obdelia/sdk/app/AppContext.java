/*
 * Gives static access to the process's Application object and to data stored under a fixed
 * package's context. getApplication finds the Application lazily by reflection on ActivityThread
 * and caches it in the static application field. When the calling thread has no Looper, it runs
 * the lookup on the main thread and waits for it. getPreferenceInt and openStoredFile both call
 * getApplication to build a restricted package context, then read that package's private
 * preferences file or files directory.
 */
package com.obdelia.sdk.app;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;

public final class AppContext
{
  /**
   * Returns -1 when the key is absent from the "preference" file and -2 when any step throws, for
   * example when the package is not installed or getApplication returned null.
   */
  public static int getPreferenceInt(String key)
  {
    int value;
    try
    {
      value = getApplication().createPackageContext("com.ixrilia.android.js1.quickstart", Context.CONTEXT_RESTRICTED).getSharedPreferences("preference", Context.MODE_PRIVATE).getInt(key, -1);
    }
    catch (Exception e)
    {
      Log.e(TAG, e.toString());
      value = -2;
    }
    return value;
  }
  
  // Obtains the application object through the hidden ActivityThread API.
  private static final void initApplication()
  {
    try
    {
      Class activityThread = Class.forName("android.app.ActivityThread");
      Object thread = activityThread.getMethod("currentActivityThread", (Class[]) null).invoke(activityThread, (Object[]) null);
      application = (Application) activityThread.getMethod("getApplication", (Class[]) null).invoke(thread, (Object[]) null);
    }
    catch (ExceptionInInitializerError e)
    {
      Log.e(TAG, e.toString());
    }
    catch (LinkageError e)
    {
      Log.e(TAG, e.toString());
    }
    catch (Exception e)
    {
      Log.e(TAG, e.toString());
    }
  }
  
  public static final Application getApplication()
  {
    if (application == null)
    {
      if (Looper.myLooper() == null)
      {
        // Without a looper on this thread, look up the application on the main thread and wait for it.
        Handler handler = new Handler(Looper.getMainLooper());
        // The flag is the monitor both threads share: the posted runnable runs the lookup, then
        // clears the flag and notifies while holding it, so its write to application is visible
        // here once the loop exits.
        final WaitFlag waitFlag = new WaitFlag();
        handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            try
            {
              initApplication();
              synchronized (waitFlag)
              {
                try
                {
                  waitFlag.finish();
                  waitFlag.notify();
                }
                catch (Exception e)
                {
                }
              }
            }
            catch (Exception e)
            {
            }
          }
        });
        synchronized (waitFlag)
        {
          // The loop re-checks the flag, so a notify sent before this thread waits cannot strand
          // it, and the 100 ms timeout bounds each wait.
          while (waitFlag.isWaiting())
          {
            try
            {
              waitFlag.wait(100L);
            }
            catch (Exception e)
            {
            }
          }
        }
      }
      else
      {
        initApplication();
      }
    }
    // May still be null if reflection failed; only a non-null result is cached, so later calls
    // retry.
    return application;
  }
  
  public static FileInputStream openStoredFile(String name)
  {
    FileInputStream stream = null;
    try
    {
      Context context = getApplication().createPackageContext("com.ixrilia.android.js1.quickstart", Context.CONTEXT_RESTRICTED);
      File file = context.getFileStreamPath(name);
      if (file.exists())
      {
        stream = context.openFileInput(file.getName());
      }
    }
    catch (Exception e)
    {
      Log.e(TAG, e.toString());
    }
    return stream;
  }
  
  /**
   * Starts out waiting and is cleared once; its methods are called only while holding its monitor.
   */
  static final class WaitFlag
  {
    public final void finish()
    {
      waiting = false;
    }
    
    public final boolean isWaiting()
    {
      return waiting;
    }
    
    public WaitFlag()
    {
      super();
      waiting = true;
    }
    
    private boolean waiting;
  }
  
  private static Application application = null;
  private static final String TAG = AppContext.class.getSimpleName();
}
