/*
 * Public interface that declares no methods, so implementing it imposes nothing.
 */
package com.prisarel.antibot;

public interface Tag {
    
}
