/*
 * Represents a tag holding an int array: it writes the array as a length followed by each element,
 * reads it back into a growing buffer, and compares and hashes by element contents. Its name,
 * prefix and suffix text and its read-error message come from an encoded string table, which the
 * static initializer fills before any call. Those strings are fetched through cached call sites:
 * each invokeSite method links its site once in CallSiteCache, and the linked target turns an
 * index and key into text that is decrypted and kept in decodedStrings6.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderJ;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecryptorH;
import com.prisarel.antibot.StringDecoderB2;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.StringDecoderB3;
import com.prisarel.antibot.StringDecoderI;
import com.prisarel.antibot.StringCipher2;
import com.prisarel.antibot.CaseTextDecoderC;
import com.prisarel.antibot.StringDecoderA4;
import com.prisarel.antibot.StringDecoderH2;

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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * An int-array tag that stores its array by reference, so outside changes to that array show up in
 * writes, equality and hashing.
 */
public class IntArrayTag extends Tag {

    /**
     * Shared with callers, not copied: the constructor keeps the given array, and the accessors
     * below return this same instance.
     */
    public final int[] values;
    
    /**
     * Lazily filled cache of decrypted strings, indexed the same way as encodedStrings8; a null
     * slot means that index has not been decrypted yet.
     */
    private static String[] decodedStrings6;
    private static String[] encodedStrings8;
    private static long cipherKey;
    private static int decodedTableSize;
    private static int encodedTableSize;
    private static int errorSiteId;
    private static long errorSiteKey;
    private static int writeStartIndex;
    private static int elementSize;
    private static int descriptionSite;
    private static long descriptionKey;
    private static int typeNameSite;
    private static long typeNameKeyA;
    private static long typeNameKeyB;
    private static int nameSite;
    private static long nameKeyA;
    private static long nameKeyB;
    private static int typeId;
    private static int readStartIndex;
    private static int trueFlagA;
    private static int falseFlagA;

    static {
        // Java masks int shift counts to their low five bits, so 188 acts as 28 and -188 as 4;
        // both sides shift zero, giving a start index of 0.
        readStartIndex = (0 & 0x3ff) >>> 188 | (0 & 0x3ff) << -188;
        // Integer.reverse mirrors the bit order, so 2^29 becomes 2^2 and both string tables get
        // four slots.
        decodedTableSize = Integer.reverse(536870912);
        encodedTableSize = Integer.reverse(536870912);
        errorSiteId = Integer.reverse(00000);
        errorSiteKey = Long.reverse(7473087780447868903L);
        writeStartIndex = Integer.reverse(00000);
        // Reversing 2^29 gives 4, the number of bytes per int, which skipPayload multiplies by the
        // element count.
        elementSize = Integer.reverse(536870912);
        // A shift count of 160 masks to 0, so both halves are 1 and the description site index is
        // 1.
        descriptionSite = 1 >>> 160 | 1 << -160;
        descriptionKey = Long.reverse(7473087780447868903L);
        // Reversing 2^30 gives 2, and reversing -805306368 (bits 31, 30 and 28) below gives bits
        // 0, 1 and 3, so getTypeId returns 11; nameSite likewise becomes 3.
        typeNameSite = Integer.reverse(1073741824);
        typeNameKeyA = Long.reverse(6896627028144445415L);
        typeNameKeyB = Long.reverse(4035225266123964416L);
        nameSite = Integer.reverse(-1073741824);
        nameKeyA = Long.reverse(6896627028144445415L);
        nameKeyB = Long.reverse(4035225266123964416L);
        typeId = Integer.reverse(-805306368);
        // The shift 147 masks to 19 and -147 to 13, so 2^19 >>> 19 is 1 while 2^19 << 13 reaches
        // 2^32 and overflows to 0, leaving trueFlagA at 1 and falseFlagA at 0.
        trueFlagA = 524288 >>> 147 | 524288 << -147;
        falseFlagA = Integer.reverse(00000);
        // The arrays must exist before initEncodedStrings runs, since it writes straight into
        // encodedStrings8.
        decodedStrings6 = new String[decodedTableSize];
        encodedStrings8 = new String[encodedTableSize];
        initEncodedStrings();
    }

    public IntArrayTag(int[] values) {
        this.values = values;
    }

    @Override
    public int getTypeId() {
        return typeId;
    }

    public String getName() {
        // The key passed on is the XOR of the two name keys; the string at index 3 is resolved
        // through the call site cached in slot 3.
        return invokeSite2(nameSite, nameKeyA ^ nameKeyB);
    }

    /**
     * Hands back the live array, as do the two accessors below; identityInts ignores its argument.
     */
    public int[] initStrings() {
        return values;
    }

