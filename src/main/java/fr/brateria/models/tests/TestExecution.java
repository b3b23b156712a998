/*
 * Wraps one named Spark self-test. run sends TEST with the name and records the outcome in an
 * observable state that starts as waiting; TestController displays it through toString.
 */
package fr.brateria.models.tests;

import fr.brateria.models.spark.protocol.SparkProtocol;

import java.io.IOException;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * One self-test of the Spark, run by its name.
 */
public class TestExecution {
  private final String name;
  private final StringProperty state = new SimpleStringProperty("waiting");
  
  public TestExecution(String name) {
    this.name = name;
  }
  
  public StringProperty stateProperty() {
    return state;
  }
  
  /**
   * Throws when the test fails, with the reason.
   */
  public void run() throws IOException {
    try {
      SparkProtocol.request("TEST " + name);
      state.set("passed");
    }
    catch (IOException e) {
      // The state is set before rethrowing, so observers see the failure even though the caller's
      // sequence stops there. An example text is "a: failed (busy)".
      state.set("failed (" + e.getMessage() + ")");
      throw new IOException("Test " + name + " failed: " + e.getMessage(), e);
    }
  }
  
  @Override
  public String toString() {
    return name + ": " + state.get();
  }
}
