package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetAddress;
import java.net.UnknownHostException;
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

/**
 * Address value that stores raw address bytes. toString builds its text around the array from two
 * entries that are decrypted lazily and cached.
 */
public class IpAddressPacket implements IpAddress {
    private static long keyMask;
    private static int decodeShift;
    private final byte[] addressBytes;
    private static long cipherKey;
    private static long cipherSeed;
    private static int flagMask;
    private static long tagMask;
    private static int cacheSize;
    private static int encodedCount;
    private static String[] decodedCache;
    private static int tagIndex;
    private static String[] encodedStrings;

    static {
        keyMask = Long.reverse(-3314649325744685056L);
        decodeShift = 0 >>> 78 | 0 << -78;
        cipherSeed = Long.reverse(-5397153165380660298L);
        tagIndex = Integer.reverse(Integer.MIN_VALUE);
        flagMask = Integer.reverse(-1);
        tagMask = Long.reverse(7429098573370512310L);
        cacheSize = Integer.MIN_VALUE >>> 62 | Integer.MIN_VALUE << -62;
        encodedCount = Integer.reverse(1073741824);
        decodedCache = new String[cacheSize];
        encodedStrings = new String[encodedCount];
        // Must stay last in this block: the arrays above must exist before initKeys fills
        // encodedStrings. cacheSize and encodedCount both work out to 2, since shift distances are
        // taken mod 32.
        initKeys();
    }

    /**
     * Keeps the caller's array itself, so later changes to it show through toBytes, getRawAddress
     * and writeTo.
     */
    IpAddressPacket(byte[] addressBytes) {
        this.addressBytes = addressBytes;
    }

