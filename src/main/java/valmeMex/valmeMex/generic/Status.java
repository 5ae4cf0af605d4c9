/*
 * Outcome of an operation, such as one file download: success or failure.
 */
package valmeMex.valmeMex.generic;

public enum Status {
  Success,
  Failure
}
