/*
 * Empty interface with no methods, usable only as a type marker.
 */
package com.prisarel.antibot;

public interface ServiceMarker2 {
}
