/*
 * Holds one float as an NBT tag that is written as a four-byte float, read back from a stream, and
 * reported with a fixed tag id. The text it returns (name, label, value prefix, read-error prefix)
 * comes from a small table of encrypted strings. The static initializer fills that table through
 * initTables, and each text accessor goes through one of four lazily linked MutableCallSites. The
 * bootstrap method c binds each site to a, which decrypts one entry with DES and caches it in
 * decoded. The bootstrap handle and the call sites are each stored once in Linkage's
 * AtomicReferenceArray, so threads racing on a first call all end up using the same stored result.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoder16;
import com.prisarel.antibot.LookupStringDecoder;
import com.prisarel.antibot.StringDecoder15;
import com.prisarel.antibot.CipherStringsDelta;
import com.prisarel.antibot.ChatMessageTable;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoder7;
import com.prisarel.antibot.ErrorMessageDecoder;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderA3;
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

public class FloatValue extends NbtTag {

    /**
     * Cache of decrypted strings, one slot per entry of encoded; a slot stays null until a
     * decrypts it.
     */
    private static String[] decoded;
    /**
     * Base64 ciphertexts written by initTables and read by a; slot 0 serves read errors, 1
     * getValue's prefix, 2 getLabel and 3 getName.
     */
    private static String[] encoded;
    private static int keyMaskA;
    private static long keyA;
    private static int siteMaskA;
    private static int siteMaskC;
    /**
     * Index passed by read to linkSite3, selecting entry 0.
     */
    private static final int readIndex;
    /**
     * XORed into readKey before the call; a XORs 0x3 in again, so for read the two cancel and only
     * readKey reaches the key mixing.
     */
    private static final long readKeyMask;
    private static int siteMaskB;
    private static long key;
    private static int flagTrue;
    private static int flagFalse;
    /**
     * Returned as the tag id, so every instance reports 5.
     */
    private static int weight;
    private static int decodedSize;
    private static int nameMaskA;
    private static int nameMaskB;
    private static int encodedSize;
    private static long siteKeyB;
    private static long nameKey;
    private static final long readKey;

    static {
        readIndex = 0;
        readKeyMask = 3L;
        siteMaskA = 1;
        siteMaskC = -1;
        keyA = Long.reverse(-2868368912874372955L);
        nameMaskA = 2;
        nameMaskB = -1;
        nameKey = Long.reverse(-2868368912874372955L);
        siteMaskB = 3;
        keyMaskA = -1;
        siteKeyB = Long.reverse(-2868368912874372955L);
        weight = 5;
        flagTrue = 1;
        flagFalse = 0;
        decodedSize = 4;
        encodedSize = 4;
        // Both arrays must exist before initTables runs, because it stores into encoded[0..3];
        // calling it first would throw a NullPointerException during class initialization.
        decoded = new String[decodedSize];
        encoded = new String[encodedSize];
        initTables();
        // Assigned only after initTables; it is used only by read, so the later assignment does no
        // harm.
        readKey = Long.reverse(1743317105553014949L);
    }
    public final float value;

    // Decrypts and caches the string table entry at the given index; linked by name from c.
    private static String a(int index, long keyValue) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the caller's key with 0x3 and a fixed constant before use; the cache check below
        // comes first in effect, so once a slot is decoded the key no longer matters.
        keyValue = keyValue ^ 0x3 ^ 0xa813175e4bb92d11L;
        // A cached entry returns at once and skips building a Cipher; the cache is keyed only by
        // index, so the first successful decryption of a slot fixes its text.
        if (decoded[index] != null)
            return decoded[index];

        Cipher cipher;
        SecretKeyFactory keyF;
        try {
            cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
            keyF = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
        } catch(Exception e) {
            // Raised only if the JCE cannot supply the cipher or key factory; the message text
            // comes from a helper decoder.
            throw new RuntimeException(StringDecoderA3.A("\u014a\u0157\u0156\u0119\u0159\u0155\u0150\u0159\u0164\u0153\u0120\u0153\u0161\u0168\u015e\u0158\u0166\u016c\u0128\u015d\u015c\u016c\u0171\u0161\u0167\u0161\u0130\u0170\u0165\u0178\u0134\u04c7\u049b\u04c0\u04bd\u04c0\u04bc\u04d0\u04d1\u04d7\u04b5", (byte) 52, 65));
        }
        // Splits the 64-bit key into eight bytes, most significant first, which is the 8-byte form
        // DESKeySpec reads.
        byte[] keyData = new byte[8];
        keyData[0] = (byte) (keyValue >>> 56);
        for (int i = 1; i < 8; i++) {
            // Shifting left by i*8 and then unsigned right by 56 isolates byte i; for i = 7 the
            // shift left by 56 leaves only the lowest byte.
            keyData[i] = (byte) (keyValue << i * 8 >>> 56);
        }
        // Mode 2 is Cipher.DECRYPT_MODE; the IV is a fresh eight-byte array, so every entry
        // decrypts with the same IV.
        cipher.init(2, keyF.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
        // Base64-decodes the stored entry, decrypts it, reads the plaintext as UTF-8 and caches it
        // before returning.
        decoded[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encoded[index])), StandardCharsets.UTF_8);
        return decoded[index];
    }

    @Override
    public int getTagId() {
        // The tag id comes from a static field rather than a literal, so every FloatValue shares
        // it.
        return weight;
    }

    // Fills the encrypted string table.
    private static void initTables() {
        try {
            key = -6556789279144440808L;
            long keyX = key ^ 0xa813175e4bb92d11L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
            SecretKeyFactory keyF = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            byte[] keyData = new byte[8];
            keyData[0] = (byte) (keyX >>> 56);
            for (int i = 1; i < 8; i++) {
                keyData[i] = (byte) (keyX << i * 8 >>> 56);
            }
            cipher.init(2, keyF.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            // With idx starting at 0, case 0 runs and returns, filling all four slots of encoded.
            for (int idx = 0; idx < 1; idx++) {
                switch (idx) {
                    case 0: {

                        // Each slot gets its Base64 ciphertext from a helper decoder given a
                        // literal, a byte and an int; a later decrypts the slot on demand.
                        encoded[0] = ChatMessageTable.F("\u052f\u0518\u050c\u04fc\u051a\u0540\u0524\u0540\u04fa\u0527\u0522\u0505\u0547\u0529\u0549\u0528\u0525\u0519\u050c\u0526\u0526\u0524\u0540\u0552\u052d\u0528\u0555\u055b\u052c\u0533\u055b\u0537\u0539\u053d\u0537\u0538\u0562\u0564\u0524\u054f\u053f\u055d\u0523\u0527\u0535\u0567\u0562\u0564\u0551\u052a\u0567\u0566\u0534\u0563\u053a\u053b", (byte) 11, 70);

                        encoded[1] = StringDecoderH.D("\u0409\u0431\u044d\u042d\u040e\u040e\u0434\u0440\u0427\u0430\u0447\u041e", (byte) 11, 68);

                        encoded[2] = StringDecoder15.E("\u04ff\u051f\u050d\u04fd\u0504\u0544\u0536\u0544\u0514\u0520\u053c\u0533\u0526\u0547\u0540\u054f\u054c\u0520\u052b\u053f\u052c\u051d\u051a\u051b", (byte) 11, 69);

                        encoded[3] = StringDecoder13.D("\u040e\u042e\u041c\u040c\u0413\u0453\u0445\u0453\u0423\u042f\u044b\u0442\u0435\u0456\u044f\u045e\u045b\u042f\u043a\u044e\u043b\u042c\u0429\u042a", (byte) 11, 68);

                        return;

                    }
                    case 1: {

                        encoded[0] = LookupStringDecoder.E("\u052f\u0518\u050c\u04fc\u051a\u0540\u0524\u0540\u04fa\u0527\u0522\u0505\u0547\u0529\u0549\u0528\u0525\u0519\u050c\u0526\u0526\u0524\u0540\u0552\u052d\u0528\u0555\u055b\u052c\u0533\u055b\u0537\u0539\u053d\u0537\u0538\u0562\u0564\u0524\u054f\u053f\u055d\u0523\u0548\u0525\u056c\u0527\u0529\u056f\u0550\u0547\u0525\u0526\u054d\u053a\u053b", (byte) 11, 69);

                        encoded[1] = StringDecoderC.D("\u041e\u042e\u0429\u043d\u0431\u0414\u040b\u0422\u0434\u0458\u0410\u041e", (byte) 11, 68);

                        encoded[2] = LookupStringDecoder.E("\u04ff\u051f\u050d\u04fd\u0504\u0544\u0536\u0544\u0514\u0520\u053c\u054b\u0536\u051f\u0500\u052a\u0525\u054c\u0512\u0546\u051d\u0543\u051a\u051b", (byte) 11, 69);

                        encoded[3] = ErrorMessageDecoder.B("\u00cd\u00ed\u00db\u00cb\u00d2\u0112\u0104\u0112\u00e2\u00ee\u010c\u0118\u010d\u0108\u00ce\u00e9\u0107\u00e9\u00db\u0114\u00db\u00eb\u00e8\u00e9", (byte) 11, 66);

                        return;

                    }
                    case 2: {

                        encoded[0] = ErrorMessageDecoder.D("\u0408\u0444\u042b\u040c\u040c\u0451\u0440\u0414\u0447\u0430\u0432\u0455\u043c\u044b\u040f\u045b\u044f\u043a\u041c\u045b\u0451\u0452\u0429\u042a", (byte) 11, 68);

                        return;

                    }
                    case 4: {

                        encoded[0] = CipherStringsDelta.E("\u0528\u0540\u04f9\u051e\u0502\u0530\u0518\u0503\u0537\u0524\u0534\u050b\u051f\u0536\u0500\u052a\u050a\u053c\u053e\u0511\u051f\u052d\u051a\u051b", (byte) 11, 69);

                        return;

                    }
                    default: {

                        return;

                    }
                }
            }
        } catch (Throwable thrown) {
            // Throws the caught throwable unchanged rather than wrapping it, so class
            // initialization fails with the original cause.
            throw rethrow(thrown);
        }
    }

    @Override
    public void write(DataOutputStream stream) throws IOException {
        // DataOutputStream writes the IEEE 754 bits as four big-endian bytes, matching readFloat
        // in read.
        stream.writeFloat(getValue4());
    }

    @Override
    public String getValue() {
        // Index 1 & -1 = 1 selects entry 1 as a prefix; for 1.5f the result is that prefix
        // followed by "1.5".
        return new StringBuilder().append(linkSite0(siteMaskA & siteMaskC, keyA)).append(Float.toString(getValue4())).toString();
    }

    public FloatValue(float value) {
        this.value = value;
    }

    @Override
    public float asFloat(float defaultValue) {
        // Returns the stored value whatever default is passed, since a FloatValue always holds a
        // float.
        return getValue4();
    }

    public float getValue4() {
        return this.value;
    }

    @Override
    public String getName() {
        // 3 & -1 = 3, so the name is entry 3 of the table.
        return linkSite1(siteMaskB & keyMaskA, siteKeyB);
    }

    @Override
    public float getZeroFloat() {
        return getValue4();
    }

    public String getLabel() {
        // 2 & -1 = 2, so the label is entry 2 of the table.
        return linkSite2(nameMaskA & nameMaskB, nameKey);
    }

    @Override
    public int hashCode() {
        // Uses the raw bit pattern of the float as the hash.
        return Float.floatToRawIntBits(this.value);
    }

    @Override
    public boolean equals(Object other) {
        // flagTrue & 1 is 1 and flagFalse & 1 is 0, so this yields true for the same instance or
        // another FloatValue whose value compares == and false otherwise.
        return this == other || (other instanceof FloatValue && ((FloatValue) other).value == value) ? ((flagTrue & 0x1) != 0) : ((flagFalse & 0x1) != 0);
    }

    /**
     * Never throws an IOException to its caller; a stream with fewer than four bytes left becomes
     * an ErrorTag.
     */
    public static NbtTag read(DataInputStream stream) {
        try {
            return new FloatValue(stream.readFloat());
        } catch (IOException e) {
            // The error text is entry 0 followed by the exception's message.
            return new ErrorTag(linkSite3(readIndex, readKey ^ readKeyMask) + e.getMessage());
        }
    }

    /**
     * Type erasure lets the cast pass any throwable, checked or not, without declaring it; the
     * RuntimeException return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Uses cell 0; on first use it runs the bootstrap handle with this class's lookup, a site name
     * and the (int,long)String type, then stores the resulting CallSite or the LinkageError.
     */
    private static String linkSite0(final int index, final long keyValue) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int,long)String, which site checks
            // when linking; a stored LinkageError is thrown again by get on every call.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, keyValue);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Bootstrap for the string call sites; binds them to a(int, long).
    private static Object c(final MethodHandles.Lookup lookup, final String s, final MethodType methodType) {
        try {
            // Resolves a static method of this class through the given lookup, with the descriptor
            // from a helper decoder, adapts it with asType to the requested type and wraps it in a
            // MutableCallSite.
            return new MutableCallSite(lookup.findStatic(FloatValue.class, new String(new byte[] { 114 - 17 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder16.B("\u0149\u016b\u016d\u014d\u0171\u0190\u0188\u019e\u018a\u0159\u0197\u018d\u019b\u0195\u015e\u0183\u01a5\u01a4\u019c\u01a2\u019c\u0171", (byte)(102 - 21), 66), FloatValue.class.getClassLoader())).asType(methodType));
        }
        catch (Exception ex) {
            // Any lookup or adaptation failure becomes a RuntimeException naming the site and its
            // requested type, keeping the original as cause.
            throw new RuntimeException(StringDecoderD.A("\u0184\u0191\u0190\u0153\u0193\u018f\u018a\u0193\u019e\u018d\u015a\u018d\u019b\u01a2\u0198\u0192\u01a0\u01a6\u0162\u0197\u0196\u01a6\u01ab\u019b\u01a1\u019b\u016a\u01aa\u019f\u01b2\u016e\u0501\u04d5\u04fa\u04f7\u04fa\u04f6\u050a\u050b\u0511\u04ef\u0184", (byte)(104 - 23), 65) + s + StringDecoder7.D("\u04e2", (byte)(105 - 24), 68) + ((MethodType)methodType).toString(), ex);
        }
    }

    /**
     * Cell 1 holds the handle to c, shared by all four string sites.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(FloatValue.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective lookup failure is converted to a LinkageError and stored, so every
                // later call throws the same error instead of retrying.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the signature of c: lookup, name and requested type in, a call site out as Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same as linkSite0 but stored in cell 2; used by getName.
     */
    private static String linkSite1(final int index, final long keyValue) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, keyValue);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Same pattern in cell 3; used by getLabel.
     */
    private static String linkSite2(final int index, final long keyValue) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, keyValue);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Same pattern in cell 4; used only by read.
     */
    private static String linkSite3(final int index, final long keyValue) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, keyValue);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites, one cell per site.
    private static final class Linkage
    {
        /**
         * Five slots: 0, 2, 3 and 4 hold call sites, 1 holds the bootstrap handle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells;
        /**
         * Exactly one of value and error is meaningful; get checks error first.
         */
        final Object value;
        final LinkageError error;
        
        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * compareAndSet only installs into an empty slot, so when threads race, each returns
         * whatever won, and a failure is stored only if it arrived first.
         */
        static Linkage keep(final int n, final Object o, final LinkageError linkageError) {
            Linkage.cells.compareAndSet(n, null, new Linkage(o, linkageError));
            return Linkage.cells.get(n);
        }
        
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * Rejects a result that is not a CallSite, or whose target type differs from array[2], the
         * requested type, so later invokeExact calls match; Errors pass through and other
         * throwables become BootstrapMethodError.
         */
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * A cause that is already a LinkageError is returned as is; otherwise
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to their
         * Error counterparts and anything else to IncompatibleClassChangeError.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            // Keeps the deepest information: the original cause if present, else the exception
            // itself.
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }
        
        /**
         * Same unchecked-rethrow trick as rethrow, used for failures from call-site targets.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }
        
        static {
            cells = new AtomicReferenceArray<Linkage>(5);
        }
    }
}
