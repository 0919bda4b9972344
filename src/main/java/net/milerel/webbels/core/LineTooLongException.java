/*
 * Checked exception carrying no data; only its type signals the condition.
 */
package net.milerel.webbels.core;

public class LineTooLongException extends Exception {
}
