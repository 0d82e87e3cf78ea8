/*
 * Groups a NameIndex, a SettingsReader and a value in one holder that only this package can
 * construct, with fields read directly.
 */
package com.prisarel.antibot;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
class CallSiteBinding {
    final NameIndex nameIndex;
    final SettingsReader settingsReader;
    final Object value;
}
