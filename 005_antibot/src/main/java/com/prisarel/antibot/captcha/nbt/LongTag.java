/*
 * LongTag wraps one 64-bit value as an NBT tag: write sends it as eight big-endian bytes, and
 * readLongTag reads it back, turning a read failure into an ErrorPacket instead of throwing. Its
 * display strings come from four small site methods that link a MutableCallSite through a
 * bootstrap method the first time they are called, then invoke its target with an index and a key.
 * That target decrypts one Base64 entry of encryptedStrings with DES and caches the plain string
 * by index. The static initializer fills the encrypted table before any site can run, and
 * Linkage.cells stores each link result once so that later calls reuse it.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderK;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderC3;
import com.prisarel.antibot.StringDecoder03;
import com.prisarel.antibot.StringDecoder12;
import com.prisarel.antibot.ErrorStrings;
import com.prisarel.antibot.StringDecoder11;
import com.prisarel.antibot.ConfigStrings;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.StringDecoder4;
import com.prisarel.antibot.StringDecoder04;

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
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class LongTag extends NbtTag {

    /**
     * Immutable payload; equals and hashCode depend only on this field.
     */
    public final long value;

    public LongTag(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    @Override
    public int typeId() {
        // 4 is the NBT type id for a long tag.
        return 4;
    }

    @Override
    public String getTypeName() {
        // The second argument is a key computed at run time from two constants; index 3 selects
        // the entry in the string table.
        return siteTypeName(3, Long.reverse(6578077134879219510L) ^ Long.reverse(7493989779944505344L));
    }

    @Override
    public long getLongValue() {
        return getValue();
    }

    @Override
    public boolean boolValue(boolean def) {
        // def is ignored because a long always has a value: -1 gives true and 0 gives false.
        return getValue() != 0L;
    }

    @Override
    public boolean hasValue() {
        return getValue() != 0L;
    }

    @Override
    public long toLong(long def) {
        // def is ignored for the same reason as in boolValue.
        return getValue();
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        // writeLong emits exactly eight bytes, high byte first, which is the layout readLongTag
        // expects.
        out.writeLong(getValue());
    }

    public static NbtTag readLongTag(DataInputStream in) {
        try {
            // readLong needs eight bytes, and shorter input throws EOFException, an IOException,
            // which the catch below handles.
            return new LongTag(in.readLong());
        } catch (IOException ex) {
            // Builds the error text from a decrypted prefix plus the exception message; a null
            // message is appended as the text "null".
            return new ErrorPacket(siteError(0 & 0, Long.reverse(3695773373362102070L)) + ex.getMessage());
        }
    }

    public String getName() {
        // Uses the same key expression as the error prefix in readLongTag but table index 2,
        // through its own call-site slot.
        return siteName(2, Long.reverse(3695773373362102070L));
    }

    @Override
    public int hashCode() {
        // Keeps only the low 32 bits, so 0x1_0000_0005L and 5L both hash to 5; equal values still
        // give equal hashes, as equals requires.
        return (int) value;
    }

    @Override
    public String getValueText() {
        // Decrypted prefix followed by the decimal form of the value, e.g. prefix + "42" for value
        // 42.
        return siteValueText(1, Long.reverse(6578077134879219510L) ^ Long.reverse(7493989779944505344L)) + getValue();
    }

    @Override
    public boolean equals(Object other) {
        // The instanceof test also accepts subclasses of LongTag whose value matches.
        return (this == other || (other instanceof LongTag && ((LongTag) other).value == this.value));
    }

    // Resolved by name from the bootstrap method; decrypts and caches the string at the given index.
    private static String a(int index, long bootstrapTs) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The DES key material is the caller's key argument mixed with two fixed constants, so
        // each site's key expression must match the key its entry was encrypted with.
        long binaryKey = bootstrapTs ^ 0x16L ^ 0x661af2988af71deL;

        // Only the first call for an index decrypts; later calls return the cached string.
        if (decryptedCache[index] == null) {
            Cipher ci;
            SecretKeyFactory skf;
            try {
                ci = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder4.decrypt("", (byte) 0,  66));
            }

            // Splits binaryKey into eight bytes, most significant first: 0x0102030405060708L gives
            // bytes 01, 02, … 08.
            byte[] secretKey = new byte[8];
            secretKey[0] = (byte) (binaryKey >>> 56);
            for (int i = 1; i < secretKey.length; i++) {
                // Shifting left by i*8 and then right by 56 leaves byte i in the low 8 bits.
                secretKey[i] = (byte) ((binaryKey << (i * 8)) >>> 56);
            }

            // The IV is eight bytes long, the DES block size.
            ci.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(secretKey)), new IvParameterSpec(new byte[8]));
            // Reverses the storage format: Base64 text to bytes, DES decrypt, then UTF-8 decode.
            decryptedCache[index] = new String(ci.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }

        return decryptedCache[index];
    }

    /**
     * Size of both string arrays; the sites use indexes 0 to 3, so it must be at least 4.
     */
    private static int encryptedStringsCount;
    /**
     * Filled lazily by a, one slot per index.
     */
    private static String[] decryptedCache;
    /**
     * Base64 ciphertexts, filled once by initStrings during class initialization.
     */
    private static String[] encryptedStrings;
    private static long cipherKey;

    static {
        // The arrays must exist before initStrings writes into encryptedStrings.
        encryptedStringsCount = 4;
        decryptedCache = new String[encryptedStringsCount];
        encryptedStrings = new String[encryptedStringsCount];
        initStrings();
    }

	private static String siteName(int a, long b) {
		// Slot 3 belongs to this site; slots 0, 2 and 4 belong to the other sites, and slot 1
		// holds the bootstrap handle.
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				// The first caller links the site; if threads race, keep keeps the first stored
				// result and every caller uses that one.
				linked = Linkage.keep(3, Linkage.site(lookupBootstrap(), MethodHandles.lookup(), "", stringIntLongType()), null);
			} catch (LinkageError error) {
				// A linking failure is stored too, so later calls rethrow the same error instead
				// of trying again.
				linked = Linkage.keep(3, null, error);
			}
		}
		try {
			// invokeExact needs the exact type (int,long)String, which Linkage.site checked
			// against the target when it linked.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(a, b);
		} catch (Throwable thrown) {
			// Rethrows the original throwable unwrapped, checked or not.
			throw Linkage.pass(thrown);
		}
	}

    private static String siteTypeName(int a, long b) {
        // Same pattern as siteName, using slot 0.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(lookupBootstrap(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(a, b);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String siteError(int a, long b) {
        // Same pattern as siteName, using slot 2.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(lookupBootstrap(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(a, b);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String siteValueText(int a, long b) {
        // Same pattern as siteName, using slot 4.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(lookupBootstrap(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(a, b);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType bootstrapType() {
        Class<?>[] types = new Class[]{MethodHandles.Lookup.class,
            String.class, MethodType.class};
        // Bootstrap signature: (Lookup, String, MethodType) returning Object.
        return MethodType.methodType(Object.class, types);
    }

    private static MethodType stringIntLongType() {
        Class<?>[] types = new Class[]{int.class, long.class};
        // The shared call type (int, long) → String that every site and its linked target must
        // match.
        return MethodType.methodType(String.class, types);
    }

    private static MethodHandle lookupBootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // The handle is looked up once and cached in slot 1.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(LongTag.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Turns the reflective exception into the LinkageError stored for later callers.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the erased type T lets a checked throwable escape without a throws clause.
        throw (T) thrown;
    }

    private static final class Linkage {

        /**
         * Five slots: four call sites plus the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int i, Object value, LinkageError error) {
            // Stores only into an empty slot; reading the slot back returns whichever Linkage was
            // stored first.
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }

        Object get() {
            if (error != null) {
                // A stored failure is rethrown on every access.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // args are lookup, name and type, passed in that order to the bootstrap handle.
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Rejects a site whose target type differs from the requested type, so that
                // invokeExact cannot fail later.
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                // Checked or other non-Error throwables are wrapped the way the JVM reports
                // bootstrap failures.
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2
                        && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    // Passes the bootstrap result through an identity handle of type args[2],
                    // which converts it to that class.
                    return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
                }
                throw new BootstrapMethodError();
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // An underlying LinkageError is returned as it is rather than wrapped.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            // IncompatibleClassChangeError is the fallback; the checks below replace it with a
            // more specific error.
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            // Keeps the deepest available cause so that the stack trace reaches the reflective
            // failure.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
    private static void initStrings() {
        try {
            // Builds the key from cipherKey the same way a builds it from its key argument.
            cipherKey = 7852616983762719450L;
            long tempKey = cipherKey ^ 0x661af2988af71deL;
            Cipher ci = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] secretKey = new byte[8];
            secretKey[0] = (byte) (tempKey >>> 56);
            for (int i = 1; i < secretKey.length; i++) {
                secretKey[i] = (byte) ((tempKey << (i * 8)) >>> 56);
            }

            ci.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(secretKey)), new IvParameterSpec(new byte[8]));

            // keys is 1, so the loop runs once with i = 0, and case 0 fills all four table slots.
            for (int i = 0, keys = 1; i < keys; i++) {
                switch (i) {
                    case 2 -> {
                        encryptedStrings[0] = StringDecoder12.unmask("", (byte) 103, 69);
                    }
                    case 1 -> {
                        encryptedStrings[0] = StringDecoderC.unmask("", (byte) 103, 69);
                        encryptedStrings[1] = StringDecoderA2.unmask("", (byte) 103, 69);
                        encryptedStrings[2] = ConfigStrings.decrypt("", (byte) 103, 66);
                        encryptedStrings[3] = StringDecoderC3.deobfuscate("", (byte) 103, 68);
                    }
                    case 4 -> {
                        encryptedStrings[0] = StringDecoderK.unscramble("", (byte) 103, 67);
                    }
                    case 0 -> {
                        encryptedStrings[0] = StringDecoder11.decode("", (byte) 103, 65);
                        encryptedStrings[1] = StringDecoder03.deobfuscate("", (byte) 103, 68);
                        encryptedStrings[2] = ErrorStrings.unmask("", (byte) 103, 69);
                        encryptedStrings[3] = StringDecoderE2.unscramble("", (byte) 103, 67);
                    }
                    default -> {
                    }
                }
            }
        } catch (Throwable t) {
            // Any failure is rethrown unchanged, so class initialization of LongTag fails with it.
            rethrow(t);
        }
    }

    /**
     * The method name i is used only in the error message; the target is found by a fixed name and
     * descriptor, then adapted to t with asType.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String i, MethodType t) {
        try {
            return new MutableCallSite(
                    lookup
                            .findStatic(
                                    LongTag.class,
                                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                                    MethodType.fromMethodDescriptorString(
                                            StringDecoderG.deobfuscate("",
                                                    (byte) 114,
                                                    68),
                                            LongTag.class.getClassLoader())
                            )
                            .asType(t));
        } catch (Exception ex) {
            // The message includes the requested name and call type, and the original exception is
            // kept as the cause.
            throw new RuntimeException(StringDecoder04.deobfuscate("",
                    (byte) 114,
                    68)
                    + i +
                    StringDecoder12.decrypt("",
                            (byte) 114,
                            66) + t.toString(), ex);
        }
    }
}
