/*
 * Abstract base for config formats that read and write ValueHolder data from files, streams,
 * readers or strings, optionally merged with defaults. One instance per known subclass is kept in
 * a static registry keyed by class. forClass hands back that shared instance, so callers pick a
 * format by class instead of constructing it.
 */
package com.prisarel.antibot;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public abstract class ConfigFormat {
    private static final Map<Class<? extends ConfigFormat>, ConfigFormat> providers = new HashMap<>();
    
    public static ConfigFormat forClass(Class<? extends ConfigFormat> clazz) {
        // Returns null for any class not registered below, including one whose construction failed
        // with NoClassDefFoundError.
        return providers.get(clazz);
    }
    
    public abstract void save(ValueHolder holder, Writer writer);
    
    public abstract ValueHolder load(InputStream input);
    
    public abstract ValueHolder parse(String text);
    
    public abstract ValueHolder load(File file, ValueHolder defaults) throws IOException;
    
    public abstract ValueHolder load(File file) throws IOException;
    
    public abstract ValueHolder load(InputStream input, ValueHolder defaults);
    
    public abstract void save(ValueHolder holder, File file) throws IOException;
    
    public abstract ValueHolder load(Reader reader);
    
    public abstract ValueHolder load(Reader reader, ValueHolder defaults);
    
    public abstract ValueHolder load(String text, ValueHolder defaults);
    
    static {
        // Each registration has its own try so that a missing library behind one format still
        // leaves the other format registered.
        try {
          providers.put(ConfigFile.class, new ConfigFile());
        } catch (NoClassDefFoundError noClassDefFoundError) {}
        try {
          providers.put(GsonConfigStore.class, new GsonConfigStore());
        } catch (NoClassDefFoundError noClassDefFoundError) {}
    }
}
