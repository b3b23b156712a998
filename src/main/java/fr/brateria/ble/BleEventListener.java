package fr.brateria.ble;

public interface BleEventListener {
  void onBleStarted();
  /** progress is the part of the image sent, from 0 to 1. */
  void onBleRamUpdate(double progress);
  /** progress is the part of the image written, from 0 to 1. */
  void onBleSpiUpdate(double progress);
  void onBleSuccess();
  void onBleError(String message);
}
