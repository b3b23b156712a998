package fr.brateria;

import fr.brateria.tools.ConsoleLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Reads the resources bundled on the class path.
 */
public class FileResourcesManager {
  public enum SparkBinaryType { SETUP, FLOW }
  
  /**
   * Returns the lines of a resource file, none when it is absent or unreadable (the error is logged).
   */
  public static List<String> getLinesFromResourceFile(String path) {
    try (InputStream in = FileResourcesManager.class.getResourceAsStream("/" + path)) {
      if (in == null) throw new FileNotFoundException(path);
      return new String(in.readAllBytes(), StandardCharsets.UTF_8).lines().toList();
    }
    catch (IOException e) {
      ConsoleLogger.error("Cannot read resource " + e.getMessage());
      return List.of();
    }
  }
  
  /**
   * Returns the names of the files in a resource folder, in a list the caller may change.
   */
  public static List<String> listFilesInResourceDirectory(String dir) {
    URL url = FileResourcesManager.class.getResource("/" + dir);
    if (url == null) return new ArrayList<>();
    
    try (Stream<Path> files = Files.list(Path.of(url.toURI()))) {
      return files.map(file -> file.getFileName().toString()).collect(Collectors.toCollection(ArrayList::new));
    }
    catch (IOException | URISyntaxException e) {
      ConsoleLogger.error("Cannot list resource folder " + dir + ": " + e.getMessage());
      return new ArrayList<>();
    }
  }
  
  /**
   * Copies the binary of a version ("x.y") to a temporary folder, under its own file name.
   */
  public static File extractSparkBinary(SparkBinaryType type, String version) throws IOException {
    String name = "Spark_" + type.name().toLowerCase() + "_software_" + version.replace('.', '_') + ".elf";
    try (InputStream in = FileResourcesManager.class.getResourceAsStream("/STM32/Spark_binaries/" + name)) {
      if (in == null) throw new FileNotFoundException("No binary " + name);
      File file = new File(Files.createTempDirectory("spark").toFile(), name);
      Files.copy(in, file.toPath());
      return file;
    }
  }
}
