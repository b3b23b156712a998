package fr.brateria.models;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.Node;

/**
 * Application-wide states the views bind to.
 */
public class GlobalBindings {
  public static final BooleanProperty connected = new SimpleBooleanProperty(false);
  public static final BooleanProperty busy = new SimpleBooleanProperty(false);
  public static final BooleanProperty develloper = new SimpleBooleanProperty(false);
  
  public static final BooleanBinding idleConnected = connected.and(busy.not());
  
  /**
   * The node shows, and takes room, only in develloper mode.
   */
  public static void addToDevelloper(Node node) {
    node.visibleProperty().bind(develloper);
    node.managedProperty().bind(develloper);
  }
}
