/*
 * Represents one float value as a tag: it reads and writes the value as four big-endian bytes and
 * reports a type id of 5. Its text pieces (name, type name, the asString prefix and the
 * read-failure prefix) come from a four-slot string table. initStrings fills encodedStrings5
 * during class initialization, and a(int, long) decrypts one slot on first request and keeps the
 * result in decodedCache. Each decode helper lazily links its own MutableCallSite through the
 * bootstrap method c and stores that site, or the LinkageError from linking, in a CallSiteCache
 * cell. The static block must allocate both arrays before initStrings runs, and every slot index
 * the helpers pass must stay within 0 to 3.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.CipherTextDecoder;
import com.prisarel.antibot.StringDecoder;
import com.prisarel.antibot.MethodTypeDecoder;
import com.prisarel.antibot.MessageSender;
import com.prisarel.antibot.EncodedStringDecoder2;
import com.prisarel.antibot.MethodDescriptorDecoder;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.ChannelStringsC;
import com.prisarel.antibot.ConnectionLimiter;
import com.prisarel.antibot.KeyedTextDecoder;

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

public class Threshold extends Tag {
    private static int falseFlags;
    private static int encodedSize;
    private static long keyA;
    private static long desKeySeed;
    private static int offsetD;
    private static long keyE;
    private static long keyB;
    private static long keyC;
    private static int cacheSize;
    private static int offsetB;
    private static int offsetC;
    private static long keyF;
    // Decrypted strings, filled lazily by a(int, long)
    private static String[] decodedCache;
    public final float value;
    private static int typeId;
    private static int trueFlags;
    private static long keyD;
    private static String[] encodedStrings5;
    /**
     * Both shifts of 0 give 0, so a read failure takes its prefix from slot 0.
     */
    private static int errorOffset = 0 >>> 124 | 0 << -124;

    static {
        // keyC and keyB reverse the same literal, so the read-failure prefix and the asString
        // prefix use identical seeds; likewise keyD equals keyE and keyA equals keyF, so name()
        // and getTypeName() pass the same XOR seed.
        keyC = Long.reverse(3229993863016709616L);
        // Java masks int shift counts to five bits, so this is a shift by 27: 2^27 >>> 27 is 1 and
        // the left shift by 5 overflows to 0. offsetC is therefore 1, the slot asString uses.
        offsetC = (134217728 >>> 123 | 134217728 << ~123 + 1) & ~0;
        keyB = Long.reverse(3229993863016709616L);
        // Bit 30 reversed lands on bit 1, so offsetB is 2, the slot name() uses.
        offsetB = Integer.reverse(1073741824);
        keyD = Long.reverse(7697564693368241648L);
        keyA = Long.reverse(5044031582654955520L);
        // Bits 31 and 30 reversed land on bits 0 and 1, so offsetD is 3, the slot getTypeName()
        // uses.
        offsetD = Integer.reverse(-1073741824);
        keyE = Long.reverse(7697564693368241648L);
        keyF = Long.reverse(5044031582654955520L);
        // 40960 is 5 shifted left by 13. The right shift yields 5, and the left shift by 19 pushes
        // every set bit out of the int, so typeId is 5.
        typeId = (40960 >>> 13 | 40960 << -13) & ~0;
        // The sign bit reversed becomes bit 0, so trueFlags is 1 and falseFlags is 0; equals reads
        // only their low bits.
        trueFlags = Integer.reverse(Integer.MIN_VALUE);
        falseFlags = Integer.reverse(0);
        // Bit 29 reversed lands on bit 2, so both tables get 4 slots, which matches the offsets 0
        // to 3.
        cacheSize = Integer.reverse(536870912);
        encodedSize = Integer.reverse(536870912);
        // Both arrays must exist before initStrings runs, because it writes into encodedStrings5
        // and a() reads decodedCache.
        decodedCache = new String[cacheSize];
        encodedStrings5 = new String[encodedSize];
        initStrings();
    }

    public Threshold(float value) {
        this.value = value;
    }

    /**
     * Consumes exactly four bytes. An IOException does not propagate: the caller gets an
     * EncryptedStrings tag holding the slot-0 prefix followed by the exception message, so a Tag
     * comes back either way.
     */
    public static Tag readFrom(DataInputStream stream) {
        try {
            return new Threshold(stream.readFloat());
        } catch (IOException ex) {
            return new EncryptedStrings(decodeFailurePrefix(errorOffset, keyC) + ex.getMessage());
        }
    }

    /**
     * The min argument is ignored; the stored value comes back unchanged.
     */
    @Override
    public float passFloat(float min) {
        return getValue();
    }

    /**
     * Appends Float.toString of the value to the slot-1 prefix; a value of 1.5 appends "1.5".
     */
    @Override
    public String asString() {
        return decodeTypePrefix(offsetC, keyB) + getValue();
    }

    // Bootstrap for the string call sites; links them to a(int, long)
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // asType adapts the found handle to the type that createSite requests, and createSite
        // rejects any target whose type differs from that request.
        try {
            return new MutableCallSite(lookup.findStatic(Threshold.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(CipherTextDecoder.reveal("\u050a\u052c\u052e\u050e\u0532\u0551\u0549\u055f\u054b\u051a\u0558\u054e\u055c\u0556\u051f\u0544\u0566\u0565\u055d\u0563\u055d\u0532",
                    (byte) 38, 69), Threshold.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or descriptor failure becomes an unchecked RuntimeException whose message
            // includes the requested name and type.
            throw new RuntimeException(MessageSender.decipher("\u048a\u0497\u0496\u0459\u0499\u0495\u0490\u0499\u04a4\u0493\u0460\u0493\u04a1\u04a8\u049e\u0498\u04a6\u04ac\u0468\u049d\u049c\u04ac\u04b1\u04a1\u04a7\u04a1\u0470\u04b0\u04a5\u04b8\u0474\u0807\u07db\u0800\u07fd\u0800\u07fc\u0810\u0811\u0817\u07f5\u048a",
                    (byte) 38, 67) + name + KeyedTextDecoder.unscramble("\u0461", (byte) 38, 68)
                    + type.toString(), e);
        }
    }

    /**
     * The first call decrypts slot 3; later calls are served from decodedCache.
     */
    @Override
    public String getTypeName() {
        return decodeTypeName(offsetD, keyE ^ keyF);
    }

    @Override
    public float zeroFloat() {
        return getValue();
    }

    /**
     * True for the same instance, or for another Threshold whose value compares equal with ==.
     * Anything else gives false, including null. Because NaN != NaN, two distinct instances
     * holding NaN are unequal.
     */
    @Override
    public boolean equals(Object o) {
        return this != o && (!(o instanceof Threshold)
                || ((Threshold) o).value != value) ? (falseFlags & 1) != 0 : (trueFlags & 1) != 0;
    }

    // Decrypts and caches the encoded string at the given index
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key depends on the seed, but only the first decryption for an index is cached, so a
        // later call with another seed still returns the stored text.
        long key = seed ^ 0x62L ^ 0x6b5ce8c27d21334aL;
        // The index must be 0 to 3; a larger value throws ArrayIndexOutOfBoundsException here
        // before any cipher work is done.
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                // Both algorithm names are built from byte values at run time. If either is
                // unavailable, the RuntimeException below is thrown instead of a checked
                // exception.
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (2 + 66), (byte) (2 + 67), 83,
                        (byte) (8 + 39), (byte) (11 + 56), (byte) (16 + 50), (byte) (60 + 7), (byte) (37 + 10),
                        (byte) (62 + 18), (byte) (35 + 40), (byte) (61 + 6), (byte) (9 + 74), (byte) (42 + 11),
                        (byte) (72 + 8), (byte) (52 + 45), (byte) (17 + 83), (byte) (12 + 88), 105, (byte) (58 + 52),
                        (byte) (100 + 3)}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (62 + 6), (byte) (34 + 35), 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder.decode("\u010c\u0119\u0118\u00db\u011b\u0117\u0112\u011b\u0126\u0115\u00e2\u0115\u0123\u012a\u0120\u011a\u0128\u012e\u00ea\u011f\u011e\u012e\u0133\u0123\u0129\u0123\u00f2\u0132\u0127\u013a\u00f6\u0489\u045d\u0482\u047f\u0482\u047e\u0492\u0493\u0499\u0477",
                        (byte) 21, 66));
            }
            // Splits the 64-bit key into eight big-endian bytes, so a key of 0x0102030405060708
            // gives the bytes 1 through 8.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                // The left shift by i*8 drops the higher bytes, and >>> 56 then leaves byte i as
                // the only remaining byte.
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // DESKeySpec reads the first eight bytes of keyBytes, and every slot is decrypted with
            // the same eight-zero-byte IV.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Each table entry is Base64 text; a slot that initStrings left null fails at the
            // Base64 decode.
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings5[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    /**
     * The first call decrypts slot 2; later calls are served from decodedCache.
     */
    public String name() {
        return decodeName(offsetB, keyD ^ keyA);
    }

    /**
     * Called from the static block, so any failure here stops class initialization.
     */
    private static void initStrings() {
        try {
            desKeySeed = 1134542035797986134L;
            long key = desKeySeed ^ 0x6b5ce8c27d21334aL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (32 + 36), (byte) (57 + 12), 83,
                    (byte) (43 + 4), (byte) (56 + 11), (byte) (5 + 61), (byte) (33 + 34), (byte) (6 + 41),
                    (byte) (49 + 31), (byte) (71 + 4), (byte) (40 + 27), (byte) (60 + 23), 53, (byte) (53 + 27),
                    (byte) (76 + 21), (byte) (41 + 59), (byte) (17 + 83), (byte) (80 + 25), (byte) (52 + 58),
                    (byte) (92 + 11)}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (22 + 46), 69,
                    (byte) (38 + 45)}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Because length is 1, the switch runs once, with i = 0.
            int length = 1;
            for (int i = 0; i < length; i++) {
                switch (i) {
                    case 0:
                        // Case 0 fills all four slots that a() later decodes. Each value comes
                        // from a different decoder class, all given the byte 105.
                        encodedStrings5[0] = MethodTypeDecoder.unscramble("\u0539\u0557\u0547\u0564\u0558\u0566\u0541\u056c\u053b\u055e\u054d\u0534\u0560\u0575\u0572\u0554\u0541\u0571\u0535\u0551\u053b\u0578\u0573\u0572\u0553\u0541\u057e\u053f\u0579\u056e\u057d\u0565\u0559\u058b\u055d\u0567\u0583\u058a\u056d\u054a\u057f\u055f\u0563\u0551\u054e\u056e\u0564\u0586\u0583\u0596\u0567\u058d\u057c\u059c\u0563\u0564",
                                (byte) 105, 68);
                        encodedStrings5[1] = ConnectionLimiter.unscramble("\u0544\u0524\u054a\u052b\u0529\u053e\u054c\u0567\u054f\u0560\u053f\u0538",
                                (byte) 105, 68);
                        encodedStrings5[2] = StringDecoderA.decode("\u019c\u0199\u0189\u0198\u0185\u01c7\u0182\u019c\u01c4\u01c3\u018f\u01a3\u01ad\u01b7\u01d2\u01b9\u01a3\u01a4\u01a5\u01af\u01ce\u01cd\u01a4\u01a5",
                                (byte) 105, 66);
                        encodedStrings5[3] = EncodedStringDecoder2.decipher("\u053b\u0538\u0528\u0537\u0524\u0566\u0521\u053b\u0563\u0562\u052e\u0542\u054c\u0556\u0571\u0558\u0542\u0543\u0544\u054e\u056d\u056c\u0543\u0544",
                                (byte) 105, 67);
                        break;
                    case 1:
                        encodedStrings5[0] = StringDecoderC.decipher("\u0539\u0557\u0547\u0564\u0558\u0566\u0541\u056c\u053b\u055e\u054d\u0534\u0560\u0575\u0572\u0554\u0541\u0571\u0535\u0551\u053b\u0578\u0573\u0572\u0553\u0541\u057e\u053f\u0579\u056e\u057d\u0565\u0559\u058b\u055d\u0567\u0583\u058a\u056d\u054a\u057f\u055f\u0564\u0586\u055f\u0594\u058f\u0554\u0559\u056a\u0589\u058e\u0591\u0570\u055f\u0598\u058c\u057a\u057f\u0564\u056e\u0573\u056f\u0591",
                                (byte) 105, 67);
                        encodedStrings5[1] = StringDecoderG.decode("\u01b6\u01c8\u0186\u01c7\u0188\u018d\u01cb\u018e\u01bc\u01b2\u018f\u0199",
                                (byte) 105, 66);
                        encodedStrings5[2] = ChannelStringsC.decode("\u019c\u0199\u0189\u0198\u0185\u01c7\u0182\u019c\u01c4\u01c3\u018f\u018d\u01b3\u01b0\u01ce\u0192\u01af\u01cc\u01b2\u0194\u01d3\u01a7\u01a4\u01a5",
                                (byte) 105, 66);
                        encodedStrings5[3] = MessageSender.unmask("\u019c\u0199\u0189\u0198\u0185\u01c7\u0182\u019c\u01c4\u01c3\u0192\u0193\u0196\u01b2\u01c4\u01d5\u01d4\u0196\u0197\u01de\u01dd\u01cd\u01a4\u01a5",
                                (byte) 105, 65);
                        break;
                    case 2:
                        encodedStrings5[0] = ConnectionLimiter.decipher("\u0543\u055b\u056b\u0534\u0563\u0547\u0548\u0530\u0546\u055b\u0563\u0547\u054c\u056e\u0577\u0551\u0568\u0543\u0534\u0571\u056c\u0556\u0543\u0544",
                                (byte) 105, 67);
                        break;
                    case 4:
                        encodedStrings5[0] = MethodDescriptorDecoder.decode("\u01c2\u01b4\u01c1\u019f\u01cf\u01c5\u01a1\u0189\u01cd\u01bc\u01a6\u018c\u01c3\u019f\u0193\u01cd\u01a7\u01d5\u01ad\u01d3\u01b3\u01dd\u01a4\u01a5",
                                (byte) 105, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            // Rethrows the original throwable unwrapped, checked ones included; during class
            // initialization the JVM wraps any non-Error in ExceptionInInitializerError.
            throw rethrow(undeclared);
        }
    }

    @Override
    public int hashCode() {
        // Hashes the raw bit pattern, so NaN values with different payloads hash differently.
        return Float.floatToRawIntBits(value);
    }

    @Override
    public void writeTo(DataOutputStream stream) throws IOException {
        // Writes four big-endian bytes, which is exactly what readFrom consumes.
        stream.writeFloat(getValue());
    }

    @Override
    public int getTypeId() {
        // Always 5, computed once in the static block.
        return typeId;
    }

    public float getValue() {
        return value;
    }

    /**
     * The cast is erased at run time, so the throwable leaves unchanged even when it is checked.
     * The RuntimeException return type only lets callers write throw rethrow(...) so the compiler
     * sees that branch end.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable ex) throws T {
        throw (T) ex;
    }

    /**
     * Cell 0 caches this helper's call site. The first use builds it through the shared bootstrap
     * handle; if linking fails, the LinkageError is stored instead, so every later call rethrows
     * that same error rather than retrying.
     */
    private static String decodeFailurePrefix(int n, long seed) {
        CallSiteCache ref = CallSiteCache.cells.get(0);
        if (ref == null) {
            try {
                // The name argument reaches c only for its error message; the target c resolves
                // does not depend on it.
                ref = CallSiteCache.keep(0, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeSignature()), null);
            } catch (LinkageError e) {
                ref = CallSiteCache.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs exactly the (int, long)String shape, and createSite has already
            // checked the target against decodeSignature().
            return (String) ((CallSite) ref.get()).getTarget().invokeExact(n, seed);
        } catch (Throwable t) {
            // Any throwable from the target escapes unchanged, whether checked or not.
            throw CallSiteCache.rethrowUnchecked(t);
        }
    }

    /**
     * Cell 1 caches the handle to c, which all four decode helpers share. A reflective lookup
     * failure is first converted to the matching LinkageError and then cached.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache ref = CallSiteCache.cells.get(1);
        if (ref == null) {
            try {
                ref = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(Threshold.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                ref = CallSiteCache.keep(1, null, CallSiteCache.toLinkageError(e));
            } catch (LinkageError e) {
                ref = CallSiteCache.keep(1, null, e);
            }
        }
        return (MethodHandle) ref.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decodeSignature() {
        return MethodType.methodType(String.class, new Class<?>[] {int.class, long.class});
    }

    /**
     * Follows the same pattern as decodeFailurePrefix but uses cell 2. Each helper owns its own
     * cell and call site, although all of them reach the same target.
     */
    private static String decodeTypePrefix(int n, long seed) {
        CallSiteCache ref = CallSiteCache.cells.get(2);
        if (ref == null) {
            try {
                ref = CallSiteCache.keep(2, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeSignature()), null);
            } catch (LinkageError e) {
                ref = CallSiteCache.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) ref.get()).getTarget().invokeExact(n, seed);
        } catch (Throwable t) {
            throw CallSiteCache.rethrowUnchecked(t);
        }
    }

    /**
     * Same pattern, cached in cell 3.
     */
    private static String decodeTypeName(int n, long seed) {
        CallSiteCache ref = CallSiteCache.cells.get(3);
        if (ref == null) {
            try {
                ref = CallSiteCache.keep(3, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeSignature()), null);
            } catch (LinkageError e) {
                ref = CallSiteCache.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) ref.get()).getTarget().invokeExact(n, seed);
        } catch (Throwable t) {
            throw CallSiteCache.rethrowUnchecked(t);
        }
    }

    /**
     * Same pattern, cached in cell 4, the last index of the five-cell array.
     */
    private static String decodeName(int n, long seed) {
        CallSiteCache ref = CallSiteCache.cells.get(4);
        if (ref == null) {
            try {
                ref = CallSiteCache.keep(4, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeSignature()), null);
            } catch (LinkageError e) {
                ref = CallSiteCache.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) ref.get()).getTarget().invokeExact(n, seed);
        } catch (Throwable t) {
            throw CallSiteCache.rethrowUnchecked(t);
        }
    }

    /**
     * Each cell holds one immutable record: either a linked value with no error, or no value with
     * the LinkageError that linking produced.
     */
    private static final class CallSiteCache {
        // Cached link results; linkage errors are remembered like normal call-site failures.
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int index, Object value, LinkageError error) {
            // compareAndSet lets only the first writer win. A thread that loses the race drops its
            // own result and returns the record already stored, so every caller shares one record
            // per index.
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows the stored LinkageError on every call, so a failed link stays failed for the
         * life of the class.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Passes lookup, name and type to the bootstrap, then checks that it returned a CallSite
         * whose target type equals args[2]. Errors pass through as they are; any other throwable
         * is wrapped in BootstrapMethodError, the same type the JVM uses for bootstrap failures.
         */
        static Object createSite(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object createConstant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Prefers an existing LinkageError cause. Otherwise it maps IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException to their Error counterparts, and any
         * other type falls back to IncompatibleClassChangeError.
         */
        static LinkageError toLinkageError(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError link = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                link = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                link = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                link = new NoSuchFieldError(e.getMessage());
            }
            // The cause is set to the original's cause when there is one, else to the exception
            // itself, so the reflective detail stays in the stack trace.
            link.initCause(e.getCause() == null ? e : e.getCause());
            return link;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
            throw (T) t;
        }
    }
}
