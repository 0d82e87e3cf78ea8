package com.prisarel.antibot;

import java.util.Set;

public interface EntryRef {

    ParallelUrlClassLoader3 resolve(Set<PathProvider> entries);

    boolean matches(Set<PathProvider> entries);
}
