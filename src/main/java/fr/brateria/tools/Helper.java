/*
 * Sleep helper; an interrupt cuts the wait short and the interrupt flag is set again.
 */
package fr.brateria.tools;

public class Helper {
  public static void delay(long millis) {
    try {
      Thread.sleep(millis);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
