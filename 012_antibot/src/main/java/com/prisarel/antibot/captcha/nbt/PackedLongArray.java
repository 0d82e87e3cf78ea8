/*
 * Holds an array of 64-bit values as a tag with type id 12, written as an int count followed by
 * each value as a big-endian long. readFrom reads the same layout back, and on an IOException it
 * returns an EncodedStrings tag holding a text plus the exception message instead of throwing. The
 * name, label and suffix texts come from a table filled by the static initializer. Each is
 * decrypted on first use through a method-handle call site that is linked lazily and cached in a
 * Linkage cell. Equality and hashing compare array contents.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.StringDecoder2;
import com.prisarel.antibot.DescriptorDecryptor;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringDecoderB2;
import com.prisarel.antibot.CipherErrorDecoder;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.StringDecryptorF;
import com.prisarel.antibot.StringDecoder06;
import com.prisarel.antibot.StringDecoder11;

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

public class PackedLongArray extends NbtTag {

    /**
     * Every lookup passes HEAD ^ TAIL as its key, so a pair matters only through its XOR. All four
     * pairs here are built from the same two reversed inputs.
     */
    private static final long DES_KEY_SEED = -4454168257046505459L, ERROR_KEY_HEAD = Long.reverse(-5757791497819130813L), ERROR_KEY_TAIL = Long.reverse(-3602879701896396800L), SUFFIX_KEY_HEAD = Long.reverse(-5757791497819130813L), SUFFIX_KEY_TAIL = Long.reverse(-3602879701896396800L), TEXT_KEY_HEAD = Long.reverse(-5757791497819130813L), TEXT_KEY_TAIL = Long.reverse(-3602879701896396800L), LABEL_KEY_HEAD = Long.reverse(-5757791497819130813L), LABEL_KEY_TAIL = Long.reverse(-3602879701896396800L);

    /**
     * A site id picks the slot in both string tables, so it must stay below the two counts of 4.
     * TYPE_ID is what getId reports.
     */
    private static final int ERROR_SITE_ID = 0, SUFFIX_SITE_ID = 1, TEXT_SITE_ID = 2, LABEL_SITE_ID = 3, DECRYPTED_COUNT = 4, ENCRYPTED_COUNT = 4, TYPE_ID = 12;

    /**
     * ENCRYPTED_STRINGS holds Base64 text set by initStrings. DECRYPTED_STRINGS caches the plain
     * result for each index and stays null until that index is first decrypted.
     */
    private static final String[] ENCRYPTED_STRINGS, DECRYPTED_STRINGS;

    public final long[] values;

    static {
        // Both tables must exist before initStrings writes into ENCRYPTED_STRINGS; otherwise that
        // call would fail with a NullPointerException inside class initialization.
        DECRYPTED_STRINGS = new String[DECRYPTED_COUNT];
        ENCRYPTED_STRINGS = new String[ENCRYPTED_COUNT];
        PackedLongArray.initStrings();
    }

    /**
     * The caller's array is stored as given, so later changes to it through the public field or
     * the getters also change equals and hashCode results.
     */
    public PackedLongArray(long[] values) {
        this.values = values;
    }

    public long[] getValues() {
        return this.values;
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        // The count goes first so that readFrom knows how many longs follow; for example, {1, 2}
        // is written as 4 bytes holding 2 and then 16 bytes of values, 20 bytes in all.
        out.writeInt(this.values.length);

        for (long value : this.values) {
            out.writeLong(value);
        }
    }

    public static NbtTag readFrom(DataInputStream in) {
        try {
            int size = in.readInt();
            // A negative count goes to the catch below, so the caller gets the error tag rather
            // than an exception.
            if (size < 0) {
                throw new IOException("Negative array size: " + size);
            }
            // The buffer starts at no more than 4096 slots and grows only as values actually
            // arrive. For a size of 10000 it starts at 4096, doubles to 8192 when i reaches 4096,
            // and grows to min(10000, 16384) = 10000 when i reaches 8192. A size of 0 gives an
            // empty array, and the loop does not run.
            long[] data = new long[Math.min(size, 4096)];

            for(int i = 0; i < size; ++i) {
                if (i == data.length) {
                    // Doing the doubling in long arithmetic keeps data.length * 2 from overflowing
                    // int before it is clamped to size.
                    data = Arrays.copyOf(data, (int) Math.min((long) size, (long) data.length * 2));
                }
                data[i] = in.readLong();
            }

            return new PackedLongArray(data);
        } catch (IOException e) {
            // Callers get a tag of a different type on failure, so they must check the returned
            // tag rather than assume a PackedLongArray. The decrypted text from slot 0 is placed
            // before the exception message.
            return new EncodedStrings(PackedLongArray.decryptErrorText(ERROR_SITE_ID, ERROR_KEY_HEAD ^ ERROR_KEY_TAIL) + e.getMessage());
        }
    }

    /**
     * Reads the count and moves past count * 8 bytes of values without storing them. An
     * IOException is swallowed, so the caller gets no sign that the skip failed.
     */
    static void skip(DataInputStream dis) {
        try {
            int length = dis.readInt();
            dis.skipBytes(length * 8);
        } catch (IOException ignored) {
        }
    }

    @Override
    public int hashCode() {
        // Uses the same content-based view as equals, so equal arrays always hash alike.
        return Arrays.hashCode(this.values);
    }

    @Override
    public int getId() {
        return PackedLongArray.TYPE_ID;
    }

    @Override
    public String getName() {
        // The name is the decrypted text in slot 2, which is fetched through call-site cell 2.
        return PackedLongArray.decryptNameText(TEXT_SITE_ID, TEXT_KEY_HEAD ^ TEXT_KEY_TAIL);
    }

    @Override
    public boolean hasMinimumSize(int size) {
        // Compares the element count against size; with 3 values, a size of 3 gives true and a
        // size of 4 gives false.
        return this.values.length >= size;
    }

    public String getLabel() {
        // The label is the decrypted text in slot 3, which is fetched through call-site cell 3.
        return PackedLongArray.decryptLabelText(LABEL_SITE_ID, LABEL_KEY_HEAD ^ LABEL_KEY_TAIL);
    }

    @Override
    public boolean equals(Object object) {
        // Other PackedLongArray instances (subclasses included) are equal only when their arrays
        // have the same length and the same elements in order.
        return this == object || object instanceof PackedLongArray && Arrays.equals(((PackedLongArray) object).values, this.values);
    }

    @Override
    public String getSuffix() {
        // The decrypted text in slot 1 is followed by the element count; for 5 values the result
        // is that text plus "5".
        return PackedLongArray.decryptSuffixText(SUFFIX_SITE_ID, SUFFIX_KEY_HEAD ^ SUFFIX_KEY_TAIL) + this.values.length;
    }

    @Override
    public long[] identityLongArray(long[] input) {
        return this.values;
    }

    @Override
    public long[] getLongArray() {
        return this.values;
    }

    private static void initStrings() {
        try {
            // The key is packed into 8 bytes, most significant byte first, and a DES key spec is
            // built from them with an all-zero IV.
            long key = DES_KEY_SEED ^ 0xf5a75e60fb8e47ecL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] buf = new byte[8];
            buf[0] = (byte) (key >>> 56);

            for(int i = 1; i < 8; ++i) {
                // Shifting left by i * 8 and then right, unsigned, by 56 isolates byte i counting
                // from the top; for i = 1, bits 55 to 48 end up in the low byte.
                buf[i] = (byte) (key << i * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(buf)), new IvParameterSpec(new byte[8]));

            // Only the first round runs; the other cases are never reached.
            int rounds = 1;
            for (int i = 0; i < rounds; ++i) {
                switch (i) {
                    case 0:
                        // Case 0 fills all four slots that the site ids 0 to 3 later read.
                        PackedLongArray.ENCRYPTED_STRINGS[0] = StringDecoderA.decode("", (byte) 95, 69);
                        PackedLongArray.ENCRYPTED_STRINGS[1] = StringDecoder2.decode("", (byte) 95, 70);
                        PackedLongArray.ENCRYPTED_STRINGS[2] = CipherErrorDecoder.decode("", (byte) 95, 65);
                        PackedLongArray.ENCRYPTED_STRINGS[3] = StringDecoder11.decode("", (byte) 95, 66);
                        break;
                    case 1:
                        PackedLongArray.ENCRYPTED_STRINGS[0] = StringDecoderB2.decode("", (byte) 95, 69);
                        PackedLongArray.ENCRYPTED_STRINGS[1] = DescriptorDecoder.decode("", (byte) 95, 68);
                        PackedLongArray.ENCRYPTED_STRINGS[2] = StringDecoderA.unscramble("", (byte) 95, 66);
                        PackedLongArray.ENCRYPTED_STRINGS[3] = DescriptorDecoder.decode("", (byte) 95, 68);
                        break;
                    case 2:
                        PackedLongArray.ENCRYPTED_STRINGS[0] = StringDecoderG.decode("", (byte) 95, 67);
                        break;
                    case 4:
                        PackedLongArray.ENCRYPTED_STRINGS[0] = StringDecoderH.decode("", (byte) 95, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure is rethrown as it is, without wrapping. Because this runs in the static
            // initializer, the JVM wraps a non-Error in ExceptionInInitializerError, and the class
            // becomes unusable.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Finds a static method of this class by a name given as bytes and a descriptor from
     * StringDecoderB2. It adapts that method to the requested type and wraps it in a
     * MutableCallSite. Linkage.site then checks that the target type matches the type requested.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(PackedLongArray.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderB2.decode("", (byte) 119, 69),
                            PackedLongArray.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // A lookup failure is wrapped with the requested name and type in its message, and the
            // original exception is kept as the cause.
            throw new RuntimeException(StringDecryptorF.decode("", (byte) 119, 69) + name
                    + DescriptorDecryptor.decode("", (byte) 119, 66) + type.toString(), e);
        }
    }

    // Looked up by name from bootstrap, which links the call sites to it.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Because of the compound assignment, the DES key is the passed key XOR (115 ^ the
        // constant), and the passed key is itself HEAD ^ TAIL.
        key ^= 115 ^ 0xf5a75e60fb8e47ecL;

        // Decryption runs only while a slot is still null; later calls for that index return the
        // cached string without any cipher work.
        if (DECRYPTED_STRINGS[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;

            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure here is reported without its cause, so only this message reaches the
                // caller.
                throw new RuntimeException(StringDecoder06.decode("", (byte) 62, 68));
            }

            byte[] buf = new byte[8];
            buf[0] = (byte) (key >>> 56);

            for(int i = 1; i < 8; ++i) {
                buf[i] = (byte) (key << i * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(buf)), new IvParameterSpec(new byte[8]));

            // The stored text is Base64-decoded, decrypted, and read as UTF-8 before it is cached.
            DECRYPTED_STRINGS[index] = new String(cipher.doFinal(Base64.getDecoder().decode(ENCRYPTED_STRINGS[index])), StandardCharsets.UTF_8);
        }

        return DECRYPTED_STRINGS[index];
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so a checked throwable passes through without being declared or
        // wrapped.
        throw (T) thrown;
    }

    // Links call site 0 once and invokes its target.
    private static String decryptErrorText(int index, long key) {
        // Uses cell 0. The cell numbers differ from the site ids: the suffix has site id 1 but
        // uses cell 4, and cell 1 holds the bootstrap handle.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap receives this lookup, an empty name and decryptType. Linkage.site
                // rejects any site whose target type differs from decryptType, which keeps the
                // invokeExact below valid.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                // The error is cached, so every later call throws that same error from get()
                // instead of trying to link again.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact static signature (int, long) returning String; changing
            // the cast or the argument types would throw WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Rethrows as it is; decryption exceptions from the target reach the caller unchecked.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // Resolves the bootstrap by an empty name and bootstrapType. The cache holds
                // either the handle or the linkage error, and the first one stored wins.
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(PackedLongArray.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflection failures are turned into the matching LinkageError so that they can
                // be cached and rethrown like the others.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        // Matches the (Lookup, String, MethodType) shape used to invoke a bootstrap.
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        // The (int, long) to String type that every decrypting call site must have.
        return MethodType.methodType(String.class, parameters);
    }

    // Links call site 2 once and invokes its target.
    private static String decryptNameText(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Links call site 3 once and invokes its target.
    private static String decryptLabelText(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Links call site 4 once and invokes its target.
    private static String decryptSuffixText(int index, long key) {
        // Same pattern as the other decrypting methods, here through cell 4.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Caches, per cell, either the linked value or the error raised while linking it.
    private static final class Linkage {
        /**
         * The cells are 0 for the error text, 1 for the bootstrap handle, 2 for the name, 3 for
         * the label and 4 for the suffix.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // The swap happens only from null, so the first writer wins. Re-reading the cell means
            // every racing thread uses the one stored Linkage, even if its own value was dropped.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // An error is checked before the value, so a cell that failed to link always throws.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // The ClassCastException and WrongMethodTypeException thrown in this try are not
                // Errors, so the catch below wraps them in BootstrapMethodError.
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType, so the site's target must match it
                // exactly.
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
                // The bootstrap is accepted only if it takes at least two parameters and its first
                // is a Lookup.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The result goes through an identity handle of the type named by arguments[2],
                // which converts it to that type or fails.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned as it is. Otherwise
            // IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to the
            // matching Error, and anything else becomes IncompatibleClassChangeError.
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
            // The new error's cause is the original's cause when there is one, and the original
            // exception otherwise.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Erased cast, as in sneakyThrow, so checked throwables from invokeExact pass through
            // unwrapped.
            throw (T) thrown;
        }
    }
}
