/*
 * Drives the Spark programming screen in JavaFX. It fills the version combo boxes from resource
 * files and ties the enabled state of fields and buttons to `protectUserFields` and
 * `GlobalBindings.idleConnected`. Flash, initialize and program actions run through
 * `TaskManager.performLongAction`. Progress callbacks from `Stm32CliExecutor`, `SparkInitializer`
 * and `BleManager` are mapped onto the local progress bar and the status label, while
 * `programSpark` chains setup flash, initialization and flow flash and advances the global bar by
 * thirds. Every progress-bar and `protectUserFields` change from worker code is posted with
 * `Platform.runLater`.
 */
package fr.brateria.controllers;

import fr.brateria.FileResourcesManager;
import fr.brateria.ble.BleEventListener;
import fr.brateria.ble.BleManager;
import fr.brateria.models.AlertBox;
import fr.brateria.models.GlobalBindings;
import fr.brateria.models.spark.SparkInitializer;
import fr.brateria.models.spark.SparkInitializerEventListener;
import fr.brateria.models.spark.protocol.groups.GroupType;
import fr.brateria.models.tests.TestExecution;
import fr.brateria.models.tests.TestRunner;
import fr.brateria.stm32cli.Stm32CliEventListener;
import fr.brateria.stm32cli.Stm32CliExecutor;
import fr.brateria.tools.ConsoleLogger;
import fr.brateria.tools.FatalManager;
import fr.brateria.tools.Helper;
import fr.brateria.tools.StatusLabel;
import fr.brateria.tools.TaskManager;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * Receives flash, initialization and BLE events as a listener; it registers itself with all three
 * sources when the FXML view is initialized.
 */
public class ProgramController implements Initializable, Stm32CliEventListener, SparkInitializerEventListener, BleEventListener {
  /**
   * Maps each SF card number, in first-seen file order, to its revisions in file order; a line
   * repeated in the resource file adds its revision a second time.
   */
  private final LinkedHashMap<String, List<String>> hardVersionMap = new LinkedHashMap<>();
  
  @FXML
  private ComboBox<String> hardSfcardComboBox;
  @FXML
  private ComboBox<String> hardRevComboBox;
  @FXML
  private ComboBox<String> dateCodeYearComboBox;
  @FXML
  private ComboBox<String> dateCodeWeekComboBox;
  @FXML
  private ComboBox<String> setupVersionComboBox;
  @FXML
  private ComboBox<String> flowVersionComboBox;
  @FXML
  private ComboBox<String> bleVersionComboBox;
  
  @FXML
  private VBox testVBox;

  @FXML
  private Label actionLabel;
  @FXML
  private ProgressBar progressBarLocal;
  @FXML
  private ProgressBar progressBarGlobal;
  
  @FXML
  private Button flashSetupButton;
  @FXML
  private Button flashBLEButton;
  @FXML
  private Button initButton;
  @FXML
  private Button flashFlowButton;
  @FXML
  private Button flashCustomButton;
  @FXML
  private Button programButton;

  @FXML
  private HBox versionContainer;
  @FXML
  private HBox flashButtonsContainer;
  
  /**
   * Static, so it is shared by every instance of this controller; null until a custom binary has
   * been picked once.
   */
  private static File lastDirectory = null;
  
  /**
   * Pause between the setup flash and initialization in `programSpark`.
   */
  private static final long SETUP_INIT_DELAY = 100; // ms
  
  /**
   * Set to true while an initialization or full programming run is in progress, which disables all
   * seven combo boxes so the values being used cannot change mid-run.
   */
  public final BooleanProperty protectUserFields = new SimpleBooleanProperty(false);
  
  // Tools  
  private TestController testController;
  private StatusLabel statusLabel;

