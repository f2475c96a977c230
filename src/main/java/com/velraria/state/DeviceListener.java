package com.velraria.state;

/**
 *  The callback interface that is notified when a NotifyingState changes.
 *
 *  @see NotifyingState
 */
public interface DeviceListener {

    /**
     *  Called when the underlying state has finished its work and the next
     *  action may be performed to advance from here.
     */
    void onReady();

    /**
     *  Called when the underlying state indicates its display name has changed.
     */
    void onNameChanged(String nameToShow);

}
