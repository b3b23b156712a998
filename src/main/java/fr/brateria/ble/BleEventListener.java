/*
 * Callbacks of a BLE flash. Each progress value is the fraction of the image done, ending at 1.
 */
package fr.brateria.ble;

public interface BleEventListener {
  void onBleStarted();
  void onBleRamUpdate(double progress);
  void onBleSpiUpdate(double progress);
  void onBleSuccess();
  void onBleError(String message);
}