  @Override
  public void initialize(URL url, ResourceBundle rb) {
    // Register to Spark callbacks
    Stm32CliExecutor.register(this);
    SparkInitializer.register(this);
    BleManager.register(this);
    
    // Set buttons bindings
    hardSfcardComboBox.disableProperty().bind(protectUserFields);
    // Revisions depend on the chosen SF card, so this box also stays disabled until a card is
    // selected.
    hardRevComboBox.disableProperty().bind(protectUserFields.or(hardSfcardComboBox.valueProperty().isNull()));
    dateCodeYearComboBox.disableProperty().bind(protectUserFields);
    dateCodeWeekComboBox.disableProperty().bind(protectUserFields);
    setupVersionComboBox.disableProperty().bind(protectUserFields);
    flowVersionComboBox.disableProperty().bind(protectUserFields);
    bleVersionComboBox.disableProperty().bind(protectUserFields);
    
    flashSetupButton.disableProperty().bind(GlobalBindings.idleConnected.not());
    flashBLEButton.disableProperty().bind(GlobalBindings.idleConnected.not());
    flashFlowButton.disableProperty().bind(GlobalBindings.idleConnected.not());
    flashCustomButton.disableProperty().bind(GlobalBindings.idleConnected.not());

    // Only the hardware and date-code boxes are checked here, because `extractSoftwareVersions`
    // preselects a value in each version box (or ends in a fatal error).
    BooleanBinding userInputReady = hardSfcardComboBox.valueProperty().isNull().not()
            .and(hardRevComboBox.valueProperty().isNull().not())
            .and(dateCodeYearComboBox.valueProperty().isNull().not())
            .and(dateCodeWeekComboBox.valueProperty().isNull().not());
    // Initialize and Program need both a connected, idle device and complete user input.
    initButton.disableProperty().bind(GlobalBindings.idleConnected.not().or(userInputReady.not()));
    programButton.disableProperty().bind(GlobalBindings.idleConnected.not().or(userInputReady.not()));
    
    // Register develloper-only items
    GlobalBindings.addToDevelloper(versionContainer);
    GlobalBindings.addToDevelloper(flashButtonsContainer);
    
    // Initialize hardware versions
    extractHardwareVersions();
    
    // Generate date codes
    for (int i = 0; i < 100; i++) {
      // Years run from "00" to "99", zero-padded to two digits.
      dateCodeYearComboBox.getItems().add(String.format("%02d", i));
    }
    
    // Weeks run from "01" to "52".
    for (int i = 1; i < 53; i++) {
      dateCodeWeekComboBox.getItems().add(String.format("%02d", i));
    }
    
    // Initialize available versions
    extractSoftwareVersions();
    
    // Initialize tools
    testController = new TestController(testVBox);
    statusLabel = new StatusLabel(actionLabel);
  }
  
  /**
   * Finds "<digits> REV <digits>" anywhere in each line; for example, "12 REV 3" adds revision "3"
   * under card "12". Lines without a match are skipped, and an empty result is a fatal error.
   */
  private void extractHardwareVersions() {
    Pattern hardPattern = Pattern.compile("(\\d+) REV (\\d+)");
    FileResourcesManager.getLinesFromResourceFile("spark/hard_versions.txt").forEach(line -> {
      Matcher matcher = hardPattern.matcher(line);
      if (matcher.find()) {
        String sfCardString = matcher.group(1);
        String revisionString = matcher.group(2);
        
        hardVersionMap.putIfAbsent(sfCardString, new ArrayList<>(1));
        hardVersionMap.get(sfCardString).add(revisionString);
      }
    });
    
    if (hardVersionMap.isEmpty()) {
      FatalManager.fatalError("No hard versions found.");
    }
    
    // Only card numbers are listed here; revisions are filled in by `updateRevComboBox` once a
    // card is chosen.
    hardSfcardComboBox.getItems().addAll(hardVersionMap.sequencedKeySet());
  }
  
