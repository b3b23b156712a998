/*
 * Starts the JavaFX programmer. It reads the --dev flag into the shared developer state and opens
 * the serial link, then loads the Program.fxml view into the window.
 */
package fr.brateria;

import fr.brateria.models.GlobalBindings;
import fr.brateria.models.spark.protocol.SparkProtocol;

import java.io.IOException;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Starts the programmer: --port=<serial port> names the Spark, --dev shows the developer items.
 */
public class App extends Application {
  @Override
  public void start(Stage stage) throws IOException {
    GlobalBindings.develloper.set(getParameters().getRaw().contains("--dev"));
    // Without --port, this only logs an error. The window still opens, and connected stays false.
    SparkProtocol.connect(getParameters().getNamed().get("port"));
    
    stage.setScene(new Scene(FXMLLoader.load(App.class.getResource("/fr/brateria/views/Program.fxml"))));
    stage.setTitle("Spark programmer");
    stage.show();
  }

  public static void main(String[] args) {
    launch(args);
  }
}
