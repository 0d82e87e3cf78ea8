/*
 * A single-method callback that receives one result object of unspecified type.
 */
package com.prisarel.antibot;

public interface ResultCallback {
    
    void handle(Object data);
}
