package fr.brateria.tools;

import fr.brateria.models.GlobalBindings;

import javafx.application.Platform;

public class TaskManager {
  /**
   * Runs the action on a background thread. Called from the FX thread, it keeps busy set until
   * the action ends.
   */
  public static void performLongAction(Runnable action) {
    GlobalBindings.busy.set(true);
    Thread thread = new Thread(() -> {
      try {
        action.run();
      }
      catch (RuntimeException e) {
        ConsoleLogger.error("Long action failed: " + e);
      }
      finally {
        Platform.runLater(() -> GlobalBindings.busy.set(false));
      }
    });
    thread.setDaemon(true);
    thread.start();
  }
}
