/*
 * Period length that decides which collection a record's date maps to.
 */
package com.mongodb.model.partition;

public enum PartitionType {
    MONTH, YEAR
}
