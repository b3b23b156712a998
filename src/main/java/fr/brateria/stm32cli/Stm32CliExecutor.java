/*
 * Runs STM32_Programmer_CLI over SWD to write, verify and reset with one binary. It reads the
 * merged output line by line to raise download and verify events. Success rests only on exit code
 * 0. Otherwise listeners get the last line starting with Error, the message of a launch or wait
 * exception, or a generic text.
 */
package fr.brateria.stm32cli;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Flashes the Spark's STM32 through ST's STM32_Programmer_CLI, found on the PATH.
 */
public class Stm32CliExecutor {
  private static final List<Stm32CliEventListener> listeners = new ArrayList<>();
  
  public static void register(Stm32CliEventListener listener) {
    listeners.add(listener);
  }
  
  /**
   * Returns true when the binary was written and verified.
   */
  public static boolean flashSpark(File binary) {
    String name = binary.getName();
    listeners.forEach(listener -> listener.onFlashStarted(name));
    String error = "STM32_Programmer_CLI failed";
    try {
      Process process = new ProcessBuilder("STM32_Programmer_CLI", "-c", "port=SWD", "-w", binary.getAbsolutePath(), "-v", "-rst")
          .redirectErrorStream(true).start();
      try (BufferedReader reader = process.inputReader()) {
        String line;
        while ((line = reader.readLine()) != null) {
          if (line.contains("Download in Progress")) listeners.forEach(listener -> listener.onDownloadStarted(name));
          else if (line.contains("Verifying")) listeners.forEach(listener -> listener.onVerifyStarted(name));
          else if (line.startsWith("Error")) error = line;
        }
      }
      // waitFor runs after the output has ended, so the exit code is that of the finished process.
      if (process.waitFor() == 0) {
        listeners.forEach(listener -> listener.onFlashSuccess(name));
        return true;
      }
    }
    catch (IOException | InterruptedException e) {
      error = e.getMessage();
    }
    
    // Copied into a final local because the lambda cannot capture error, which is reassigned.
    String message = error;
    listeners.forEach(listener -> listener.onFlashError(name, message));
    return false;
  }
}
