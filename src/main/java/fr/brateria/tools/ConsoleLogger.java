/*
 * Writes error messages to standard error, each prefixed with [ERROR].
 */
package fr.brateria.tools;

public class ConsoleLogger {
  public static void error(String message) {
    System.err.println("[ERROR] " + message);
  }
}
