/*
 * End-to-end tests of the JavaFX window. A Python process run from stubs/spark.py prints a port
 * name, and App is launched on that port in developer mode. Each test presses buttons or sets
 * combo boxes on the FX thread, then checks labels, bars, message boxes and the files found in the
 * SPARK_SIM folder. Every FX access goes through fx, and act waits for the busy flag to drop, so
 * assertions run only after the background work ends. All tests share one window and one Python
 * process, so any state a test changes must be restored.
 */
package fr.brateria;

import static org.junit.jupiter.api.Assertions.*;

import fr.brateria.models.GlobalBindings;
import fr.brateria.stm32cli.Stm32CliExecutor;
import fr.brateria.tools.TaskManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drives the window that App opens, against the stand-ins of stubs/.
 */
class ProgramTest {
  /**
   * SPARK_SIM must be set; without it Path.of gets null and the class fails to initialize.
   */
  private static final Path SIM = Path.of(System.getenv("SPARK_SIM"));
  private static Process spark;
  private static Parent root;
  /**
   * Becomes true when the card box's disabled state changes off the FX thread. It is volatile
   * because it is written on whatever thread makes the change and read on the test thread.
   */
  private static volatile boolean fieldsChangedOffFxThread;

  @BeforeAll
  static void start() throws Exception {
    spark = new ProcessBuilder("python3", "stubs/spark.py").start();
    // Only the first output line is read, because it carries the port name.
    String port = new BufferedReader(new InputStreamReader(spark.getInputStream())).readLine();
    // launch blocks until the app exits, so it runs on its own daemon thread that cannot keep the
    // JVM alive.
    Thread app = new Thread(() -> Application.launch(App.class, "--port=" + port, "--dev"));
    app.setDaemon(true);
    app.start();
    // Polls up to 100 times, 200 ms apart (about 20 s), until the first window's scene root is
    // available.
    for (int i = 0; root == null && i < 100; i++) {
      Thread.sleep(200);
      try {
        // Before the toolkit has started, Platform.runLater throws IllegalStateException, which is
        // caught here so the loop retries.
        root = fx(() -> Window.getWindows().isEmpty() ? null : Window.getWindows().get(0).getScene().getRoot());
      }
      catch (IllegalStateException e) {
        // FX not started yet
      }
    }
    fx(() -> {
      // The |= keeps the flag set once any off-thread change has been seen, across all later
      // tests.
      box("hardSfcardComboBox").disableProperty().addListener((value, was, is) -> fieldsChangedOffFxThread |= !Platform.isFxApplicationThread());
      return null;
    });
  }

  @AfterAll
  static void stop() {
    spark.destroy();
  }

  @BeforeEach
  void clean() throws Exception {
    // The folder may not exist before the first test.
    Files.createDirectories(SIM);
    // Each test starts without the result files, so a file found afterwards was written by that
    // test. Any message box left open by an earlier test is then closed, looping until closeBox
    // finds none.
    for (String file : List.of("flash.name", "flash.elf", "params.txt", "ble.bin")) Files.deleteIfExists(SIM.resolve(file));
    while (closeBox() != null);
  }

  static <T> T fx(Callable<T> call) throws Exception {
    FutureTask<T> task = new FutureTask<>(call);
    Platform.runLater(task);
    // Waits at most 10 s for the FX thread; a longer wait throws TimeoutException and fails the
    // test.
    return task.get(10, TimeUnit.SECONDS);
  }

  static Node node(String id) {
    // Searches the root's scene graph by CSS id and returns null when no node matches.
    return root.lookup("#" + id);
  }

  @SuppressWarnings("unchecked")
  static ComboBox<String> box(String id) {
    return (ComboBox<String>) node(id);
  }

  /** Runs the action on the FX thread and waits for the long action it starts to end. */
  static void act(Runnable action) throws Exception {
    fx(() -> { action.run(); return null; });
    // Checks every 100 ms for up to about 10 s while busy is set. busy is read on the FX thread,
    // where TaskManager clears it. If the action started no long action, busy is already false and
    // this returns at once.
    for (int i = 0; i < 100 && fx(GlobalBindings.busy::get); i++) Thread.sleep(100);
  }

