package com.prisarel.antibot.loader.platform;

import com.prisarel.antibot.loader.LoaderBootstrap;

import java.lang.reflect.InvocationTargetException;

/**
 * Loads the bootstrap class that a loader names by string and hands the loader to its constructor.
 */
final class BootstrapFactory {

    private BootstrapFactory() {
    }

    static LoaderBootstrap create(String className, Class<?> loaderType, Object loader) {
        Class<?> type;
        try {
            type = Class.forName(className, true, loader.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Bootstrap class " + className + " is missing from the plugin jar", e);
        }
        try {
            return type.asSubclass(LoaderBootstrap.class).getConstructor(loaderType).newInstance(loader);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Bootstrap class " + className + " failed to start", e.getCause());
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("Bootstrap class " + className + " has no constructor taking "
                    + loaderType.getSimpleName(), e);
        }
    }
}
