/*
 * Resolves a VarIntPacket for a protocol direction through a CompositeSelector, and reports a
 * missing entry with a message string kept in encrypted form. The static initializer fills the
 * encrypted table. invokeSite then links a MutableCallSite built by a bootstrap method, and the
 * target of that call site decrypts a table entry on first use and caches the result.
 * CallSiteCache holds the linked call site and the bootstrap handle in a shared atomic array so
 * each is built at most once. It also keeps any LinkageError so that later calls fail the same
 * way.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;

public class StringDecryptor4 implements ConnectionCheck {

    /**
     * Long.reverse of the sign bit is 1, so both string tables have exactly one slot.
     */
    private static final int encryptedCount = (int) Long.reverse(-9223372036854775808L);
    private static final int decryptedCount = (int) Long.reverse(-9223372036854775808L);
    private static long keyMaterial;
    private static long keyMask = Long.reverse(-7205759403792793600L);
    private static final String[] encryptedStrings = new String[encryptedCount];
    private static final String[] decryptedStrings = new String[decryptedCount];
    /**
     * delegate, startIndex and endIndex are stored as given and are exposed only through the
     * Lombok getters.
     */
    @Getter
    private final DoneCallback delegate;
    private final CompositeSelector registry;
    @Getter
    private final int startIndex;
    @Getter
    private final int endIndex;
    private static int errorIndex = Integer.reverse(0);
    private static long errorKey = Long.reverse(-7490850053810449794L);

    public StringDecryptor4(CompositeSelector registry, DoneCallback delegate, int startIndex, int endIndex) {
        this.registry = registry;
        this.delegate = delegate;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    static {
        initStrings();
    }

    // Fills the encrypted string table; decryption happens lazily in a(int, long)
    private static void initStrings() {
        try {
            keyMaterial = 9099970746069078041L;
            long key = keyMaterial ^ 0xb4b2afe3cd3c97feL;
            Cipher c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory x = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // The 64-bit key is split big-endian into the eight bytes DESKeySpec needs. Byte 0 is
            // the top 8 bits, and byte ki is moved to the top by the left shift of 8*ki bits and
            // then brought down by the unsigned right shift of 56.
            keyBytes[0] = (byte) (key >>> 56);
            for (int ki = 1; ki < 8; ki++) {
                keyBytes[ki] = (byte) ((key << (ki * 8)) >>> 56);
            }
            c.init(Cipher.DECRYPT_MODE, x.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int i = 0;
            int m = 1;
            // m is 1, so the loop body runs once, with i equal to 0, and fills slot 0.
            while (i < m) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = StringDecoderG.decode("", (byte) 27, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderG.decodeAlternate("", (byte) 27, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = ErrorMessageDecoder.decode("", (byte) 27, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderE.decode("", (byte) 27, 65);
                        break;
                }
                i++;
            }
        } catch (Throwable t) {
            // rethrow lets a checked exception leave the static initializer without a throws
            // clause.
            throw rethrow(t);
        }
    }

    /**
     * Erasure makes the cast to T unchecked, so any Throwable is thrown as it is. The
     * RuntimeException return type only lets callers write throw rethrow(t), so the compiler
     * treats the call as ending the block.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T { throw (T) e; }

    private static String invokeSite(int data0, long data1) {
        // Slot 0 caches the linked call site. If linking fails, the LinkageError is cached
        // instead, so every later call rethrows it rather than retrying.
        CallSiteCache slot = CallSiteCache.cells.get(0);
        if (slot == null) {
            try {
                slot = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError e) {
                slot = CallSiteCache.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the static type of the call to match the (int, long)String type of
            // the call site exactly, which is why the result is cast to String right at the call.
            return (String) ((CallSite) slot.get()).getTarget().invokeExact(data0, data1);
        } catch (Throwable t) {
            // Anything thrown by the target, including checked exceptions from decryption,
            // propagates unwrapped.
            throw CallSiteCache.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap handle. A reflective failure is first turned into the
        // matching LinkageError by failure and then stored.
        CallSiteCache slot = CallSiteCache.cells.get(1);
        if (slot == null) {
            try {
                slot = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(StringDecryptor4.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                slot = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
            } catch (LinkageError e) {
                slot = CallSiteCache.keep(1, null, e);
            }
        }
        return (MethodHandle) slot.get();
    }

    private static MethodType bootstrapType() { return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class}); }

    private static MethodType callSiteType() { return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class}); }

    // Decrypts the string at the given index once and caches it
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key depends only on the seed, so a given index decrypts the same way on every call.
        // The result is cached in decryptedStrings, and later calls skip the cipher entirely.
        long key = seed ^ 0x39L ^ 0xb4b2afe3cd3c97feL;
        if (decryptedStrings[index] == null) {
            Cipher c;
            SecretKeyFactory x;
            try {
                c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                x = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(FailureMessageDecoder.decode("", (byte) 66, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int ki = 1; ki < 8; ki++) {
                keyBytes[ki] = (byte) ((key << (ki * 8)) >>> 56);
            }
            c.init(Cipher.DECRYPT_MODE, x.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The table entry is Base64 text: it is decoded to bytes, decrypted, and read as
            // UTF-8.
            decryptedStrings[index] = new String(c.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The target is looked up with a fixed descriptor and then adapted by asType to the
            // type the call site asked for, so the type check in CallSiteCache.site passes.
            return new MutableCallSite(lookup.findStatic(StringDecryptor4.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderF.decode("", (byte) 10, 70), StringDecryptor4.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The failure message includes the requested name and type, which identifies the link
            // that failed.
            throw new RuntimeException(StringDecoderC.decode("", (byte) 10, 70) + name + DescriptorDecryptor.decode("", (byte) 10, 65) + type.toString(), e);
        }
    }

    public VarIntPacket resolveEntry(ProtocolDirection direction) {
        VarIntPacket entry = registry.select(direction);
        if (entry == null) {
            // A direction with no registered entry is rejected. The message comes from the string
            // table through the linked call site.
            throw new IllegalArgumentException(invokeSite(errorIndex, errorKey ^ keyMask));
        }
        return entry;
    }

    private static final class CallSiteCache {
        /**
         * There are two slots: slot 0 holds the call site and slot 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) { this.value = value; this.error = error; }

        static CallSiteCache keep(int index, Object value, LinkageError error) {
            // Only the first writer for a slot wins. A thread that loses the race returns the
            // value already stored, so all callers share one instance.
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        Object get() {
            // A cached failure is rethrown on every access.
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object o = bootstrap.invokeWithArguments(args);
                if (!(o instanceof CallSite)) throw new ClassCastException();
                // args[2] is the MethodType that invokeSite passed, and a call site whose target
                // type differs from it is rejected.
                if (!((CallSite) o).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return o;
            } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                // Passing the bootstrap result through identity on the class in args[2] casts it
                // to that type, and the call fails if the result does not fit.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned directly. Otherwise each later check overrides the
            // default IncompatibleClassChangeError, so the most specific matching error is chosen,
            // with the original cause attached.
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError le = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) le = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) le = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) le = new NoSuchFieldError(e.getMessage());
            le.initCause(e.getCause() == null ? e : e.getCause());
            return le;
        }

        /**
         * This is the same unchecked rethrow as rethrow, for use inside this nested class.
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T { throw (T) e; }
    }
}
