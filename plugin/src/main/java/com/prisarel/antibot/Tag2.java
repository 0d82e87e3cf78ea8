/*
 * Declares no methods, so implementing it adds just a type to check against.
 */
package com.prisarel.antibot;

public interface Tag2 {
}
