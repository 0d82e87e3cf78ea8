/*
 * Wraps one string as a tag that is read and written in the 2-byte-length modified UTF-8 form of
 * DataInput and DataOutput, and exposes that string through several accessors. When the wrapped
 * value is null, and for the prefix, name and error texts, strings come from a small encrypted
 * table instead. Class loading fills that table, and entries are decrypted on first use, then
 * cached in decodedCache. Each decode helper links a call site once through the CallLinkage cells
 * and then invokes its target with a site id and a key.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoder16;
import com.prisarel.antibot.StringDecoder15;
import com.prisarel.antibot.CipherStringsDelta;
import com.prisarel.antibot.StringDecryptorD;
import com.prisarel.antibot.StringDecoder2;
import com.prisarel.antibot.StringDecoder1;
import com.prisarel.antibot.StringDecoderJ;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.StringDecoder12;
import com.prisarel.antibot.StringDecoder13;
import com.prisarel.antibot.StringDecoderH;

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

/**
 * Equality, hashing and serialisation all depend only on the wrapped value, and the tag id comes
 * from the shared static typeId.
 */
public class CaptchaTextRenderer extends NbtTag {

    /**
     * Can be null: getText then falls back to a decoded table entry, but write, equals and
     * hashCode use this field directly.
     */
    public final String value;

    public CaptchaTextRenderer(String value) {
        this.value = value;
    }

    @Override
    public int getTagId() {
        return typeId;
    }

    @Override
    public String getValue() {
        // Prefix decoded with site id 2, then the text, then the code point held in suffixChar,
        // which evaluates to 34.
        return decodePrefix(prefixSiteId, prefixKey) + getText() + (char) suffixChar;
    }

    @Override
    public String getSuffix() {
        return getText();
    }

    @Override
    public String getName() {
        // kindMask & kindFlags is 4 & -1, so this decodes with site id 4.
        return decodeKind(kindMask & kindFlags, kindKey);
    }

    public String getName5() {
        // nameSiteId evaluates to 3.
        return decodeNameValue(nameSiteId, nameKey);
    }

    @Override
    public boolean hasFlagStr(String flag) {
        // Compares the effective text, so a null value is compared through its decoded fallback.
        return getText().equals(flag);
    }

    @Override
    public int hashCode() {
        // Matches equals, which compares only value.
        return value.hashCode();
    }

