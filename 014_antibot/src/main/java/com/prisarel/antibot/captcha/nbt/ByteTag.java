/*
 * An NBT byte tag that keeps its number as an int, writes it as one byte and reads it back with a
 * sign-extending readByte. Its text results come from four encrypted string slots: each linkString
 * helper resolves a cached call site once and invokes its target with a slot index and a seed. The
 * static block sizes the slot arrays and sets the result flags before initStrings3 fills the
 * encoded slots, so every text method depends on class initialisation having finished. Link and
 * decryption failures are cached or rethrown unchecked rather than declared.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringDecoderF2;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecryptorG;
import com.prisarel.antibot.StringDecoderB2;
import com.prisarel.antibot.StringDecryptorE2;
import com.prisarel.antibot.CaptchaStringDecoder;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.StringDecoderH2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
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

public class ByteTag extends NbtTag {

    /**
     * Holds the number widened to int; read fills it from readByte, so a parsed tag always lies in
     * -128..127.
     */
    public final int value;

    @Override
    public String getValue() {
        // prefixCode works out to 1, so this prepends the text of slot 1 to the decimal value, for
        // example the prefix followed by "-5" for a value of -5.
        return linkString0(prefixCode, seedLong) + getValue2();
    }

    /**
     * Shift distances use only their low five bits: 172 becomes 12, so 4096>>>12 gives 1, and -172
     * becomes 20, so 4096<<20 overflows to 0; the field is 1.
     */
    private static int prefixCode = (4096 >>> 172 | 4096 << ~172 + 1) & ~0;
    private static long seedLong = Long.reverse(-6453318977419232643L);
    private static String[] decodedStrings;
    private static String[] encodedStrings;
    /**
     * Integer.reverse moves the sign bit to bit 0, so typeId reports 1.
     */
    private static int bitCount = Integer.reverse(Integer.MIN_VALUE);
    private static long keyLong = Long.reverse(-1873497444986126336L);
    private static int typeMask = Integer.reverse(-1);
    private static long nameSalt = Long.reverse(-6453318977419232643L);
    private static long saltLong = Long.reverse(-1873497444986126336L);
    /**
     * The reverse of 0xC0000000 is 3, and typeMask is the reverse of -1, which is still -1, so
     * getTypeName reads slot 3.
     */
    private static int maskHigh = Integer.reverse(-1073741824);
    /**
     * 209 masks to 17, so 262144>>>17 gives 2, and the left shift overflows to 0; toJson reads
     * slot 2.
     */
    private static int nameInt = (262144 >>> 209 | 262144 << ~209 + 1) & ~0;
    private static long nameKey = Long.reverse(4643550504421669501L);
    private static long seedKey;

    @Override
    public int normalizeInt(int i) {
        return getValue2();
    }

    // Decrypts the string at the given index once and caches it; the bootstrap method finds it by name.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The decryption key comes only from the seed passed in, so a given index decodes
        // correctly only with its matching seed.
        long k = (seed) ^ 0x67L ^ 0xe018e1020b4d335fL;
        
        // Each slot is decrypted once, and later calls return the cached text without touching the
        // cipher.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            
            try {
                cipher = Cipher.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderH2.decode("", (byte) 37, 65));
            }

            // Packs the 64-bit key big-endian into eight bytes: shifting left by 8*i and then
            // right by 56 isolates byte i, so byte 1 is bits 48 to 55.
            byte[] encoded = new byte[8];

            encoded[0] = (byte) ((k >>> 56));

            for (int i = 1; i < 8; i++) {
                encoded[i] = (byte) ((k << (8 * i)) >>> 56);
            }
            
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(encoded)),
                new IvParameterSpec(new byte[8]));

            // The slot text is Base64-decoded, decrypted and read as UTF-8; a wrong key usually
            // surfaces here as a BadPaddingException.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), 
                StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

    @Override
    public boolean normalizeBoolean(boolean b) {
        int v = getValue2();
        // flagTrue is 1 and flagFalse is 0 after static init, so this returns whether the value is
        // non-zero; the argument is ignored.
        return v != 0 ? (flagTrue & 1) != 0 : (flagFalse & 1) != 0;
    }

    private static int flagFalse;

    @Override
    public boolean equals(Object other) {
        boolean same;
        if (this == other) {
            same = true;
        } else if (other instanceof ByteTag) {
            // Only another ByteTag with the same int value counts as equal, which matches hashCode
            // returning that value.
            same = ((ByteTag)other).value == value;
        } else {
            same = false;
        }
        // flagEqualsTrue masks to 1 and flagEqualsFalse to 0, so the result is just the comparison
        // above.
        return same ? (flagEqualsTrue & 1) != 0 : (flagEqualsFalse & 1) != 0;
    }

    private static long keyMask = Long.reverse(4643550504421669501L);

    /**
     * Fills the encoded slots and must run after the static block has created encodedStrings; any
     * failure escapes unchecked through rethrow.
     */
    private static void initStrings3() {
        try {
            seedKey = -4729407347583316478L;
            long encryptionKey = seedKey ^ 0xe018e1020b4d335fL;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (encryptionKey >>> 56);

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((encryptionKey << (8 * i)) >>> 56);
            }
            
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)),
                new IvParameterSpec(new byte[8]));

            // With one round, only case 0 executes, and it fills all four slots, matching the
            // array size of 4.
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encodedStrings[0] = CaptchaStringDecoder.decode("", (byte) 72, 67);
                        encodedStrings[1] = StringDecryptorE2.decode("", (byte) 72, 69);
                        encodedStrings[2] = StringDecoderA.decode("", (byte) 72, 69);
                        encodedStrings[3] = StringDecoderE.decode("", (byte) 72, 68);
                        break;

                    case 1:
                        encodedStrings[0] = StringDecoderB2.decode("", (byte) 72, 65);
                        encodedStrings[1] = StringDecoderF2.decode("", (byte) 72, 70);
                        encodedStrings[2] = StringDecoderA.decode("", (byte) 72, 69);
                        encodedStrings[3] = StringDecoderE2.decode("", (byte) 72, 69);
                        break;

                    case 2:
                        encodedStrings[0] = StringDecoderA.unscramble("", (byte) 72, 70);
                        break;

                    case 4:
                        encodedStrings[0] = StringDecryptorG.decrypt("", (byte) 72, 66);
                        break;
                }
            }

        } catch (Throwable t) {
            // Lets checked exceptions leave the static initialiser undeclared; the JVM then
            // reports them as an initialiser error.
            throw rethrow(t);
        }
    }

    public ByteTag(int value) {
        this.value = value;
    }

    @Override
    public int typeId() {
        return bitCount;
    }

    /**
     * 202 masks to 10, so 4096>>>10 gives 4, and 4096<<22 overflows to 0; both slot arrays get
     * length 4 (encodedCount2 works out the same way).
     */
    private static int decodedCount2 = (4096 >>> 202 | 4096 << -202);
    private static int flagEqualsFalse;
    private static int flagEqualsTrue;
    private static int encodedCount2 = (1048576 >>> 114 | 1048576 << ~114 + 1) & ~0;

    public int getValue2() {
        return value;
    }

    static {
        // These initialisers run in textual order, so decodedCount2 and encodedCount2, declared
        // above this block, already hold 4 here.
        decodedStrings = new String[decodedCount2];
        encodedStrings = new String[encodedCount2];
        flagTrue = Integer.reverse(Integer.MIN_VALUE);
        flagFalse = 0 >>> 164 | 0 << ~164 + 1;
        // Like the other flags, these reduce to 1 for the true cases and 0 for the false ones,
        // which is all the boolean methods test through their low bit.
        flagEqualsTrue = (1024 >>> 138 | 1024 << -138) & ~0;
        flagEqualsFalse = 0 >>> 163 | 0 << ~163 + 1;
        flagPrimitiveTrue = (256 >>> 232 | 256 << ~232 + 1) & ~0;
        flagPrimitiveFalse = Integer.reverse(0);
        initStrings3();
    }

    @Override
    public void write(DataOutputStream dataOutputStream) throws IOException {
        // writeByte keeps only the low eight bits, so a value outside -128..127 would not
        // round-trip.
        dataOutputStream.writeByte(getValue2());
    }

    @Override
    public int size2() {
        // Reports the stored value itself rather than a byte count.
        return getValue2();
    }

    // Links a call site to the string decryptor, adapted to the requested type.
    private static Object bootstrap(MethodHandles.Lookup caller,
                                    String name,
                                    MethodType type)   {
        MutableCallSite site;
        try {
            // Resolves a static method of this class from a decoded descriptor, adapts it with
            // asType to the type the caller asked for, and wraps it in a MutableCallSite.
            site = new MutableCallSite(caller.findStatic(ByteTag.class,
    new String(new byte[]{97}, StandardCharsets.UTF_8), java.lang.invoke.MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("", (byte) 26, 66), ByteTag.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // A lookup or adaptation failure becomes a RuntimeException whose message carries the
            // requested name and type, with the original as its cause.
            throw new RuntimeException(StringDecoderB2.unscramble("", (byte) 26, 69) + name
                + StringDecoderC.decode("", (byte) 26, 67) + type.toString(), e);
        }

        return site;
    }

    private static int flagPrimitiveTrue;

    public static NbtTag read(DataInputStream dataInputStream) {
        try {
            // The int constructor receives the sign-extended byte.
            return new ByteTag(dataInputStream.readByte());
        } catch (IOException e) {
            // A read failure does not throw; the caller receives a CaptchaMessage built from slot
            // 0 text and the exception message, so result types must be checked.
            return new CaptchaMessage(linkString1(Integer.reverse(0), keyMask ^ keyLong) + e.getMessage());
        }
    }

    private static int flagPrimitiveFalse;

    @Override
    public int hashCode() {
        // Uses the value directly, so equal tags hash alike.
        return value;
    }

    private static int flagTrue;

    @Override
    public boolean isFinal() {
        final int i = getValue2();
        // flagPrimitiveTrue masks to 1 and flagPrimitiveFalse to 0, so this is true exactly for a
        // non-zero value.
        return i != 0 ? (flagPrimitiveTrue & 1) != 0 : (flagPrimitiveFalse & 1) != 0;
    }

    @Override
    public String getTypeName() {
        // Reads slot 3 with the shared seed that getValue also uses.
        return linkString2(maskHigh & typeMask, nameSalt);
    }

    public String toJson() {
        // Returns slot 2 text only; unlike getValue, it does not append the number.
        return linkString3(nameInt, nameKey ^ saltLong);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }

    private static String linkString0(int cell, long seed) {
        // Cell 0 caches this helper's call site; the other helpers use cells 2 to 4, and cell 1
        // holds the bootstrap handle they share.
        CallSiteCache cached=CallSiteCache.cells.get(0);
        if (cached == null) {
            // A LinkageError from linking is stored in the cell, so later calls rethrow the same
            // error instead of retrying the link.
            try { cached=CallSiteCache.keep(0,CallSiteCache.site(linkHandle(),
                MethodHandles.lookup(), "",
                    stringCallType()),null); } catch (LinkageError failure)
                { cached=CallSiteCache.keep(0,null,failure); }
        }
        // invokeExact needs an exact (int, long) to String call, which holds because site()
        // checked the target type against stringCallType.
        try { return (String)((CallSite)cached.get()).getTarget().invokeExact(cell,seed); }
        catch (Throwable failure) { throw CallSiteCache.pass(failure); }
    }

    private static MethodHandle linkHandle() {
        // Resolves the bootstrap handle once; both reflective failures and linkage errors are
        // stored as LinkageErrors for later calls.
        CallSiteCache cached=CallSiteCache.cells.get(1);
        if (cached == null) {
            try { cached=CallSiteCache.keep(1,MethodHandles.lookup().findStatic(ByteTag.class,
                "",
                    bootstrapType()),null); }
            catch (ReflectiveOperationException failure)
                { cached=CallSiteCache.keep(1,null,CallSiteCache.failure(failure)); }
            catch (LinkageError failure)
                { cached=CallSiteCache.keep(1,null,failure); }
        }
        return (MethodHandle)cached.get();
    }

    private static MethodType bootstrapType() {
        // Matches the bootstrap method's (Lookup, String, MethodType) parameters and Object
        // return.
        Class<?>[] types={MethodHandles.Lookup.class,String.class,MethodType.class};
        return MethodType.methodType(Object.class,types);
    }

    private static MethodType stringCallType() {
        // The type every linkString call site must have, taking a slot index and a seed and
        // returning the text.
        Class<?>[] types={Integer.TYPE,Long.TYPE};
        return MethodType.methodType(String.class,types);
    }

    private static String linkString1(int cell, long seed) {
        CallSiteCache cached=CallSiteCache.cells.get(2);
        if (cached == null) {
            try { cached=CallSiteCache.keep(2,CallSiteCache.site(linkHandle(),
                MethodHandles.lookup(), "",
                    stringCallType()),null); } catch (LinkageError failure)
                { cached=CallSiteCache.keep(2,null,failure); }
        }
        try { return (String)((CallSite)cached.get()).getTarget().invokeExact(cell,seed); }
        catch (Throwable failure) { throw CallSiteCache.pass(failure); }
    }

    private static String linkString2(int cell, long seed) {
        CallSiteCache cached=CallSiteCache.cells.get(3);
        if (cached == null) {
            try { cached=CallSiteCache.keep(3,CallSiteCache.site(linkHandle(),
                MethodHandles.lookup(), "",
                    stringCallType()),null); } catch (LinkageError failure)
                { cached=CallSiteCache.keep(3,null,failure); }
        }
        try { return (String)((CallSite)cached.get()).getTarget().invokeExact(cell,seed); }
        catch (Throwable failure) { throw CallSiteCache.pass(failure); }
    }

    private static String linkString3(int cell, long seed) {
        CallSiteCache cached=CallSiteCache.cells.get(4);
        if (cached == null) {
            try { cached=CallSiteCache.keep(4,CallSiteCache.site(linkHandle(),
                MethodHandles.lookup(), "",
                    stringCallType()),null); } catch (LinkageError failure)
                { cached=CallSiteCache.keep(4,null,failure); }
        }
        try { return (String)((CallSite)cached.get()).getTarget().invokeExact(cell,seed); }
        catch (Throwable failure) { throw CallSiteCache.pass(failure); }
    }

    // Lazily resolved call sites and handles, one cell per use; a failed link is kept and rethrown.
    private static final class CallSiteCache {
        /**
         * Five cells: 0 and 2 to 4 for call sites, and 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first entry stick when threads race, and returning the
            // stored cell makes every caller use that same entry.
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached link failure is rethrown on every use, so a broken slot fails the same way
            // each time.
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bsm, Object... info) {
            try {
                // info holds the lookup, name and type, in that order, so info[2] is the
                // MethodType the site must produce.
                Object site = bsm.invokeWithArguments(info);
                if (!(site instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(info[2])) throw new java.lang.invoke.WrongMethodTypeException();
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bsm, Object... info) {
            try {
                // Rejects a handle whose first parameter is not a Lookup, or that takes fewer than
                // two parameters.
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                // Passing the result through an identity handle for the requested class casts it
                // to that type, failing when it does not fit.
                return MethodHandles.identity((Class<?>)info[2]).invoke(bsm.invokeWithArguments(info));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException failure) {
            // An existing LinkageError cause is reused as is; otherwise the exception kind picks
            // the subclass, and a later match replaces an earlier one.
            if (failure.getCause() instanceof LinkageError) return (LinkageError)failure.getCause();
            LinkageError e = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) e = new IllegalAccessError(failure.getMessage());
            if (failure instanceof NoSuchMethodException) e = new NoSuchMethodError(failure.getMessage());
            if (failure instanceof NoSuchFieldException) e = new NoSuchFieldError(failure.getMessage());
            // Chains the deepest known cause, or the reflective exception itself when it has no
            // cause.
            e.initCause(failure.getCause() == null ? failure : failure.getCause());
            return e;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T)failure;
        }
    }
}
