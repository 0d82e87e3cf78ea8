package com.prisarel.antibot;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class KeyData {
    final String key;
    final long seedA;
    final long seedB;
}
