/*
 * Turns counts into labelled text and holds a table of DES-encrypted strings that are decrypted
 * lazily and cached. The static initializer sets bit-reversed index and key fields, allocates the
 * encoded and decoded tables, fills the encoded table through helper codecs, then resolves the
 * label. Each link method lazily builds a MutableCallSite through bootstrap c, whose target
 * decrypts entry i of encodedStrings with a key derived from the long it receives and stores the
 * text in decodedStrings. CallSiteCache keeps the bootstrap handle, every built call site and any
 * linkage error in fixed slots, so a failed link fails again the same way on each later call.
 */
package com.prisarel.antibot;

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
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * encodedStrings and decodedStrings are parallel tables read with the same index; a null decoded
 * entry means that entry has not been decrypted yet.
 */
public class CipherStringLoader {
    private static int tierFiveIndex;
    private static int tierThreeIndex;
    private static long tierTwoLimit;
    private static long tierFourKeyMask;
    private static int tierOneIndexBits;
    private static int labelIndexBits;
    /**
     * Bit reversal of zero is still zero, so the zero-count branch of formatCount reads entry 0.
     */
    private static int zeroIndex = Integer.reverse(0);
    private static int labelIndexMask;
    static String[] encodedStrings;
    private static long tierTwoKey;
    private static int decodedCount;
    private static long tierThreeLimit;
    static String[] decodedStrings;
    private static long zeroKeyMask;
    private static long tierFiveKey;
    private static int tierOneIndexMask;
    private static long tierOneLimit;
    static long desKey;
    private static long tierThreeKeyMask;
    private static long tierOneKey;
    private static int tierFourIndex;
    private static int tierTwoIndex;
    private static long tierThreeKey;
    static long labelKey;
    /**
     * Stored reversed and XORed with zeroKeyMask at the call in formatCount, so this field alone
     * is not the key passed on.
     */
    private static long zeroKey = Long.reverse(-1729540340076076334L);
    private static final String label;
    private static int encodedCount;
    private static int sumStart;
    private static long tierFourKey;
    private static long tierFourLimit;

    static {
        // Every constant here goes through Long.reverse or Integer.reverse, so the stored value is
        // the bit-reversed literal; keys with a matching mask field are XORed with it where
        // formatCount passes them on.
        zeroKeyMask = Long.reverse(2161727821137838080L);
        tierOneLimit = Long.reverse(3422735716801576960L);
        // Rotates the literal right by 241; Java keeps only the low five bits of an int shift
        // count, so the rotation distance is 241 mod 32, and & ~0 keeps every bit.
        tierOneIndexBits = (131072 >>> 241 | 131072 << ~241 + 1) & ~0;
        tierOneIndexMask = Integer.reverse(-1);
        tierOneKey = Long.reverse(-432503647393373486L);
        tierTwoLimit = Long.reverse(4296434044511453184L);
        tierTwoIndex = Integer.reverse(1073741824);
        tierTwoKey = Long.reverse(-432503647393373486L);
        tierThreeLimit = Long.reverse(7309342195222315008L);
        tierThreeIndex = Integer.reverse(-1073741824);
        tierThreeKey = Long.reverse(-1729540340076076334L);
        tierThreeKeyMask = Long.reverse(2161727821137838080L);
        tierFourLimit = Long.reverse(3654671097611157504L);
        tierFourIndex = 262144 >>> 16 | 262144 << ~16 + 1;
        tierFourKey = Long.reverse(-1729540340076076334L);
        tierFourKeyMask = Long.reverse(2161727821137838080L);
        tierFiveIndex = (671088640 >>> 123 | 671088640 << ~123 + 1) & ~0;
        tierFiveKey = Long.reverse(-432503647393373486L);
        sumStart = Integer.reverse(0);
        decodedCount = Integer.reverse(-536870912);
        encodedCount = Integer.reverse(-536870912);
        labelIndexBits = Integer.reverse(1610612736);
        labelIndexMask = Integer.reverse(-1);
        labelKey = Long.reverse(-432503647393373486L);
        // Both tables get the same length because decodedCount and encodedCount reverse the same
        // literal, so any index valid in one is valid in the other.
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        // Must run after both arrays exist and before the next line, because resolving the label
        // ends in a, which reads encodedStrings[i].
        initStrings();
        // A failure while resolving the label escapes the static initializer, so the class fails
        // to initialize instead of leaving label unset.
        label = linkLabel(labelIndexBits & labelIndexMask, labelKey);
    }

