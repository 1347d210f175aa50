/*
 * Runs the Bluetooth LE link for a game controller whose service, characteristic and descriptor
 * UUIDs come from the subclass. connect opens a GATT connection. Once connected, the callback
 * discovers services, enables notifications on the characteristic and then sets CONNECTED. Each
 * notified value that differs from the previous one is handed to onNotify on the foreground
 * thread. Connection, reads and notifications refresh a timestamp, and isActive needs both
 * CONNECTED and activity within getTimeout(). disconnect turns notifications off and disconnects
 * and closes the GATT handle; the callback also calls it on link loss or setup failure.
 */
package com.aldero.tellofpv.controller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import com.aldero.tellofpv.TelloApp;
import com.aldero.tellofpv.util.Util;

import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

public abstract class BleController extends Controller {
  private final String tag = "BleController " + getClass().getSimpleName();
  private final BluetoothManager bluetoothManager;
  /**
   * Wall-clock milliseconds of the last sign of life, written by the callback thread and read by
   * isActive.
   */
  private long lastActivity = 0;
  private String address;
  private BluetoothAdapter adapter;
  private BluetoothGatt gatt;
  private Context context;
  /**
   * Previous notified bytes; identical repeats are not forwarded.
   */
  private byte[] lastValue;
  private BluetoothGattCharacteristic characteristic;
  private BluetoothGattDescriptor descriptor;
  private final BluetoothGattCallback gattCallback =
      new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(
            final BluetoothGatt gatt, final int status, final int newState) {
          try {
            super.onConnectionStateChange(gatt, status, newState);
            // Skips discovery when disconnect has already run while the connection was being set
            // up.
            if (newState == BluetoothGatt.STATE_CONNECTED
                && getState() != ConnectionState.DISCONNECTED) {
              BleController.this.gatt.discoverServices();
              lastActivity = System.currentTimeMillis();
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
              disconnect();
            }
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
          try {
            if (getState() != ConnectionState.DISCONNECTED) {
              super.onServicesDiscovered(gatt, status);
              BluetoothGattService primaryServ = gatt.getService(getPrimaryServiceUuid());
              if (primaryServ != null) {
                BluetoothGattService service = gatt.getService(getServiceUuid());
                primaryServ.getCharacteristics();

                characteristic = service.getCharacteristic(getCharacteristicUuid());
                descriptor = characteristic.getDescriptor(getDescriptorUuid());
                BleController.this.gatt.setCharacteristicNotification(characteristic, true);
                // Notifications are switched on locally and then on the device by writing the
                // descriptor; only after that does the controller count as CONNECTED.
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                BleController.this.gatt.writeDescriptor(descriptor);
                BleController.this.setState(ConnectionState.CONNECTED);
              } else {
                Log.e(tag, "Controller " + getName() + " does not expose primary service!");
              }
            }
          } catch (Exception ex) {
            ex.printStackTrace();
            // A device without the data service, characteristic or descriptor is let go, so a
            // later connect() can try again.
            disconnect();
          }
        }

        @Override
        public void onCharacteristicRead(
            BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
          try {
            lastActivity = System.currentTimeMillis();
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }

        @Override
        public void onCharacteristicChanged(
            final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
          try {
            if (getState() != ConnectionState.DISCONNECTED) {
              super.onCharacteristicChanged(gatt, characteristic);

              lastActivity = System.currentTimeMillis();
              byte value[] = characteristic.getValue();
              // Arrays.equals treats a null lastValue as different, so the first non-null value is
              // always forwarded.
              if (!Arrays.equals(value, lastValue)) {
                // onNotify runs through Util.postForeground, not on the Bluetooth callback thread.
                Util.postForeground(
                    new Runnable() {
                      @Override
                      public void run() {
                        onNotify(value);
                      }
                    });
              }
              lastValue = value;
            }
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }
      };

  BleController(final String name, final String addr) {
    super(name);
    this.address = addr;
    context = TelloApp.getInstance().getApplicationContext();
    bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
  }

  abstract UUID getDescriptorUuid();

  abstract void onNotify(byte[] value);

  abstract UUID getCharacteristicUuid();

  abstract UUID getServiceUuid();

  abstract UUID getPrimaryServiceUuid();

  /**
   * Compared against elapsed milliseconds in isActive.
   */
  abstract int getTimeout();

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;
    BleController that = (BleController) o;
    return Objects.equals(address, that.address);
  }

  @Override
  public boolean isActive() {
    // With a timeout of 1000 and the last activity 1500 ms ago, a connected controller still
    // reports inactive.
    return this.getState() == ConnectionState.CONNECTED
        && System.currentTimeMillis() - lastActivity <= getTimeout();
  }

  @Override
  public void connect() {
    // Only starts from DISCONNECTED, so repeated calls during a connection attempt do nothing.
    if (getState() == ConnectionState.DISCONNECTED) {
      setState(ConnectionState.CONNECTING);
      adapter = bluetoothManager.getAdapter();
      // Passing false for autoConnect asks Android for a direct connection to this address.
      gatt = adapter.getRemoteDevice(address).connectGatt(context, false, gattCallback);
    }
  }

  @Override
  public void disconnect() {
    // Teardown runs only while the adapter is on, and each call has its own try so one failure
    // does not skip the rest.
    if (adapter != null && adapter.isEnabled()) {
      if (gatt != null) {
        if (characteristic != null && descriptor != null) {
          try {
            gatt.setCharacteristicNotification(characteristic, false);
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
          } catch (Exception ignore) {
          }
        }
        try {
          gatt.disconnect();
        } catch (Exception ignore) {
        }
        try {
          gatt.close();
        } catch (Exception ignore) {
        }
      }
    }
    // These two lines always run, so the state ends DISCONNECTED even when teardown was skipped or
    // failed.
    gatt = null;
    setState(ConnectionState.DISCONNECTED);
  }

  @Override
  public int hashCode() {
    return Objects.hash(getId(), getName(), address);
  }

  public String getAddress() {
    return address;
  }
}
