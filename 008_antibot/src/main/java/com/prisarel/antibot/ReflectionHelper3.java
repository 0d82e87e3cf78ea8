/*
 * Reflection helpers that find constructors, fields and methods and return null instead of
 * throwing when a lookup or call fails. Field lookup picks the n-th declared field that matches an
 * optional type filter. The message for a bad index is built through a call site that is linked
 * lazily. Linkage caches the bootstrap handle and the linked site, or the LinkageError that either
 * one raised, in two atomic cells. Later calls therefore reuse the first result, or rethrow the
 * same failure.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;

public class ReflectionHelper3 {

    private static int seedValue;
    private static long messageKeyB;
    private static int baseIndex;
    private static int fieldIndexStart;
    /**
     * A nonzero value passes true to setAccessible on returned constructors.
     */
    private static int constructorAccessFlag;
    private static String[] cachedStrings;
    private static int indexLimit;
    private static int messageId;
    private static long messageKeyA;
    private static int offset;
    private static long stamp;
    private static int increment;
    private static long mask;
    private static int fieldCounterStart;
    /**
     * A nonzero value passes true to setAccessible on returned fields.
     */
    private static int fieldAccessFlag;

    /**
     * The cast to T is unchecked, so a wrong result type fails at the caller's assignment, not
     * here.
     */
    public static <T> T invokeMethod(Method method, Object instance, Object... args) throws IllegalAccessException, InvocationTargetException
    {
        return (T)method.invoke(instance, args);
    }

    /**
     * A null result can mean three things: the method was null, the call threw, or the method
     * itself returned null.
     */
    @Nullable
    public static <T> T invokeMethodSafely(Method method, Object instance, Object... args)
    {
        try
        {
            if (method != null)
            {
                return ReflectionHelper.invokeMethod(method, instance, args);
            }

            return (T)null;
        }
        catch (InvocationTargetException ex)
        {
            return (T)null;
        }
        catch (IllegalAccessException ex)
        {
            return (T)null;
        }
        catch (ClassCastException ex)
        {
            return (T)null;
        }
    }

    /**
     * getDeclaredConstructor also finds non-public constructors but not inherited ones;
     * NoSuchMethodException reaches the caller.
     */
    public static <T> Constructor<T> getAccessibleConstructor(Class<?> cls, Class<?>... parameterTypes) throws NoSuchMethodException
    {
        Constructor constructor = cls.getDeclaredConstructor(parameterTypes);
        constructor.setAccessible(ReflectionHelper.constructorAccessFlag != 0);
        return constructor;
    }

    /**
     * Same null-on-failure contract as invokeMethodSafely, for static methods; no receiver is
     * passed.
     */
    public static <T> T invokeStaticSafely(Method method, Object... args)
    {
        try
        {
            if (method != null)
            {
                return ReflectionHelper.invokeStatic(method, args);
            }

            return (T)null;
        }
        catch (InvocationTargetException ex)
        {
            return (T)null;
        }
        catch (IllegalAccessException ex)
        {
            return (T)null;
        }
        catch (ClassCastException ex)
        {
            return (T)null;
        }
    }

    /**
     * Returns null when no declared constructor has exactly these parameter types.
     */
    @Nullable
    public static <T> Constructor<T> findConstructor(Class<?> cls, Class<?>... types)
    {
        try
        {
            return ReflectionHelper.getAccessibleConstructor(cls, types);
        }
        catch (NoSuchMethodException ex)
        {
            return (Constructor<T>)null;
        }
        catch (ClassCastException ex)
        {
            return (Constructor<T>)null;
        }
    }

    /**
     * With no type filter, every declared field counts, so this returns the index-th field in
     * getDeclaredFields order.
     */
    @Nullable
    public static Field findField(Class<?> cls, int index)
    {
        return ReflectionHelper.findFieldByType(cls, (Class<?>)null, index);
    }

    /**
     * Scans only the fields that cls itself declares, in the order the runtime returns them. Each
     * field that passes the filter is counted, and the one whose count equals index is returned.
     * If the counter and the array index both start at 0, take fields (Object o, String s, Integer
     * i) and type CharSequence: o and i are skipped, s matches at count 0, and index 1 yields
     * null.
     */
    @Nullable
    public static Field findFieldByType(Class<?> cls, @Nullable Class<?> type, int index)
    {
        if (index < 0)
        {
            // A negative index can never match, so it is rejected at once; the message text comes
            // from resolveSite and has the index appended.
            throw new IllegalArgumentException(resolveSite(ReflectionHelper.messageId, ReflectionHelper.messageKeyA ^ ReflectionHelper.messageKeyB) + index);
        }
        else
        {
            Field[] declared = cls.getDeclaredFields();

            if (declared.length > 0)
            {
                int counter = ReflectionHelper.fieldCounterStart;
                Field[] arr = declared;
                int len = arr.length;
                int idx = ReflectionHelper.fieldIndexStart;

                while (idx < len)
                {
                    Field field = arr[idx];
                    boolean selected = true;

                    if (type != null)
                    {
                        Class<?> fieldType = field.getType();

                        if (type == Object.class)
                        {
                            // Object only matches fields declared exactly as Object
                            selected = fieldType == Object.class;
                        }
                        else
                        {
                            // Fields typed Object never match a narrower filter; subtypes and
                            // implementations match, and a primitive filter matches only that same
                            // primitive.
                            selected = fieldType != Object.class && type.isAssignableFrom(fieldType);
                        }
                    }

                    if (selected)
                    {
                        if (counter == index)
                        {
                            // Only the returned field is made accessible; fields that are skipped
                            // keep their access state.
                            field.setAccessible(ReflectionHelper.fieldAccessFlag != 0);
                            return field;
                        }

                        ++counter;
                    }

                    ++idx;
                }
            }

            return null;
        }
    }

    /**
     * A missing method gives null; other failures from lookupMethod are not caught here.
     */
    @Nullable
    public static Method findMethod(Class<?> cls, String name, Class<?>... types)
    {
        try {
			return ReflectionHelper.lookupMethod(cls, name, types);
		} catch (NoSuchMethodException ex) {
		}
		return (Method)null;
    }

    // Links the call site on first use and caches it
    private static String resolveSite(int id, long stamp) {
        // Cell 0 holds the linked call site, or the error raised while linking it.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap handle is called with this class's lookup, a site name and the
                // (int,long)String type that invokeExact below needs.
                linked = Linkage.keep(0,
                        Linkage.site(resolveHandle(), MethodHandles.lookup(), "\u3e80", siteType()),
                        null);
            } catch (LinkageError error) {
                // A RuntimeException from c reaches here as a BootstrapMethodError, which is a
                // LinkageError, so the failure is cached and rethrown on every later call.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the exact (int,long)String signature, so the argument types and
            // the String cast must stay in step with siteType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, stamp);
        } catch (Throwable thrown) {
            // pass rethrows the throwable unwrapped, checked exceptions included.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Bootstrap target: wraps in a MutableCallSite a static method of ReflectionHelper whose name
     * and descriptor are built at runtime, with asType adapting it to the requested type. Any
     * failure becomes a RuntimeException whose message includes the site name and type.
     */
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(
                    ReflectionHelper.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderC.decode(
                            "\u0476\u0498\u049a\u047a\u049e\u04bd\u04b5\u04cb\u04b7\u0486\u04c4\u04ba\u04c8\u04c2\u048b\u04b0\u04d2\u04d1\u04c9\u04cf\u04c9\u049e",
                            (byte) 51, 67), ReflectionHelper.class.getClassLoader()))
                    .asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(
                    StringDecoderB2.decode("\u04b1\u04be\u04bd\u0480\u04c0\u04bc\u04b7\u04c0\u04cb\u04ba\u0487\u04ba\u04c8\u04cf\u04c5\u04bf\u04cd\u04d3\u048f\u0801\u080a\u07f6\u081b\u081a\u0809\u080f\u0808\u081f\u082e\u081d\u0800\u0827\u0811\u0812\u04aa", (byte) 51, 67)
                    + name + StringDecoderC.decodeAlt("\u011f", (byte) 51, 66) + type.toString(), ex);
        }
    }

    /**
     * Cell 1 caches a handle to c; a reflective failure is turned into a LinkageError so it is
     * cached the same way as a link error.
     */
    private static MethodHandle resolveHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(ReflectionHelper.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match c's parameters and return type, or findStatic fails.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType siteType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Holds the outcome of one link attempt: a value, or the error that get rethrows.
     */
    private static final class Linkage {
        /**
         * Two cells: index 0 for the call site, index 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet means the first writer wins; returning what the cell now holds makes
         * racing threads share one outcome, even one that differs from their own attempt.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The site is accepted only if it is a CallSite whose target type equals arguments[2], the
         * requested MethodType. Errors pass through as they are, and every other throwable is
         * wrapped in a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps each reflective exception to the matching LinkageError subtype, falling back to
         * IncompatibleClassChangeError. A cause that is already a LinkageError is returned as it
         * is.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The cause chain keeps the underlying cause when there is one, and otherwise the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * T is inferred as an unchecked type at the call site, so checked throwables escape
         * without being declared; the return type lets callers write throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