    // Bootstrap for the dynamic call sites below; looked up by its name
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        // Finds the static method of this class whose name comes from the byte array and whose
        // type comes from the decoded descriptor, then adapts it with asType to the type the site
        // asked for.
        try {
            return new MutableCallSite(lookup.findStatic(CipherStringLoader.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorCodec.reveal("\u0539\u055b\u055d\u053d\u0561\u0580\u0578\u058e\u057a\u0549\u0587\u057d\u058b\u0585\u054e\u0573\u0595\u0594\u058c\u0592\u058c\u0561",
                    (byte) 85, 70), CipherStringLoader.class.getClassLoader()))
                    .asType(methodType));
        } catch (Exception ex) {
            // Any lookup or adaptation failure is rethrown with the site name and type in its
            // message; name is used nowhere else in this method.
            throw new RuntimeException(BootstrapMessages.decode("\u018c\u0199\u0198\u015b\u019b\u0197\u0192\u019b\u01a6\u0195\u0162\u0195\u01a3\u01aa\u01a0\u019a\u01a8\u01ae\u016a\u04f8\u0505\u04f2\u0504\u0500\u04fb\u0503\u0504\u04d7\u04ff\u0500\u04da\u04db\u04f1\u0184",
                    (byte) 85, 65) + name + SeparatorCodec.unshift("\u04ee", (byte) 85, 68) + methodType.toString(),
                    ex);
        }
    }

    /**
     * Sums in a long so int elements cannot overflow: two elements equal to Integer.MAX_VALUE give
     * 4294967294; an empty array gives 0.
     */
    public static long sumValues(AtomicIntegerArray atomicIntegerArray) {
        long sum = 0L;
        for (int i = sumStart; i < atomicIntegerArray.length(); ++i) {
            sum += atomicIntegerArray.get(i);
        }
        return sum;
    }

    private static void initStrings() {
        try {
            // Also sets the static desKey field, which a does not read because it declares its own
            // local of the same name.
            desKey = 5423865187122741223L;
            long seed = desKey ^ 0x228c87cee511dafcL;
            Cipher cipher = Cipher.getInstance(new String(new byte[] { (byte) (50 + 18), (byte) (2 + 67), (byte) (68 + 15), (byte) (10 + 37), (byte) (4 + 63), (byte) (63 + 3), (byte) (4 + 63), (byte) (32 + 15), (byte) (11 + 69), (byte) (27 + 48), (byte) (48 + 19), (byte) (68 + 15), (byte) (29 + 24), (byte) (20 + 60), (byte) (54 + 43), (byte) (39 + 61), 100, (byte) (5 + 100), (byte) (61 + 49), 103 }, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] { 68, (byte) (23 + 46), (byte) (75 + 8) }, StandardCharsets.UTF_8));

            // Packs the 64-bit seed into eight bytes, most significant first: seed
            // 0x0102030405060708 gives bytes 01, 02, … 08.
            byte[] skeyBytes = new byte[8];
            skeyBytes[0] = (byte) (seed >>> 56);
            for (int bIndex = 1; bIndex < 8; bIndex++) {
                // Shifting left by 8*bIndex and then right without sign by 56 isolates one byte
                // each pass, so the sign of seed cannot leak into the result.
                skeyBytes[bIndex] = (byte) ((seed << bIndex * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(skeyBytes)), new IvParameterSpec(new byte[8]));

            int encodingIndex = 1;

            // Only the first table is ever loaded; the loop runs once
            for (int i = 0; i < encodingIndex; i++) {
                switch (i) {
                    case 0:
                        // Each call turns an escaped string into the text that a later
                        // Base64-decodes and decrypts; the byte and int arguments select the
                        // codec's key and variant.
                        encodedStrings[0] = PayloadCodec.reveal("\u0511\u0514\u051d\u0517\u0528\u053c\u0534\u051c\u0522\u04ff\u053f\u050a", (byte) 6, 70);
                        encodedStrings[1] = EntryCodec.decode("\u00ce\u00fc\u00e1\u00ff\u0107\u00e0\u010b\u00d7\u00c2\u00f6\u00ea\u00d3", (byte) 6, 65);
                        encodedStrings[2] = SlotCodec.unmask("\u00e0\u00e1\u00d8\u0105\u0109\u00f5\u00d9\u00e2\u00e9\u00dc\u00e6\u00d3", (byte) 6, 66);
                        encodedStrings[3] = TableCodec.unmask("\u00d5\u00f0\u00d5\u00c7\u0108\u00d7\u00ff\u0104\u00f5\u0105\u0104\u00d3", (byte) 6, 66);
                        encodedStrings[4] = RecordCodec.unscramble("\u0441\u0431\u0415\u0417\u0404\u041b\u0437\u0445\u043f\u0409\u041a\u040f", (byte) 6, 67);
                        encodedStrings[5] = FieldCodec.decode("\u0102\u00dd\u00ff\u0104\u00d6\u00e9\u00f6\u00fc\u00e5\u00d7\u0100\u00d3", (byte) 6, 65);
                        encodedStrings[6] = ValueCodec.restore("\u0511\u0514\u051d\u0517\u0528\u053c\u0534\u051c\u0522\u04ff\u053f\u050a", (byte) 6, 69);
                        break;
                    case 1:
                        encodedStrings[0] = SegmentCodec.reveal("\u0538\u0510\u04f5\u053e\u051a\u0540\u0519\u052b\u0532\u0517\u0500\u050a", (byte) 6, 70);
                        encodedStrings[1] = BlockCodec.unscramble("\u041b\u0410\u041a\u0420\u043c\u041f\u0426\u0428\u0411\u041b\u0426\u040f", (byte) 6, 67);
                        encodedStrings[2] = ChunkCodec.unscramble("\u0411\u041e\u043d\u0421\u03fd\u043f\u0419\u041a\u0403\u0429\u0440\u040f", (byte) 6, 67);
                        encodedStrings[3] = BlockCodec.unscramble("\u0413\u0430\u0433\u041d\u0436\u0423\u0420\u0418\u043d\u0403\u0438\u040f", (byte) 6, 67);
                        encodedStrings[4] = TokenCodec.reveal("\u050a\u0510\u04f4\u0527\u0529\u052f\u053e\u0501\u050e\u053e\u050d\u050a", (byte) 6, 70);
                        encodedStrings[5] = TableCodec.unscramble("\u043e\u041f\u043b\u043d\u041f\u042e\u03f8\u0435\u041b\u0420\u041a\u040f", (byte) 6, 67);
                        encodedStrings[6] = RecordCodec.restore("\u052a\u04ee\u0516\u052d\u04fa\u051c\u04f7\u04fd\u0516\u052d\u050d\u050a", (byte) 6, 69);
                        break;
                    case 2:
                        encodedStrings[0] = BlockCodec.restore("\u0516\u0538\u04f7\u0531\u04f5\u051e\u0539\u04f8\u04ff\u053c\u051a\u0533\u0517\u053b\u0525\u0500\u0545\u0547\u0528\u0529\u0505\u052d\u051e\u051d\u054f\u050d\u0551\u0531\u0550\u0518\u0522\u052a", (byte) 6, 69);
                        break;
                    case 4:
                        encodedStrings[0] = PayloadCodec.restore("\u0534\u0538\u0508\u04fb\u04fb\u04fd\u0536\u050a\u0531\u0534\u052e\u0521\u0548\u051d\u0523\u0505\u0540\u051d\u0516\u0521\u052c\u053e\u0515\u0516", (byte) 6, 69);
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original Throwable unchanged, checked ones included, so the static
            // initializer sees the real cause.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Any count of zero or below, such as 0 or -5, returns the zero entry alone with no number;
     * otherwise the limits are tested in turn and the first one that count falls below selects the
     * label.
     */
    public static String formatCount(long count) {
        if (count <= 0L) {
            return linkZero(zeroIndex, zeroKey ^ zeroKeyMask);
        } else if (count < tierOneLimit) {
            // Appends count through plain string concatenation, while the higher tiers use
            // TextFormatter.formatLong instead.
            return linkTierOne(tierOneIndexBits & tierOneIndexMask, tierOneKey) + count;
        } else {
            // Formatted only once count reaches tierOneLimit, so the smaller branches never call
            // TextFormatter.
            String countStr = TextFormatter.formatLong(count);
            if (count < tierTwoLimit) {
                return linkTierTwo(tierTwoIndex, tierTwoKey) + countStr;
            } else if (count < tierThreeLimit) {
                return linkTierThree(tierThreeIndex, tierThreeKey ^ tierThreeKeyMask) + countStr;
            } else if (count < tierFourLimit) {
                return linkTierFour(tierFourIndex, tierFourKey ^ tierFourKeyMask) + countStr;
            } else {
                return linkTierFive(tierFiveIndex, tierFiveKey) + countStr;
            }
        }
    }

    // Decrypts the entry at the given index once and caches the result; the bootstrap links to it by name
    private static String a(int i, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is the caller's seed XORed with 0x78 and a fixed constant, so each link method's
        // key argument decides which key decrypts the entry.
        long desKey = seed ^ 0x78L ^ 0x228c87cee511dafcL;
        // Only the first call for an index decrypts; later calls return the cached string without
        // touching the cipher.
        if (decodedStrings[i] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] { (byte) (43 + 25), (byte) (67 + 2), (byte) (37 + 46), (byte) (21 + 26), (byte) (63 + 4), (byte) (58 + 8), (byte) (66 + 1), 47, (byte) (20 + 60), (byte) (28 + 47), (byte) (45 + 22), 83, (byte) (21 + 32), (byte) (76 + 4), (byte) (3 + 94), (byte) (8 + 92), (byte) (61 + 39), (byte) (69 + 36), (byte) (13 + 97), (byte) (69 + 34) }, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] { 68, (byte) (53 + 16), (byte) (8 + 75) }, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // Failing to obtain the cipher or key factory becomes an unchecked exception,
                // while key and decryption failures leave through the declared checked exceptions.
                throw new RuntimeException(CipherMessages.reveal("\u0566\u0573\u0572\u0535\u0575\u0571\u056c\u0575\u0580\u056f\u053c\u056f\u057d\u0584\u057a\u0574\u0582\u0588\u0544\u08d2\u08df\u08cc\u08de\u08da\u08d5\u08dd\u08de\u08b1\u08d9\u08da\u08b4\u08b5\u08cb", (byte) 71, 70));
            }
            byte[] skeyBytes = new byte[8];
            skeyBytes[0] = (byte) (desKey >>> 56);
            for (int bIndex = 1; bIndex < 8; bIndex++) {
                skeyBytes[bIndex] = (byte) ((desKey << bIndex * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(skeyBytes)), new IvParameterSpec(new byte[8]));
            // Reverses the encoding in order: Base64 text to bytes, DES decryption, then UTF-8
            // decoding into the cached entry.
            decodedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[i])), StandardCharsets.UTF_8);
        }
        return decodedStrings[i];
    }

    /**
     * The cast to T is erased at runtime, so the Throwable is thrown as it is; the
     * RuntimeException return type only lets callers write throw before the call.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Slot 0 holds this site; on first use it is built through the shared bootstrap handle, and a
     * LinkageError is stored so every later call rethrows it from get.
     */
    private static String linkLabel(int i, long l) {
        CallSiteCache callSiteCache = CallSiteCache.$callSiteCache.get(0);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String type; site already checked the target
            // type against siteType, so this call matches.
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t) {
            // Rethrows whatever the target threw, unchanged, including the checked exceptions from
            // a.
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Slot 1 holds the handle to c that every link method shares; lookup failures are converted to
     * LinkageErrors and stored so they repeat on each call.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache callSiteCache = CallSiteCache.$callSiteCache.get(1);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(CipherStringLoader.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                callSiteCache = CallSiteCache.keep(1, null, CallSiteCache.failure(ex));
            } catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) callSiteCache.get();
    }

    /**
     * Matches the parameter list of c: lookup, site name and requested type, returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * The (int, long)String type that each call site exposes and that invokeExact in the link
     * methods relies on.
     */
    private static MethodType siteType() {
        Class<?>[] parameterTypes = {int.class, long.class};
        return MethodType.methodType(String.class, parameterTypes);
    }

    private static String linkZero(int i, long l) {
        CallSiteCache callSiteCache = CallSiteCache.$callSiteCache.get(2);
        if (callSiteCache == null) {
            try {
                // The name string reaches c only for its error message, so sites that share a name
                // still link the same way.
                callSiteCache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Same lazy pattern in slot 3, reached from formatCount for positive counts below
     * tierOneLimit.
     */
    private static String linkTierOne(int i, long l) {
        CallSiteCache callSiteCache = CallSiteCache.$callSiteCache.get(3);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Slot 4 serves counts from tierOneLimit up to just below tierTwoLimit.
     */
    private static String linkTierTwo(int i, long l) {
        CallSiteCache callSiteCache = CallSiteCache.$callSiteCache.get(4);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(4, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Slot 5 serves the third tier; formatCount passes a key already XORed with its mask.
     */
    private static String linkTierThree(int i, long l) {
        CallSiteCache callSiteCache = CallSiteCache.$callSiteCache.get(5);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
            } catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(5, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Slot 6 serves the fourth tier, its key XORed with tierFourKeyMask before the call.
     */
    private static String linkTierFour(int i, long l) {
        CallSiteCache callSiteCache = CallSiteCache.$callSiteCache.get(6);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
            } catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(6, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Slot 7 serves every count at or above tierFourLimit.
     */
    private static String linkTierFive(int i, long l) {
        CallSiteCache callSiteCache = CallSiteCache.$callSiteCache.get(7);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", siteType()), null);
            } catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(7, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Holds either a linked value or the LinkageError met while linking it, in eight slots: 0
     * label, 1 bootstrap handle, 2 zero, 3 to 7 the tiers.
     */
    private static final class CallSiteCache {

        static final AtomicReferenceArray<CallSiteCache> $callSiteCache = new AtomicReferenceArray<CallSiteCache>(8);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only the first entry for a slot; a thread that loses the race gets
         * the winner's entry back, so concurrent first calls all use one call site or one error.
         */
        static CallSiteCache keep(int slot, Object value, LinkageError error) {
            $callSiteCache.compareAndSet(slot, null, new CallSiteCache(value, error));
            return $callSiteCache.get(slot);
        }

        /**
         * A stored error is thrown again on every access, so a link that failed once keeps failing
         * without retrying.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type), then requires a CallSite whose target
         * type equals the requested type in args[2]; Errors pass through, anything else is wrapped
         * in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrapMethod, Object... args) {
            try {
                final Object callSite = bootstrapMethod.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a bootstrap taking a Lookup first and at least two parameters, then passes its
         * result through an identity handle for the class in args[2], which casts it to that
         * class.
         */
        static Object constant(MethodHandle bootstrapMethod, Object... args) {
            try {
                final MethodType type = bootstrapMethod.type();
                if (type.parameterCount() < 2 || type.parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrapMethod.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as it is; otherwise the exception type picks the error,
         * defaulting to IncompatibleClassChangeError, e.g. a NoSuchMethodException without a cause
         * becomes a NoSuchMethodError caused by that exception.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException)
                linkageError = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException)
                linkageError = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException)
                linkageError = new NoSuchFieldError(exception.getMessage());
            linkageError.initCause(exception.getCause() == null ? exception : exception.getCause());
            return linkageError;
        }

        /**
         * Same erased-cast rethrow as sneakyThrow, used to pass call-site failures through
         * unchanged.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
