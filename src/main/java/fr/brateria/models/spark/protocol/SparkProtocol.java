/*
 * Holds one static serial port and reader. connect opens the port at 115200 baud, 8 data bits, no
 * parity and one stop bit, then sets GlobalBindings.connected. request writes one line and reads
 * one answer line. request is synchronized, so threads cannot interleave one command with
 * another's answer, and it needs a successful connect first.
 */
package fr.brateria.models.spark.protocol;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

import fr.brateria.models.GlobalBindings;
import fr.brateria.tools.ConsoleLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The Spark's serial link: one command line out, one answer line back ("OK [text]" or
 * "ERR reason").
 */
public class SparkProtocol {
  private static final int BAUD_RATE = 115200;
  private static final int READ_TIMEOUT = 2000; // ms
  
  private static SerialPort port;
  private static BufferedReader reader;
  
  public static void connect(String portName) {
    if (portName == null) {
      ConsoleLogger.error("No port given (--port=<serial port>)");
      return;
    }
    try {
      port = SerialPort.getCommPort(portName);
      port.setComPortParameters(BAUD_RATE, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
      // Semi-blocking reads return once data arrives but give up after 2000 ms, so a silent Spark
      // makes the read fail instead of waiting forever.
      port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, READ_TIMEOUT, 0);
      if (!port.openPort()) {
        ConsoleLogger.error("Cannot open port " + portName);
        return;
      }
      reader = new BufferedReader(new InputStreamReader(port.getInputStream(), StandardCharsets.US_ASCII));
      // connected is set only once the port is open; each failure path above leaves it false.
      GlobalBindings.connected.set(true);
    }
    catch (SerialPortInvalidPortException e) {
      ConsoleLogger.error("No port " + portName);
    }
  }
  
  /**
   * Returns the text of an OK answer, throws with the reason of any other.
   */
  public static synchronized String request(String command) throws IOException {
    port.getOutputStream().write((command + "\n").getBytes(StandardCharsets.US_ASCII));
    String answer = reader.readLine();
    
    if (answer == null) throw new IOException("No answer to " + command);
    // Example: "OK 1.0" returns "1.0". "OKAY" is not an OK answer, so it becomes the exception
    // text unchanged.
    if (answer.equals("OK") || answer.startsWith("OK ")) return answer.substring(2).trim();
    // Example: "ERR busy" throws "busy"; an answer without the ERR prefix is kept whole.
    throw new IOException(answer.replaceFirst("^ERR ", ""));
  }
}
