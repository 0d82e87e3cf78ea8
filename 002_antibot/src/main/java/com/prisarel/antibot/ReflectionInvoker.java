/*
 * Provides reflection helpers that find the declared constructors, fields and methods of a class,
 * make them accessible and invoke them. Most come in pairs: one variant throws on failure and the
 * other returns null. The access flags and scan starts they read are fixed by the field
 * initializers and the static block. Messages for bad arguments come from linkedDecryptForFields
 * and linkedDecryptForNames. Each links a MutableCallSite once through bootstrapHandle and c,
 * keeps it in LinkageCell.cells, and calls a, which decrypts the matching cipherTexts entry filled
 * by initStrings and caches the result in decryptedCache.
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
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ReflectionInvoker {
    /**
     * XORed with keyHigh to form the seed that findFieldByType's error message passes to a; both
     * are set in the static block.
     */
    private static long keyLow;
    /**
     * Base64 cipher texts indexed like decryptedCache, with cipherCacheSize (2) slots, filled by
     * initStrings before any message is decrypted.
     */
    private static String[] cipherTexts;
    /**
     * Index where findMethod starts scanning; Integer.reverse(0) is 0, so every declared method is
     * checked.
     */
    private static int methodScanStart = Integer.reverse(0);
    /**
     * Shift distances are taken mod 32: 244 gives 20 and -244 gives 12, so 2^20 >>> 20 is 1 and
     * 2^20 << 12 overflows to 0, leaving 1; getConstructor therefore passes true to setAccessible.
     */
    private static int constructorAccessFlag = 1048576 >>> 244 | 1048576 << ~244 + 1;
    /**
     * Decrypted strings by index; a null slot means a has not yet decrypted that entry.
     */
    private static String[] decryptedCache;
    private static int maskB;
    private static long seedValue;
    /**
     * Starting value of the match counter in findFieldByType; the expression is 0, so the index
     * argument is zero-based.
     */
    private static int fieldIndex = (0 >>> 75 | 0 << ~75 + 1) & ~0;
    /**
     * Rotating -1 leaves every bit set, so maskA is -1 and maskB & maskA equals maskB.
     */
    private static int maskA = (-1 >>> 15 | -1 << -15) & ~0;
    /**
     * 2^15 shifted right by 14 gives 2 and shifted left by 18 overflows to 0, so decryptedCache
     * has two slots, matching cipherTexts.
     */
    private static int decryptCacheSize = 32768 >>> 238 | 32768 << ~238 + 1;
    /**
     * First field index examined by findFieldByType; evaluates to 0.
     */
    private static int scanStart = (0 >>> 42 | 0 << -42) & ~0;
    private static int namedFieldAccessFlag;
    private static int fieldAccessFlag;
    private static long keySeed;
    /**
     * First name tried by findFirstField; evaluates to 0.
     */
    private static int nameStart = (0 >>> 7 | 0 << -7) & ~0;
    /**
     * 2^23 shifted right by 23 is 1 and the left shift by 9 overflows to 0, so getMethodOrThrow
     * passes true to setAccessible.
     */
    private static int namedMethodAccessFlag = (8388608 >>> 215 | 8388608 << ~215 + 1) & ~0;
    private static long keyHigh;
    private static int cipherCacheSize;
    /**
     * Index handed to linkedDecryptForFields; the static block sets it to 0, selecting the first
     * cipher text.
     */
    private static int offset;
    private static int methodAccessFlag;

    // Bootstrap for the decrypting call sites; resolved by the name "c" in bootstrapHandle()
    private static Object c(MethodHandles.Lookup lookup, final String name, final MethodType type) {
        try {
            // The handle is adapted with asType to the requested call-site type, so a site linked
            // with decryptSiteType gets an (int,long)String target that invokeExact can call.
            final MethodHandle target = lookup.findStatic(ReflectionInvoker.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MessageTextDecoder.decode("\u0105\u0127\u0129\u0109\u012d\u014c\u0144\u015a\u0146\u0115\u0153\u0149\u0157\u0151\u011a\u013f\u0161\u0160\u0158\u015e\u0158\u012d", (byte)47, 65), ReflectionInvoker.class.getClassLoader()));
            // Each LinkageCell slot that links through here keeps its own call site.
            return new MutableCallSite(target.asType(type));
        }
        catch (Exception ex) {
            // A lookup or type failure is rethrown unchecked with the requested name and type
            // appended, so linking fails loudly instead of yielding null.
            throw new RuntimeException(ErrorTextDecoder.decode("\u04a5\u04b2\u04b1\u0474\u04b4\u04b0\u04ab\u04b4\u04bf\u04ae\u047b\u04ae\u04bc\u04c3\u04b9\u04b3\u04c1\u04c7\u0483\u0815\u080d\u081a\u0817\u0812\u07fd\u0811\u0805\u0815\u07f9\u0813\u081b\u0817\u0825\u049d", (byte)47, 67) + name + BootstrapTextDecoder.decode("\u0525", (byte)47, 69) + type.toString(), ex);
        }
    }

    // Resolved by the name "a" from c(); decrypts and caches one entry of cipherTexts
    private static String a(final int index, final long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's seed is mixed with two fixed constants, so a different seed produces a
        // different DES key.
        final long key = seed ^ 0x79L ^ 0x27082D72E1D9CCB3L;
        // Decryption happens only on the first request for an index; later calls return the cached
        // string.
        if (ReflectionInvoker.decryptedCache[index] == null) {
            final Cipher cipher;
            final SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] { (byte)(51 + 17), 69, (byte)(49 + 34), 47, (byte)(12 + 55), (byte)(44 + 22), (byte)(20 + 47), (byte)(10 + 37), (byte)(49 + 31), (byte)(55 + 20), (byte)(61 + 6), (byte)(32 + 51), (byte)(40 + 13), (byte)(9 + 71), (byte)(91 + 6), (byte)(5 + 95), (byte)(82 + 18), (byte)(46 + 59), (byte)(70 + 40), (byte)(30 + 73) }, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { 68, (byte)(19 + 50), 83 }, StandardCharsets.UTF_8));
            }
            catch (Exception ex) {
                // Without the cipher or key factory no message can be produced, so this becomes an
                // unchecked error.
                throw new RuntimeException(CipherErrorDecoder.decode("\u0180\u018d\u018c\u014f\u018f\u018b\u0186\u018f\u019a\u0189\u0156\u0189\u0197\u019e\u0194\u018e\u019c\u01a2\u015e\u04f0\u04e8\u04f5\u04f2\u04ed\u04d8\u04ec\u04e0\u04f0\u04d4\u04ee\u04f6\u04f2\u0500", (byte)79, 65));
            }
            // Splits the 64-bit key into eight big-endian bytes: byte 0 is the top byte, and for i
            // = 3, key << 24 >>> 56 keeps bits 39 to 32.
            final byte[] array = new byte[8];
            array[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                array[i] = (byte)(key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
            // The entry is Base64 text; it is decoded to bytes, decrypted, and read back as UTF-8.
            ReflectionInvoker.decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(ReflectionInvoker.cipherTexts[index])), StandardCharsets.UTF_8);
        }
        return ReflectionInvoker.decryptedCache[index];
    }

    public static <T> Constructor<T> getConstructor(final Class<?> clazz, final Class<?>... parameterTypes) throws NoSuchMethodException {
        // Only constructors declared on clazz itself are searched, public or not; the cast to T is
        // unchecked, so a wrong T fails only where the caller uses the result.
        final Constructor<?> declaredConstructor = clazz.getDeclaredConstructor((Class<?>[])parameterTypes);
        declaredConstructor.setAccessible(ReflectionInvoker.constructorAccessFlag != 0);
        return (Constructor<T>)declaredConstructor;
    }

    @Nullable
    public static Field findField(final Class<?> clazz, final int index) {
        // A null type disables the type filter, so index counts every declared field.
        return findFieldByType(clazz, null, index);
    }

    @Nullable
    public static <T> Constructor<T> findConstructor(final Class<?> clazz, final Class<?>... array) {
        try {
            // Returns null instead of throwing when no declared constructor has exactly these
            // parameter types.
            return getConstructor(clazz, array);
        }
        catch (NoSuchMethodException | ClassCastException ex) {
            return null;
        }
    }

    @Nullable
    public static Field findFieldByType(final Class<?> clazz, @Nullable final Class<?> fieldType, final int index) {
        // The counter starts at 0, so a negative index could never match; it is rejected with the
        // decrypted message followed by the index.
        if (index < 0) {
            throw new IllegalArgumentException(linkedDecryptForFields(ReflectionInvoker.offset, ReflectionInvoker.keyLow ^ ReflectionInvoker.keyHigh) + index);
        }
        final Field[] declaredFields = clazz.getDeclaredFields();
        if (declaredFields.length > 0) {
            int matched = ReflectionInvoker.fieldIndex;
            final Field[] array = declaredFields;
            for (int length = array.length, i = ReflectionInvoker.scanStart; i < length; ++i) {
                final Field field = array[i];
                if (fieldType != null) {
                    final Class<?> type = field.getType();
                    // Object.class asks for fields declared exactly as Object; any other type
                    // matches fields assignable to it, and Object-typed fields never match it.
                    if (fieldType == Object.class) {
                        if (type != Object.class) {
                            continue;
                        }
                    }
                    else if (type == Object.class || !fieldType.isAssignableFrom(type)) {
                        continue;
                    }
                }
                // Example: with fields String a, Object b, StringBuilder c, fieldType CharSequence
                // and index 1, a matches as 0, b is skipped, and c matches as 1 and is returned.
                if (matched == index) {
                    field.setAccessible(ReflectionInvoker.fieldAccessFlag != 0);
                    return field;
                }
                // Only fields that pass the filter advance the counter.
                ++matched;
            }
        }
        // No match, or a class with no declared fields, yields null.
        return null;
    }

    @SuppressWarnings("unchecked")
    public static <T> T invokeSafely(final Method method, final Object... array) {
        // Calls a static method (null receiver) through invokeUnchecked; a null method or a
        // failing call yields null, including an exception thrown by the method itself, which
        // arrives wrapped in InvocationTargetException.
        if (method != null) {
            try {
                return (T)invokeUnchecked(method, array);
            }
            catch (InvocationTargetException | IllegalAccessException | ClassCastException ex) {
                return null;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public static <T> T invokeOrThrow(final Method method, final Object o, final Object... array) throws IllegalAccessException, InvocationTargetException {
        // Thin wrapper over Method.invoke that keeps its checked exceptions; the cast to T is
        // unchecked.
        return (T)method.invoke(o, array);
    }

    public static Field findNamedField(final Class<?> clazz, final String name) throws NoSuchFieldException {
        // Looks only at fields declared on clazz, not inherited ones, and throws
        // NoSuchFieldException when the name is absent.
        final Field declaredField = clazz.getDeclaredField(name);
        declaredField.setAccessible(ReflectionInvoker.namedFieldAccessFlag != 0);
        return declaredField;
    }

    @Nullable
    public static Field findFirstField(final Class<?> clazz, final String... array) {
        // An empty name list is rejected with the message from cipher entry 1, because maskB &
        // maskA is 1.
        if (array.length == 0) {
            throw new IllegalArgumentException(linkedDecryptForNames(ReflectionInvoker.maskB & ReflectionInvoker.maskA, ReflectionInvoker.keySeed));
        }
        // Names are tried in the order given and the first existing one wins; null means none
        // exist.
        for (int length = array.length, i = ReflectionInvoker.nameStart; i < length; ++i) {
            final String name = array[i];
            try {
                return findNamedField(clazz, name);
            }
            catch (NoSuchFieldException ex) {
                continue;
            }
        }
        return null;
    }

    public static <T> T invokeUnchecked(final Method method, final Object... array) throws IllegalAccessException, InvocationTargetException {
        // The null receiver means method must be static; for an instance method Method.invoke
        // throws NullPointerException, which propagates.
        return invokeOrThrow(method, null, array);
    }

    @Nullable
    public static <T> T invokeChecked(final Method method, final Object o, final Object... array) {
        // Like invokeSafely but with an explicit receiver: a null method or any invocation failure
        // yields null.
        if (method != null) {
            try {
                return invokeOrThrow(method, o, array);
            }
            catch (InvocationTargetException | IllegalAccessException | ClassCastException ex) {
                return null;
            }
        }
        return null;
    }

    @Nullable
    public static Method findMethod(final Class<?> clazz, @Nullable final String s, @Nullable final Class<?> returnType, final Class<?>... parameterTypes) {
        final Method[] declaredMethods = clazz.getDeclaredMethods();
        for (int length = declaredMethods.length, i = ReflectionInvoker.methodScanStart; i < length; ++i) {
            final Method method = declaredMethods[i];
            // A null name or return type acts as a wildcard, while parameter types must match
            // exactly and in order, so an empty parameterTypes matches only no-argument methods;
            // the first fit in getDeclaredMethods order is returned.
            if ((s == null || method.getName().equals(s)) && (returnType == null || method.getReturnType().equals(returnType)) && Arrays.equals(method.getParameterTypes(), parameterTypes)) {
                method.setAccessible(ReflectionInvoker.methodAccessFlag != 0);
                return method;
            }
        }
        return null;
    }

    public static Method getMethodOrThrow(final Class<?> clazz, final String name, final Class<?>... parameterTypes) throws NoSuchMethodException {
        // Needs the exact name and parameter list on clazz itself; otherwise NoSuchMethodException
        // is thrown.
        final Method declaredMethod = clazz.getDeclaredMethod(name, (Class<?>[])parameterTypes);
        declaredMethod.setAccessible(ReflectionInvoker.namedMethodAccessFlag != 0);
        return declaredMethod;
    }

    @Nullable
    public static Method findMethodNamed(final Class<?> clazz, final String name, final Class<?>... parameterTypes) {
        try {
            // A missing method becomes null.
            return getMethodOrThrow(clazz, name, parameterTypes);
        }
        catch (NoSuchMethodException ex) {
            return null;
        }
    }

    static {
        // Each access flag reverses Integer.MIN_VALUE, whose only set bit moves to bit 0, giving
        // 1.
        ReflectionInvoker.methodAccessFlag = Integer.reverse(Integer.MIN_VALUE);
        ReflectionInvoker.offset = Integer.reverse(0);
        ReflectionInvoker.keyLow = Long.reverse(-1530948190155965219L);
        ReflectionInvoker.keyHigh = Long.reverse(-7061644215716937728L);
        ReflectionInvoker.fieldAccessFlag = (4 >>> 194 | 4 << -194) & ~0;
        ReflectionInvoker.maskB = Integer.reverse(Integer.MIN_VALUE);
        ReflectionInvoker.keySeed = Long.reverse(8412999787078089949L);
        ReflectionInvoker.namedFieldAccessFlag = Integer.reverse(Integer.MIN_VALUE);
        // 8 shifted right by 2 is 2 and the left shift by 30 overflows to 0, so cipherTexts gets
        // two slots.
        ReflectionInvoker.cipherCacheSize = 8 >>> 162 | 8 << ~162 + 1;
        ReflectionInvoker.decryptedCache = new String[ReflectionInvoker.decryptCacheSize];
        ReflectionInvoker.cipherTexts = new String[ReflectionInvoker.cipherCacheSize];
        // Runs last, so cipherTexts is already allocated when initStrings fills it.
        initStrings();
    }

    private static void initStrings() {
        try {
            ReflectionInvoker.seedValue = -4954069271268359337L;
            // The key bytes are derived from seedValue in the same way a derives them, without a's
            // extra 0x79 term.
            long key = ReflectionInvoker.seedValue ^ 0x27082D72E1D9CCB3L;
            final Cipher cipher = Cipher.getInstance(new String(new byte[] { (byte)(13 + 55), (byte)(44 + 25), (byte)(69 + 14), (byte)(15 + 32), (byte)(34 + 33), (byte)(39 + 27), 67, 47, (byte)(35 + 45), (byte)(68 + 7), (byte)(59 + 8), (byte)(81 + 2), (byte)(16 + 37), (byte)(70 + 10), (byte)(11 + 86), (byte)(91 + 9), (byte)(55 + 45), (byte)(3 + 102), (byte)(50 + 60), (byte)(81 + 22) }, StandardCharsets.UTF_8));
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { (byte)(64 + 4), 69, 83 }, StandardCharsets.UTF_8));
            final byte[] array = new byte[8];
            array[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                array[i] = (byte)(key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
            // count is 1, so the body runs only with i = 0, and case 0 fills both cipherTexts
            // slots that a later decrypts.
            for (int count = 1, i = 0; i < count; ++i) {
                switch (i) {
                    case 0: {
                        ReflectionInvoker.cipherTexts[0] = EntryTextDecoder.decode("\u0407\u03fa\u0411\u042a\u0402\u03ef\u0430\u0436\u0411\u042b\u0401\u0438\u03f5\u03f8\u040d\u040a\u040e\u043d\u040f\u040d\u043a\u0413\u042e\u041c\u03fe\u03ff\u0434\u0439\u041a\u042b\u041b\u044e", (byte)0, 67);
                        ReflectionInvoker.cipherTexts[1] = EncodedTextDecoder.decode("\u0425\u0429\u0420\u03ec\u0427\u0423\u0428\u03eb\u0415\u040a\u0411\u040e\u0436\u043a\u0408\u041c\u0429\u0439\u041e\u0419\u0416\u041f\u03f6\u043f\u043a\u0434\u0421\u043f\u041a\u0445\u043c\u0408", (byte)0, 67);
                        break;
                    }
                    case 1: {
                        ReflectionInvoker.cipherTexts[0] = MessageTextDecoder.decodeAlternate("\u00d1\u00c4\u00db\u00f4\u00cc\u00b9\u00fa\u0100\u00db\u00f5\u00cb\u0102\u00bf\u00c2\u00d7\u00d4\u00d8\u0107\u00d9\u00d7\u0104\u00e3\u00ef\u0105\u00e1\u00ed\u010b\u0107\u00fd\u00ed\u0106\u00d2", (byte)0, 66);
                        ReflectionInvoker.cipherTexts[1] = PayloadTextDecoder.decode("\u00ef\u00f3\u00ea\u00b6\u00f1\u00ed\u00f2\u00b5\u00df\u00d4\u00db\u00d8\u0100\u0104\u00d2\u00e6\u00f3\u0103\u00e8\u00e3\u00e0\u00eb\u0108\u00ec\u00c6\u00ee\u0108\u00fd\u00d4\u00f6\u0115\u0115\u00e3\u00d7\u00f6\u00d6\u00f3\u00fc\u00d7\u00dc\u00f9\u00f5\u0110\u00e7", (byte)0, 65);
                        break;
                    }
                    case 2: {
                        ReflectionInvoker.cipherTexts[0] = HostTextDecoder.decode("\u0516\u0509\u04e9\u052c\u04ef\u04f7\u0537\u04f2\u0534\u0511\u0540\u04f2\u051b\u053f\u050c\u0523\u0511\u053d\u0547\u051f\u0534\u0512\u050f\u0510", (byte)0, 69);
                        break;
                    }
                    case 4: {
                        ReflectionInvoker.cipherTexts[0] = TableTextDecoder.decode("\u042b\u0421\u0409\u0424\u042f\u040b\u042b\u0407\u042b\u0438\u0431\u0435\u043b\u0405\u042e\u041b\u041d\u042f\u041f\u03fe\u042b\u041b\u0408\u0409", (byte)0, 68);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        catch (Throwable t) {
            // Any failure, checked or not, is rethrown unchanged, so the static block fails and
            // the class cannot be initialized.
            throw rethrowUnchecked(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable t) throws T {
        // Erasure turns the cast to T into a no-op, so a checked Throwable escapes undeclared; the
        // RuntimeException return type only lets callers write throw before the call.
        throw (T)t;
    }

    private static String linkedDecryptForFields(final int index, final long seed) {
        // Slot 0 caches this method's call site. On first use the bootstrap handle is invoked with
        // a lookup, a name and the (int,long)String type. A LinkageError from linking is stored,
        // so every later call rethrows it instead of linking again.
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptSiteType()), null);
            }
            catch (LinkageError error) {
                linked = LinkageCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int,long)String signature, which the int and long
            // parameters and the String cast supply; any throwable, including checked ones from
            // decryption, is rethrown unchanged by pass.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
        }
        catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 holds the handle to c, shared by both decrypt call sites; a
        // ReflectiveOperationException is turned into the matching LinkageError by failure.
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(ReflectionInvoker.class, "c", bootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                linked = LinkageCell.keep(1, null, LinkageCell.failure(ex));
            }
            catch (LinkageError error) {
                linked = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType decryptSiteType() {
        return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
    }

    private static String linkedDecryptForNames(final int index, final long seed) {
        // Same steps as linkedDecryptForFields, but with its own slot 2, so this method links its
        // own MutableCallSite.
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptSiteType()), null);
            }
            catch (LinkageError error) {
                linked = LinkageCell.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
        }
        catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static final class LinkageCell
    {
        /**
         * Three slots: 0 and 2 hold call sites, and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(3);
        final Object value;
        final LinkageError error;

        LinkageCell(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(final int cell, final Object value, final LinkageError error) {
            // compareAndSet keeps only the first cell stored in a slot, so threads racing on first
            // use all read back the same value or error.
            cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored linkage failure is thrown again on every access.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object made = bootstrap.invokeWithArguments(arguments);
                // The bootstrap result must be a CallSite whose target type equals the requested
                // type in arguments[2]; Errors pass through and any other throwable is wrapped in
                // BootstrapMethodError.
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                // Requires a bootstrap whose first parameter is a Lookup and which takes at least
                // two arguments.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through identity of the class in arguments[2] casts it to
                // that type, or fails with ClassCastException, which is then wrapped.
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(final ReflectiveOperationException ex) {
            // A LinkageError cause is returned as is; otherwise the exception type chooses the
            // error, and later checks override the IncompatibleClassChangeError default.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            // Keeps the original exception, or its cause when it has one, as the cause of the new
            // error.
            error.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
    }
}
