package fr.brateria.models;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

/**
 * Modal message boxes, shown on the FX thread whatever thread asks for them.
 */
public class AlertBox {
  public static void display(String title, String message) {
    display(title, message, () -> {});
  }
  
  /**
   * Runs onClosed once the box is closed. The caller does not wait for it.
   */
  public static void display(String title, String message, Runnable onClosed) {
    Platform.runLater(() -> {
      Alert alert = new Alert(Alert.AlertType.NONE, message, ButtonType.OK);
      alert.setTitle(title);
      alert.setOnHidden(event -> onClosed.run());
      alert.show();
    });
  }
}
