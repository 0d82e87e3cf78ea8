/*
 * Serializes a challenge packet by writing a string name and then the raw payload bytes. When the
 * target part supports label mapping, a label equal to one stored string is replaced by a second
 * stored string. The stored strings are kept as Base64 ciphertext in a static array filled during
 * class initialization, then decrypted lazily with DES by method a and cached per index. Calls to
 * a go through method handles: linkDecryptA and linkDecryptB each fetch or build a call site in a
 * shared three-slot cell array and invoke its target with an index and a seed.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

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

public class ChallengePayload implements Packet {

    /**
     * Written as the packet name unless write remaps it.
     */
    private final String label;
    /**
     * Appended verbatim after the name.
     */
    private final byte[] payload;

    /**
     * The seed fields are bit-reversed in the static block before use, and write XORs them in
     * pairs to form the seed passed to the decoder.
     */
    private static long seedA = -7467106912534596401L;
    private static long seedB = -1008806316530991104L;
    /**
     * Integer.reverse(0) is still 0, so write looks up slot 0 as the label to match.
     */
    private static int indexA = 0;
    private static long seedC = -7467106912534596401L;
    private static long seedD = -1008806316530991104L;
    /**
     * Index of the replacement string that write uses when the label matches.
     */
    private static final int offset = 1;

    /**
     * Integer.reverse(1073741824) moves bit 30 to bit 1, giving 2, so each string array has two
     * slots.
     */
    private static int decodedCount;
    private static int encodedCount;
    /**
     * Decrypted plaintext cache, parallel to encodedStrings and filled on first lookup of each
     * index.
     */
    private static String[] decodedStrings;
    private static String[] encodedStrings;

    static {
        // Order matters: the reversals and array allocation must happen before initStrings writes
        // into encodedStrings.
        seedA = Long.reverse(seedA);
        seedB = Long.reverse(seedB);
        indexA = Integer.reverse(indexA);
        seedC = Long.reverse(seedC);
        seedD = Long.reverse(seedD);
        decodedCount = Integer.reverse(1073741824);
        encodedCount = Integer.reverse(1073741824);
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        initStrings();
    }

    /**
     * Uses cell slot 0. On first use it builds a call site of type (int,long)String through the
     * bootstrap handle. A LinkageError is stored in the cell so that every later call rethrows the
     * same error. invokeExact needs that exact type, which CallSiteCell.site has already checked.
     */
    private static String linkDecryptA(int index, long seed) {
        CallSiteCell linked = CallSiteCell.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            // Rethrows the target's throwable unchanged, checked or not.
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Same as linkDecryptA but with cell slot 2; slot 1 holds the bootstrap handle.
     */
    private static String linkDecryptB(int index, long seed) {
        CallSiteCell linked = CallSiteCell.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    // Binds call sites to the static decoder method "a".
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            ClassLoader loader = ChallengePayload.class.getClassLoader();
            MethodHandle target = caller.findStatic(ChallengePayload.class, new String(new byte[]{(byte) 97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorStrings.decode("", (byte) 27, 69), loader));
            // asType adapts the decoder to the type requested by the caller, and the call site is
            // built from that adapted handle.
            return new MutableCallSite(target.asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException that carries the
            // requested name and type.
            throw new RuntimeException(DescriptorStrings.decode("", (byte) 27, 69) + name + MessageStrings.decode("", (byte) 27, 70) + type.toString(), e);
        }
    }

    private static long desKeyBits;

    /**
     * Builds the DES key the same way as method a, with an all-zero IV, then fills the ciphertext
     * slots.
     */
    private static void initStrings() {
        try {
            desKeyBits = -923447609089983975L;
            long key = desKeyBits ^ 0xFF56DC31A36C2448L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < keyBytes.length; ++i) {
                // Takes the i-th byte from the top of the long, so the key is big-endian. For
                // example, 0x0102030405060708 gives bytes 1 through 8.
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int size = 1;
            for (int i = 0; i < size; ++i) {
                switch (i) {
                    case 0:
                        // Slots 0 and 1 are the indices write later reads through indexA and
                        // offset.
                        encodedStrings[0] = EntryStrings.decode("", (byte) 6, 65);

                        encodedStrings[1] = PairedStrings.decode("", (byte) 6, 68);
                        break;
                    case 1:
                        encodedStrings[0] = AlternateStrings.decode("", (byte) 6, 70);

                        encodedStrings[1] = SpareStrings.decode("", (byte) 6, 70);
                        break;
                    case 2:
                        encodedStrings[0] = MessageStrings.decodeEntry("", (byte) 6, 67);
                        break;
                    case 4:
                        encodedStrings[0] = SpareStrings.decodeEntry("", (byte) 6, 68);
                        break;
                }
            }
        } catch (Throwable thrown) {
            // An exception here escapes the static initializer, so the JVM reports an
            // ExceptionInInitializerError and the class is unusable.
            throw sneakyThrow(thrown);
        }
    }

    // Decrypts and caches the encoded string at the given index; found by name from bootstrap.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Folds the caller's seed with two constants into the 64-bit value that becomes the DES
        // key.
        long key = seed ^ 0x4FL ^ 0xFF56DC31A36C2448L;
        // The cache is keyed by index only, so after the first decryption the seed passed in later
        // calls has no effect.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failing to obtain the cipher or key factory is reported as an unchecked
                // exception.
                throw new RuntimeException(ErrorStrings.decode("", (byte) 114, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < keyBytes.length; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the ciphertext, decrypts it, and reads the plaintext as UTF-8. Bad
            // padding or block size throws the declared checked exceptions.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Both references are stored as given, so later changes to the payload array show up in what
     * write sends.
     */
    public ChallengePayload(String label, byte[] payload) {
        this.label = label;
        this.payload = payload;
    }

    @Override
    public void write(ByteBuf buffer, CaptchaPart part) {
        String name;
        if (part.supports(CaptchaPart.LABEL_MAPPING)) {
            // Compares against the decrypted slot 0 string; equals on a null label is simply
            // false. A match writes the slot 1 string instead.
            name = linkDecryptA(indexA, seedA ^ seedB).equals(label) ? linkDecryptB(offset, seedC ^ seedD) : label;
        } else {
            name = label;
        }
        VarIntWriter.writeString(buffer, name);
        // The bytes follow the name directly; this method adds no length prefix of its own.
        buffer.writeBytes(payload);
    }

    @Override
    public Section getDirection() {
        return Section.CHALLENGE;
    }

    /**
     * The unchecked cast to T lets checked throwables escape undeclared. The return type lets
     * callers write "throw sneakyThrow(...)" so the compiler sees the branch end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Matches the (Lookup, String, MethodType)Object shape of bootstrap.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Caches the bootstrap handle in slot 1. Reflective failures are converted to LinkageErrors so
     * the cell can store and rethrow them.
     */
    private static MethodHandle bootstrapHandle() {
        int callSiteIndex = 1;
        CallSiteCell shared = CallSiteCell.cells.get(callSiteIndex);
        if (shared == null) {
            try {
                MethodHandle original = MethodHandles.lookup().findStatic(ChallengePayload.class, "", bootstrapType());
                shared = CallSiteCell.keep(callSiteIndex, original, null);
            } catch (ReflectiveOperationException error) {
                shared = CallSiteCell.keep(callSiteIndex, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                shared = CallSiteCell.keep(callSiteIndex, null, error);
            }
        }
        return (MethodHandle) shared.get();

    }

    /**
     * Matches a's (int,long)String signature; site checks built call sites against this type.
     */
    private static MethodType decodeType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Immutable per-slot record of either a linked value or the error from linking it.
     */
    private static final class CallSiteCell {

        /**
         * Slots 0 and 2 hold call sites; slot 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray(3);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty slot, so in a race the first cell wins, even if
         * it holds an error. Every caller then uses that winning cell.
         */
        static CallSiteCell keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCell(value, error));
            return cells.get(index);
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }

                CallSite site = (CallSite) result;
                // args[2] is the requested MethodType; a site whose target type differs is
                // rejected.
                if (!site.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }

                return result;
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The handle must take at least two parameters and start with a Lookup; otherwise
                // it fails at once.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    // args[2] is treated as a Class, and invoking the identity handle casts the
                    // bootstrap result to that class.
                    return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
                }
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * If the cause is already a LinkageError, it is returned directly. Otherwise the matching
         * error is chosen; for example, NoSuchMethodException becomes NoSuchMethodError with the
         * same message. Other kinds fall back to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            } else {
                LinkageError err = new IncompatibleClassChangeError(ex.getMessage());
                if (ex instanceof IllegalAccessException) {
                    err = new IllegalAccessError(ex.getMessage());
                }

                if (ex instanceof NoSuchMethodException) {
                    err = new NoSuchMethodError(ex.getMessage());
                }

                if (ex instanceof NoSuchFieldException) {
                    err = new NoSuchFieldError(ex.getMessage());
                }

                // Keeps the deeper cause when there is one, else the exception itself.
                err.initCause(ex.getCause() == null ? ex : ex.getCause());
                return err;
            }
        }

        /**
         * Same unchecked rethrow trick as sneakyThrow, used by the link helpers.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }

        /**
         * Throws the stored error on every call, so a failed link fails each later use in the same
         * way.
         */
        Object get() {
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }
    }
}
