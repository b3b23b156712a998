package fr.brateria.tools;

import fr.brateria.models.AlertBox;

public class FatalManager {
  /**
   * Logs and shows the error, then ends the program once the box is closed.
   */
  public static void fatalError(String message) {
    ConsoleLogger.error(message);
    AlertBox.display("Fatal error", message, () -> System.exit(1));
  }
}
