package fr.brateria.stm32cli;

/**
 * Steps of a flash, each with the binary's file name.
 */
public interface Stm32CliEventListener {
  void onFlashStarted(String binary);
  void onDownloadStarted(String binary);
  void onVerifyStarted(String binary);
  void onFlashSuccess(String binary);
  void onFlashError(String binary, String message);
}
