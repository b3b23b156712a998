package fr.brateria.models.spark.protocol.groups;

/**
 * The parameter groups written to the Spark, in order.
 */
public enum GroupType {
  HARDWARE_VERSION, DATE_CODE, BLE_VERSION
}
