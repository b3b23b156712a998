/*
 * Events of SparkInitializer in call order. Both advancement values run from above 0 up to 1, and
 * onInitError replaces the events still to come.
 */
package fr.brateria.models.spark;

import fr.brateria.models.spark.protocol.groups.GroupType;
import fr.brateria.models.tests.TestExecution;
import fr.brateria.models.tests.TestRunner;

public interface SparkInitializerEventListener {
  void onInitStarted();
  void onInitTestsLoaded(TestRunner runner);
  void onInitTestRan(TestExecution test, float advancement);
  void onInitGroupSet(GroupType groupType, float advancement);
  void onInitSaved();
  void onInitSuccess();
  void onInitError(String message);
}