  static void press(String id) throws Exception {
    act(() -> ((Button) node(id)).fire());
  }

  static void chooseBoard(String card) throws Exception {
    act(() -> {
      // The card is set first because changing it clears the revision, as the board identity test
      // shows.
      box("hardSfcardComboBox").setValue(card);
      box("hardRevComboBox").setValue("1");
      box("dateCodeYearComboBox").setValue("26");
      box("dateCodeWeekComboBox").setValue("07");
    });
  }

  static String status() throws Exception {
    return fx(() -> ((Label) node("actionLabel")).getText());
  }

  static double globalProgress() throws Exception {
    // Waiting three times the animation span means the value read is the final one.
    Thread.sleep(300); // the bar moves in 100 ms
    return fx(() -> ((ProgressBar) node("progressBarGlobal")).getProgress());
  }

  /** Closes the message box showing and returns its text, null when none shows. */
  static String closeBox() throws Exception {
    return fx(() -> {
      for (Window window : Window.getWindows()) {
        // Only a window whose root is a DialogPane counts as a message box; the first one found is
        // closed and its text returned.
        if (window.getScene().getRoot() instanceof DialogPane pane) {
          ((Stage) window).close();
          return pane.getContentText();
        }
      }
      return null;
    });
  }

  static void assertFlashed(String button, String binary) throws Exception {
    press(button);
    // The bytes in flash.elf must equal the bundled binary, and the status must name that binary.
    assertArrayEquals(Files.readAllBytes(Path.of("src/main/resources/STM32/Spark_binaries", binary)), Files.readAllBytes(SIM.resolve("flash.elf")));
    assertEquals(binary + " flashed!", status());
  }

  @Test
  void startsConnectedWithDeveloperItemsAndNewestVersions() throws Exception {
    assertTrue(GlobalBindings.connected.get());
    fx(() -> {
      assertTrue(node("flashButtonsContainer").isVisible());
      assertEquals(List.of("1.0", "1.0", "1"), List.of(box("setupVersionComboBox").getValue(),
          box("flowVersionComboBox").getValue(), box("bleVersionComboBox").getValue()));
      // Toggling develloper checks the binding live, then restores it for the later tests.
      GlobalBindings.develloper.set(false);
      assertFalse(node("versionContainer").isVisible());
      GlobalBindings.develloper.set(true);

      // Every action button must be disabled without a connection; connected is restored so the
      // other tests still run.
      GlobalBindings.connected.set(false);
      for (String id : List.of("flashSetupButton", "flashFlowButton", "flashCustomButton", "flashBLEButton", "initButton", "programButton")) {
        assertTrue(node(id).isDisabled(), id);
      }
      GlobalBindings.connected.set(true);
      return null;
    });
  }

  @Test
  void boardIdentityListsTheCardRevisionsAndDateCodes() throws Exception {
    chooseBoard("12");
    fx(() -> {
      assertEquals(List.of("12", "14"), box("hardSfcardComboBox").getItems());
      assertEquals(List.of("1", "2"), box("hardRevComboBox").getItems());
      List<String> years = box("dateCodeYearComboBox").getItems(), weeks = box("dateCodeWeekComboBox").getItems();
      // Years run from 00 to 99 (100 items) and weeks from 01 to 52.
      assertEquals(List.of(100, "00", "99", 52, "01", "52"), List.of(years.size(), years.getFirst(), years.getLast(), weeks.size(), weeks.getFirst(), weeks.getLast()));
      assertFalse(node("initButton").isDisabled());

      // Another card clears the revision, and init waits for a new one
      box("hardSfcardComboBox").setValue("14");
      assertEquals(List.of("1"), box("hardRevComboBox").getItems());
      assertNull(box("hardRevComboBox").getValue());
      assertTrue(node("initButton").isDisabled());
      return null;
    });
  }

  @Test
  void flashSetupWritesTheSetupSoftware() throws Exception {
    assertFlashed("flashSetupButton", "Spark_setup_software_1_0.elf");
  }

