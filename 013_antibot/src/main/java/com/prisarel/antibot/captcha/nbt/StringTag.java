/*
 * Holds one string for the captcha tag tree and reads or writes it as length-prefixed modified
 * UTF-8 through Data streams. The fixed texts for the title, prefix, suffix, null fallback and
 * read-error message are kept as Base64 ciphertext. The private method a decrypts them by slot,
 * and the decode helpers reach it through call sites that the bootstrap method builds lazily and
 * IndyLinkage cells cache. The static initializer must size both string tables and run initStrings
 * before any decode helper is called, because a reads the ciphertext table by slot index.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.MessageCatalogB;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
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

public class StringTag extends Tag {
    /**
     * Cache of decrypted texts indexed by slot; a null entry means that slot has not been
     * decrypted yet.
     */
    private static String[] decryptedStrings5;
    /**
     * Base64 ciphertexts filled by initStrings, indexed by the same slot numbers as the cache.
     */
    private static String[] encryptedStrings6;
    /**
     * Sizes of the two tables, set in the static initializer before the arrays are created.
     */
    private static int encodedCount;
    private static int decodedCount;
    private static long errorKey;
    private static int errorSlot;
    private static long stringKey;
    private static int tier;
    /**
     * Only the lowest bit of trueFlag and falseFlag matters; equals turns each into its boolean
     * result.
     */
    private static int trueFlag;
    private static int falseFlag;
    private static int lSlot;
    /**
     * Each decoding use keeps a slot and two key halves; callers pass the halves XORed together,
     * so only their XOR reaches a.
     */
    private static long lKeyLow;
    private static long lKeyHigh;
    private static int fSlot;
    private static int fSuffix;
    private static long fKeyLow;
    private static long fKeyHigh;
    private static int gSlot;
    private static long gKeyLow;
    private static long gKeyHigh;
    private static int hSlot;
    private static long hKeyLow;
    private static long hKeyHigh;
    /**
     * May be null, in which case getValue returns a decrypted fallback instead.
     */
    public final String value;

    static {
        // Slots and key halves come from bit rotations and Integer/Long.reverse of fixed
        // constants, so they only hold their values after this block runs.
        errorSlot = (0 >>> 153 | 0 << ~153 + 1) & ~0;
        errorKey = Long.reverse(6199385023986200497L);
        lSlot= (2048 >>> 11 | 2048 << -11) & ~0;
        lKeyHigh = Long.reverse(7352306528593047473L);
        lKeyLow = Long.reverse(3458764513820540928L);
        fSlot = Integer.reverse(1073741824);
        fKeyHigh = Long.reverse(7352306528593047473L);
        fKeyLow = Long.reverse(3458764513820540928L);
        fSuffix = Integer.reverse(1140850688);
        gSlot = (192 >>> 70 | 192 << -70) & ~0;
        gKeyHigh = Long.reverse(7352306528593047473L);
        gKeyLow = Long.reverse(3458764513820540928L);
        hSlot = 134217728 >>> 217 | 134217728 << ~217 + 1;
        hKeyHigh = Long.reverse(7352306528593047473L);
        hKeyLow = Long.reverse(3458764513820540928L);
        tier = 2 >>> 190 | 2 << -190;
        trueFlag = 16384 >>> 46 | 16384 << ~46 + 1;
        falseFlag = (0 >>> 20 | 0 << ~20 + 1) & ~0;
        encodedCount = Integer.reverse(-1610612736);
        decodedCount = Integer.reverse(-1610612736);
        // Both tables must exist before initStrings stores into them and before a reads from them;
        // calling initStrings earlier would hit null arrays.
        decryptedStrings5 = new String[encodedCount];
        encryptedStrings6 = new String[decodedCount];
        initStrings();
    }

    @Override
    public String getAnswer() {
        // The expected captcha answer is the tag's own text, with the same null fallback as
        // getValue.
        return getValue();
    }

    @Override
    public int getTypeId() {
        return tier;
    }

    public String getValue() {
        // A null value never reaches callers; the lSlot text is decrypted instead and cached after
        // the first call.
        return value != null ? value : decodeL(lSlot, lKeyHigh ^ lKeyLow);
    }

    public static Tag read(DataInputStream in) {
        try {
            // readUTF reads a two-byte unsigned length and then that many bytes of modified UTF-8.
            return new StringTag(in.readUTF());
        } catch (IOException ex) {
            // Read failures are not thrown: the tag becomes an EncryptedStringHolder whose text is
            // a decrypted error prefix followed by the exception message, which is the text "null"
            // when the exception has none.
            return new EncryptedStringHolder(decodeError(errorSlot, errorKey) + ex.getMessage());
        }
    }

    static void writeString(DataOutputStream out, String value) throws IOException {
        // writeUTF throws UTFDataFormatException when the encoded form exceeds 65535 bytes, and
        // NullPointerException for a null value.
        out.writeUTF(value);
    }

    /**
     * Accepts null; getValue then supplies a fallback text.
     */
    public StringTag(String value) {
        this.value = value;
    }

    // Decrypts and caches the string in the given slot; the bootstrap method looks this up by the name "a".
    private static String a(int slot, long keyPart) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The effective key is the XOR of the caller's two key halves, 0xc and the fixed constant.
        long keyValue = keyPart ^ 0xcL ^ 0xcd17f953bb65f50L;
        // Decryption runs only on the first request for a slot; later calls return the cached
        // string.
        if (decryptedStrings5[slot] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {  }, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {  }, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(MessageCatalogB.F("", (byte) 60, 70));
            }
            // Spread the 64-bit key over 8 bytes, most significant first
            byte[] key = new byte[8];
            key[0] = (byte) (keyValue >>> 56);
            for (int i1 = 1; i1 < 8; i1++) {
                // Shifting left by i*8 and then right by 56 isolates byte i; for example, keyValue
                // 0x0102030405060708 gives the bytes 1, 2, 3, 4, 5, 6, 7, 8.
                key[i1] = (byte) (keyValue << i1 * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // The slot's ciphertext is Base64-decoded, decrypted in one doFinal call and read as
            // UTF-8; a wrong key or damaged text can end in BadPaddingException or
            // IllegalBlockSizeException thrown to the caller.
            decryptedStrings5[slot] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings6[slot])), StandardCharsets.UTF_8);
        }

        return decryptedStrings5[slot];
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        // Matches the format read expects, so writing and then reading gives an equal tag.
        writeString(out, value);
    }

    @Override
    public int hashCode() {
        // Hashes the raw field, so a tag with a null value throws NullPointerException here even
        // though getValue would fall back.
        return value.hashCode();
    }

    private static Object bootstrap(MethodHandles.Lookup caller, String siteName, java.lang.invoke.MethodType type) {
        try {
            // Wraps a static handle to a in a MutableCallSite and adapts it with asType to the
            // type the call site asks for; the descriptor string is resolved with this class's
            // loader.
            return new java.lang.invoke.MutableCallSite(caller.findStatic(com.prisarel.antibot.captcha.nbt.StringTag.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), java.lang.invoke.MethodType.fromMethodDescriptorString(com.prisarel.antibot.MessageCatalogO.E("", (byte) 85, 69), com.prisarel.antibot.captcha.nbt.StringTag.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            // Any lookup or adaptation failure becomes a RuntimeException naming the site and the
            // requested type, with the original failure as cause.
            throw new RuntimeException(com.prisarel.antibot.MessageCatalogM.F("", (byte) 85, 70) + siteName + com.prisarel.antibot.MessageCatalogG.A("", (byte) 85, 65) + type.toString(), ex);
        }
    }

    public String getTitle() {
        // The title is the decrypted gSlot text whatever the tag's value.
        return decodeG(gSlot, gKeyHigh ^ gKeyLow);
    }

    private static void initStrings() {
        javax.crypto.Cipher cipher;
        try {
            javax.crypto.SecretKeyFactory factory;
            stringKey = -8217018564674776986L;
            // Key derivation follows a, except that there is no 0xc term: XOR with the constant,
            // then a big-endian split into eight key bytes.
            long keyLocal = com.prisarel.antibot.captcha.nbt.StringTag.stringKey ^ 0xcd17f953bb65f50L;
            cipher = javax.crypto.Cipher.getInstance(new String(new byte[] {  }, java.nio.charset.StandardCharsets.UTF_8));
            factory = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[] {  }, java.nio.charset.StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            key[0] = (byte) (keyLocal >>> 56);
            for (int i = 1; i < 8; i++) {
                key[i] = (byte) (keyLocal << i * 8 >>> 56);
            }
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, factory.generateSecret(new javax.crypto.spec.DESKeySpec(key)), new javax.crypto.spec.IvParameterSpec(new byte[8]));
            // The loop runs once with i equal to 0, so the case 0 branch fills slots 0 to 4 of the
            // ciphertext table.
            for (int i = 0, end = 1; i < end; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings6[0] = com.prisarel.antibot.MessageCatalogB.D("", (byte) 67, 68);
                        encryptedStrings6[1] = com.prisarel.antibot.MessageCatalogP.E("", (byte) 67, 69);
                        encryptedStrings6[2] = com.prisarel.antibot.DescriptorCatalog.D("", (byte) 67, 68);
                        encryptedStrings6[3] = com.prisarel.antibot.MessageCatalogL.B("", (byte) 67, 66);
                        encryptedStrings6[4] = com.prisarel.antibot.MessageCatalogR.A("", (byte) 67, 65);
                        break;
                    case 1:
                        encryptedStrings6[0] = com.prisarel.antibot.MessageCatalogN.A("", (byte) 67, 65);
                        encryptedStrings6[1] = com.prisarel.antibot.MessageCatalogR.D("", (byte) 67, 68);
                        encryptedStrings6[2] = com.prisarel.antibot.DescriptorCatalog.E("", (byte) 67, 69);
                        encryptedStrings6[3] = com.prisarel.antibot.MessageCatalogG.A("", (byte) 67, 65);
                        encryptedStrings6[4] = com.prisarel.antibot.MessageCatalogM.C("", (byte) 67, 67);
                        break;
                    case 2:
                        encryptedStrings6[0] = com.prisarel.antibot.StringDecoderA.D("", (byte) 67, 68);
                        break;
                    case 4:
                        encryptedStrings6[0] = com.prisarel.antibot.StringDecoderG.C("", (byte) 67, 67);
                        break;
                }
            }
        } catch (Throwable t) {
            // Any failure, checked exceptions included, is rethrown as it stands; a non-Error
            // failure escaping the static initializer makes class initialization fail with
            // ExceptionInInitializerError.
            throw rethrow(t);
        }
    }

    @Override
    public String getPrefix() {
        return decodeH(hSlot, hKeyHigh ^ hKeyLow);
    }

    @Override
    public boolean isPlain(String answer) {
        // Compares against the fallback-aware value; a null answer yields false.
        return getValue().equals(answer);
    }

    @Override
    public boolean equals(Object other) {
        // The other tag's raw value field is dereferenced, so comparing with a StringTag whose
        // value is null throws NullPointerException unless both references are the same object.
        return this == other || (other instanceof StringTag && ((StringTag)other).value.equals(value)) ? (trueFlag & 0x1) != 0 : (falseFlag & 0x1) != 0;
    }

    static void skipField(DataInputStream in) {
        try {
            // The length is read as a signed short, so a length above 32767 comes out negative and
            // nothing is skipped; an IOException is swallowed, leaving the stream wherever it
            // stopped.
            in.skipBytes(in.readShort());
        } catch (IOException ex) {
        }
    }

    @Override
    public String getSuffix() {
        // The decrypted fSlot text, then the value, then one character taken from the low 16 bits
        // of fSuffix.
        return decodeF(fSlot, fKeyHigh ^ fKeyLow) + getValue() + (char)fSuffix;
    }

    @Override
    public String normalize(String value) {
        // Ignores its argument and returns this tag's value.
        return getValue();
    }

    private static <E extends Throwable> RuntimeException rethrow(Throwable t) throws E {
        // The unchecked cast lets a checked Throwable leave undeclared; the RuntimeException
        // return type only allows callers to write throw rethrow(t), and the method never returns
        // normally.
        throw (E)t;
    }

    private static String decodeL(int slot, long keyPart) {
        // Cell 0 caches this helper's call site; a cached LinkageError is rethrown by get on every
        // later call instead of relinking.
        IndyLinkage link = IndyLinkage.cells.get(0);
        if (link == null) {
            try {
                // site accepts only a CallSite whose target type equals stringType, and
                // invokeExact below relies on that.
                link = IndyLinkage.keep(0, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError err) {
                link = IndyLinkage.keep(0, null, err);
            }
        }

        try {
            // invokeExact needs the exact (int, long) to String signature, so the argument types
            // here must not change.
            return (String) ((CallSite) link.get()).getTarget().invokeExact(slot, keyPart);
        } catch (Throwable thrown) {
            // Anything a throws, including its checked crypto exceptions, passes through
            // unwrapped.
            throw IndyLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the bootstrap handle shared by all five decode helpers.
        IndyLinkage link = IndyLinkage.cells.get(1);
        if (link == null) {
            try {
                link = IndyLinkage.keep(1, MethodHandles.lookup().findStatic(StringTag.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException err) {
                // A failed lookup is converted into the matching LinkageError and cached, so later
                // calls fail the same way.
                link = IndyLinkage.keep(1, null, IndyLinkage.failure(err));
            } catch (LinkageError err) {
                link = IndyLinkage.keep(1, null, err);
            }
        }

        return (MethodHandle) link.get();
    }

    private static MethodType bootstrapType() {
        MethodType type__ = MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
        return type__;
    }

    private static MethodType stringType() {
        // The (int, long) to String type shared by a and each decode helper.
        MethodType type__ = MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
        return type__;
    }

    private static String decodeError(int slot, long keyPart) {
        // Same pattern as decodeL, using cell 2.
        IndyLinkage link = IndyLinkage.cells.get(2);
        if (link == null) {
            try {
                link = IndyLinkage.keep(2, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError err) {
                link = IndyLinkage.keep(2, null, err);
            }
        }

        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(slot, keyPart);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    private static String decodeG(int slot, long keyPart) {
        // Same pattern, using cell 3.
        IndyLinkage link = IndyLinkage.cells.get(3);
        if (link == null) {
            try {
                link = IndyLinkage.keep(3, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError err) {
                link = IndyLinkage.keep(3, null, err);
            }
        }

        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(slot, keyPart);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    private static String decodeH(int slot, long keyPart) {
        // Same pattern, using cell 4.
        IndyLinkage link = IndyLinkage.cells.get(4);
        if (link == null) {
            try {
                link = IndyLinkage.keep(4, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError err) {
                link = IndyLinkage.keep(4, null, err);
            }
        }

        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(slot, keyPart);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    private static String decodeF(int slot, long keyPart) {
        // Same pattern, using cell 5.
        IndyLinkage link = IndyLinkage.cells.get(5);
        if (link == null) {
            try {
                link = IndyLinkage.keep(5, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError err) {
                link = IndyLinkage.keep(5, null, err);
            }
        }

        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(slot, keyPart);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, one cell per use, keeping either the value or the linkage error
    private static final class IndyLinkage {
        /**
         * Cell 0 serves decodeL, 1 the bootstrap handle, 2 decodeError, 3 decodeG, 4 decodeH and 5
         * decodeF.
         */
        static final AtomicReferenceArray<IndyLinkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        IndyLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static IndyLinkage keep(int slot, Object value, LinkageError error) {
            // compareAndSet keeps the first stored entry; a thread that loses the race drops its
            // own entry and returns the winner's, so all threads share one call site or one error.
            cells.compareAndSet(slot, null, new IndyLinkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // args are the lookup, the site name and the requested type, in the order
                // bootstrap declares them.
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the requested MethodType; a target of any other type is rejected.
                if (((CallSite) callSite).getTarget().type().equals(args[2])) {
                    return callSite;
                }
                throw new WrongMethodTypeException();
            } catch (Error err) {
                // Errors pass through unchanged; every other throwable, including the
                // ClassCastException and WrongMethodTypeException above, becomes a
                // BootstrapMethodError.
                throw err;
            } catch (Throwable x) {
                throw new BootstrapMethodError(x);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Here args[2] is a Class; passing the result through identity for that class
                // casts it and fails on a mismatched type.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable x) {
                throw new BootstrapMethodError(x);
            }
        }

        static LinkageError failure(ReflectiveOperationException err) {
            // A LinkageError cause is returned as it stands.
            if (err.getCause() instanceof LinkageError) {
                return (LinkageError) err.getCause();
            }
            // Defaults to IncompatibleClassChangeError; the checks below replace it for access,
            // missing-method and missing-field failures.
            LinkageError linkage = new IncompatibleClassChangeError(err.getMessage());
            if (err instanceof IllegalAccessException) {
                linkage = new IllegalAccessError(err.getMessage());
            }
            if (err instanceof NoSuchMethodException) {
                linkage = new NoSuchMethodError(err.getMessage());
            }
            if (err instanceof NoSuchFieldException) {
                linkage = new NoSuchFieldError(err.getMessage());
            }

            // The new error's cause is the original cause, or the exception itself when there is
            // none.
            linkage.initCause(err.getCause() == null ? err : err.getCause());
            return linkage;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // Throws like rethrow; the declared RuntimeException is never returned.
            throw (T) throwable;
        }
    }
}
