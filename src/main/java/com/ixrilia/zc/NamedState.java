/*
 * Lets outside code rename a state through a single setter.
 */
package com.ixrilia.zc;

/**
 * A state whose display name can be set from outside.
 */
public interface NamedState
{
   public void setName(String name);
}
