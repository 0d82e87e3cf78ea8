/*
 * Handles one network connection for the anti-bot guard and writes its exception log lines. When
 * the channel becomes active, it creates a NettyConnection2 tracker for the channel and installs a
 * LoginKeyHandler built from the guard's public key. When the channel goes inactive, it clears
 * that handler and resets the guard. handleException builds log text from fragments returned by
 * the callSite0 to callSite8 wrappers, which link call sites through bootstrap on first use and
 * cache them in CallSiteLinker.cells. The static initializer must run initConstants first, because
 * it computes the int and long arguments those wrappers pass and fills the string table that
 * a(int, long) reads.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.timeout.ReadTimeoutException;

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

import javax.annotation.Nonnull;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * The inherited handler and tracker fields hold per-connection state, set in channelActive. The
 * static fields are shared by every instance and hold only the arguments for the nine log-text
 * lookups.
 */
public class ObfuscatedConnectionHandler extends AbstractInboundHandler {
    private static long keyD2;
    private final ServerConnector guard;
    private static int keyMaskB = (0 >>> 243 | 0 << ~243 + 1) & ~0;
    private static int logSeed;
    private static long keyW;
    private static int keyMaskS;
    private static long keyG;
    private static long keyX;
    private static int keyMaskI;
    private static int keyMaskH;
    private static long keyF;
    private static long keyM;
    private static int keyMaskK;
    /**
     * Holds Base64 text that a(int, long) decodes and decrypts. It has encryptedStringCount slots,
     * which works out to 9.
     */
    private static String[] encryptedStrings6;
    private static int encryptedStringCount;
    private static long keyU;
    private static long keyAa;
    private static long keyT;
    private static int decryptedCacheSize2;
    private static long keyR;
    private static int keyMaskP;
    private static int maskAc;
    private static long keyZ;
    /**
     * Runs parallel to encryptedStrings6 by index. A null slot means that entry has not been
     * decrypted yet.
     */
    private static String[] decryptedCache;
    private static int keyMaskL;
    private static long keyO;
    private static int delayFlag;
    private static int keyMaskY;
    private static long keyAd;
    private static int keyAb;
    private static long keyQ;
    private static long keyJ;

    /**
     * The two arrays must be allocated before loadEncryptedStrings runs, because it writes
     * straight into encryptedStrings6 by index.
     */
    private static void initConstants() {
        // keyD2, keyQ, keyT, keyW and keyZ all take the same value, as do keyG, keyR, keyU, keyX
        // and keyAa. So callSite0 and callSite4 to callSite7 all receive the same XORed long.
        keyD2 = Long.reverse(-2330462143374900389L);
        keyG = Long.reverse(2305843009213693952L);
        // Shift distances use only their low five bits, so this rotates 262144 (2^18) right by 146
        // mod 32 = 18, giving 1. keyMaskI is -1, so keyMaskH & keyMaskI passes 1 to callSite1.
        keyMaskH = (262144 >>> 146 | 262144 << -146) & ~0;
        keyMaskI = Integer.reverse(-1);
        // keyJ, keyM, keyO and keyAd share one value, which is passed unchanged to callSite1,
        // callSite2, callSite3 and callSite8.
        keyJ = Long.reverse(-24619134161206437L);
        keyMaskK = (16 >>> 99 | 16 << -99) & ~0;
        keyMaskL = Integer.reverse(-1);
        keyM = Long.reverse(-24619134161206437L);
        // -1073741824 is 0xC0000000. Reversing its bits moves bits 31 and 30 to bits 0 and 1,
        // giving 3, the index for callSite3.
        logSeed = Integer.reverse(-1073741824);
        keyO = Long.reverse(-24619134161206437L);
        keyMaskP = (32768 >>> 109 | 32768 << -109) & ~0;
        keyQ = Long.reverse(-2330462143374900389L);
        keyR = Long.reverse(2305843009213693952L);
        // ~151 + 1 equals -151, so this is again a right rotation by 23. It turns 2^25 + 2^23 into
        // 4 + 1 = 5, the index for callSite5.
        keyMaskS = (41943040 >>> 151 | 41943040 << ~151 + 1) & ~0;
        keyT = Long.reverse(-2330462143374900389L);
        keyU = Long.reverse(2305843009213693952L);
        delayFlag = Integer.reverse(1610612736);
        keyW = Long.reverse(-2330462143374900389L);
        keyX = Long.reverse(2305843009213693952L);
        keyMaskY = Integer.reverse(-536870912);
        keyZ = Long.reverse(-2330462143374900389L);
        keyAa = Long.reverse(2305843009213693952L);
        keyAb = (1073741824 >>> 187 | 1073741824 << ~187 + 1) & ~0;
        // Rotating -1 leaves -1, so keyAb & maskAc equals keyAb, which is 2^30 rotated right by
        // 27, giving 8.
        maskAc = (-1 >>> 227 | -1 << ~227 + 1) & ~0;
        keyAd = Long.reverse(-24619134161206437L);
        // -1879048192 is 0x90000000. Its set bits 31 and 28 reverse to bits 0 and 3, giving a
        // cache size of 9.
        decryptedCacheSize2 = Integer.reverse(-1879048192);
        // Rotates 576 right by 6 (102 mod 32), giving 9. This matches decryptedCacheSize2, so both
        // arrays cover indices 0 to 8.
        encryptedStringCount = 576 >>> 102 | 576 << -102;
        decryptedCache = new String[decryptedCacheSize2];
        encryptedStrings6 = new String[encryptedStringCount];
        loadEncryptedStrings();
    }

