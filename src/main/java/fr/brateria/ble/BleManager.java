/*
 * Reads a bundled BLE image by version and pushes it through SparkProtocol in 128-byte steps. A
 * RAM pass sends each chunk as hex with its offset, then an SPI pass names only each offset and
 * length. Each step is reported to the registered listeners. The work runs on the caller's thread,
 * and the first request error ends the flash with onBleError.
 */
package fr.brateria.ble;

import fr.brateria.models.spark.protocol.SparkProtocol;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

/**
 * Flashes the BLE module through the Spark: the image is sent to its RAM, then written from RAM
 * to the module's SPI flash.
 */
public class BleManager {
  private static final int CHUNK_SIZE = 128; // bytes
  
  private static final List<BleEventListener> listeners = new ArrayList<>();
  
  public static void register(BleEventListener listener) {
    listeners.add(listener);
  }
  
  public static void flash(String version) {
    listeners.forEach(BleEventListener::onBleStarted);
    try {
      byte[] image;
      try (InputStream in = BleManager.class.getResourceAsStream("/ble/spark_ble_" + version + ".bin")) {
        if (in == null) throw new FileNotFoundException("No BLE image " + version);
        image = in.readAllBytes();
      }
      
      // RAM phase
      for (int offset = 0; offset < image.length; offset += CHUNK_SIZE) {
        int end = Math.min(offset + CHUNK_SIZE, image.length);
        // Example: a 300-byte image gives offsets 0, 128 and 256; the last chunk covers bytes 256
        // to 299, which is 44 bytes or 88 hex characters.
        SparkProtocol.request("BLE RAM " + offset + " " + HexFormat.of().formatHex(image, offset, end));
        double progress = (double) end / image.length;
        listeners.forEach(listener -> listener.onBleRamUpdate(progress));
      }
      
      // SPI phase
      for (int offset = 0; offset < image.length; offset += CHUNK_SIZE) {
        int end = Math.min(offset + CHUNK_SIZE, image.length);
        // Uses the same offsets and lengths as the RAM pass, so both passes cover the image chunk
        // for chunk.
        SparkProtocol.request("BLE SPI " + offset + " " + (end - offset));
        double progress = (double) end / image.length;
        listeners.forEach(listener -> listener.onBleSpiUpdate(progress));
      }
      
      listeners.forEach(BleEventListener::onBleSuccess);
    }
    catch (IOException e) {
      listeners.forEach(listener -> listener.onBleError(e.getMessage()));
    }
  }
}
