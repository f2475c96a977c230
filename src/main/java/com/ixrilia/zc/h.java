package com.ixrilia.zc;

/**
 * A state whose display name can be set from outside.
 */
public interface h
{
   public void b(String name);
}
