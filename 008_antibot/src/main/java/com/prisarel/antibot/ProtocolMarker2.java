/*
 * Marker type adding nothing to SettingsReader. Its implementations carry only the SettingsReader
 * contract.
 */
package com.prisarel.antibot;

public interface ProtocolMarker2 extends SettingsReader {
}
