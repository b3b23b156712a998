package fr.brateria.tools;

import javafx.application.Platform;
import javafx.scene.control.Label;

/**
 * Shows the current action in a label. Callers are background threads, so the label changes on
 * the FX thread.
 */
public class StatusLabel {
  private final Label label;
  
  public StatusLabel(Label label) {
    this.label = label;
  }
  
  public void showPending(String text) {
    showStatic(text + "...");
  }
  
  public void showStatic(String text) {
    Platform.runLater(() -> label.setText(text));
  }
}
