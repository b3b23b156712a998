package fr.brateria.models.tests;

import java.util.List;

/**
 * The tests of one initialization, in the order they run.
 */
public class TestRunner {
  private final List<TestExecution> tests;
  
  public TestRunner(List<String> names) {
    tests = names.stream().map(TestExecution::new).toList();
  }
  
  public List<TestExecution> getTests() {
    return tests;
  }
}
