/*
 * Adds nothing of its own to DataReader's methods.
 */
package com.prisarel.antibot;

public interface DataSource extends DataReader {
}