    @Override
    public void channelInactive(@Nonnull ChannelHandlerContext context) {
        // Once cleared, getHandler() returns null until channelActive installs a new handler.
        this.setHandler(null);
        this.guard.reset();
    }

    // Fills the encrypted string table that a(int, long) decrypts on demand.
    private static void loadEncryptedStrings() {
        try {
            keyF = -2683259562910214661L;
            long key = keyF;
            // The stored long is XORed with a fixed mask to get the value whose bytes become the
            // DES key.
            key ^= 0x383770b34801d764L;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // The key bytes are taken big-endian, most significant byte first. For example, key
            // 0x0102030405060708 gives bytes 01, 02, ..., 08.
            keyBytes[0] = (byte) ((int) (key >>> 56));

            for (int index = 1; index < keyBytes.length; ++index) {
                // Shifting left by 8*index drops the higher bytes, and >>> 56 then keeps only the
                // byte that has moved to the top.
                keyBytes[index] = (byte) ((int) (key << index * 8 >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;

            for (int step = 0; step < count; ++step) {
                switch (step) {
                    case 0:
                        // The branch fills slots 0 to 8, so each index that the log-text sites
                        // pass (0 to 8) has a source entry.
                        encryptedStrings6[0] = CipherStringsFive.decodeString("", (byte) 123, 67);
                        encryptedStrings6[1] = DecoderTwo.decodeText("", (byte) 123, 66);
                        encryptedStrings6[2] = CipherStringsEight.decodeEntry("", (byte) 123, 69);
                        encryptedStrings6[3] = CipherStringsEight.decode("", (byte) 123, 65);
                        encryptedStrings6[4] = DecoderFour.decode("", (byte) 123, 65);
                        encryptedStrings6[5] = Decoder.decodeString("", (byte) 123, 67);
                        encryptedStrings6[6] = DecoderFour.decodeEntry("", (byte) 123, 69);
                        encryptedStrings6[7] = CipherStringsSix.decodeValue("", (byte) 123, 68);
                        encryptedStrings6[8] = DecoderTen.decodeText("", (byte) 123, 66);
                        break;
                    case 1:
                        encryptedStrings6[0] = MessageStringsH.decodeText("", (byte) 123, 66);
                        encryptedStrings6[1] = MessageStringsH.decodeString("", (byte) 123, 67);
                        encryptedStrings6[2] = DecoderTen.decode("", (byte) 123, 65);
                        encryptedStrings6[3] = EncodedStrings14.decodeString("", (byte) 123, 67);
                        encryptedStrings6[4] = CipherStringsOne.decodeString("", (byte) 123, 67);
                        encryptedStrings6[5] = DecoderSix.decodeEntry("", (byte) 123, 69);
                        encryptedStrings6[6] = EncodedStrings14.decodeEntry("", (byte) 123, 69);
                        encryptedStrings6[7] = MessageStringsH.decodeText("", (byte) 123, 66);
                        encryptedStrings6[8] = CipherStringsFive.decodeValue("", (byte) 123, 68);
                        break;
                    case 2:
                        encryptedStrings6[0] = BootstrapMessageText.decodeValue("", (byte) 123, 68);
                        break;
                    case 4:
                        encryptedStrings6[0] = EncodedStrings14.decodeEntry("", (byte) 123, 69);
                }
            }

        } catch (Throwable thrown) {
            // The original throwable leaves unchanged, even if it is a checked exception, with no
            // wrapping.
            throw rethrow(thrown);
        }
    }

    // Decrypts the string at the given index once and caches it; looked up by name from bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The incoming key is adjusted by two fixed XORs before any bytes are taken from it. The
        // same steps as loadEncryptedStrings then turn it into eight DES key bytes.
        key ^= 4L;
        key ^= 0x383770b34801d764L;
        // Only the first call for an index decrypts. Later calls return the cached string without
        // using the key they pass.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(DecoderThree.decodeMessage("", (byte) 19, 70));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (key >>> 56));

            for (int i = 1; i < keyBytes.length; ++i) {
                keyBytes[i] = (byte) ((int) (key << i * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64 text is decoded to bytes, decrypted, and read as UTF-8. An index outside 0 to
            // 8 throws ArrayIndexOutOfBoundsException before any decryption.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings6[index])), StandardCharsets.UTF_8);
        }

        return decryptedCache[index];
    }

    // Links a call site to the string decryption method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds a static method of this class by name and descriptor and adapts it to the
            // requested type with asType. It then wraps it in a MutableCallSite, so the caller
            // invokes it through getTarget().
            return new MutableCallSite(lookup.findStatic(ObfuscatedConnectionHandler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("", (byte) 105, 65), ObfuscatedConnectionHandler.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message includes
            // the requested name and type.
            throw (new RuntimeException(CipherStringsOne.decode("", (byte) 105, 65) + name + DecoderSix.decodeEntry("", (byte) 105, 69) + type.toString(), e));
        }
    }

    @Override
    public void handleException(ChannelHandlerContext context, Throwable e) {
        // The flag gates only read-timeout and IOException reporting. Other exceptions are logged
        // whether or not it is set.
        boolean logEnabled = ErrorLogger.keepFlag();
        if (e instanceof ReadTimeoutException) {
            if (logEnabled) {
                // Index 0 with the keyD2 ^ keyG long selects the single fragment used for
                // timeouts.
                ErrorLogger.sessionFlag(callSite0(keyMaskB, keyD2 ^ keyG));
            }
        } else if (!(e instanceof IOException)) {
            // Indices 1 to 4 give the four fragments placed around the exception's simple name,
            // its message and the current handler's class name. The throwable itself goes to
            // ErrorLogger.log as well.
            ErrorLogger.log(callSite1(keyMaskH & keyMaskI, keyJ) + e.getClass().getSimpleName() + callSite2(keyMaskK & keyMaskL, keyM) + e.getMessage() + callSite3(logSeed, keyO) + this.getHandler().getClass().getName() + callSite4(keyMaskP, keyQ ^ keyR), e);
        } else if (logEnabled) {
            // Uses the same layout as the general case, but takes fragments from indices 5 to 8
            // and goes through sessionFlag without the throwable.
            ErrorLogger.sessionFlag(callSite5(keyMaskS, keyT ^ keyU) + e.getClass().getSimpleName() + callSite6(delayFlag, keyW ^ keyX) + e.getMessage() + callSite7(keyMaskY, keyZ ^ keyAa) + this.getHandler().getClass().getName() + callSite8(keyAb & maskAc, keyAd));
        }

    }

    public ServerConnector getGuard() {
        return this.guard;
    }

    /**
     * The unchecked cast to T is erased, so any throwable escapes without being declared. The
     * RuntimeException return type lets callers write throw rethrow(x) so the compiler sees the
     * branch end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    @Override
    public void channelActive(@Nonnull ChannelHandlerContext context) {
        // A handler set earlier is kept, so a repeated activation does not replace the login step.
        if (this.handler == null) {
            this.tracker = new NettyConnection2(context.channel());
            // The tracker is assigned first, so it is already set when the new handler is built
            // with a reference to this instance.
            this.setHandler(new LoginKeyHandler(this.guard.getPublicKey(), this));
        }

    }

    public ObfuscatedConnectionHandler(ServerConnector guard) {
        this.guard = guard;
    }

    static {
        // Runs before any instance or static method can use the key fields or string arrays.
        initConstants();
    }

    /**
     * Links its call site once and keeps it in cell 0. Every later call reuses that site, or
     * rethrows the stored linkage failure.
     */
    private static String callSite0(final int value1, final long value2) {
        final CallSiteLinker link = CallSiteLinker.cells.get(0);
        CallSiteLinker linked = link;
        if (linked == null) {
            try {
                final Object site = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                // keep only stores if the cell is still empty. If another thread linked first, its
                // entry is returned instead and both threads use the same site.
                linked = CallSiteLinker.keep(0, site, null);
            } catch (LinkageError failure) {
                linked = CallSiteLinker.keep(0, null, failure);
            }
        }
        try {
            // invokeExact needs the target type to match (int, long)String exactly.
            // CallSiteLinker.site checks this before the site is stored.
            final String value3 = (String)((CallSite)linked.get()).getTarget().invokeExact(value1, value2);
            return value3;
        } catch (Throwable t) {
            // Throwables thrown by the target are rethrown as-is rather than wrapped.
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Cell 1 caches the bootstrap method handle that every callSite wrapper shares, so it is
     * looked up at most once.
     */
    private static MethodHandle bootstrapHandle() {
        final CallSiteLinker link = CallSiteLinker.cells.get(1);
        CallSiteLinker linked = link;
        if (linked == null) {
            try {
                final MethodHandle target = MethodHandles.lookup().findStatic(ObfuscatedConnectionHandler.class, "", bootstrapType());
                linked = CallSiteLinker.keep(1, target, null);
            }
            catch (ReflectiveOperationException failure) {
                // Reflective lookup failures are converted to a LinkageError so they can be cached
                // and rethrown like direct linkage errors.
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(failure));
            }
            catch (LinkageError failure2) {
                linked = CallSiteLinker.keep(1, null, failure2);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the parameter list of bootstrap: lookup, name, then requested type.
        return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType stringSiteType() {
        // This is the type every callSite wrapper invokes: int index, long key, String result.
        return MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE });
    }

    /**
     * Same steps as callSite0, cached in cell 2. handleException calls it with index 1.
     */
    private static String callSite1(final int value1, final long value2) {
        final CallSiteLinker link = CallSiteLinker.cells.get(2);
        CallSiteLinker linked = link;
        if (linked == null) {
            try {
                final Object site = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                linked = CallSiteLinker.keep(2, site, null);
            } catch (LinkageError failure) {
                linked = CallSiteLinker.keep(2, null, failure);
            }
        }
        try {
            final String value3 = (String)((CallSite)linked.get()).getTarget().invokeExact(value1, value2);
            return value3;
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Same steps as callSite0, cached in cell 3, with index 2.
     */
    private static String callSite2(final int value1, final long value2) {
        final CallSiteLinker link = CallSiteLinker.cells.get(3);
        CallSiteLinker linked = link;
        if (linked == null) {
            try {
                final Object site = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                linked = CallSiteLinker.keep(3, site, null);
            } catch (LinkageError failure) {
                linked = CallSiteLinker.keep(3, null, failure);
            }
        }
        try {
            final String value3 = (String)((CallSite)linked.get()).getTarget().invokeExact(value1, value2);
            return value3;
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Same steps as callSite0, cached in cell 4, with index 3.
     */
    private static String callSite3(final int value1, final long value2) {
        final CallSiteLinker link = CallSiteLinker.cells.get(4);
        CallSiteLinker linked = link;
        if (linked == null) {
            try {
                final Object site = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                linked = CallSiteLinker.keep(4, site, null);
            } catch (LinkageError failure) {
                linked = CallSiteLinker.keep(4, null, failure);
            }
        }
        try {
            final String value3 = (String)((CallSite)linked.get()).getTarget().invokeExact(value1, value2);
            return value3;
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Same steps as callSite0, cached in cell 5, with index 4.
     */
    private static String callSite4(final int value1, final long value2) {
        final CallSiteLinker link = CallSiteLinker.cells.get(5);
        CallSiteLinker linked = link;
        if (linked == null) {
            try {
                final Object site = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                linked = CallSiteLinker.keep(5, site, null);
            } catch (LinkageError failure) {
                linked = CallSiteLinker.keep(5, null, failure);
            }
        }
        try {
            final String value3 = (String)((CallSite)linked.get()).getTarget().invokeExact(value1, value2);
            return value3;
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Same steps as callSite0, cached in cell 6, with index 5.
     */
    private static String callSite5(final int value1, final long value2) {
        final CallSiteLinker link = CallSiteLinker.cells.get(6);
        CallSiteLinker linked = link;
        if (linked == null) {
            try {
                final Object site = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                linked = CallSiteLinker.keep(6, site, null);
            } catch (LinkageError failure) {
                linked = CallSiteLinker.keep(6, null, failure);
            }
        }
        try {
            final String value3 = (String)((CallSite)linked.get()).getTarget().invokeExact(value1, value2);
            return value3;
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Same steps as callSite0, cached in cell 7, with index 6.
     */
    private static String callSite6(final int value1, final long value2) {
        final CallSiteLinker link = CallSiteLinker.cells.get(7);
        CallSiteLinker linked = link;
        if (linked == null) {
            try {
                final Object site = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                linked = CallSiteLinker.keep(7, site, null);
            } catch (LinkageError failure) {
                linked = CallSiteLinker.keep(7, null, failure);
            }
        }
        try {
            final String value3 = (String)((CallSite)linked.get()).getTarget().invokeExact(value1, value2);
            return value3;
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Same steps as callSite0, cached in cell 8, with index 7.
     */
    private static String callSite7(final int value1, final long value2) {
        final CallSiteLinker link = CallSiteLinker.cells.get(8);
        CallSiteLinker linked = link;
        if (linked == null) {
            try {
                final Object site = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                linked = CallSiteLinker.keep(8, site, null);
            } catch (LinkageError failure) {
                linked = CallSiteLinker.keep(8, null, failure);
            }
        }
        try {
            final String value3 = (String)((CallSite)linked.get()).getTarget().invokeExact(value1, value2);
            return value3;
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Same steps as callSite0, cached in cell 9, with index 8.
     */
    private static String callSite8(final int value1, final long value2) {
        final CallSiteLinker link = CallSiteLinker.cells.get(9);
        CallSiteLinker linked = link;
        if (linked == null) {
            try {
                final Object site = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                linked = CallSiteLinker.keep(9, site, null);
            } catch (LinkageError failure) {
                linked = CallSiteLinker.keep(9, null, failure);
            }
        }
        try {
            final String value3 = (String)((CallSite)linked.get()).getTarget().invokeExact(value1, value2);
            return value3;
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    // Caches each linked call site or the error raised while linking it.
    private static final class CallSiteLinker
    {
        /**
         * Has ten slots. Cell 1 holds the bootstrap handle, and cells 0 and 2 to 9 hold the sites
         * for callSite0 to callSite8. A null slot means not yet linked.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells;
        final Object value;
        final LinkageError error;

        static {
            cells = new AtomicReferenceArray<>(10);
        }

        CallSiteLinker(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Succeeds only on an empty cell, so the first entry stored, success or failure, is final
         * for that cell.
         */
        static CallSiteLinker keep(final int cell, final Object value, final LinkageError failure) {
            CallSiteLinker.cells.compareAndSet(cell, null, new CallSiteLinker(value, failure));
            return CallSiteLinker.cells.get(cell);
        }

        /**
         * A stored error is thrown on every call, so a failed link fails the same way each time
         * instead of being retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * The arguments are lookup, name and type. The result must be a CallSite whose target type
         * equals args[2]. Errors pass through unchanged, and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(final MethodHandle handle, final Object... args) {
            try {
                final Object result = handle.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a handle with at least two parameters, the first being MethodHandles.Lookup. It
         * invokes the handle and passes the result through an identity handle for the class in
         * args[2].
         */
        static Object constant(final MethodHandle handle, final Object... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(handle.invokeWithArguments(args));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(final ReflectiveOperationException failure) {
            // An existing LinkageError cause is returned as-is. Otherwise the default is
            // IncompatibleClassChangeError, narrowed by exception type; for example, a
            // NoSuchMethodException with no cause becomes a NoSuchMethodError caused by that
            // exception.
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError)failure.getCause();
            }
            LinkageError mapped = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                mapped = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                mapped = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                mapped = new NoSuchFieldError(failure.getMessage());
            }
            mapped.initCause((failure.getCause() == null) ? failure : failure.getCause());
            return mapped;
        }

        /**
         * Uses the same erased-cast rethrow as the outer class, so invokeExact's checked Throwable
         * can leave the wrappers undeclared.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }
    }
}
