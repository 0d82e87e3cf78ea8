/*
 * At class initialization this sets ValueFormatter's numeric constants, allocates its two string
 * tables, calls loadStrings, and then resolves ValueFormatter.resolvedLabel through call site slot
 * 0. formatLong compares a number against limits held in ValueFormatter. It then returns a prefix
 * followed by either the raw number or TextConstants's form of it. Each prefix comes from an
 * invokeSite method. That method links a MutableCallSite once, using ValueFormatter's static
 * method "c" as bootstrap, and caches either the site or the linkage error in a CallSiteLinkage
 * slot. Later calls reuse that slot and invoke the site's target with an int and a long.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class CallSiteHolder {

    private static int ownLabelKey;
    private static long ownLongKeyD;
    private static long ownLimitA;
    private static int ownFlagA;
    private static long ownSeedA;
    private static int ownArrayLengthA;
    private static long ownLongKeyF;
    private static long ownLongLimitD;
    private static long ownLongLimitC;
    private static int ownIntKeyD;
    private static long ownSeedB;
    private static long ownLimitB;
    private static long ownLongKeyA;
    private static String decodedLabel;
    private static int ownIntValue;
    private static long ownLongKeyE;
    private static int ownIntKeyA;
    private static long ownLongValue;
    private static int ownArrayLengthB;
    private static int ownIntKeyB;
    private static long ownLongKeyB;
    private static int ownIntKeyC;

    // Fills the constants of ValueFormatter that formatLong and sumCounts read.
    static {
        ValueFormatter.zero = (0 >>> 83 | 0 << ~83 + 1) & ~0;
        ValueFormatter.allBitsMask = -1 >>> 122 | -1 << -122;
        ValueFormatter.seedA = Long.reverse(-2537993063317530281L);
        ValueFormatter.limitA = Long.reverse(3422735716801576960L);
        ValueFormatter.flagA = (1048576 >>> 148 | 1048576 << -148) & ~0;
        ValueFormatter.seedB = Long.reverse(-2537993063317530281L);
        ValueFormatter.limitB = Long.reverse(4296434044511453184L);
        ValueFormatter.intKeyA = Integer.reverse(1073741824);
        ValueFormatter.longKeyA = Long.reverse(-2537993063317530281L);
        ValueFormatter.longLimitC = Long.reverse(7309342195222315008L);
        ValueFormatter.intKeyB = Integer.reverse(-1073741824);
        ValueFormatter.longKeyB = Long.reverse(5244227092778686807L);
        ValueFormatter.longKeyC = Long.reverse(-7782220156096217088L);
        ValueFormatter.longLimitD = Long.reverse(3654671097611157504L);
        ValueFormatter.intKeyC = Integer.reverse(536870912);
        ValueFormatter.longKeyD = Long.reverse(-2537993063317530281L);
        ValueFormatter.intKeyD = (1342177280 >>> 92 | 1342177280 << ~92 + 1) & ~0;
        ValueFormatter.longKeyE = Long.reverse(5244227092778686807L);
        ValueFormatter.longKeyF = Long.reverse(-7782220156096217088L);
        ValueFormatter.startIndex = Integer.reverse(0);
        ValueFormatter.arrayLengthA = Integer.reverse(-536870912);
        ValueFormatter.arrayLengthB = Integer.reverse(-536870912);
        ValueFormatter.labelKey = 3145728 >>> 83 | 3145728 << ~83 + 1;
        ValueFormatter.labelSeed = Long.reverse(5244227092778686807L);
        ValueFormatter.labelMask = Long.reverse(-7782220156096217088L);
        // Both tables are sized from arrayLengthA and arrayLengthB, so those assignments above
        // must run before these allocations.
        ValueFormatter.stringTableA = new String[ValueFormatter.arrayLengthA];
        ValueFormatter.stringTableB = new String[ValueFormatter.arrayLengthB];
        // loadStrings runs only after both tables exist, and the label is resolved last, after
        // every constant it passes to invokeSite0 has been set.
        ValueFormatter.loadStrings();
        ValueFormatter.resolvedLabel = invokeSite0(ValueFormatter.labelKey, ValueFormatter.labelSeed ^ ValueFormatter.labelMask);
    }

    /**
     * Adds the elements from ValueFormatter.startIndex up to the end, so it returns 0 when
     * startIndex is at or past the length. Each element is read on its own, so under concurrent
     * updates the total is not one atomic snapshot.
     */
    public static long sumCounts(AtomicIntegerArray array) {
        long s = 0;
        for (int i = ValueFormatter.startIndex; i < array.length(); i++) {
            // Widening each int to long before adding keeps totals beyond the int range from
            // wrapping.
            s += (long) array.get(i);
        }
        return s;
    }

    // Bootstrap: binds a call site to ValueFormatter's static method "a".
    private static Object createCallSite(MethodHandles.Lookup l, String n, MethodType t) {
        try {
            // The method type is parsed from a descriptor that MethodHandleDecoder produces, with
            // class names resolved through ValueFormatter's class loader. asType then adapts the
            // handle to the requested type t, and it fails if the two types cannot be converted.
            MethodHandle handle = l.findStatic(ValueFormatter.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MethodHandleDecoder.decode("\u00f5\u0117\u0119\u00f9\u011d\u013c\u0134\u014a\u0136\u0105\u0143\u0139\u0147\u0141\u010a\u012f\u0151\u0150\u0148\u014e\u0148\u011d", (byte) 39, 65), ValueFormatter.class.getClassLoader())).asType(t);
            // A MutableCallSite is used so that its target can be replaced after linking.
            return new MutableCallSite(handle);
        } catch (Exception e) {
            // Any lookup, parse or adaptation failure becomes a RuntimeException whose message
            // includes the requested name n and type t, with the original kept as the cause.
            throw new RuntimeException(DescriptorDecoder.decode("\u0130\u013d\u013c\u00ff\u013f\u013b\u0136\u013f\u014a\u0139\u0106\u0139\u0147\u014e\u0144\u013e\u014c\u0152\u010e\u04a0\u04a7\u048a\u049e\u04a8\u0488\u0497\u04a6\u0483\u04a6\u047d\u047f\u0480\u04b2\u0128", (byte) 39, 66) + n + StringDecoderB3.decode("\u051d", (byte) 39, 69) + t.toString(), e);
        }
    }

    public static String formatLong(long n) {
        // Zero and negative values stop here, so TextConstants never sees them.
        if (n <= 0L) return invokeSite1(ValueFormatter.zero & ValueFormatter.allBitsMask, ValueFormatter.seedA);
        // Below limitA the raw number is appended as is; every later branch uses TextConstants's
        // form instead.
        if (n < ValueFormatter.limitA) return invokeSite2(ValueFormatter.flagA, ValueFormatter.seedB) + n;

        // s is computed once here and shared by all remaining branches.
        String s = TextConstants.formatLong(n);
        // The limits are tested in this order, and the first one that n falls below picks the
        // prefix.
        if (n < ValueFormatter.limitB) return invokeSite3(ValueFormatter.intKeyA, ValueFormatter.longKeyA) + s;
        // The second argument is the XOR of two keys, combined before the call, as also happens
        // for the final branch.
        if (n < ValueFormatter.longLimitC) return invokeSite4(ValueFormatter.intKeyB, ValueFormatter.longKeyB ^ ValueFormatter.longKeyC) + s;
        if (n < ValueFormatter.longLimitD) return invokeSite5(ValueFormatter.intKeyC, ValueFormatter.longKeyD) + s;

        // Values at or above longLimitD, and at or above every earlier limit they were tested
        // against, end up here.
        return invokeSite6(ValueFormatter.intKeyD, ValueFormatter.longKeyE ^ ValueFormatter.longKeyF) + s;
    }

    /**
     * Reads slot 0 and links it on first use with a fixed name and stringType. A LinkageError
     * raised during linking is stored in the slot, so later calls rethrow that same error without
     * trying to link again.
     */
    private static String invokeSite0(int a, long b) {
        CallSiteLinkage m = CallSiteLinkage.cells.get(0);
        if (m == null) {
            try { m = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringType()), null); }
            catch (LinkageError e) { m = CallSiteLinkage.keep(0, null, e); }
        }
        // invokeExact needs the exact (int,long)String shape, which site() checked against the
        // target when linking; the cast to String is part of that match. Any throwable from the
        // target is rethrown unchanged through pass.
        try { return (String) ((CallSite) m.get()).getTarget().invokeExact(a, b); }
        catch(Throwable t) { throw CallSiteLinkage.pass(t); }
    }

    /**
     * Slot 1 caches a handle to ValueFormatter.c. ReflectiveOperationException is converted by
     * failure, so a lookup failure is cached like any other LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage m = CallSiteLinkage.cells.get(1);
        if (m == null) {
            try { m = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ValueFormatter.class, "c", bootstrapType()), null); }
            catch (ReflectiveOperationException e) { m = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e)); } catch (LinkageError e) { m = CallSiteLinkage.keep(1, null, e); }
        }
        // If the lookup failed, get rethrows the cached error on every call.
        return (MethodHandle) m.get();
    }

    /**
     * The shape is (Lookup, String, MethodType)Object, the same signature createCallSite has.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType stringType() {
        return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
    }

    private static String invokeSite1(int a, long b) {
        CallSiteLinkage m = CallSiteLinkage.cells.get(2);
        if (m == null) {
            // This uses the same name as slot 0 but its own slot, so it links and caches a
            // separate site.
            try { m = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringType()), null); }
            catch (LinkageError e) { m = CallSiteLinkage.keep(2, null, e); }
        }
        try { return (String) ((CallSite) m.get()).getTarget().invokeExact(a, b); }
        catch(Throwable t) { throw CallSiteLinkage.pass(t); }
    }

    private static String invokeSite2(int a, long b) {
        CallSiteLinkage m = CallSiteLinkage.cells.get(3);
        if (m == null) {
            try { m = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringType()), null); }
            catch (LinkageError e) { m = CallSiteLinkage.keep(3, null, e); }
        }
        try { return (String) ((CallSite) m.get()).getTarget().invokeExact(a, b); }
        catch(Throwable t) { throw CallSiteLinkage.pass(t); }
    }

    private static String invokeSite3(int a, long b) {
        CallSiteLinkage m = CallSiteLinkage.cells.get(4);
        if (m == null) {
            try { m = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringType()), null); }
            catch (LinkageError e) { m = CallSiteLinkage.keep(4, null, e); }
        }
        try { return (String) ((CallSite) m.get()).getTarget().invokeExact(a, b); }
        catch(Throwable t) { throw CallSiteLinkage.pass(t); }
    }

    private static String invokeSite4(int a, long b) {
        CallSiteLinkage m = CallSiteLinkage.cells.get(5);
        if (m == null) {
            try { m = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", stringType()), null); }
            catch (LinkageError e) { m = CallSiteLinkage.keep(5, null, e); }
        }
        try { return (String) ((CallSite) m.get()).getTarget().invokeExact(a, b); }
        catch(Throwable t) { throw CallSiteLinkage.pass(t); }
    }

    private static String invokeSite5(int a, long b) {
        CallSiteLinkage m = CallSiteLinkage.cells.get(6);
        if (m == null) {
            try { m = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", stringType()), null); }
            catch (LinkageError e) { m = CallSiteLinkage.keep(6, null, e); }
        }
        try { return (String) ((CallSite) m.get()).getTarget().invokeExact(a, b); }
        catch(Throwable t) { throw CallSiteLinkage.pass(t); }
    }

    private static String invokeSite6(int a, long b) {
        CallSiteLinkage m = CallSiteLinkage.cells.get(7);
        if (m == null) {
            try { m = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", stringType()), null); }
            catch (LinkageError e) { m = CallSiteLinkage.keep(7, null, e); }
        }
        try { return (String) ((CallSite) m.get()).getTarget().invokeExact(a, b); }
        catch(Throwable t) { throw CallSiteLinkage.pass(t); }
    }

    // Caches the linked value or the linkage failure of each call site, once per slot.
    private static final class CallSiteLinkage   {
        /**
         * There are eight slots: slot 1 holds the bootstrap handle and slots 0 and 2 to 7 hold one
         * call site each.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(8);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object v, LinkageError e) { this.value = v; this.error = e; }

        /**
         * compareAndSet installs the entry only while the slot is still null, and the method
         * returns whatever the slot then holds. For example, if threads A and B both find slot 3
         * empty and A's CAS wins, B's fails and both return A's entry, even when A's entry is an
         * error.
         */
        static CallSiteLinkage keep(int i, Object v, LinkageError e) {
            cells.compareAndSet(i, null, new CallSiteLinkage(v, e));
            return cells.get(i);
        }

        /**
         * The error is checked first, so an entry that holds an error never hands out its value.
         */
        Object get() {
            if (this.error != null) throw this.error;
            return this.value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type). It rejects any result that is not a
         * CallSite, and any whose target type differs from a[2], the requested type. Errors pass
         * through unchanged, while any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle b, Object... a) {
            try {
                Object v = b.invokeWithArguments(a);
                if (!(v instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) v).getTarget().type().equals(a[2])) throw new WrongMethodTypeException();
                return v;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle b, Object... a) {
            try {
                if (b.type().parameterCount() < 2 || b.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) a[2]).invoke(b.invokeWithArguments(a));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to the LinkageError it matches. A cause that is already a
         * LinkageError is returned as it is.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();

            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            // The checks run one after another and each can overwrite the default, so any
            // exception type not listed stays an IncompatibleClassChangeError.
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());

            // The cause is set to the exception's own cause when there is one, and otherwise to
            // the exception itself.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T { throw (T) e; }
    }
}