    @Override
    public int[] createIntArray() {
        return values;
    }

    @Override
    public int[] identityInts(int[] vals) {
        return values;
    }

    @Override
    public void write(DataOutputStream stream) throws IOException {
        // Writes the count first and then each element, each as a four-byte big-endian int via
        // DataOutputStream, matching the order read expects.
        stream.writeInt(values.length);
        for (int i = writeStartIndex; i < values.length; i++) {
            stream.writeInt(values[i]);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equality depends only on element contents, so two tags wrapping different arrays with
        // equal elements are equal, consistent with hashCode.
        return this == o || (o instanceof IntArrayTag && Arrays.equals(((IntArrayTag) o).values, values));
    }

    @Override
    public String getPrefix() {
        return invokeSite0(typeNameSite, typeNameKeyA ^ typeNameKeyB);
    }

    @Override
    public String getSuffix() {
        // Appends the element count to the string at index 1, so a three-element tag gives that
        // text followed by "3".
        return invokeSite1(descriptionSite, descriptionKey) + values.length;
    }

    @Override
    public boolean isMuted(int d) {
        // With the flags set to 1 and 0, this is true exactly when the array has at least d
        // elements; for example length 5 and d 5 yields true, d 6 yields false.
        return values.length >= d ? (trueFlagA & 1) != 0 : (falseFlagA & 1) != 0;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    /**
     * Never throws for bad input: any IOException, including a negative length or the stream
     * ending early, turns into an EncryptedStringHolder carrying the message.
     */
    public static Tag read(DataInputStream stream) {
        try {
            int length = stream.readInt();
            if (length < 0) {
                throw new IOException("Negative array length: " + length);
            }
            // The initial buffer is capped at 1024 elements so a large declared length does not
            // allocate everything up front before data actually arrives.
            int[] values = new int[Math.min(length, 1024)];
            for (int i = readStartIndex; i < length; i++) {
                if (i >= values.length) {
                    // Grows by doubling but never past the declared length, with long math so
                    // doubling cannot overflow; for length 3000 the buffer goes 1024, then 2048 at
                    // i 1024, then 3000 at i 2048.
                    values = Arrays.copyOf(values, (int) Math.min(length, Math.max(i + 1L, values.length * 2L)));
                }
                values[i] = stream.readInt();
            }
            final int[] values1 = values;
            return new IntArrayTag(values1);
        } catch (IOException e) {
            return new EncryptedStringHolder(invokeSite3(errorSiteId, errorSiteKey) + e.getMessage());
        }
    }

    /**
     * Advances past an array payload without building a tag: the element count times four bytes;
     * read errors are swallowed, so the caller gets no signal of failure.
     */
    static void skipPayload(DataInputStream stream) {
        try {
            int length = stream.readInt();
            stream.skipBytes(length * elementSize);
        } catch (IOException e) {
        }
    }

    /**
     * Only case 0 runs because stringCount is 1, filling the four encoded slots; the cipher set up
     * here is initialised but the per-index decryption happens later in a.
     */
    private static void initEncodedStrings() {
        try {
            cipherKey = -1735549415520883206L;
            // Derives the eight key bytes from k3 most significant byte first: byte i is taken by
            // shifting left i*8 bits and then keeping the top byte.
            long k3 = cipherKey ^ 0x5c79b5711a44b7ffL;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {
            }, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[] {
            }, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (k3 >>> 56);
            for (int i4 = 1; i4 < 8; i4++) {
                keyBytes[i4] = (byte) ((k3 << i4 * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int stringCount = 1;
            for (int i3 = 0; i3 < stringCount; i3++) {
                switch(i3) {
                    case 0:
                        encodedStrings8[0] = CaseTextDecoderC.D("", (byte) 67, 68);
                        encodedStrings8[1] = StringDecoderI.C("", (byte) 67, 67);
                        encodedStrings8[2] = StringDecoderA4.B("", (byte) 67, 66);
                        encodedStrings8[3] = StringDecoderA4.A("", (byte) 67, 65);
                        break;
                    case 1:
                        encodedStrings8[0] = StringDecryptorH.A("", (byte) 67, 65);
                        encodedStrings8[1] = StringDecryptorH.A("", (byte) 67, 65);
                        encodedStrings8[2] = StringCipher2.C("", (byte) 67, 67);
                        encodedStrings8[3] = StringDecoderH2.E("", (byte) 67, 69);
                        break;
                    case 2:
                        encodedStrings8[0] = StringDecoderE.E("", (byte) 67, 69);
                        break;
                    case 4:
                        encodedStrings8[0] = StringDecoderH.D("", (byte) 67, 68);
                        break;
                }
            }
        } catch (Throwable t) {
            // Rethrows any failure unchanged, checked exceptions included, so a setup error
            // surfaces during class initialization.
            throw sneakyThrow(t);
        }
    }

    // Bootstrap that binds a call site to the static method "a" of this class.
    private static Object bootstrap(MethodHandles.Lookup caller, String taskDesc, MethodType methodType) {
        try {
            return new MutableCallSite(caller.findStatic(IntArrayTag.class, new String(new byte[] {
                97
            }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderH.E("", (byte) 33, 69), IntArrayTag.class.getClassLoader()))
            .asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderB3.F("", (byte) 33, 70) + taskDesc + StringDecoderB2.E("", (byte) 33, 69) + methodType.toString(), e);
        }
    }

    /**
     * Casting to the type parameter lets a checked Throwable escape without being declared; the
     * RuntimeException return type lets callers write throw sneakyThrow(t).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable x) throws T {
        throw (T) x;
    }

    // Decrypts and caches the string at the given index.
    private static String a(int i1, long keyRaw) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The stored key is mixed with 28 and a fixed constant before use, so callers must pass
        // the same raw key that matches the table entry.
        long key = (keyRaw ^ 28L) ^ 0x5c79b5711a44b7ffL;
        // A string is decrypted only on first use of its index, after which the cached copy is
        // returned.
        if (decodedStrings6[i1] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {
                }, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[] {
                }, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderJ.F("", (byte) 117, 70));
            }
            // Builds the DES key from the eight bytes of key, highest byte first, the same layout
            // initEncodedStrings uses.
            SecretKey ks = skf.generateSecret(new DESKeySpec(new byte[] {
                (byte) (key >>> 56),
                (byte) ((key << 8) >>> 56),
                (byte) ((key << 16) >>> 56),
                (byte) ((key << 24) >>> 56),
                (byte) ((key << 32) >>> 56),
                (byte) ((key << 40) >>> 56),
                (byte) ((key << 48) >>> 56),
                (byte) ((key << 56) >>> 56)
            }));
            cipher.init(Cipher.DECRYPT_MODE, ks, new IvParameterSpec(new byte[8]));
            // The encoded slot must hold Base64 text; the decoded bytes are decrypted and read as
            // UTF-8.
            decodedStrings6[i1] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings8[i1])), StandardCharsets.UTF_8);
        }
        return decodedStrings6[i1];
    }

    /**
     * Looks up the bootstrap method once and stores it in slot 1; a lookup failure is converted to
     * a LinkageError and stored, so every later call rethrows the same error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(IntArrayTag.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) cache.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType siteType() {
        return MethodType.methodType(String.class, new Class<?>[] {int.class, long.class});
    }

    /**
     * Links the call site in slot 0 on first use and then invokes its target with the index and
     * key; the other three invokeSite methods do the same with slots 2, 3 and 4.
     */
    private static String invokeSite0(int arg0, long arg1) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw without wrapping, checked exceptions included.
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String invokeSite1(int arg0, long arg1) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String invokeSite2(int arg0, long arg1) {
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String invokeSite3(int arg0, long arg1) {
        CallSiteCache cache = CallSiteCache.cells.get(4);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    // Holds, per slot, either the linked value or the linkage error that occurred.
    private static final class CallSiteCache {
        /**
         * Five slots: 0, 2, 3 and 4 hold the call sites for the four invokeSite methods and 1
         * holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int id, Object value, LinkageError error) {
            // Only the first entry stored for a slot is kept; a losing thread gets the winner's
            // entry back, so all callers share one result or one error.
            cells.compareAndSet(id, null, new CallSiteCache(value, error));
            return cells.get(id);
        }

        /**
         * Returns the linked value, or rethrows the stored linkage error on every call.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap with lookup, name and type, then requires a CallSite whose target
         * type equals the requested type in args[2]; any non-Error failure is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object res = bootstrap.invokeWithArguments(args);
                if (!(res instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) res).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return res;
            } catch (Error err) {
                throw err;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Rejects a bootstrap whose type does not take a Lookup first and at least two
                // parameters; the result is then passed through an identity handle of the
                // requested class.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective failure onto the matching LinkageError subtype, reusing the cause
         * directly when it is already a LinkageError and otherwise defaulting to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError linkage = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                linkage = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                linkage = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                linkage = new NoSuchFieldError(error.getMessage());
            }
            linkage.initCause(error.getCause() == null ? error : error.getCause());
            return linkage;
        }

        /**
         * Same unchecked rethrow trick as sneakyThrow, used by the invokeSite methods to pass
         * target failures through unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