    // Decrypts the entry at the given index once and caches the result; looked up by name from c()
    private static String a(int index, long mask) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Each index is decrypted on first use only. Index must be 0 or 1, or the array access
        // throws.
        long key = mask ^ 0x4bL ^ 0xd4e069d2394c743dL;
        // Not synchronized: two threads can decrypt the same index at once, and both write the
        // same text.
        if (decodedCache[index] == null) {
            SecretKeyFactory secretKeyFactory;
            Cipher cipher;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (24 + 44), (byte) (67 + 2), (byte) (9 + 74), (byte) (45 + 2), (byte) (37 + 30), (byte) (49 + 17), (byte) (64 + 3), (byte) (26 + 21), 80, (byte) (34 + 41), (byte) (36 + 31), (byte) (80 + 3), (byte) (43 + 10), (byte) (35 + 45), (byte) (30 + 67), (byte) (22 + 78), (byte) (38 + 62), (byte) (40 + 65), 110, (byte) (9 + 94)}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (5 + 64), (byte) (3 + 80)}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(MessageDecoder.decode("\u04cf\u04dc\u04db\u049e\u04de\u04da\u04d5\u04de\u04e9\u04d8\u04a5\u04d8\u04e6\u04ed\u04e3\u04dd\u04eb\u04f1\u04ad\u083f\u0829\u0847\u0822\u0848\u083c\u0840\u0841\u0842\u083b\u083a\u0852", (byte) (53 + 8), 68));
            }

            // Big-endian split of the long: byte 0 holds the top 8 bits. For example,
            // 0x0102030405060708 gives bytes 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) keyBytes[i] = (byte) (key << i * 8 >>> 56);
            // The IV is eight zero bytes, so the stored entries only decrypt if they were produced
            // with that same IV.
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // A malformed Base64 entry makes decode throw IllegalArgumentException, and nothing is
            // cached for that index.
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    // Bootstrap method that binds each call site to the string decryption method a; looked up by name
    private static Object c(MethodHandles.Lookup l, String n, MethodType t) {
        try {
            // Ignores n and binds every site to the same method. asType adapts it to the caller's
            // requested type and throws if the two types cannot be matched.
            return new MutableCallSite(l.findStatic(IpAddressPacket.class, new String(new byte[]{(byte) (48 + 49)}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(EncodedStrings12.decode("\u04ed\u050f\u0511\u04f1\u0515\u0534\u052c\u0542\u052e\u04fd\u053b\u0531\u053f\u0539\u0502\u0527\u0549\u0548\u0540\u0546\u0540\u0515", (byte) 9, 70), IpAddressPacket.class.getClassLoader())).asType(t));
        } catch (Exception e) {
            throw new RuntimeException(EncodedStrings04.decode("\u00f4\u0101\u0100\u00c3\u0103\u00ff\u00fa\u0103\u010e\u00fd\u00ca\u00fd\u010b\u0112\u0108\u0102\u0110\u0116\u00d2\u0464\u044e\u046c\u0447\u046d\u0461\u0465\u0466\u0467\u0460\u045f\u0477\u00ea", (byte) 9, 65) + n + LabelDecoder.decode("\u00cb", (byte) 9, 66) + t.toString(), e);
        }
    }

    @Override
    public String toString() {
        // decodeShift is 0 and tagIndex & flagMask is 1 & -1 = 1, so entry 0 comes before the
        // array text and entry 1 after it.
        return invokeSite0(decodeShift, cipherSeed ^ keyMask) + Arrays.toString(getRawAddress()) + invokeSite1(tagIndex & flagMask, tagMask);
    }

    @Override
    public byte[] toBytes() {
        return addressBytes;
    }

    public byte[] getRawAddress() {
        return addressBytes;
    }

    @Override
    public void writeTo(ByteBuf buf, int version) {
        // Writes the whole stored array; version is not used.
        PacketCodec.writeByteArray(buf, addressBytes);
    }

    /**
     * Does nothing: addressBytes is final and set only by the constructor.
     */
    @Override
    public void readFrom(ByteBuf buf, int version) {
    }

    private static void initKeys() {
        try {
            cipherKey = 7911198201492707501L;
            long maskSeed = cipherKey ^ 0xd4e069d2394c743dL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (25 + 43), (byte) (45 + 24), (byte) (81 + 2), (byte) (33 + 14), (byte) (23 + 44), (byte) (47 + 19), (byte) (44 + 23), (byte) (2 + 45), (byte) (26 + 54), 75, (byte) (36 + 31), (byte) (78 + 5), (byte) (48 + 5), (byte) (27 + 53), (byte) (54 + 43), (byte) (2 + 98), (byte) (11 + 89), (byte) (84 + 21), (byte) (53 + 57), (byte) (80 + 23)}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (42 + 26), (byte) (57 + 12), 83}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (maskSeed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (maskSeed << i * 8 >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            int itemNumber = 1;
            for (int iteration = 0; iteration < itemNumber; iteration++) {
                switch (iteration) {
                    case 0:
                        // Entries 0 and 1 have to be filled here, before the first a() call reads
                        // them.
                        encodedStrings[0] = CipherTextSource.decode("\u01be\u01a4\u01b0\u01a7\u01a3\u01e3\u01be\u01b9\u01ea\u01c1\u01d7\u01b7\u01e3\u01cb\u01cf\u01b3\u01d1\u01ad\u01bf\u01e5\u01f7\u01ce\u01f0\u01b4\u01e9\u01bb\u01e7\u01ff\u01b8\u01ea\u0201\u0201", (byte) 118, 66);
                        encodedStrings[1] = CipherTextTable.decode("\u0575\u059b\u0578\u0560\u0578\u0581\u0585\u0591\u05ab\u056c\u05a3\u057a", (byte) 118, 69);
                        break;
                    case 1:
                        encodedStrings[0] = EncodedStrings12.decodeEntry("\u056a\u0550\u055c\u0553\u054f\u058f\u056a\u0565\u0596\u056d\u0583\u0563\u058f\u0577\u057b\u055f\u057d\u0559\u056b\u0591\u05a3\u0579\u058e\u0571\u0583\u05a1\u0577\u05a9\u0566\u0578\u0581\u0565\u0581\u0568\u056e\u0589\u05ac\u0587\u0572\u05a2\u05b0\u0586\u058a\u057f", (byte) 118, 68);
                        encodedStrings[1] = CipherTextTable.decodeAlternate("\u019a\u019f\u01d5\u01d9\u01a5\u01e7\u01cb\u01ec\u01a5\u01c5\u01d8\u01b3", (byte) 118, 65);
                        break;
                    case 2:
                        encodedStrings[0] = CipherTextTable.decode("\u0564\u0594\u057e\u059d\u05a1\u056b\u0568\u0590\u05b0\u0594\u0570\u057a", (byte) 118, 69);
                        break;
                    case 4:
                        encodedStrings[0] = CipherTextStore.decode("\u01be\u01e2\u01d6\u019f\u01b2\u01a2\u01b8\u01ea\u01eb\u01ad\u01bb\u01ab\u01e9\u01aa\u01f1\u01cd\u01e1\u01b3\u01e6\u01d7\u01c0\u01eb\u01f0\u01f7\u01fb\u01b6\u01d9\u01ce\u01da\u01fa\u0200\u01f0", (byte) 118, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable x) {
            // Rethrows unchanged, without wrapping. Because this runs during class initialization,
            // the JVM still reports any failure as ExceptionInInitializerError.
            throw rethrow(x);
        }
    }

    @Override
    public InetAddress toInetAddress() throws UnknownHostException {
        // Throws UnknownHostException unless the array holds 4 or 16 bytes.
        return InetAddress.getByAddress(addressBytes);
    }

    /**
     * The unchecked cast lets a checked exception escape undeclared. The return type only lets
     * callers write "throw rethrow(x)", since this never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Links slot 0 once. A LinkageError is stored too, so every later call rethrows it instead of
     * retrying the link.
     */
    private static String invokeSite0(int code, long key) {
        CallSiteCache cache0 = CallSiteCache.cells.get(0);
        if (cache0 == null) {
            try {
                cache0 = CallSiteCache.keep(0,
                        CallSiteCache.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError linkage0) {
                cache0 = CallSiteCache.keep(0, null, linkage0);
            }
        }
        try {
            // invokeExact needs exactly (int, long)String, which is the type siteType gives the
            // site.
            return (String) ((CallSite) cache0.get()).getTarget().invokeExact(code, key);
        } catch (Throwable t0) {
            throw CallSiteCache.passThrough(t0);
        }
    }

    /**
     * Slot 1 caches the handle to c. Reflection failures are first turned into LinkageErrors so
     * they can be stored and rethrown.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(1,
                        MethodHandles.lookup()
                                .findStatic(IpAddressPacket.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.toLinkageError(e));
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) cache.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType siteType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    private static String invokeSite1(int code, long key) {
        CallSiteCache cache1 = CallSiteCache.cells.get(2);
        if (cache1 == null) {
            try {
                cache1 = CallSiteCache.keep(2,
                        CallSiteCache.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError linkage1) {
                cache1 = CallSiteCache.keep(2, null, linkage1);
            }
        }
        try {
            return (String) ((CallSite) cache1.get()).getTarget().invokeExact(code, key);
        } catch (Throwable t1) {
            throw CallSiteCache.passThrough(t1);
        }
    }

    /**
     * Slot 0 holds the site for toString's prefix, slot 1 the bootstrap handle, slot 2 the site
     * for the suffix. Each cell holds either a value or an error.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<CallSiteCache>(3);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int index, Object value, LinkageError error) {
            // The first writer wins. A later keep drops its own value and returns whatever was
            // stored first, including an error.
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return (CallSiteCache) cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object bootstrapSite(MethodHandle bsm, Object... args) {
            try {
                Object result = bsm.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the requested site type, and the bound target must match it exactly.
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object bootstrapConstant(MethodHandle bsm, Object... args) {
            try {
                MethodType type = bsm.type();
                if (type.parameterCount() < 2 || type.parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException e) {
            // A LinkageError cause is returned as is. Otherwise the later instanceof checks
            // override the default IncompatibleClassChangeError.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError le = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                le = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                le = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                le = new NoSuchFieldError(e.getMessage());
            }
            le.initCause(e.getCause() == null ? e : e.getCause());
            return le;
        }

        static <T extends Throwable> RuntimeException passThrough(Throwable t) throws T {
            throw (T) t;
        }
    }

}
