/*
 * Holds a single signed byte value as a Packet. It is read from and written to a stream as one
 * byte, and equality, hash code and its boolean and int views all come from that value. Its name,
 * title, suffix and read-error prefix texts come from four lazily linked call sites whose targets
 * take an index and a long key and return a String. The method a(int, long) has that shape: it
 * DES-decrypts the Base64 string at that index and caches the result. CallSiteCell keeps the
 * linked handles, or the LinkageError met while linking, in a five-slot atomic array so each link
 * is attempted once.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringKeeper;
import com.prisarel.antibot.StringDecoder;
import com.prisarel.antibot.TextDecoder;
import com.prisarel.antibot.TextCipher;
import com.prisarel.antibot.StringCipher;
import com.prisarel.antibot.StringMask;
import com.prisarel.antibot.TextMask;
import com.prisarel.antibot.StringUnpacker;
import com.prisarel.antibot.TextUnpacker;
import com.prisarel.antibot.StringScrambler;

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

public class NbtByteTag extends Packet {

    private static int titleIndex;
    private static String[] decryptedStrings;
    private static int decryptedCount;
    private static int errorIndexMask;
    /**
     * Rotating 0 by any amount stays 0, so the read-error text uses slot 0 of the string arrays.
     */
    private static int errorIndex = (0 >>> 196 | 0 << -196) & ~0;
    /**
     * The key fields are combined with their masks, or passed alone, at the call sites, and a()
     * mixes in two more constants before building the DES key.
     */
    private static long suffixKey;
    private static int encryptedCount;
    private static long errorKey;
    private static long keySeed;
    private static long titleKey;
    private static long titleKeyMask;
    private static long nameKey;
    private static int suffixIndex;
    private static long nameKeyMask;
    private static int nameIndex;
    private static String[] encryptedStrings;

    static {
        // Rotating all one bits gives -1 again, so errorIndex & errorIndexMask stays equal to
        // errorIndex.
        errorIndexMask = (-1 >>> 16 | -1 << -16) & ~0;
        errorKey = Long.reverse(-3515988326368645395L);
        // The shift counts use only their low five bits: 141 becomes a right shift of 13 and a
        // left shift of 19, so 8192 (2^13) becomes 1 and the left part overflows to 0.
        suffixIndex = (8192 >>> 141 | 8192 << ~141 + 1) & ~0;
        suffixKey = Long.reverse(-3515988326368645395L);
        // 8192 >>> 12 is 2 and 8192 << 20 overflows to 0, so the title uses slot 2.
        titleIndex = (8192 >>> 12 | 8192 << ~12 + 1) & ~0;
        titleKey = Long.reverse(5130922958182706925L);
        titleKeyMask = Long.reverse(-8646911284551352320L);
        // 0x80000001 rotated left by one bit is 0x00000003, so the name uses slot 3.
        nameIndex = (-2147483647 >>> 191 | -2147483647 << -191) & ~0;
        nameKey = Long.reverse(5130922958182706925L);
        nameKeyMask = Long.reverse(-8646911284551352320L);
        // Reversing the bits of 2^29 gives 2^2, so four decrypted strings can be cached.
        decryptedCount = Integer.reverse(536870912);
        // 2 >>> 31 is 0 and 2 << 1 is 4, so this array also holds four entries, one for each of
        // slots 0 to 3.
        encryptedCount = (2 >>> 95 | 2 << ~95 + 1) & ~0;
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        // Must run after both arrays are allocated, because it writes straight into
        // encryptedStrings.
        initStrings();
    }

    public final int value;

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        // Equality compares only the stored int, which keeps it consistent with hashCode returning
        // that same int.
        return this == o || o instanceof NbtByteTag && ((NbtByteTag) o).value == value;
    }

    @Override
    public boolean isActive() {
        return getValue() != 0;
    }

    @Override
    public boolean isEnabled(boolean defaultValue){
        // The defaultValue argument is ignored, so the answer depends only on whether the value is
        // nonzero.
        return getValue() != 0;
    }

    @Override
    public String getName() {
        // The key argument is the XOR of nameKey and its mask, and slot 3 is the index.
        return linkGetName(nameIndex, nameKey ^ nameKeyMask);
    }

    public String getTitle() {
        return linkGetTitle(titleIndex, titleKey ^ titleKeyMask);
    }

    // Decrypts the string at the given index once and caches it
    private static String a(int i, long l) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two fixed constants, so the same long always yields the
        // same DES key for a given slot.
        long key = l ^ 0x11L ^ 0x836b7f08ae99f3b1L;
        // A slot is decrypted only while its cache entry is null. After that the stored String is
        // returned, and no lock guards this check.
        if (NbtByteTag.decryptedStrings[i] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Any failure to obtain the cipher or key factory becomes an unchecked
                // RuntimeException with a decoded message.
                throw new RuntimeException(StringCipher.decode("",
                        (byte) 30, 66));
            }
            // Splits the 64-bit key big-endian into eight bytes: byte i is (key << 8i) >>> 56, so
            // 0x0102030405060708 gives 01, 02, …, 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (int) (key << index * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight fresh bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored ciphertext, decrypts it and reads the plaintext as UTF-8.
            // A wrong key or damaged text makes doFinal throw, and nothing is cached then.
            NbtByteTag.decryptedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[i])),
                    StandardCharsets.UTF_8);
        }
        return NbtByteTag.decryptedStrings[i];
    }

    @Override
    public int identity(int defaultValue) {
        // The defaultValue argument is ignored and the stored value is returned.
        return getValue();
    }

    @Override
    public int getPadding() {
        return getValue();
    }

    @Override
    public int getType() {
        // The tag type is the constant 1, whatever the value.
        return 1;
    }

    @Override
    public String getSuffix() {
        // Appends the decimal form of the value to the decrypted suffix from slot 1, so a value of
        // -5 ends the text with "-5".
        return linkGetSuffix(suffixIndex, suffixKey) + getValue();
    }

    // Bootstrap for the string call sites: binds them to the decrypting method
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Looks up a static method of this class by a name built from bytes and a descriptor
            // produced by StringScrambler, then adapts it with asType to the type the call site
            // asks for.
            return new MutableCallSite(lookup.findStatic(NbtByteTag.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringScrambler.unmask("",
                    (byte) 69, 68), NbtByteTag.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // A failed lookup is wrapped in a RuntimeException whose message includes the
            // requested name and type, with the cause kept.
            throw new RuntimeException(StringUnpacker.decipher("",
                    (byte) 69, 65) + name
                    + TextUnpacker.decode("", (byte) 69, 66)
                    + type.toString(), e);
        }
    }

    public NbtByteTag(int value) {
        this.value = value;
    }

    public static Packet readInstance(final DataInputStream inputStream) {
        try {
            // readByte sign-extends, so a stored value read from a stream always falls between
            // -128 and 127.
            return new NbtByteTag(inputStream.readByte());
        } catch (IOException e) {
            // A read failure does not propagate. It yields an NbtCaptcha2 holding the decrypted
            // slot 0 prefix followed by the exception message, which may be null.
            return new NbtCaptcha2(linkErrorPrefix(errorIndex & errorIndexMask, errorKey) + e.getMessage());
        }
    }

    @Override
    public void writeTo(DataOutputStream outputStream) throws IOException {
        // writeByte keeps only the low 8 bits, so a value of 300 built through the constructor is
        // written as 44 and reads back as 44.
        outputStream.writeByte(getValue());
    }

    private static void initStrings() {
        try {
            NbtByteTag.keySeed = -5226983550849569566L;
            // Derives a key the same way a() does, from the fixed seed and one of the same
            // constants.
            long l = NbtByteTag.keySeed ^ 0x836b7f08ae99f3b1L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (l >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (int) (l << index * 8 >>> 56);
            }
            // Mode 2 again selects decryption, as in a().
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count 1 the loop runs only slot 0, which fills all four encrypted entries.
            int count = 1;
            for (int slot = 0; slot < count; slot++) {
                switch (slot) {
                    case 0:
                        encryptedStrings[0] = StringScrambler.decode("",
                                (byte) 42, 66);
                        encryptedStrings[1] = StringUnpacker.decode("",
                                (byte) 42, 66);
                        encryptedStrings[2] = StringDecoder.restore("",
                                (byte) 42, 70);
                        encryptedStrings[3] = StringMask.unscramble("",
                                (byte) 42, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = TextCipher.reveal("",
                                (byte) 42, 69);
                        encryptedStrings[1] = StringUnpacker.restore("",
                                (byte) 42, 70);
                        encryptedStrings[2] = TextMask.decode("",
                                (byte) 42, 66);
                        encryptedStrings[3] = StringScrambler.decipher("",
                                (byte) 42, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = TextDecoder.unmask("",
                                (byte) 42, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = StringKeeper.unmask("",
                                (byte) 42, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original Throwable without wrapping, even when it is checked, so class
            // initialization fails with the real cause.
            throw sneakyThrow(thrown);
        }
    }

    public int getValue() {
        return value;
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T lets checked exceptions escape without a throws clause; the
        // declared return type only lets callers write "throw".
        throw (T) thrown;
    }

    private static String linkGetTitle(int p0, long p1) {
        // Cell 0 caches the title call site. Later calls skip linking and go straight to
        // invokeExact.
        CallSiteCell linked = CallSiteCell.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCell.store(0, CallSiteCell.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError linkageError) {
                // A linking error is stored too, so every later call rethrows the same error
                // instead of linking again.
                linked = CallSiteCell.store(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs exactly (int, long)String. createCallSite checks the target type
            // against decodeSiteType, so a mismatch fails at link time and not here.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw CallSiteCell.rethrowUnchecked(t);
        }
    }

    private static String linkGetName(int p0, long p1) {
        // Cell 2 caches the name call site, linked the same way as the title.
        CallSiteCell linked = CallSiteCell.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCell.store(2, CallSiteCell.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteCell.store(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw CallSiteCell.rethrowUnchecked(t);
        }
    }

    private static String linkGetSuffix(int p0, long p1) {
        // Cell 3 caches the suffix call site.
        CallSiteCell linked = CallSiteCell.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCell.store(3, CallSiteCell.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteCell.store(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw CallSiteCell.rethrowUnchecked(t);
        }
    }

    private static String linkErrorPrefix(int p0, long p1) {
        // Cell 4 caches the call site used for the read-error prefix.
        CallSiteCell linked = CallSiteCell.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCell.store(4, CallSiteCell.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteCell.store(4, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw CallSiteCell.rethrowUnchecked(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the bootstrap handle that all four call sites share, so it is looked up at
        // most once.
        CallSiteCell linked = CallSiteCell.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCell.store(1, MethodHandles.lookup().findStatic(NbtByteTag.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                // A reflective failure is turned into the matching LinkageError and cached, just
                // as a direct LinkageError is.
                linked = CallSiteCell.store(1, null, CallSiteCell.toLinkageError(ex));
            } catch (LinkageError linkageError) {
                linked = CallSiteCell.store(1, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        final Class<?>[] parameterArray = new Class<?>[3];
        parameterArray[0] = MethodHandles.Lookup.class;
        parameterArray[1] = String.class;
        parameterArray[2] = MethodType.class;
        // Builds the standard bootstrap shape (Lookup, String, MethodType) returning Object, which
        // matches the bootstrap method above.
        return MethodType.methodType(Object.class, parameterArray);
    }

    private static MethodType decodeSiteType() {
        final Class<?>[] parameterArray = new Class<?>[2];
        parameterArray[0] = Integer.TYPE;
        parameterArray[1] = Long.TYPE;
        // The shape every string call site must have: an int index and a long key returning a
        // String.
        return MethodType.methodType(String.class, parameterArray);
    }

    private static final class CallSiteCell {
        /**
         * One slot per linked item: 0 title, 1 bootstrap handle, 2 name, 3 suffix, 4 error prefix.
         */
        static final AtomicReferenceArray<CallSiteCell> cells;
        final LinkageError error;
        final Object value;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell store(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first stored cell win. A thread that loses a race gets
            // the winner's cell back, so all callers share one result.
            CallSiteCell.cells.compareAndSet(cell, null, new CallSiteCell(value, error));
            return CallSiteCell.cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                // A cached error is thrown on every call, not only the first.
                throw this.error;
            }
            return this.value;
        }

        static Object createCallSite(final MethodHandle methodHandle, final Object... args) {
            try {
                // args[2] is the requested MethodType. The returned object must be a CallSite
                // whose target has exactly that type, or linking fails.
                final Object invokeWithArguments = methodHandle.invokeWithArguments(args);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) invokeWithArguments).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            } catch (Error ex2) {
                // Errors such as LinkageError pass through unchanged, and every other Throwable is
                // wrapped in BootstrapMethodError.
                throw ex2;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object createConstant(final MethodHandle methodHandle, final Object... args) {
            try {
                // Rejects handles that cannot take a Lookup as the first of at least two
                // arguments.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through an identity handle for the class in args[2] casts it
                // to that class, so a result of the wrong type throws.
                return MethodHandles.identity((Class<?>) args[2]).invoke(methodHandle.invokeWithArguments(args));
            } catch (Error ex2) {
                throw ex2;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError toLinkageError(final ReflectiveOperationException ex) {
            // An existing LinkageError cause is returned as is and not wrapped again.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            // IncompatibleClassChangeError is the fallback. The checks below replace it for
            // access, missing-method and missing-field failures.
            LinkageError ex2 = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                ex2 = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                ex2 = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                ex2 = new NoSuchFieldError(ex.getMessage());
            }
            // The new error's cause is the original cause if there is one, and otherwise the
            // reflective exception itself.
            ex2.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return ex2;
        }

        static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable t) throws T {
            throw (T) t;
        }

        static {
            // Five slots, all null at first, which is what each accessor tests to decide whether
            // to link.
            cells = new AtomicReferenceArray<CallSiteCell>(5);
        }
    }
}