  /**
   * Every file name from both resource folders is tested against all three patterns, and the
   * capture groups are joined with dots. For example, "Spark_flow_software_2_5.elf" becomes "2.5"
   * in the flow box, and "spark_ble_7.bin" becomes "7" in the BLE box.
   */
  private void extractSoftwareVersions() {
    // Extract binary versions from the resources
    var fileNames = FileResourcesManager.listFilesInResourceDirectory("STM32/Spark_binaries/");
    fileNames.addAll(FileResourcesManager.listFilesInResourceDirectory("ble"));
    
    var patternToComboBox = Map.of(
        Pattern.compile("Spark_flow_software_(\\d+)_(\\d+)\\.elf"), flowVersionComboBox,
        Pattern.compile("Spark_setup_software_(\\d+)_(\\d+)\\.elf"), setupVersionComboBox,
        Pattern.compile("spark_ble_(\\d+).bin"), bleVersionComboBox);
    
    for (var fileName : fileNames) {
      patternToComboBox.forEach((pattern, comboBox) -> {
        Matcher matcher = pattern.matcher(fileName);
        if (matcher.find()) {
          StringBuilder versionBuilder = new StringBuilder();
          
          // Construct the version from capturing groups
          for (int i = 1; i <= matcher.groupCount(); i++) {
            if (i > 1) versionBuilder.append(".");
            versionBuilder.append(matcher.group(i));
          }
          
          String version = versionBuilder.toString();
          
          // Add the version to the ComboBox
          comboBox.getItems().addFirst(version);
        }
      });
    }
    
    // Sort the version list
    // A version is an x.y.z format with x, y and z being integers
    Comparator<String> versionComparator = (v1, v2) -> {
      String[] parts1 = v1.split("\\.");
      String[] parts2 = v2.split("\\.");
      
      int maxLength = Math.max(parts1.length, parts2.length);
      
      for (int i = 0; i < maxLength; i++) {
        int num1 = i < parts1.length ? Integer.parseInt(parts1[i]) : 0;
        int num2 = i < parts2.length ? Integer.parseInt(parts2[i]) : 0;
        
        int cmp = Integer.compare(num1, num2);
        if (cmp != 0) return cmp;
      }
      
      return 0;
    };

    patternToComboBox.forEach((pattern, comboBox) -> {
      // A version box with no matching binary is a fatal error; otherwise it is sorted newest
      // first and the newest version is preselected.
      if(comboBox.getItems().isEmpty()) {
        FatalManager.fatalError("No binaries for " + comboBox.getId());
      }
      else {
        comboBox.getItems().sort(versionComparator.reversed());
        comboBox.setValue(comboBox.getItems().getFirst());
      }
    });
  }
    
  @FXML
  private void flashSetup(ActionEvent event) {
    // The combo value is read inside the task, so it is whatever is selected when the task runs.
    TaskManager.performLongAction(() -> {
      flashRegular(FileResourcesManager.SparkBinaryType.SETUP, setupVersionComboBox.getValue());
    });
  }
  
  @FXML
  private void flashFlow(ActionEvent event) {
    TaskManager.performLongAction(() -> {
      flashRegular(FileResourcesManager.SparkBinaryType.FLOW, flowVersionComboBox.getValue());
    });
  }
  
  /**
   * Extracts the resource binary for the given type and version, then flashes it, returning the
   * flash result. An extraction `IOException` is logged and reported as false, and `programSpark`
   * relies on this boolean to stop its sequence.
   */
  private boolean flashRegular(FileResourcesManager.SparkBinaryType binary, String version) {
    try {
      File binaryFile = FileResourcesManager.extractSparkBinary(binary, version);
      
      return Stm32CliExecutor.flashSpark(binaryFile);
    } 
    catch (IOException e) {
      ConsoleLogger.error(e.getMessage());
      return false;
    }
  }
  
  @FXML
  private void flashCustom(ActionEvent event) {
    // Create a FileChooser
    FileChooser fileChooser = new FileChooser();
    fileChooser.setTitle("Select a Binary File");
    
    // Set the initial directory to the last one used
    if (lastDirectory != null && lastDirectory.exists()) {
      fileChooser.setInitialDirectory(lastDirectory);
    } 
    else {
      fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
    }

    // Set the allowed file types (e.g., .elf files)
    fileChooser.getExtensionFilters().addAll(
      new FileChooser.ExtensionFilter("Binary Files", "*.elf"),
      new FileChooser.ExtensionFilter("All Files", "*.*")
    );

    // Get the current stage (window)
    Stage stage = (Stage) flashCustomButton.getScene().getWindow();

    // Show the file chooser dialog
    File selectedFile = fileChooser.showOpenDialog(stage);

    // Handle the selected file
    if (selectedFile != null) {
      // The directory is remembered only when a file is actually chosen; cancelling the dialog
      // returns null and leaves everything unchanged.
      lastDirectory = selectedFile.getParentFile(); // Save the parent directory
      TaskManager.performLongAction(() -> {
        Stm32CliExecutor.flashSpark(selectedFile);
      });
    }
  }
  
  @FXML
  private void flashBLE(ActionEvent event) {
    // Flashes the BLE module with the version selected in the BLE box; progress arrives through
    // the `onBle*` callbacks.
    TaskManager.performLongAction(() -> BleManager.flash(bleVersionComboBox.getValue()));
  }
  
