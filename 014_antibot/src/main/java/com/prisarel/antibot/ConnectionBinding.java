package com.prisarel.antibot;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class ConnectionBinding {

    final TypedValueReader source;
    final NamedValue state;
    final Object payload;
}
