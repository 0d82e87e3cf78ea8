/*
 * Decrypts Base64-encoded DES/CBC/PKCS5Padding strings on request and caches the plaintext per
 * index. The decrypting method is reached through a method handle, not a direct call. The static
 * initializer sizes the arrays, fills the encoded table through initEncodedStrings, then calls
 * site() to decrypt entry siteIndex into decodedLabel. site() builds a MutableCallSite once by
 * invoking the bootstrap c() through handle(). BootstrapLinkage keeps each linked object, or the
 * linkage error, in a shared atomic array so later calls reuse it. decodedCache and encodedStrings
 * must exist before site() runs, which the static block's order ensures.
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
import java.security.Key;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class StringDecryptor4 {

/**
 * Base64 ciphertexts, indexed the same way as decodedCache; filled by initEncodedStrings.
 */
private static String[] encodedStrings;
public static final long startMillis;
public static final int roundCount;
private static int siteIndex;
private static int encodedCount;
/**
 * Integer.reverse moves the single set bit of 0x80000000 to bit 0, giving 1. Field initializers
 * run in textual order before the static block, so this size is ready when decodedCache is
 * allocated.
 */
private static int cacheSize = Integer.reverse(-2147483648);
public static final int blockSize;
private static int roundBase;
/**
 * Plaintext per index; an entry stays null until a() first decrypts it.
 */