  @Test
  void flashFlowWritesTheFlowSoftware() throws Exception {
    assertFlashed("flashFlowButton", "Spark_flow_software_1_0.elf");
  }

  @Test
  void flashOfAFileThatIsNoElfShowsTheError() throws Exception {
    // What flashCustom runs once the file is chosen
    File notElf = File.createTempFile("custom", ".elf");
    // Calls the flash directly, without the file chooser; act still waits for busy to drop.
    act(() -> TaskManager.performLongAction(() -> Stm32CliExecutor.flashSpark(notElf)));
    // The empty temp file must be refused with a message box, and nothing may reach flash.elf.
    assertTrue(closeBox().contains("is no readable ELF file"));
    assertEquals(notElf.getName() + " failed...", status());
    assertFalse(Files.exists(SIM.resolve("flash.elf")));
  }

  @Test
  void flashBleWritesTheImageToTheModule() throws Exception {
    // The setup software is flashed first; the init test further down expects a failure without
    // it, and this test keeps that order.
    press("flashSetupButton");
    press("flashBLEButton");
    assertArrayEquals(Files.readAllBytes(Path.of("src/main/resources/ble/spark_ble_1.bin")), Files.readAllBytes(SIM.resolve("ble.bin")));
    assertEquals("BLE flashed!", status());
  }

  @Test
  void initializeRunsTheTestsThenSavesTheParameters() throws Exception {
    press("flashSetupButton");
    chooseBoard("12");
    press("initButton");
    // params.txt holds one GROUP=value line per SET, in GroupType order, carrying the values
    // chooseBoard("12") set.
    assertEquals(List.of("HARDWARE_VERSION=12 1", "DATE_CODE=26 07", "BLE_VERSION=1"), Files.readAllLines(SIM.resolve("params.txt")));
    List<String> tests = fx(() -> ((VBox) node("testVBox")).getChildren().stream().map(label -> ((Label) label).getText()).toList());
    assertFalse(tests.isEmpty());
    tests.forEach(test -> assertTrue(test.endsWith(": passed"), test));
    assertEquals("Initialization finished!", status());
    // No field may have been toggled off the FX thread during the whole run.
    assertFalse(fieldsChangedOffFxThread);
  }

  @Test
  void initializeWithoutSetupSoftwareFailsAndReleasesTheFields() throws Exception {
    chooseBoard("12");
    press("initButton");
    assertTrue(closeBox().contains("no setup software"));
    assertEquals("Initialization failed...", status());
    // After a failure the fields must be enabled again so the user can retry.
    assertFalse(node("hardSfcardComboBox").isDisabled());
  }

  @Test
  void programFlashesSetupInitializesThenFlashesFlow() throws Exception {
    chooseBoard("14");
    press("programButton");
    // flash.name keeps the last binary written, so after a full program it names the flow
    // software.
    assertEquals("Spark_flow_software_1_0.elf", Files.readString(SIM.resolve("flash.name")).strip());
    assertTrue(Files.readString(SIM.resolve("params.txt")).contains("HARDWARE_VERSION=14 1"));
    assertEquals("Spark is ready!", status());
    assertTrue(closeBox().startsWith("Everything is OK!"));
    // The global bar reaches 1.0 once every step has finished.
    assertEquals(1.0, globalProgress());
    assertFalse(fieldsChangedOffFxThread);
  }

  @Test
  void programStopsAtAFailingStepAndReleasesTheFields() throws Exception {
    chooseBoard("12");
    // No bundled setup binary is named for version 9.9, so the first step fails.
    act(() -> box("setupVersionComboBox").setValue("9.9"));
    press("programButton");
    // Restores the newest version so later tests flash a real binary.
    act(() -> box("setupVersionComboBox").setValue("1.0"));
    assertFalse(Files.exists(SIM.resolve("flash.name")));
    // No step completed, so the global bar stays at 0.
    assertEquals(0.0, globalProgress());
    assertFalse(node("hardSfcardComboBox").isDisabled());
  }
}