    /**
     * A 32-bit rotate right by 12 (236 & 31). 20480 is 5 << 12, so the right shift gives 5 and the
     * left shift by 20 overflows to 0, giving 5.
     */
    private static int cacheSize = 20480 >>> 236 | 20480 << ~236 + 1;
    /**
     * The same rotation pattern, by 22 (182 & 31). 20971520 is 5 << 22, so the size is 5, one slot
     * per entry that decryptBlock_0_0 writes.
     */
    private static int encodedSize = 20971520 >>> 182 | 20971520 << ~182 + 1;
    /**
     * Holds plaintexts that a() has already decrypted, indexed like encodedTable. A null slot
     * means the entry has not been decrypted yet.
     */
    private static String[] decodedCache = new String[cacheSize];
    /**
     * Base64 ciphertexts, filled once by the static initialiser before any lookup.
     */
    private static String[] encodedTable = new String[encodedSize];
    /**
     * Both shifts of 0 stay 0, so the error text uses site id 0.
     */
    private static int errorSiteId = (0 >>> 18 | 0 << -18) & ~0;
    /**
     * The key passed to a decoder is high ^ low. Each pair is built with Long.reverse, so the
     * values stored in source differ from the ones used.
     */
    private static long errorKeyHigh = Long.reverse(7815954325561362379L);
    private static long errorKeyLow = Long.reverse(-3314649325744685056L);
    /**
     * 4 >>> 2 is 1 and 4 << 30 overflows to 0, so the text site id is 1.
     */
    private static int textSiteId = (4 >>> 130 | 4 << ~130 + 1) & ~0;
    private static long textKeyHigh = Long.reverse(7815954325561362379L);
    private static long textKeyLow = Long.reverse(-3314649325744685056L);
    /**
     * Integer.reverse moves bit 30 to bit 1, so the id is 2.
     */
    private static int prefixSiteId = Integer.reverse(1073741824);
    private static long prefixKey = Long.reverse(-4722067037038098485L);
    /**
     * Bits 30 and 26 reverse to bits 1 and 5, giving 34.
     */
    private static int suffixChar = Integer.reverse(1140850688);
    /**
     * Bits 31 and 30 reverse to bits 0 and 1, giving 3.
     */
    private static int nameSiteId = Integer.reverse(-1073741824);
    private static long nameKey = Long.reverse(-4722067037038098485L);
    /**
     * Bit 29 reverses to bit 2, giving 4. kindFlags reverses -1 to -1, so the mask passes through
     * unchanged.
     */
    private static int kindMask = Integer.reverse(536870912);
    private static int kindFlags = Integer.reverse(-1);
    private static long kindKey = Long.reverse(-4722067037038098485L);
    /**
     * Set only inside initTables2 before the key bytes are derived.
     */
    private static long cipherKey2;
    /**
     * 4096 >>> 9 is 8 and 4096 << 23 overflows to 0, so getTagId returns 8.
     */
    private static int typeId = 4096 >>> 105 | 4096 << ~105 + 1;
    /**
     * reverse(MIN_VALUE) is 1, so (trueFlag & 1) != 0 is true. falseFlag below is 0 and yields
     * false.
     */
    private static int trueFlag = Integer.reverse(Integer.MIN_VALUE);
    private static int falseFlag = (0 >>> 57 | 0 << ~57 + 1) & ~0;

    static {
        // Must run before any decode call, because a() reads encodedTable entries that only this
        // fills.
        initTables2();
    }

    public String getText() {
        // Routes through call-site linking and decryption only when no value was supplied.
        return value != null ? value : decodeText(textSiteId, textKeyHigh ^ textKeyLow);
    }
    
    /**
     * Never throws on a bad stream: an IOException becomes an ErrorTag instead of propagating.
     */
    public static NbtTag read(DataInputStream in) {
        try {
            return new CaptchaTextRenderer(in.readUTF());
        } catch (IOException ex) {
            // The message is the decoded error text from site id 0 followed by the exception's own
            // message.
            return new ErrorTag(
                decodeErrorText(errorSiteId, errorKeyHigh ^ errorKeyLow)
                    + ex.getMessage());
        }
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        // writeUTF fails with UTFDataFormatException when the encoded form exceeds 65535 bytes.
        writeString(out, value);
    }

    @Override
    public String passString(String input) {
        // The input is ignored, and the effective text is always returned.
        return getText();
    }

    @Override
    public boolean equals(Object obj) {
        // Identity, or same class with equal value. The result flags turn the condition back into
        // true or false.
        return this == obj || (obj instanceof CaptchaTextRenderer && ((CaptchaTextRenderer) obj).value.equals(value))
            ? (trueFlag & 1) != 0
            : (falseFlag & 1) != 0;
    }

    static void skipString(DataInputStream in) {
        try {
            // Reads the signed 2-byte length prefix and skips that many bytes. Any IOException is
            // swallowed, so callers cannot tell a short skip from success.
            in.skipBytes(in.readShort());
        } catch (IOException ignored) {
        }
    }

    static void writeString(DataOutputStream out, String str) throws IOException {
        // Kept symmetrical with the readUTF call in read, so the length prefix and encoding match.
        out.writeUTF(str);
    }

    /**
     * A once-only, thread-shared slot holding either a linked object or the LinkageError raised
     * while linking it.
     */
    private static final class CallLinkage {
        /**
         * Slot 0 serves decodeText, 1 the bootstrap handle, 2 prefix, 3 name, 4 error text and 5
         * kind.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(6);

        final Object value;

        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first result stored, so under a race every thread sees the same
         * value or error. A failure is cached too and is never retried.
         */
        static CallLinkage keep(int idx, Object value, LinkageError error) {
            cells.compareAndSet(idx, null, new CallLinkage(value, error));
            return cells.get(idx);
        }