  @FXML
  private void initializeSpark(ActionEvent event) {
    // Locks the user fields and clears the previous test display before initialization, then
    // unlocks afterwards; the initialization result is not checked here.
    TaskManager.performLongAction(() -> {
      Platform.runLater(() -> protectUserFields.set(true));
      testController.clearRunner();
      SparkInitializer.initializeSpark(
          hardSfcardComboBox.getValue(),
          hardRevComboBox.getValue(),
          dateCodeYearComboBox.getValue(),
          dateCodeWeekComboBox.getValue(),
          bleVersionComboBox.getValue());
      Platform.runLater(() -> protectUserFields.set(false));
    });
  }
  
  /**
   * Animates the bar over 100 ms from its current value to `end`. The indeterminate value is
   * treated as 0 so the animation does not start from it.
   */
  private void moveProgressBar(ProgressBar bar, double end) {
    double current = bar.getProgress();
    
    if(current == ProgressBar.INDETERMINATE_PROGRESS) 
      current = 0;

    Timeline timeline = new Timeline(
        new KeyFrame(Duration.ZERO, // Start time
            new KeyValue(bar.progressProperty(), current)), // Start value
        new KeyFrame(Duration.millis(100), // Transition duration
            new KeyValue(bar.progressProperty(), end, Interpolator.EASE_BOTH))); // End value
    
    timeline.play();
  }
  
  /**
   * Both update helpers post the animation to the FX thread, so worker tasks and listener
   * callbacks can call them directly.
   */
  private void updateGlobalProgress(double progress) {
    Platform.runLater(() -> moveProgressBar(progressBarGlobal, progress));
  }
  private void updateLocalProgress(double progress) {
    Platform.runLater(() -> moveProgressBar(progressBarLocal, progress));
  }
  
  /**
   * Clears only the global bar and unlocks the fields; the local bar is left as it is.
   */
  private void resetProgressAndExit() {
    updateGlobalProgress(0);
    Platform.runLater(() -> protectUserFields.set(false));
  }
  
  @FXML
  private void programSpark(ActionEvent event) {
    // Runs setup flash, then initialization, then flow flash, in that order. The global bar moves
    // 0, 1/3, 2/3, 1 after each success. Any failing step resets the global bar, unlocks the
    // fields and ends the run.
    TaskManager.performLongAction(() -> {
      // Disable all user input
      Platform.runLater(() -> protectUserFields.set(true));
      updateGlobalProgress(0);

      // Flash SETUP
      testController.clearRunner();
      if (!flashRegular(FileResourcesManager.SparkBinaryType.SETUP, setupVersionComboBox.getValue())) {
        resetProgressAndExit();
        return;
      }
      updateGlobalProgress(1.0F/3.0F);
  
      // Wait a bit before initializing
      Helper.delay(SETUP_INIT_DELAY);

      // Initialize
      if (!SparkInitializer.initializeSpark(
            hardSfcardComboBox.getValue(),
            hardRevComboBox.getValue(),
            dateCodeYearComboBox.getValue(),
            dateCodeWeekComboBox.getValue(),
            bleVersionComboBox.getValue())) {
        resetProgressAndExit();
        return;
      }
      updateGlobalProgress(2.0F/3.0F);

      // Flash FLOW
      if (!flashRegular(FileResourcesManager.SparkBinaryType.FLOW, flowVersionComboBox.getValue())) {
        resetProgressAndExit();
        return;
      }
      updateGlobalProgress(1.0);

      // Reached only when all three steps succeed; the fields are unlocked last.
      statusLabel.showStatic("Spark is ready!");
      AlertBox.display("Success", "Everything is OK!   \\(^-^)/");
      Platform.runLater(() -> protectUserFields.set(false));
    });
  }
  
  @FXML
  private void updateRevComboBox(ActionEvent event) {
    // Replaces the revision list with the chosen card's revisions and clears the selection. This
    // stops a revision from a different card staying selected, and it keeps Initialize and Program
    // disabled until a new revision is picked.
    hardRevComboBox.getItems().setAll(hardVersionMap.get(hardSfcardComboBox.getValue()));
    hardRevComboBox.setValue(null);
  }
  
  // STM32CliExecutor callbacks
  
