/*
 * Drives one initialization over SparkProtocol. It asks the Spark for its test names, runs each
 * TestExecution in order, sends one SET per GroupType built from the caller's fields, then sends
 * SAVE. Listeners hear each step with an advancement from above 0 up to 1. The first IOException,
 * from a failing test or any request, stops the sequence, so later tests, the groups and the save
 * are skipped.
 */
package fr.brateria.models.spark;

import fr.brateria.models.spark.protocol.SparkProtocol;
import fr.brateria.models.spark.protocol.groups.GroupType;
import fr.brateria.models.tests.TestExecution;
import fr.brateria.models.tests.TestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Initializes a Spark running the setup software: runs its self-tests, then writes and saves the
 * production parameters.
 */
public class SparkInitializer {
  private static final List<SparkInitializerEventListener> listeners = new ArrayList<>();
  
  public static void register(SparkInitializerEventListener listener) {
    listeners.add(listener);
  }
  
  /**
   * Returns false when a test fails or the Spark does not answer (listeners get the reason).
   */
  public static boolean initializeSpark(String sfCard, String rev, String year, String week, String bleVersion) {
    listeners.forEach(SparkInitializerEventListener::onInitStarted);
    try {
      // The answer is a space-separated list of names; for example, an answer of "OK a b" yields
      // two tests.
      TestRunner runner = new TestRunner(List.of(SparkProtocol.request("TESTS").split(" ")));
      listeners.forEach(listener -> listener.onInitTestsLoaded(runner));
      
      List<TestExecution> tests = runner.getTests();
      for (int i = 0; i < tests.size(); i++) {
        TestExecution test = tests.get(i);
        test.run();
        // Example: with 4 tests, advancement goes 0.25, 0.5, 0.75, then 1.0.
        float advancement = (i + 1F) / tests.size();
        listeners.forEach(listener -> listener.onInitTestRan(test, advancement));
      }
      
      GroupType[] groups = GroupType.values();
      for (GroupType group : groups) {
        // The switch has a case for every GroupType and no default, so a new constant will not
        // compile until a case is added here.
        String value = switch (group) {
          case HARDWARE_VERSION -> sfCard + " " + rev;
          case DATE_CODE -> year + " " + week;
          case BLE_VERSION -> bleVersion;
        };
        // The group goes out by its enum name, for example "SET DATE_CODE 26 07".
        SparkProtocol.request("SET " + group + " " + value);
        float advancement = (group.ordinal() + 1F) / groups.length;
        listeners.forEach(listener -> listener.onInitGroupSet(group, advancement));
      }
      
      // SAVE is sent only after every test passed and every group was set.
      SparkProtocol.request("SAVE");
      listeners.forEach(SparkInitializerEventListener::onInitSaved);
      listeners.forEach(SparkInitializerEventListener::onInitSuccess);
      return true;
    }
    catch (IOException e) {
      listeners.forEach(listener -> listener.onInitError(e.getMessage()));
      return false;
    }
  }
}
