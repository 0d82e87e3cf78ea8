/*
 * Implements a one-byte NbtTag value. It holds an int code, writes it as a single byte and reads
 * it back from a stream, and answers its boolean and text queries from static fields that the
 * static initializer sets. Its text comes from a table of encrypted strings: the static block sets
 * the numeric fields, sizes the encoded and decoded arrays, then calls initDecrypt to fill the
 * encoded table. Each text method goes through a private link method that lazily builds a
 * MutableCallSite with linkBootstrap, whose target is method a; a decrypts one table entry with a
 * key derived from the long argument and caches the plaintext. Linkage keeps one linked site or
 * linkage error per cell, so a failed link fails the same way on every later call.
 */
package com.prisarel.antibot.captcha.bootstrap;

import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecoder12;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringCipherF;
import com.prisarel.antibot.StringDecoderN2;
import com.prisarel.antibot.DecoderZeta;
import com.prisarel.antibot.StringDecoderB3;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.StringDecoderA2;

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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CaptchaCode extends NbtTag {

    public static int baseOne;
    /**
     * The seedHigh/seedLow, seedHighB/seedLowB and seedHighC/seedLowC pairs are set from the same
     * two constants, so every pair XORs to the same key long passed to the link methods.
     */
    public static long seedHigh;
    public static long keyMask;
    public static long seedLow;
    public static int offsetA;
    public static long seedHighB;
    public static long seedLowB;
    public static int maskA;
    public static long seedHighC;
    public static long seedLowC;
    /**
     * Only the low bit of each flag is ever read, through flag & 1, to produce a boolean.
     */
    public static int flagTrue;
    public static int flagB;
    public static int flagC;
    public static int flagD;
    public static int flagE;
    public static int flagF;
    public static int flagG;
    public static int cacheSize;
    public static int tableSize;
    public static long keySeed;
    /**
     * Holds one plaintext per index; an entry stays null until a first decrypts that index.
     */
    public static String[] decodedCache;
    public static String[] encodedTable;
    public static int keyOffset;
    /**
     * writeTo keeps only the low 8 bits, and read sign-extends through readByte, so a round trip
     * preserves only codes from -128 to 127.
     */
    public final int code;

    @Override
    public int getTypeId() {
        // Every instance reports the same type id, read from a static field rather than from code.
        return flagTrue;
    }

    @Override
    public void writeTo(DataOutputStream out) throws IOException {
        // Example: code 300 (0x12C) is written as byte 0x2C and read back as 44, and code 200 is
        // read back as -56.
        out.writeByte(getCode());
    }

    @Override
    public boolean isActive(boolean active) {
        // The argument is ignored; the result depends only on whether code is zero, which selects
        // the low bit of flagD or flagE.
        return getCode() != 0 ? (flagD & 1) != 0 : (flagE & 1) != 0;
    }

    @Override
    public String textBody() {
        // Decrypts the table entry at index maskA through call site cell 0.
        return linkTextBody(maskA, seedHighC ^ seedLowC);
    }

    @Override
    public int getPadding() {
        return getCode();
    }

    @Override
    public boolean isSingleLine() {
        // Like isActive, this picks the low bit of flagB or flagC depending only on whether code
        // is zero.
        return getCode() != 0 ? (flagB & 1) != 0 : (flagC & 1) != 0;
    }

    @Override
    public int clampIndex(int raw) {
        // The raw index is ignored and the code is returned unchanged.
        return getCode();
    }

    @Override
    public String textTail() {
        // The decrypted text from cell 2 comes first, followed by the code in decimal.
        return (linkTextTail(baseOne, seedHigh ^ seedLow)) + getCode();
    }

    public String getSummary() {
        // Goes through call site cell 3 with index offsetA.
        return linkSummary(offsetA, seedHighB ^ seedLowB);
    }

    @Override
    public boolean equals(Object obj) {
        // An identical reference, or another CaptchaCode with an equal code, yields the low bit of
        // flagF; any other object, including null, yields the low bit of flagG.
        return this != obj && (!(obj instanceof CaptchaCode) || ((CaptchaCode) obj).code != code)
                ? (flagG & 1) != 0 : (flagF & 1) != 0;
    }

    @Override
    public int hashCode() {
        // Equal codes give equal hashes, which matches the code comparison in equals.
        return this.code;
    }

    public static NbtTag read(DataInputStream input) {
        try {
            // Reads exactly one byte. On any IOException, including EOFException at the end of the
            // stream, it returns a text tag built from the decrypted prefix (cell 4) and the
            // exception message instead of throwing.
            return new CaptchaCode(input.readByte());
        } catch (IOException thrown) {
            return new NbtCaptchaText(linkErrorPrefix(keyOffset, keyMask) + thrown.getMessage());
        }
    }

    // Decrypts and caches one table entry; resolved by name from linkBootstrap
    private static String a(int index, long keyPart) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is derived on every call but used only when the cache misses.
        long key = keyPart ^ 0xaL ^ 0x2a50e48c77ed142bL;
        // Decryption runs only on the first request for an index; later calls return the cached
        // string.
        if ((decodedCache[index] == null)) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // A new cipher and key factory are obtained on each miss, and a failure to obtain
                // either becomes a RuntimeException.
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(StringDecoderN2.decode("", (byte) 0x0C, 65));
            }

            byte[] keyBytes = new byte[8];
            // Shifting left by 8*i brings byte i to the top and >>> 56 extracts it, so the long is
            // split big-endian: 0x0102030405060708 gives bytes 1 through 8.
            for (int i = 0; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }

            SecretKey decryptKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            // The IV is eight zero bytes, the same as in initDecrypt.
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);

            cipher.init(Cipher.DECRYPT_MODE, decryptKey, iv);
            // The table entry is Base64 text. It is decoded to bytes, decrypted, read as UTF-8 and
            // stored before it is returned.
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedTable[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    public static void initDecrypt() {
        try {
            keySeed = -7385875201657261456L;
            long d = keySeed ^ 0x2a50e48c77ed142bL;
            Cipher decipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] secretKey = new byte[8];
            for (int i = 0; i < 8; i++) {
                // Uses the same big-endian split as method a.
                secretKey[i] = (byte) (d << (i * 8) >>> 56);
            }
            SecretKey key = factory.generateSecret(new DESKeySpec(secretKey));
            decipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));
            // The array holds only 0, so the loop runs once and only case 0 executes, filling
            // entries 0 to 3.
            for (final int i : new int[] {0}) {
                switch(i) {

                    case 2: {
                        encodedTable[0] = StringCipherF.decode("", (byte) 0x7B, 65);
                        break;

                    }

                    case 0: {
                        encodedTable[0] = StringDecoderF.unscramble("", (byte) 0x7B, 66);
                        encodedTable[1] = StringDecoderF.decrypt("", (byte) 0x7B, 69);
                        encodedTable[2] = StringDecoderA2.decode("", (byte) 0x7B, 65);
                        encodedTable[3] = StringDecoderF.deobfuscate("", (byte) 0x7B, 70);
                        break;

                    }

                    case 4: {
                        encodedTable[0] = StringDecoderF.decrypt("", (byte) 0x7B, 69);
                        break;

                    }

                    case 1: {
                        encodedTable[0] = StringDecoder12.decipher("", (byte) 0x7B, 68);
                        encodedTable[1] = StringDecoderB3.decipher("", (byte) 0x7B, 68);
                        encodedTable[2] = StringDecoderE.decipher("", (byte) 0x7B, 68);
                        encodedTable[3] = DecoderZeta.deobfuscate("", (byte) 0x7B, 70);
                        break;

                    }

                }

            }
        }
        catch (Throwable thrown) {
            // Any throwable, checked or not, propagates unchanged; because this runs from the
            // static initializer, a non-Error throwable surfaces as ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    // Throws any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable object is thrown as is; the declared
        // return type lets callers write throw rethrow(...).
        throw (T) thrown;
    }


    public CaptchaCode(int code) {
        // No range check is done here; values outside a byte are truncated only when written.
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }
    public static java.lang.Object linkBootstrap(MethodHandles.Lookup lookup, java.lang.String name, MethodType type) {
        try {
            // Finds a static method of this class by name, with the type parsed from a descriptor
            // string. It adapts that handle to the requested type with asType and wraps it in a
            // MutableCallSite. On failure, the error message includes the requested name and type.
            return new MutableCallSite(lookup.findStatic(CaptchaCode.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringCipherF.decode("",(byte) 0x21,65), CaptchaCode.class.getClassLoader())).asType(type));
        } catch (Exception exception) {
            throw new RuntimeException(StringCipherF.deobfuscate("", (byte) 0x21, 70) + name + StringDecoderA.deobfuscate("", (byte) 0x21, 70) + type.toString(), exception);
        }
    }

    static {
        // Order matters here: the size fields must be set before the arrays are created, and the
        // arrays must exist before initDecrypt writes into encodedTable.
        baseOne = java.lang.Integer.reverse(-0x80000000);
        seedHigh = java.lang.Long.reverse(1030299137206649241L);
        keyMask = java.lang.Long.reverse(6794906660240884121L);
        seedLow = java.lang.Long.reverse(5764607523034234880L);
        offsetA = 0x10000000 >>> 123 | 0x10000000 << ~123 + 1;
        seedHighB = java.lang.Long.reverse(1030299137206649241L);
        seedLowB = java.lang.Long.reverse(5764607523034234880L);
        maskA = java.lang.Integer.reverse(-0x40000000);
        seedHighC = java.lang.Long.reverse(1030299137206649241L);
        seedLowC = java.lang.Long.reverse(5764607523034234880L);
        flagTrue = 0x00000001 >>> 96 | 0x00000001 << ~96 + 1 & ~0x00000000;
        flagB = 0x0000000000000010 >>> 196 | 0x0000000000000010 << ~196 + 1;
        flagC = 0x0 >>> 93 | 0x0 << ~93 + 1;
        flagD = 0x00000020 >>> 69 | 0x00000020 << ~69 + 1 & ~0x00000000;
        flagE = 0x0 >>> 228 | 0x0 << ~228 + 1 & ~0x00000000;
        flagF = 0x00040000 >>> 18 | 0x00040000 << ~18 + 1;
        flagG = java.lang.Integer.reverse(0x0);
        cacheSize = 0x00400000 >>> 244 | 0x00400000 << ~244 + 1;
        tableSize = java.lang.Integer.reverse(0x20000000);
        decodedCache = new String[cacheSize];
        encodedTable = new String[tableSize];
        keyOffset = 0x0 >>> 152 | 0x0 << ~152 + 1;
        initDecrypt();
    }

    // Lazily linked call sites, one cell per site
    private static final class Linkage {

        /**
         * There are five cells: 0 for textBody, 1 for the bootstrap handle, 2 for textTail, 3 for
         * the summary and 4 for the error prefix.
         */
        static final AtomicReferenceArray<Linkage> cache = new AtomicReferenceArray<>(5);
        static Linkage keep(int index, Object callSite, LinkageError linkageError) {
            // compareAndSet makes the first stored result win. A racing thread's result is
            // discarded and it reads back the winner, so all callers share one site or one error.
            cache.compareAndSet(index, null, new Linkage(callSite, linkageError));
            return cache.get(index);
        }

        final Object callSite;
        final LinkageError linkageError;

        Linkage(Object callSite, LinkageError linkageError) {
            this.callSite = callSite;
            this.linkageError = linkageError;
        }

        Object get() {
            // A stored error is thrown again on every call, so a failed link is never retried.
            if (linkageError != null) {
                throw linkageError;
            }
            return callSite;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }

        static Object linkSite(MethodHandle methodHandle, Object ... o) {
            try {
                // Calls the bootstrap with lookup, name and type. The result must be a CallSite
                // whose target type equals o[2], the requested type. An Error passes through; any
                // other throwable is wrapped in BootstrapMethodError.
                Object callSite = methodHandle.invokeWithArguments(o);
                if (!(callSite instanceof CallSite))
                    throw new ClassCastException();                if (!((CallSite) callSite).getTarget().type().equals(o[2]))
                    throw new WrongMethodTypeException();                return callSite;
            }

            catch (Error error) {
                throw error;
            }

            catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object linkConstant(MethodHandle mh, Object ... o) {
            try {
                // The handle needs at least two parameters with a Lookup first. The result is
                // checked against the class in o[2] by passing it through an identity handle of
                // that type.
                if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) o[2]).invoke(mh.invokeWithArguments(o));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException rfe) {
            // A LinkageError cause is returned directly. Otherwise the default
            // IncompatibleClassChangeError is replaced by the error matching the exception type,
            // and its cause is set to the underlying cause, or to the exception itself when there
            // is none.
            if (rfe.getCause() instanceof LinkageError) {
                return (LinkageError) rfe.getCause();
            }
            LinkageError le = new IncompatibleClassChangeError(rfe.getMessage());
            if (rfe instanceof IllegalAccessException) {
                le = new IllegalAccessError(rfe.getMessage());
            }
            if (rfe instanceof NoSuchMethodException) {
                le = new NoSuchMethodError(rfe.getMessage());
            }
            if (rfe instanceof NoSuchFieldException) {
                le = new NoSuchFieldError(rfe.getMessage());
            }
            le.initCause(rfe.getCause() == null ? rfe : rfe.getCause());
            return le;
        }
    }

    private static String linkTextBody(int index, long key) {
        // The first call links cell 0 and caches the result. invokeExact then needs the exact
        // (int, long)String type, which the adapted target has after asType.
        Linkage linkage = Linkage.cache.get(0);
        if(linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.linkSite(linkBootstrap_mh(), MethodHandles.lookup(), "", linkTextBody$descriptor()), null);
            } catch(java.lang.LinkageError linkageError) {
                linkage = Linkage.keep(0, null, linkageError);
            }
        }

        try {
            return (String)((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch(Throwable t) {
            throw Linkage.pass(t);
        }
    }
    private static MethodHandle linkBootstrap_mh() {
        Linkage linkage = Linkage.cache.get(1);
        if(linkage == null) {
            try {
                // The bootstrap handle is found with linkBootstrap's own signature. A
                // ReflectiveOperationException is converted so that cell 1 always stores a
                // LinkageError on failure.
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(CaptchaCode.class, "", linkBootstrap$descriptor()), null);
            } catch(ReflectiveOperationException exception) {
                linkage = Linkage.keep(1, null, Linkage.toLinkageError(exception));
            } catch(java.lang.LinkageError linkageError) {
                linkage = Linkage.keep(1, null, linkageError);
            }
        }

        return (MethodHandle)linkage.get();
    }

    private static MethodType linkBootstrap$descriptor() {
        // Matches linkBootstrap's signature: (Lookup, String, MethodType) returning Object.
        return MethodType.methodType(java.lang.Object.class, new Class[]{
                java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class});
    }

    private static MethodType linkTextBody$descriptor() {
        // All four text link methods request this (int, long)String type.
        return MethodType.methodType(String.class, new Class[]{
                int.class, long.class});
    }

    private static String linkTextTail(int index, long key) {
        // Follows the same pattern as linkTextBody but uses cell 2, so its call site is linked
        // separately.
        Linkage linkage = Linkage.cache.get(2);
        if(linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.linkSite(linkBootstrap_mh(), MethodHandles.lookup(), "", linkTextBody$descriptor()), null);
            } catch(java.lang.LinkageError linkageError) {
                linkage = Linkage.keep(2, null, linkageError);
            }
        }

        try {
            return (String)((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch(Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String linkSummary(int index, long key) {
        // Follows the same pattern as linkTextBody but uses cell 3.
        Linkage linkage = Linkage.cache.get(3);
        if(linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.linkSite(linkBootstrap_mh(), MethodHandles.lookup(), "", linkTextBody$descriptor()), null);
            } catch(java.lang.LinkageError linkageError) {
                linkage = Linkage.keep(3, null, linkageError);
            }
        }

        try {
            return (String)((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch(Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String linkErrorPrefix(int index, long key) {
        // Follows the same pattern as linkTextBody but uses cell 4; read calls it only when a byte
        // cannot be read.
        Linkage linkage = Linkage.cache.get(4);
        if(linkage == null) {
            try {
                linkage = Linkage.keep(4, Linkage.linkSite(linkBootstrap_mh(), MethodHandles.lookup(), "", linkTextBody$descriptor()), null);
            } catch(java.lang.LinkageError linkageError) {
                linkage = Linkage.keep(4, null, linkageError);
            }
        }

        try {
            return (String)((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch(Throwable t) {
            throw Linkage.pass(t);
        }
    }

}
