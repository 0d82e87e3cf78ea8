package com.prisarel.antibot.loader;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;

/**
 * Defines the plugin's classes from jar entries held in memory, over the plugin's own class loader. Written from its
 * callers: the class is missing from every part of the first commit.
 */
public class MemClassLoader extends ClassLoader {

    private final ClassLoader parentLoader;
    private final Map<String, byte[]> entries;

    public MemClassLoader(ClassLoader parentLoader, Map<String, byte[]> entries) {
        super(parentLoader);
        this.parentLoader = parentLoader;
        this.entries = entries;
    }

    public ClassLoader getParentLoader() {
        return parentLoader;
    }

    public InputStream getInJarResourceAsStream(String name) {
        byte[] bytes = entries.get(name);
        return bytes == null ? null : new ByteArrayInputStream(bytes);
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        byte[] bytes = entries.get(name.replace('.', '/') + ".class");
        if (bytes == null) {
            throw new ClassNotFoundException(name);
        }
        return defineClass(name, bytes, 0, bytes.length);
    }
}
