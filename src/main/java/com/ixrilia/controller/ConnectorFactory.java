package com.ixrilia.controller;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

class ConnectorFactory
        implements DeviceFactory {

    private static final String TAG = ConnectorFactory.class.getSimpleName();

    private DeviceScanner scanner;

    /**
     * Returns the default adapter; on a thread without a looper it is fetched
     * on the main thread, waiting up to about ten seconds.
     */
    static BluetoothAdapter getAdapter() {

        BluetoothAdapter adapter;
        if (ConnectorFactory.adapter != null) {
            adapter = ConnectorFactory.adapter;
        } else {
            if (Looper.myLooper() == null) {
                final Looper looper = Looper.getMainLooper();
                final Handler handler = new Handler(looper);
                final class ReadyFlag {

                    /**
                     * Volatile so the waiting thread sees the write made on the main thread.
                     */
                    public volatile boolean ready;
                }
                final ReadyFlag flag = new ReadyFlag();
                handler.post(new Runnable() {

                    @Override
                    public final void run() {
                        ConnectorFactory.adapter = BluetoothAdapter.getDefaultAdapter();
                        flag.ready = true;
                    }
                });
                // 1000 polls of 10 ms give the wait of about ten seconds; a flag still unset after
                // that raises the timeout exception.
                int i = 100 * 10;
                try {
                    while (!flag.ready) {
                        if (i-- <= 0) {
                            break;
                        }
                        Thread.sleep(10);
                    }
                    if (!flag.ready) {
                        throw new RuntimeException("timeout");
                    }
                } catch (final InterruptedException e) {
                    throw new RuntimeException(e);
                }
            } else {
                // A thread that has a looper, including the main thread, fetches the adapter
                // directly.
                ConnectorFactory.adapter = BluetoothAdapter.getDefaultAdapter();
            }
            adapter = ConnectorFactory.adapter;
        }
        return adapter;
    }

    private static BluetoothAdapter adapter;

    @Override
    public final Connection openConnection(final String friendlyName, final String deviceAddress) {

        Log.d(getClass().getSimpleName(), "getStreamConnector() name=" + friendlyName + " uri=" + deviceAddress);
        try {
            Connection connection = HidGamepad.createInstance(deviceAddress, friendlyName);
            if (connection == null) {
                connection = BluetoothConnection.createInstance(deviceAddress, friendlyName);
                if (connection == null) {
                    Log.i(ConnectorFactory.TAG, deviceAddress + " not found");
                }
            }
            return connection;
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public final DeviceScanner getScanner() {

        // Created on first use and then reused for the life of this factory.
        if (scanner == null) {
            scanner = new DefaultDeviceScanner();
        }
        return scanner;
    }
}
