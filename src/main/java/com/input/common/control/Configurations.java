/*
 * Parses the stored gamepad file into one ListenerSet per device header, keeps them in a static
 * table keyed by device name, and hands them out by name. loadDefaultConfiguration must run first.
 * It empties the table and reads the file line by line, and each button or stick line is added to
 * the section opened by the last header. Any failure empties the table again, so lookups see
 * either a whole file or nothing.
 */
package com.input.common.control;

import android.util.Log;

import com.obdelia.sdk.app.AppContext;
import com.obdelia.sdk.input.ListenerSet;
import com.obdelia.sdk.input.StickState;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * The stored gamepad configurations. The file is plain text, one entry a line:
 * <pre>
 * [device name]          starts the configuration of that input device ("default": any other)
 * button 96 5 A          key code, button id, name
 * stick 0 -1 1 0.1 1 -1 1 0.1   axis id, min, max, flat of the x axis, then of the y axis (-1: none)
 * </pre>
 * Empty lines and lines starting with # are skipped.
 */
public final class Configurations
{
  /** The name of the stored file. */
  public static final String FILE="gamepad.cfg";
  
  /**
   * Raw table from section name to Configuration; a repeated header replaces the earlier section
   * of that name.
   */
  private static final Hashtable configurations=new Hashtable();
  
  /**
   * Reads the stored configuration; returns whether there was one that could be read.
   */
  public static boolean loadDefaultConfiguration()
  {
    configurations.clear();
    FileInputStream stream=AppContext.openStoredFile(FILE);
    if(stream==null)
    {
      return false;
    }
    try
    {
      BufferedReader reader=new BufferedReader(new InputStreamReader(stream,"UTF-8"));
      Configuration current=null;
      for(String line=reader.readLine();line!=null;line=reader.readLine())
      {
        // Lines are trimmed first, so indented entries still match; lines matching no prefix, such
        // as comments and blank ones, fall through every branch.
        line=line.trim();
        if(line.startsWith("["))
        {
          // The name runs from after the opening bracket to the last closing one, so "[Pad]" gives
          // Pad; a header lacking ']' throws and ends in the catch.
          current=new Configuration(line.substring(1,line.lastIndexOf(']')));
          configurations.put(current.name,current);
        }
        else if(line.startsWith("button "))
        {
          // A limit of four keeps spaces inside the name: "button 96 5 Left Trigger" gives the
          // name Left Trigger.
          String[] fields=line.split("\\s+",4);
          current.buttons.addElement(new ButtonSetting(Integer.parseInt(fields[1]),Integer.parseInt(fields[2]),fields[3]));
        }
        else if(line.startsWith("stick "))
        {
          String[] fields=line.split("\\s+");
          current.sticks.addElement(new StickState(Integer.parseInt(fields[1]),Float.parseFloat(fields[2]),Float.parseFloat(fields[3]),Float.parseFloat(fields[4]),
              Integer.parseInt(fields[5]),Float.parseFloat(fields[6]),Float.parseFloat(fields[7]),Float.parseFloat(fields[8])));
        }
      }
      reader.close();
      return true;
    }
    catch(Exception e)
    {
      Log.e("Configurations",e.toString());
      configurations.clear();
      return false;
    }
  }
  
  /**
   * @return the configuration for the named input device, or null
   */
  public static ListenerSet getConfiguration(String name)
  {
    return (ListenerSet)configurations.get(name);
  }
  
  private static final class Configuration extends ListenerSet
  {
    Configuration(String name)
    {
      this.name=name;
    }
    
    @Override
    public Set getItems()
    {
      return Collections.singleton(name);
    }
    
    @Override
    public List getButtonList()
    {
      return buttons;
    }
    
    @Override
    public List getJoystickList()
    {
      return sticks;
    }
    
    private final String name;
    private final Vector buttons=new Vector();
    private final Vector sticks=new Vector();
  }
}
