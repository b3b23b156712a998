package fr.brateria.controllers;

import fr.brateria.models.tests.TestExecution;
import fr.brateria.models.tests.TestRunner;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * Lists the tests of a runner in a box, one "name: state" line each, kept up to date.
 */
public class TestController {
  private final VBox testVBox;
  
  public TestController(VBox testVBox) {
    this.testVBox = testVBox;
  }
  
  public void addRunner(TestRunner runner) {
    for (TestExecution test : runner.getTests()) {
      Label label = new Label();
      // Tests run on a background thread, so each change is posted to the FX thread.
      test.stateProperty().addListener((observable, oldState, state) -> Platform.runLater(() -> label.setText(test.toString())));
      label.setText(test.toString());
      testVBox.getChildren().add(label);
    }
  }
  
  public void clearRunner() {
    Platform.runLater(() -> testVBox.getChildren().clear());
  }
}
