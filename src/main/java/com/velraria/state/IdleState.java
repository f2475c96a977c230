package com.velraria.state;

/**
 * The home state of a DeviceManager. It contains no options and no
 * user-facing state. It exists only as a waiting point between
 * connection transitions and option selections.
 * @see DeviceManager
 */
public final class IdleState extends DeviceState {

    IdleState(DeviceManager context) {
        // Kind 0. There are no fields of its own, so the one cached instance serves every visit.
        super(0, context);
    }

    /**
     * Advances to the first state that fits the current situation.
     */
    public final DeviceState step() {
        // Reset the core library status.
        getContext().reset();
        DeviceManager manager = getContext();
        DeviceState target =
            // Already connected: offer the connected menu.
            manager.getController().isConnected() ? manager.getConnectedState() :
            // Stay idle while connections are disabled.
            (!getContext().isConnectable()) ? manager.getIdleState() :
            // Ask to select from the known devices.
            (manager.hasDevices()) ? manager.getKnownDevicesState() :
            // Reconnect to the last device.
            (manager.hasLastDevice()) ? manager.connectNow() :
            // Begin searching immediately.
            manager.getSearchState();
        // The order of the checks sets priority: the first test wins and search is the fallback.
        // With connections disabled the target is idle itself, and transition just runs its empty
        // begin again.
        return getContext().transition(this, target);
    }

}
