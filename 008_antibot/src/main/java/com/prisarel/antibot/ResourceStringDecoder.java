/*
 * Decrypts strings by index and reads a one-line resource whose name comes from one of those
 * strings. linkSite builds a MutableCallSite once, through a bootstrap handle that linkHandle
 * finds, and then calls the site's target with an index and a seed. The method a turns the seed
 * into a DES key, decrypts the Base64 entry of encodedStrings and caches the text in
 * decodedStrings. CallSiteLinkage keeps the bootstrap handle and the call site in two atomic
 * cells, so linking happens once, and a link failure is rethrown on every later call. The static
 * initializer must size both arrays before any string is asked for.
 */
package com.prisarel.antibot;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ResourceStringDecoder {

    private static int ResourceIndexFlag = (0 >>> 56 | 0 << -56) & ~0;
    private static long keyBits = Long.reverse(-291877186680292350L);
    /**
     * Each slot field is used as an index into a one-element list, so it must evaluate to 0; any
     * other value makes get throw IndexOutOfBoundsException instead of doing the null check.
     */
    private static int closeSlot = (0 >>> 191 | 0 << ~191 + 1) & ~0;
    private static int closeSlotB = (0 >>> 60 | 0 << ~60 + 1) & ~0;
    /**
     * Integer.reverse moves the single top bit of MIN_VALUE to bit 0, so stringCount is 1.
     */
    private static int stringCount = Integer.reverse(Integer.MIN_VALUE);
    private static int unusedSlot = Integer.reverse(0);
    private static int decryptSlot = 0 >>> 118 | 0 << ~118 + 1;
    private static int fallbackSlot = 0 >>> 153 | 0 << ~153 + 1;
    /**
     * 16384 >>> 14 is 1, and 16384 << -14 shifts by 18 (mod 32), which pushes bit 14 past bit 31
     * and leaves 0, so cacheSize is 1.
     */
    private static int cacheSize = (16384 >>> 14 | 16384 << ~14 + 1) & ~0;

    private static long seedKey;

    private static String[] encodedStrings;

    static {
        // a indexes both arrays directly, so they must exist before initStrings runs or any string
        // is decrypted.
        decodedStrings = new String[cacheSize];
        encodedStrings = new String[stringCount];
        initStrings();
    }

    // Reads the first line of a resource from the parent class loader and parses it.
    @Nullable
    public static ActionType loadResourceLine() {
        try {
            // The resource name is string ResourceIndexFlag decrypted with keyBits as the seed.
            // The lookup goes to the parent of this class's loader, so a resource seen only by
            // this class's own loader is not found.
            InputStream is = (ResourceStringDecoder.class.getClassLoader().getParent()).getResourceAsStream(linkSite(ResourceIndexFlag, keyBits));
            // The labeled block lets a missing resource break past the parse to the null return,
            // which still runs the close step.
            missing: {
                ActionType result;
                try {
                    if (is == null) {
                        break missing;
                    }
                    BufferedReader buf = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                    try {
                        // Only the first line is read; for an empty resource readLine gives null,
                        // and that null goes to parse unchanged.
                        result = ActionType.parse(buf.readLine());
                    } catch (Throwable e) {
                        // The reader is closed before the error is rethrown, and the outer handler
                        // then closes the stream, so the close order is reader first, then stream.
                        if (Collections.singletonList(buf).get(decryptSlot) != null) buf.close();
                        throw e;
                    }
                    if (Collections.singletonList(buf).get(closeSlotB) != null) buf.close();
                } catch (Throwable e) {
                    if (Collections.singletonList(is).get(closeSlot) != null) is.close();
                    throw e;
                }
                if (Collections.singletonList(is).get(unusedSlot) != null) is.close();
                return result;
            }
            if (Collections.singletonList(is).get(fallbackSlot) != null) is.close();
            return null;
        } catch (IOException e) {
            // IO failures, including those thrown by close, leave as an unchecked RuntimeException
            // that wraps the cause.
            throw new RuntimeException(e);
        }
    }

    // Decrypts and caches an encoded string; the bootstrap method looks this method up by name.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key depends only on the seed, which is XORed with two fixed constants before its
        // bytes are taken.
        final long sParam = seed ^ 0x39L ^ 0xb1c5cadcd97cdbbdL;
        // Decryption runs once per index; later calls return the cached text whatever seed they
        // pass.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFac;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFac = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                // The original exception is dropped; only a decoded message reaches the caller.
                throw new RuntimeException(ErrorStrings.decode("", (byte)32, 67));
            }
            // The key bytes are sParam in big-endian order: shifting left by 8*i and then right by
            // 56 isolates byte i, so 0x0102030405060708 gives key bytes 1 through 8.
            byte[] key = new byte[8];
            key[0] = (byte) (sParam >>> 56);
            for (int i = 1; i < 8; i++)
                key[i] = (byte) (sParam << i * 8 >>> 56);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFac.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64-decoded, decrypted and read as UTF-8; decryption errors
            // leave as the declared checked exceptions.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Bootstrap of the (Lookup, String, MethodType) shape: it finds a static method of this class
     * by a name built from bytes and a descriptor from CipherFailureFactory, adapts it to the
     * requested type and wraps it in a MutableCallSite; any failure becomes a RuntimeException
     * naming the requested name and type.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ResourceStringDecoder.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(CipherFailureFactory.decode("", (byte) 52, 68), ResourceStringDecoder.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(CountDecoder.decode("", (byte) 52, 69) + name + DescriptorDecoder.decode("", (byte) 52, 67) + type.toString(), e);
        }
    }

    /**
     * Cell 0 caches the call site, which is built on first use by running linkHandle's bootstrap
     * with this class's lookup and decryptType.
     */
    private static String linkSite(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                // A LinkageError is stored in place of a site, so every later call rethrows it
                // from get without retrying.
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs a target of exactly (int, long)String, which site checked when it
            // made the call site.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            // pass rethrows any Throwable, checked ones too, without wrapping it.
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 1 caches the handle of a static method of this class shaped like lookupType. Reflective
     * failures become the matching LinkageError through failure and are cached like the cell 0
     * case.
     */
    private static MethodHandle linkHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ResourceStringDecoder.class, "", lookupType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType lookupType() {
        return MethodType.methodType(Object.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decryptType() {
        return MethodType.methodType(String.class, new Class<?>[] {int.class, long.class});
    }

    /**
     * Holds either a linked value or the LinkageError from trying to link it, one instance per
     * cell.
     */
    private static final class CallSiteLinkage {

        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(2);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first result stored; a thread that loses the race reads the
            // winner's entry back, so every caller shares one link.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType. A site with a different target type is
                // rejected; Errors pass through and other Throwables are wrapped in
                // BootstrapMethodError.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Accepts only a bootstrap with at least two parameters whose first is a Lookup.
                // It runs the bootstrap and casts the result through an identity handle for the
                // Class in arguments[2].
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is. Otherwise the exception type picks
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
            // IncompatibleClassChangeError as the fallback, and the cause or the exception itself
            // is attached.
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The unchecked cast to T lets a checked Throwable leave a method that does not
            // declare it; the RuntimeException return type is never produced, so callers can write
            // throw pass(t).
            throw (T) thrown;
        }

    }

}
