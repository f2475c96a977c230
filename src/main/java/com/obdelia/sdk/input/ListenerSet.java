/*
 * Abstract holder whose equality, hash and text come only from getItems(). Two sets are equal when
 * both item sets are null or equal; a null set hashes to 0 and prints as Empty.
 */
package com.obdelia.sdk.input;

import java.util.List;
import java.util.Set;

public abstract class ListenerSet
{
  public abstract Set getItems();
  
  public abstract List getButtonList();
  
  public abstract List getJoystickList();
  
  @Override
  public boolean equals(Object other)
  {
    boolean rval=false;
    if(other instanceof ListenerSet)
    {
      rval=getItems()==null?((ListenerSet)other).getItems()==null:getItems().equals(((ListenerSet)other).getItems());
    }
    return rval;
  }
  
  @Override
  public int hashCode()
  {
    return getItems()==null?0:getItems().hashCode();
  }
  
  @Override
  public String toString()
  {
    String rval="Empty";
    if(getItems()!=null)
    {
      rval=getItems().toString();
    }
    return rval;
  }
}