        /**
         * Rethrows a cached linking failure on every use rather than returning null.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * args are the lookup, a name and a MethodType. The call site's target type must equal
         * args[2], otherwise a WrongMethodTypeException is raised.
         */
        static Object site(MethodHandle boot, Object... args) {
            try {
                Object callSite = boot.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) throw new ClassCastException();
                // This check keeps the later invokeExact calls, which assume (int,long)String,
                // from failing with a less clear error.
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            }
            catch (Error e) { throw e; }
            catch (Throwable t) { throw new BootstrapMethodError(t); }
        }

        /**
         * Runs a bootstrap that must take a Lookup first, then passes its result through an
         * identity handle of type args[2], which casts it.
         */
        static Object constant(MethodHandle boot, Object... args) {
            try {
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity's invoke converts the bootstrap result to the class in args[2] and
                // fails if it cannot.
                return MethodHandles.identity((Class<?>) args[2]).invoke(boot.invokeWithArguments(args));
            }
            catch (Error e) { throw e; }
            catch (Throwable t) { throw new BootstrapMethodError(t); }
        }

        /**
         * Maps a reflective failure to the matching LinkageError, or reuses a LinkageError cause
         * unchanged.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) return (LinkageError) ex.getCause();
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) error = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException) error = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException) error = new NoSuchFieldError(ex.getMessage());
            // Chains the underlying cause when there is one, else the reflective exception itself.
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        /**
         * Rethrows any Throwable, checked or not, without wrapping: T is inferred as an unchecked
         * type at the call site.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }

    // Fills the encoded string table; the cipher is initialised but the entries are decrypted lazily.
    private static void initTables2() {
        try {
            CaptchaTextRenderer.cipherKey2 = -3178763130983682506L;
            // The key is mixed with the same constant that a() uses, so both sides derive their
            // DES key bytes the same way.
            long k = CaptchaTextRenderer.cipherKey2 ^ 0x109b6a393b659aafL;
            Cipher c = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory kf = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            // Splits k into big-endian bytes: for k = 0x0102030405060708 the loop gives kb =
            // {1,2,3,4,5,6,7,8}.
            byte[] kb = new byte[8];
            kb[0] = (byte) (k >>> 56);
            for (int i = 1; i < 8; i++) {
                kb[i] = (byte) (k << (i * 8) >>> 56);
            }
            // A zero IV of 8 bytes is used here and in a(). The Cipher built here is not kept, so
            // each entry is decrypted again by a().
            c.init(javax.crypto.Cipher.DECRYPT_MODE,
                   kf.generateSecret(new javax.crypto.spec.DESKeySpec(kb)),
                   new javax.crypto.spec.IvParameterSpec(new byte[8]));
            // The loop index selects which fill method runs. Each fill method writes entries by
            // fixed index.
            int rounds = 1;
            for (int r = 0; r < rounds; r++) {
                switch (r) {
                    case 0: decryptBlock_0_0(); break;
                    case 1: decryptBlock_1_0(); break;
                    case 2: decryptBlock_2_0(); break;
                    case 4: decryptBlock_3_0(); break;
                }
            }
        } catch (Throwable t) {
            // Rethrows the original failure unwrapped, so class initialisation fails with it.
            throw sneakyThrow(t);
        }
    }

    // Decrypts and caches a table entry; found by name from the call site bootstrap.
    private static String a(int idx, long key)
        throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Site keys are further XORed with 0x4b and the table constant before use as the DES key.
        long k = key ^ 0x4bL ^ 0x109b6a393b659aafL;
        // Decrypts only on the first request for an index; later calls return the cached string.
        // Concurrent first calls may both decrypt, which is harmless since the results are equal.
        if (decodedCache[idx] == null) {
            Cipher c;
            SecretKeyFactory kf;
            try {
                c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                kf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecryptorD.reveal("", (byte) 51, 70));
            }
            // Same big-endian byte split as in initTables2.
            byte[] kb = new byte[8];
            kb[0] = (byte) (k >>> 56);
            for (int i = 1; i < 8; i++) {
                kb[i] = (byte) (k << (i * 8) >>> 56);
            }
            c.init(
                Cipher.DECRYPT_MODE,
                kf.generateSecret(new DESKeySpec(kb)),
                new IvParameterSpec(new byte[8]));
            // Base64 text, then DES decryption, then UTF-8. A wrong key usually surfaces as
            // BadPaddingException.
            decodedCache[idx] =
                new String(
                    c.doFinal(Base64.getDecoder().decode(encodedTable[idx])), StandardCharsets.UTF_8);
        }
        return decodedCache[idx];
    }

    /**
     * Fills all five slots that cacheSize and encodedSize provide for.
     */
    private static void decryptBlock_0_0() throws BadPaddingException, IllegalBlockSizeException {
        encodedTable[0] = StringDecoder12.decode("", (byte) 119, 66);
        encodedTable[1] = StringDecoder15.decode("", (byte) 119, 66);
        encodedTable[2] = StringDecoderC.decrypt("", (byte) 119, 67);
        encodedTable[3] = StringDecoderA2.decode("", (byte) 119, 66);
        encodedTable[4] = StringDecoderJ.decrypt("", (byte) 119, 67);
    }

