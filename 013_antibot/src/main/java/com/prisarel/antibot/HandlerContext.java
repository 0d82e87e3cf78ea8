/*
 * Groups a plugin reader, a source entry and a payload, set once by the package-private
 * constructor.
 */
package com.prisarel.antibot;

public class HandlerContext {
    final ValueReader plugin;
    final Entry source; final Object payload;

    HandlerContext(ValueReader plugin, Entry source, Object payload) {
        this.plugin = plugin; this.source = source; this.payload = payload;
    }
}