  @Override
  public void onFlashStarted(String binary) {
    // The local bar is indeterminate while flashing starts, then moves to 1/3 on download, 2/3 on
    // verify and 1 on success.
    updateLocalProgress(ProgressBar.INDETERMINATE_PROGRESS);
    statusLabel.showPending("Flashing " + binary);
  }

  @Override
  public void onDownloadStarted(String binary) {
    updateLocalProgress(1.0F/3.0F);
    statusLabel.showPending("Downloading " + binary);
  }

  @Override
  public void onVerifyStarted(String binary) {
    updateLocalProgress(2.0F/3.0F);
    statusLabel.showPending("Verifying " + binary);
  }

  @Override
  public void onFlashSuccess(String binary) {
    updateLocalProgress(1);
    statusLabel.showStatic(binary + " flashed!");
  }

  @Override
  public void onFlashError(String binary, String message) {
    // An error empties the local bar and shows the underlying message in an alert.
    updateLocalProgress(0);
    statusLabel.showStatic(binary + " failed...");
    AlertBox.display("Error", "Something wrong happend during Spark binary flash. Please try again.\nPlease see the details below:\n\t" + message);
  }
  
  // SparkInitializer callbacks
  
  private static final float TEST_PART = 0.8F; // 80%
  /**
   * Tests fill the local bar from 0 to 0.8; group setting then adds up to 0.16 more.
   */
  private static final float PARAM_PART = 0.16F; // 16%
  /**
   * Half of what remains of 1 after TEST_PART and PARAM_PART: tests cover 0 to 0.8, groups cover
   * 0.8 to 0.96, saving jumps to 0.98 and success fills the bar.
   */
  private static final float SAVE_PART = (1 - TEST_PART - PARAM_PART) / 2; // 2%
  
  @Override
  public void onInitStarted() {
    updateLocalProgress(0);
  }

  @Override
  public void onInitTestsLoaded(TestRunner runner) {
    // Adding the runner changes the test area of the scene, so it is posted to the FX thread.
    Platform.runLater(() -> testController.addRunner(runner));
    statusLabel.showPending("Testing");
  }

  @Override
  public void onInitTestRan(TestExecution test, float advancement) {
    // For example, a test advancement of 0.5 puts the local bar at 0.5 × 0.8 = 0.4.
    updateLocalProgress(advancement * TEST_PART);
  }

  @Override
  public void onInitGroupSet(GroupType groupType, float advancement) {
    // For example, a group advancement of 0.5 gives 0.8 + 0.5 × 0.16 = 0.88.
    updateLocalProgress(TEST_PART + advancement * PARAM_PART);
  }

  @Override
  public void onInitSaved() {
    updateLocalProgress(1 - SAVE_PART);
  }

  @Override
  public void onInitSuccess() {
    updateLocalProgress(1);
    statusLabel.showStatic("Initialization finished!");
  }

  @Override
  public void onInitError(String message) {
    // Like flash errors, an initialization error resets the local bar and shows the message in an
    // alert.
    updateLocalProgress(0);
    statusLabel.showStatic("Initialization failed...");
    AlertBox.display("Error", "Something wrong happend during Spark initialization. Please try again.\nPlease see the details below:\n\t" + message);
  }
  
  // BleManager callbacks

  @Override
  public void onBleStarted() {
    // The bar stays indeterminate until the first RAM progress event arrives.
    updateLocalProgress(ProgressBar.INDETERMINATE_PROGRESS);
    statusLabel.showPending("Flashing BLE module");
  }

  @Override
  public void onBleRamUpdate(double progress) {
    // The RAM phase fills the first half of the bar: a progress of 0.6 shows as 0.3.
    updateLocalProgress(progress/2);
  }

  @Override
  public void onBleSpiUpdate(double progress) {
    // The SPI phase fills the second half: a progress of 0.4 shows as (1 + 0.4) / 2 = 0.7.
    updateLocalProgress((1+progress)/2);
  }

  @Override
  public void onBleSuccess() {
    updateLocalProgress(1);
    statusLabel.showStatic("BLE flashed!");
  }

  @Override
  public void onBleError(String message) {
    // A BLE failure resets the local bar and shows the message in an alert.
    updateLocalProgress(0);
    statusLabel.showStatic("BLE failed...");
    AlertBox.display("Error", "Something wrong happend during Spark BLE flash. Please try again.\nPlease see the details below:\n\t" + message);
  }
}