    private static void decryptBlock_1_0() throws BadPaddingException, IllegalBlockSizeException {
        encodedTable[0] = StringDecoder13.unscramble("", (byte) 119, 68);
        encodedTable[1] = StringDecoderH.unmask("", (byte) 119, 69);
        encodedTable[2] = StringDecoderA2.reveal("", (byte) 119, 70);
        encodedTable[3] = StringDecoder2.decode("", (byte) 119, 66);
        encodedTable[4] = StringDecoderH.unmask("", (byte) 119, 69);
    }

    private static void decryptBlock_2_0() throws BadPaddingException, IllegalBlockSizeException {
        encodedTable[0] = CipherStringsDelta.unscramble("", (byte) 119, 68);
    }

    private static void decryptBlock_3_0() throws BadPaddingException, IllegalBlockSizeException {
        encodedTable[0] = CipherStringsDelta.decode("", (byte) 119, 66);
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T { throw (T) t; }

    /**
     * Lazily links slot 0 and then calls its target with (siteId, encKey). Linking failures are
     * remembered and rethrown on later calls.
     */
    private static String decodeText(int siteId, long encKey) {
        CallLinkage link = CallLinkage.cells.get(0);
        // Two threads may both link here, but keep stores only the first result and both use it.
        if (link == null) {
            try {
                link = CallLinkage.keep(
                    0,
                    CallLinkage.site(
                        CaptchaTextRenderer.bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        CaptchaTextRenderer.decodeType()),
                    null);
            } catch (LinkageError error) {
                // Stores the failure so later calls rethrow it instead of linking again.
                link = CallLinkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the exact (int,long)String type, which site checked against
            // decodeType.
            return (String) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(siteId, encKey);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Same scheme as decodeText, using slot 2.
     */
    private static String decodePrefix(int siteId, long encKey) {
        CallLinkage link = CallLinkage.cells.get(2);
        if (link == null) {
            try {
                link = CallLinkage.keep(
                    2,
                    CallLinkage.site(
                        CaptchaTextRenderer.bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        CaptchaTextRenderer.decodeType()),
                    null);
            } catch (LinkageError error) {
                link = CallLinkage.keep(2, null, error);
            }
        }

        try {
            return (String) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(siteId, encKey);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Same scheme, using slot 3.
     */
    private static String decodeNameValue(int siteId, long encKey) {
        CallLinkage link = CallLinkage.cells.get(3);
        if (link == null) {
            try {
                link = CallLinkage.keep(
                    3,
                    CallLinkage.site(
                        CaptchaTextRenderer.bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        CaptchaTextRenderer.decodeType()),
                    null);
            } catch (LinkageError error) {
                link = CallLinkage.keep(3, null, error);
            }
        }

        try {
            return (String) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(siteId, encKey);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Same scheme, using slot 4. Reached only from read's error path.
     */
    private static String decodeErrorText(int siteId, long encKey) {
        CallLinkage link = CallLinkage.cells.get(4);
        if (link == null) {
            try {
                link = CallLinkage.keep(
                    4,
                    CallLinkage.site(
                        CaptchaTextRenderer.bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        CaptchaTextRenderer.decodeType()),
                    null);
            } catch (LinkageError error) {
                link = CallLinkage.keep(4, null, error);
            }
        }

        try {
            return (String) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(siteId, encKey);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Same scheme, using slot 5.
     */
    private static String decodeKind(int siteId, long encKey) {
        CallLinkage link = CallLinkage.cells.get(5);
        if (link == null) {
            try {
                link = CallLinkage.keep(
                    5,
                    CallLinkage.site(
                        CaptchaTextRenderer.bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        CaptchaTextRenderer.decodeType()),
                    null);
            } catch (LinkageError error) {
                link = CallLinkage.keep(5, null, error);
            }
        }

        try {
            return (String) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(siteId, encKey);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Resolves and caches, in slot 1, the static bootstrap method of this class whose type is
     * bootstrapType. All five decode helpers share this handle.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        CallLinkage link = CallLinkage.cells.get(1);
        if (link == null) {
            try {
                link = CallLinkage.keep(
                    1,
                    MethodHandles.lookup()
                        .findStatic(
                            CaptchaTextRenderer.class,
                            "",
                            CaptchaTextRenderer.bootstrapType()),
                    null);
            } catch (ReflectiveOperationException error) {
                // Converts reflective lookup failures into LinkageErrors so they can be cached and
                // rethrown like other link errors.
                link = CallLinkage.keep(1, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                link = CallLinkage.keep(1, null, error);
            }
        }

        return (java.lang.invoke.MethodHandle) link.get();
    }

    /**
     * (Lookup, String, MethodType)Object, the same signature as bootstrapStatic.
     */
    private static MethodType bootstrapType() {
        Class<?>[] ptypes = new Class<?>[] {
            java.lang.invoke.MethodHandles.Lookup.class,
            java.lang.String.class,
            java.lang.invoke.MethodType.class
        };
        return java.lang.invoke.MethodType.methodType(Object.class, ptypes);
    }

    /**
     * (int,long)String, the type of every site's target.
     */
    private static MethodType decodeType() {
        Class<?>[] ptypes = new Class<?>[] { int.class, long.class };
        return MethodType.methodType(String.class, ptypes);
    }

    /**
     * Builds a MutableCallSite whose target is a static method of this class that is looked up by
     * name and descriptor and adapted to the requested type.
     */
    @SuppressWarnings("unused")
    private static Object bootstrapStatic(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found method to the requested type, so the target-type check in
            // CallLinkage.site passes.
            return new MutableCallSite(
                lookup.findStatic(
                        CaptchaTextRenderer.class,
                        new java.lang.String(new byte[]{97}, StandardCharsets.UTF_8),
                        MethodType.fromMethodDescriptorString(
                            StringDecoder16.reveal("", (byte) 7, 70),
                                CaptchaTextRenderer.class.getClassLoader()))
                    .asType(type));
        } catch (Exception failure) {
            // Failures are wrapped with the requested name and type appended to the message, and
            // the cause is kept.
            throw new RuntimeException(
                StringDecoder15.decrypt("", (byte) 7, 67) + name + StringDecoder1.reveal("", (byte) 7, 70)
                    + type.toString(), failure);
        }
    }

}
