package com.ixrilia.controller;

import com.obdelia.sdk.input.KeyEventDispatcher;
import com.obdelia.sdk.input.KeyListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The listener registry manages the objects registered for event handling.
 * Listeners are added to the registry and may be removed. Access to the
 * list is synchronized on its read-only view.
 *
 */
public final class ListenerRegistry extends KeyEventDispatcher
{
   private final ArrayList listeners = new ArrayList(1);
   private final List listenersView = Collections.unmodifiableList(listeners);

   /**
    * Adds the given key listener to the registry.
    *
    * @param listener the key listener to add
    */
   final void addListener(KeyListener listener)
   {
      synchronized (listenersView)
      {
         this.listeners.add(listener);
      }
   }

   /**
    * Returns a list of the registered listeners
    *
    * @return the list of registered listeners
    */
   @Override
   protected final List getListeners()
   {
      return listenersView;
   }

   /**
    * Removes the specified key listener from the registry.
    *
    * @param listener the listener to remove
    */
   final void removeListener(KeyListener listener)
   {
      synchronized (listenersView)
      {
         this.listeners.remove(listener);
      }
   }
}
