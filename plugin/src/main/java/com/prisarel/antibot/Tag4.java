/*
 * Public interface with no members, usable only as a type marker.
 */
package com.prisarel.antibot;

public interface Tag4 {
}