private static String[] decodedCache;
private static int blockSizeBase;
private static long keyLow;
public static final String decodedLabel;
private static long desKey;
private static long keyHigh;


    // Bootstrap for the call site in site(); looked up by its name "c"
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType callSiteType) {
        try {
            Class<?> clazz = StringDecryptor4.class;
            // Finds the static method named by the one-byte string "a", using a descriptor decoded
            // at runtime. asType then adapts the handle to the requested call-site type, and fails
            // if the two types cannot be converted.
            MethodHandle decryptorHandle = lookup.findStatic(clazz, new String(new byte[]{'a'},
                StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("\u0531\u0553\u0555\u0535\u0559\u0578\u0570\u0586\u0572\u0541\u057f\u0575\u0583\u057d\u0546\u056b\u058d\u058c\u0584\u058a\u0584\u0559",
                (byte) 77, 70), clazz.getClassLoader()));
            return new MutableCallSite(decryptorHandle.asType(callSiteType));
        } catch (Exception exception) {
            // Wraps any lookup or adaptation failure, appending the requested name and type to the
            // message.
            throw new RuntimeException(BootstrapErrorDecoder.decode("\u056c\u0579\u0578\u053b\u057b\u0577\u0572\u057b\u0586\u0575\u0542\u0575\u0583\u058a\u0580\u057a\u0588\u058e\u054a\u08e5\u08d0\u08b2\u08e4\u08c3\u08bc\u08eb\u08e4\u08b7\u08e2\u0560", (byte) 77,
                70) + name + SeparatorDecoder.decode("\u0153", (byte) 77, 65) + callSiteType.toString(), exception);
        }
    }

    // Looked up by its name "a" from c()
    private static String a(int index, long key)
        throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
        BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two constants; the 64-bit result supplies the eight DES
        // key bytes below.
        key ^= 0x4FL;
        key ^= 0x9e124dd366359f79L;
        // Decryption runs only on the first request for an index, and later calls return the
        // cached string. The index must be below cacheSize (1), or the array access throws.
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;

            try {
                cipher = Cipher.getInstance(
                    new String(
                        new byte[]{'D', 'E', 'S', '/', 'C', 'B', 'C', '/', 'P', 'K',
                            'C', 'S', '5', 'P', 'a', 'd', 'd', 'i',
                            'n', 'g'},
                        StandardCharsets.UTF_8));
                secretKeyFactory =
                    SecretKeyFactory.getInstance(
                        new String(new byte[]{'D', 'E', 'S'}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(
                    CipherErrorDecoder.decode("\u04e4\u04f1\u04f0\u04b3\u04f3\u04ef\u04ea\u04f3\u04fe\u04ed\u04ba\u04ed\u04fb\u0502\u04f8\u04f2\u0500\u0506\u04c2\u085d\u0848\u082a\u085c\u083b\u0834\u0863\u085c\u082f\u085a", (byte) 68, 68));
            }

            // Splits the long big-endian: shifting left by 8*i and then right by 56 isolates byte
            // i. For example, 0x0102030405060708L gives bytes 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((key << (i * 8)) >>> 56);
            }

            Key secretKey = secretKeyFactory.generateSecret(
                new DESKeySpec(keyBytes));
            // Uses CBC with an eight-byte IV of zeros, so decryption only succeeds if the data was
            // encrypted with that same IV and key.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));

            // Base64 text is decoded to ciphertext, decrypted, and read as UTF-8. A wrong key or
            // corrupted data surfaces as BadPaddingException from doFinal.
            decodedCache[index] =
                new String(
                    cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }

        return decodedCache[index];
    }

    static {
        // Int shift counts use only their low five bits. 66 becomes 2, so 8>>>2 is 2, and -66
        // becomes 30, so 8<<30 overflows to 0; the result is 2.
        blockSizeBase = (8 >>> 66 | 8 << -66) & ~0;
        // Zero shifted either way stays zero, so index 0 is decrypted below.
        siteIndex = 0 >>> 201 | 0 << ~201 + 1;
        // 111 masks to 15 and -111 to 17. 32768>>>15 is 1 and 32768<<17 overflows to 0, so one
        // encoded slot is allocated.
        encodedCount = (32768 >>> 111 | 32768 << -111) & ~0;
        // 32 and -32 both mask to 0, so both shifts leave 6 and the OR is 6.
        roundBase = 6 >>> 32 | 6 << ~32 + 1;
        // Each half is bit-reversed here, and the two are XORed together only when passed to
        // site().
        keyHigh = Long.reverse(-6887914479024595079L);
        keyLow = Long.reverse(-1008806316530991104L);
        decodedCache = new String[cacheSize];
        encodedStrings = new String[encodedCount];
        initEncodedStrings();
        blockSize = blockSizeBase;
        roundCount = roundBase;
        // Must follow initEncodedStrings, because a() reads encodedStrings[siteIndex].
        decodedLabel = site(siteIndex, keyLow ^ keyHigh);
        startMillis = System.currentTimeMillis();
    }
    private static void initEncodedStrings() {
        try {
            desKey = -6991805065125390843L;
            // Applies the same XOR constant that a() uses before splitting the key into bytes.
            long key = desKey;
            key ^= 0x9e124dd366359f79L;
            Cipher cipher = Cipher.getInstance(
                new String(
                    new byte[]{'D', 'E', 'S', '/', 'C', 'B', 'C', '/', 'P',
                        'K', 'C', 'S', '5', 'P', 'a', 'd', 'd',
                        'i', 'n', 'g' },
                    StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory =
                SecretKeyFactory.getInstance(
                    new String(
                        new byte[]{'D', 'E', 'S' }, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);

            int i = 1;
            while (i < 8) {
                keyBytes[i] = (byte) ((key << 8 * i) >>> 56);
                i++;
            }
            cipher.init(
                Cipher.DECRYPT_MODE,
                secretKeyFactory.generateSecret(
                    new DESKeySpec(keyBytes)),
                new IvParameterSpec(new byte[8]));
            // queue is 1, so the loop body runs once, with queueIndex 0, and stores the case 0
            // value.
            int queue = 1;
            int queueIndex = 0;


            while (queueIndex < queue) {
                switch (queueIndex) {
                    case 0:
                        encodedStrings[0] =
                            DecoderSix.decode("\u0410\u041f\u0400\u03ff\u0400\u0443\u0414\u0418\u043b\u0403\u043c\u040f", (byte)6, 67);
                        break;
                    case 1:
                        encodedStrings[0] =
                            ErrorMessageDecoder.decode(
                                "\u0506\u053d\u050d\u04f4\u04fc\u04fa\u04fb\u0538\u050e\u053a\u0514\u0521\u0504\u0508\u0527\u0504\u0544\u052d\u0538\u0521\u0505\u0518\u0515\u0516",
                                (byte)6, 69);
                        break;
                    case 2:
                        encodedStrings[0] =
                            MessageDecoder1.decode("\u0421\u041d\u0402\u0439\u0401\u03fb\u0413\u0436\u0424\u0447\u0442\u040a\u0422\u042a\u0439\u0438\u041d\u0424\u0443\u044c\u0414\u041d\u041a\u041b", (byte)6, 68);
                        break;
                    default:
                        break;
                    case 4:
                        encodedStrings[0] = DecoderOne.decode("\u0514\u050e\u0527\u052f\u053a\u0535\u0511\u0516\u0523\u04fd\u0514\u0500\u053b\u0515\u053b\u0523\u0507\u0534\u04ff\u0545\u0519\u0528\u0515\u0516",
                            (byte)6, 70);
                        break;
                }
                queueIndex += 1;

            }
            return;

        } catch (Throwable thrown) {
            // Passes any throwable on unchanged, including checked ones, without wrapping it.
            throw rethrow(thrown);
        }
    }

    // Helper method to rethrow exceptions
    private static <T extends Throwable> RuntimeException rethrow(Throwable ignored) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown while the
        // compiler treats it as unchecked. The method never returns normally.
        throw (T)ignored;
    }

    private static String site(int index, long key) {

        // Cell 0 holds the linked call site or the error from linking it, so linking is attempted
        // at most once per successful store.
        BootstrapLinkage linked = BootstrapLinkage.cells.get(0);
        if (linked == null) {
            try {
                // Invokes the bootstrap with a lookup, a name and the (int, long)String type.
                // BootstrapLinkage.site checks that the result is a CallSite of exactly that type.
                linked = BootstrapLinkage.keep(0,
                        BootstrapLinkage.site(handle(), MethodHandles.lookup(), "\u3e80", decryptType()),
                        null);
            } catch (LinkageError error) {
                // Storing the error makes every later call rethrow it instead of retrying the
                // link.
                linked = BootstrapLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types to match exactly; the int and long arguments and
            // the String cast together form (int, long)String.
            return (String) ((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            // Rethrows whatever the target threw without wrapping it.
            throw BootstrapLinkage.pass(t);
        }
    }

    private static MethodHandle handle() {

        // Cell 1 caches the handle to c, so the reflective lookup happens only once.
        BootstrapLinkage linked = BootstrapLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = BootstrapLinkage.keep(1,
                        MethodHandles.lookup().findStatic(StringDecryptor4.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Converts the checked reflective exception into the matching LinkageError, so it
                // can be stored and thrown like the other case.
                linked = BootstrapLinkage.keep(1, null, BootstrapLinkage.failure(error));
            } catch (LinkageError error) {
                linked = BootstrapLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the parameter list of c: Lookup, String, MethodType, returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?> parameters[] = {
                MethodHandles.Lookup.class, String.class, MethodType.class
        };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The type of a(): int index and long key, returning String.
     */
    private static MethodType decryptType()
    {
        Class<?> parameters[] = {
                Integer.TYPE, Long.TYPE
        };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * A write-once holder for either a value or a LinkageError, stored in a shared slot.
     */
    private static final class BootstrapLinkage
    {
        static final AtomicReferenceArray<BootstrapLinkage> cells = new AtomicReferenceArray<BootstrapLinkage>( 2 );
        final Object value;
        final LinkageError error;
        BootstrapLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static BootstrapLinkage keep(final int n, final Object value, final LinkageError error) {
            // Only the first store into a null slot succeeds. Reading the slot back gives racing
            // threads the same winning holder.
            BootstrapLinkage.cells.compareAndSet(n, null, new BootstrapLinkage(value, error));
            return BootstrapLinkage.cells.get(n);
        }
        Object get() {
            if (this.error != null) {
                // The stored error is thrown again on every access.
                throw this.error;
            }
            return this.value;
        }
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object result = methodHandle.invokeWithArguments(array);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // array[2] is the call-site type passed by the caller; the target must match it
                // exactly.
                if (!((CallSite)result).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (Error error) {
                // Errors pass through unchanged, and any other throwable is wrapped in
                // BootstrapMethodError.
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                // Rejects handles that cannot take a Lookup as their first of at least two
                // arguments.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The bootstrap result is passed through an identity handle of type array[2],
                // which casts it to that type.
                return MethodHandles.identity((Class<?>)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static LinkageError failure(final ReflectiveOperationException ex) {
            // A LinkageError already present as the cause is returned as is.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            // IncompatibleClassChangeError is the default; the checks below replace it for the
            // three specific reflective exception types.
            LinkageError copy = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                copy = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                copy = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                copy = new NoSuchFieldError(ex.getMessage());
            }
            // Keeps the underlying cause when there is one, and otherwise links the reflective
            // exception itself.
            copy.initCause((ex.getCause() != null) ? ex.getCause() : ex);
            return copy;
        }
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            // Uses the same erasure-based cast as rethrow, so callers write throw pass(t) to
            // satisfy the compiler.
            throw (T)t;
        }
    }

}
