/*
 * Carries an array of longs as captcha packet type 12, written as an int count followed by each
 * value as eight bytes, and read back in the same order by read. Equality and hashing follow the
 * array contents. The label, description, summary prefix and read-error prefix are stored as
 * Base64 ciphertexts in ENCODED. They are decrypted on first use through per-slot MutableCallSites
 * that a bootstrap method links to a static (int, long) -> String decoder. Linked call sites and
 * linkage failures are kept in CallSiteCache, so each site is resolved at most once.
 */
package com.prisarel.antibot.captcha.cipher;

import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.ErrorMessageDecoder;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.StringDecoderD2;
import com.prisarel.antibot.StringDecoderB3;
import com.prisarel.antibot.StringDecoderA4;
import com.prisarel.antibot.StringDecoderI;
import com.prisarel.antibot.StringDecoderC4;
import com.prisarel.antibot.StringDecoderN;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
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
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class LongArrayPayload extends CaptchaPacket {

    private static final int TYPE_ID = 12;
    private static final int PACKAGE_SIZE = 8;
    // key passed to the string call sites
    private static final long STRING_KEY = Long.reverse(5733686681773436054L);
    /**
     * Plaintext cache indexed by slot, filled lazily by the decoder; a null entry means that slot
     * has not been decrypted yet.
     */
    private static final String[] DECODED = new String[4];
    /**
     * Base64 ciphertexts per slot, filled once by initStrings during class initialisation, before
     * any call site can read them.
     */
    private static final String[] ENCODED = new String[4];
    private static long keySeed;

    static {
        initStrings();
    }

    /**
     * Exposed directly and returned as-is by the getters, so a caller that changes an element
     * changes this packet's equals and hashCode results too.
     */
    public final long[] data;

    public LongArrayPayload(long[] data) {
        this.data = data;
    }

    /**
     * Reads a count and then that many longs. A negative count, or a stream that ends early,
     * returns an UnimplementedOperationException packet instead of throwing, and its message is
     * the decrypted slot 0 prefix followed by the IOException message.
     */
    public static CaptchaPacket read(DataInputStream in) {
        try {
            int length = in.readInt();
            if (length < 0) {
                throw new IOException("Negative array length: " + length);
            }
            // grow with the data actually received instead of trusting the declared length up front
            long[] values = new long[Math.min(length, 1024)];
            for (int index = 0; index < length; index++) {
                if (index == values.length) {
                    values = Arrays.copyOf(values, (int) Math.min((long) length, values.length * 2L));
                }
                values[index] = in.readLong();
            }
            return new LongArrayPayload(values);
        } catch (IOException e) {
            return new UnimplementedOperationException(decryptSite(0, STRING_KEY) + e.getMessage());
        }
    }

    /**
     * Consumes a payload without building an array, skipping count * 8 bytes, which matches the
     * eight bytes writeLong emits per element. Any IOException is dropped, leaving the stream
     * wherever the failure stopped it.
     */
    static void skipPayload(DataInputStream in) {
        try {
            in.skipBytes(in.readInt() * PACKAGE_SIZE);
        } catch (IOException ignored) {
        }
    }

    @Override
    public int getPacketId() {
        return TYPE_ID;
    }

    @Override
    public boolean isInRange(int version) {
        // True when the array holds at least version elements; for example a 3-element payload is
        // in range for versions 0 through 3.
        return data.length >= version;
    }

    @Override
    public long[] getData() {
        return this.data;
    }

    public long[] getLongArray() {
        return this.data;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof LongArrayPayload && Arrays.equals(((LongArrayPayload) o).data, data);
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        out.writeInt(this.data.length);
        for (int index = 0; index < this.data.length; index++) {
            out.writeLong(this.data[index]);
        }
    }

    public String getLabel() {
        // Slot 3 selects which ENCODED entry the linked decoder returns; getDescription uses 2,
        // summarize uses 1, and read's error prefix uses 0.
        return labelSite(3, STRING_KEY);
    }

    @Override
    public String getDescription() {
        return descriptionSite(2, STRING_KEY);
    }

    @Override
    public long[] withValues(long[] values) {
        return this.data;
    }

    @Override
    public String summarize() {
        // Appends the element count to the decrypted prefix, so a 5-element payload yields that
        // prefix followed by "5".
        return summarySite(1, STRING_KEY) + this.data.length;
    }

    private static void initStrings() {
        // Any failure here goes through rethrow unchanged, which makes the class initialisation
        // fail.
        try {
            keySeed = 7581385583027833267L;
            long key = keySeed ^ 0xec9b25a6c05facb0L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // The key is split into bytes from most significant to least: 0x0102030405060708L
            // becomes {1, 2, 3, 4, 5, 6, 7, 8}, because the shift by index * 8 moves byte index to
            // the top before >>> 56.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (int) (key << index * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With rounds at 1, only round 0 executes, and it fills all four ENCODED slots.
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        ENCODED[0] = StringDecoderI.decrypt("", (byte) 42, 67);
                        ENCODED[1] = StringDecoderC4.unscramble("", (byte) 42, 68);
                        ENCODED[2] = StringDecoderB3.unscramble("", (byte) 42, 68);
                        ENCODED[3] = StringDecoderN.decrypt("", (byte) 42, 67);
                        break;
                    case 1:
                        ENCODED[0] = StringDecoderA4.unmask("", (byte) 42, 70);
                        ENCODED[1] = ErrorMessageDecoder.decrypt("", (byte) 42, 67);
                        ENCODED[2] = StringDecoderD2.decode("", (byte) 42, 66);
                        ENCODED[3] = StringDecoderC4.decrypt("", (byte) 42, 67);
                        break;
                    case 2:
                        ENCODED[0] = StringDecoderF.decrypt("", (byte) 42, 67);
                        break;
                    case 4:
                        ENCODED[0] = StringDecoderE.decode("", (byte) 42, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // looked up by name from the bootstrap method
    private static String a(int slot, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Derives the DES key from the key argument through fixed XORs, so every call site must
        // pass STRING_KEY to get readable text.
        long mixedKey = key ^ 0x41L ^ 0xec9b25a6c05facb0L;
        // Decrypts a slot only the first time it is requested. DES/CBC with a zero IV over the
        // Base64-decoded ENCODED entry gives UTF-8 bytes, and the resulting String is cached in
        // DECODED for later calls.
        if (DECODED[slot] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ErrorMessageDecoder.decipher("", (byte) 25, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (mixedKey >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (int) (mixedKey << index * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            DECODED[slot] = new String(cipher.doFinal(Base64.getDecoder().decode(ENCODED[slot])), StandardCharsets.UTF_8);
        }
        return DECODED[slot];
    }

    /**
     * Builds the MutableCallSite that the call-site helpers invoke. It finds a static method of
     * this class using a name built from bytes and a descriptor from a decoder, then adapts it
     * with asType to the requested type. Lookup failures become a RuntimeException that includes
     * the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(LongArrayPayload.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderE.decipher("", (byte) 82, 69),
                            LongArrayPayload.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderN.unmask("", (byte) 82, 70) + name
                    + StringDecoderG.decipher("", (byte) 82, 69) + type.toString(), e);
        }
    }

    /**
     * Throws any Throwable, checked or not, without declaring it. The RuntimeException return type
     * only lets callers write throw rethrow(x), so the compiler treats the call as ending the
     * method.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cell 1 holds the bootstrap MethodHandle, looked up with the (Lookup, String, MethodType) ->
     * Object shape from bootstrapType. A reflective failure is converted by failure and cached, so
     * every later call rethrows the same LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(
                        1,
                        MethodHandles.lookup().findStatic(LongArrayPayload.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException failed) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(failed));
            } catch (LinkageError failed) {
                linked = CallSiteCache.keep(1, null, failed);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType intLongStringType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 0 holds this site. It is linked once with the (int, long) -> String type, which site
     * checks against the target type, so invokeExact's exact signature match holds. The same
     * pattern is repeated with cells 2, 3 and 4 below.
     */
    private static String decryptSite(int slot, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(
                        0,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", intLongStringType()),
                        null);
            } catch (LinkageError failed) {
                linked = CallSiteCache.keep(0, null, failed);
            }
        }
        try {
            // Errors raised by the decoder pass through pass unchanged, checked exceptions
            // included.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
        } catch (Throwable failed) {
            throw CallSiteCache.pass(failed);
        }
    }

    private static String labelSite(int slot, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(
                        2,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", intLongStringType()),
                        null);
            } catch (LinkageError failed) {
                linked = CallSiteCache.keep(2, null, failed);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
        } catch (Throwable failed) {
            throw CallSiteCache.pass(failed);
        }
    }

    private static String descriptionSite(int slot, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(
                        3,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", intLongStringType()),
                        null);
            } catch (LinkageError failed) {
                linked = CallSiteCache.keep(3, null, failed);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
        } catch (Throwable failed) {
            throw CallSiteCache.pass(failed);
        }
    }

    private static String summarySite(int slot, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(
                        4,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", intLongStringType()),
                        null);
            } catch (LinkageError failed) {
                linked = CallSiteCache.keep(4, null, failed);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
        } catch (Throwable failed) {
            throw CallSiteCache.pass(failed);
        }
    }

    /**
     * One immutable cell per linked item, holding either a value or the LinkageError that occurred
     * while producing it.
     */
    private static final class CallSiteCache {
        /**
         * Cells 0, 2, 3 and 4 hold the decrypt, label, description and summary call sites, and
         * cell 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int slot, Object value, LinkageError error) {
            // compareAndSet keeps whichever entry is stored first. If two threads link at the same
            // time, both return the winner's entry and the other result is discarded.
            cells.compareAndSet(slot, null, new CallSiteCache(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (error != null) {
                // Rethrows the cached failure, so a site that failed to link fails the same way on
                // every call.
                throw error;
            }
            return value;
        }

        /**
         * Requires a handle that takes at least two arguments with a Lookup first. It passes the
         * bootstrap result through an identity handle of the class in args[2], which checks its
         * type before returning it.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error failed) {
                throw failed;
            } catch (Throwable failed) {
                throw new BootstrapMethodError(failed);
            }
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite site = (CallSite) result;
                // args[2] is the requested MethodType, so a site whose target has any other type
                // is rejected before it is cached.
                if (!site.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error failed) {
                throw failed;
            } catch (Throwable failed) {
                throw new BootstrapMethodError(failed);
            }
        }

        /**
         * Maps a reflective exception onto the matching linkage error. A LinkageError cause is
         * returned directly. Otherwise IllegalAccessException becomes IllegalAccessError,
         * NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
         * NoSuchFieldError, and any other kind becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException failed) {
            if (failed.getCause() instanceof LinkageError) {
                return (LinkageError) failed.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(failed.getMessage());
            if (failed instanceof IllegalAccessException) {
                error = new IllegalAccessError(failed.getMessage());
            }
            if (failed instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(failed.getMessage());
            }
            if (failed instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(failed.getMessage());
            }
            // The new error's cause is the original cause when one exists, otherwise the
            // reflective exception itself.
            error.initCause(failed.getCause() == null ? failed : failed.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable failed) throws T {
            throw (T) failed;
        }
    }

}
