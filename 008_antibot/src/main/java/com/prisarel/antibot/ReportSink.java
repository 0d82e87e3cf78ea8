/*
 * Adds a single report(String) method to the Connection2 contract.
 */
package com.prisarel.antibot;

public interface ReportSink extends Connection2 {
    void report(String message);
}
