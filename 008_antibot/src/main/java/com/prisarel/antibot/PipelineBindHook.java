/*
 * Writes the InetSocketAddress passed to shouldBlock into a SocketAddress field of a handler found
 * in the connection's Netty pipeline. The static block finds that handler class through
 * BukkitReflection and builds a setter MethodHandle for the field. Any failure there is logged and
 * leaves the handle null, and shouldBlock then skips the write. Every log and error text comes
 * from an encrypted table that initStrings fills. Each decryptSiteN method links a call site
 * through bootstrap to the DES decoder a and caches the link, or its error, in CallSiteLinkage
 * cells. The static block sets the seed and index fields before calling initStrings and the sites,
 * because both read those fields.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.ncore.bukkit.reflection.BukkitReflection;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class PipelineBindHook extends ProxyProtocolHandler {
    /**
     * The static block fills these. Long seeds are XORed in pairs to form the key for a decrypt
     * site, and the int fields select table entries, array slots or counts.
     */
    static long decryptSeedI;
    static long decryptSeedH;
    static long missingClassSeedA;
    static long classSeedB;
    static long classSeedC;
    static int cacheSize4;
    static int zeroIndexA;
    static int encryptedTableSize;
    static int classLookupIndex;
    static int missingClassIndex;
    static int reflectionFieldIndex;
    static long classSeedA;
    static long logPrefixSeedB;
    static int classLookupIndexB;
    static int classLookupIndexC;
    static int classNameArrayLength;
    static long setterSeedA;
    static long setterSeedB;
    static long pipelineSeed;
    static int separatorIndex;
    static int separatorMask;
    static long logSeed;
    static int handlerIndex;
    static int logPrefixIndex;
    static int seedFieldIndex;
    static long logSeedC;
    static int formatArgCount;
    static int zero;
    static int zeroIndex;
    static int setterFailIndex;
    /**
     * Non-null only if the class lookup, the field lookup and unreflectSetter all succeeded in the
     * static block.
     */
    static final MethodHandle setterHandle;
    /**
     * Lazily filled cache of decoded texts, indexed like encryptedStrings; both arrays have length
     * 8.
     */
    static String[] decryptedStrings;
    static String[] encryptedStrings;
    static long logPrefixSeedA;
    static long decryptKey;
    static int returnFlag;
    /**
     * Null when the class lookup failed. It is assigned after the class lookup, so a non-null
     * setterHandle implies a non-null handlerClass.
     */
    static final Class<?> handlerClass;
    /**
     * Reversing all 32 one-bits gives -1 again, so masking with it leaves an index unchanged.
     */
    static int negOneMask = Integer.reverse(-1);

    public PipelineBindHook(Channel channel) {
        super(channel);
    }

    // Decrypts and caches the string at the given index; found by name from the call site bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two constants, and that 64-bit result becomes the 8-byte
        // DES key.
        final long derivedKey = key ^ 0x5eL ^ 0x2f11e2dd93b866feL;
        // Each index is decrypted only on its first request, and later calls return the cached
        // string. The index must be below 8, the length of both tables.
        if (PipelineBindHook.decryptedStrings[index] == null) {
            final Cipher instance;
            final SecretKeyFactory instance2;
            try {
                instance = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                instance2 = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to create the cipher or key factory becomes unchecked, so call sites
                // linked to this method never see a checked exception from it.
                throw new RuntimeException(ErrorStringDecoder.decodeString("", (byte)111, 65));
            }
            final byte[] array = new byte[8];
            array[0] = (byte)(derivedKey >>> 56);
            // Key bytes are taken most significant first. For i = 1, the shift left by 8 drops the
            // top byte and >>> 56 then leaves bits 55..48 as the second byte.
            for (int i = 1; i < 8; ++i) {
                array[i] = (byte)(derivedKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            instance.init(2, instance2.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
            // The table entry is Base64 text: it is decoded to bytes, decrypted, read as UTF-8 and
            // stored for later calls.
            PipelineBindHook.decryptedStrings[index] = new String(instance.doFinal(Base64.getDecoder().decode(PipelineBindHook.encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return PipelineBindHook.decryptedStrings[index];
    }

    /**
     * Fills encryptedStrings. It must run after the static block allocates that array and before
     * any decryptSite call reaches the decoder.
     */
    static void initStrings() {
        try {

            final long seed = -826932315190989739L;
            PipelineBindHook.decryptKey = seed;
            final long key = seed ^ 0x2f11e2dd93b866feL;
            final Cipher instance = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            final SecretKeyFactory instance2 = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            final byte[] array = new byte[8];
            array[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                array[i] = (byte)(key << i * 8 >>> 56);
            }
            instance.init(2, instance2.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
            // With count set to 1 the body runs once, with step 0, and that step fills all eight
            // slots.
            for (int count = 1, step = 0; step < count; ++step) {
                switch (step) {
                    case 0: {
                        PipelineBindHook.encryptedStrings[0] = StringDecoderD2.resolveString("", (byte)53, 69);
                        PipelineBindHook.encryptedStrings[1] = StringDecoderB.readString("", (byte)53, 66);
                        PipelineBindHook.encryptedStrings[2] = StringDecoderN2.resolveString("", (byte)53, 69);
                        PipelineBindHook.encryptedStrings[3] = StringDecoderC.loadString("", (byte)53, 67);
                        PipelineBindHook.encryptedStrings[4] = StringDecoderB.readString("", (byte)53, 66);
                        PipelineBindHook.encryptedStrings[5] = StringDecoderF2.fetchString("", (byte)53, 68);
                        PipelineBindHook.encryptedStrings[6] = StringDecoderJ.loadString("", (byte)53, 67);
                        PipelineBindHook.encryptedStrings[7] = StringDecoderFive.fetchString("", (byte)53, 68);
                        continue;
                    }
                    case 1: {
                        PipelineBindHook.encryptedStrings[0] = StringDecoderTwo.restoreString("", (byte)53, 70);
                        PipelineBindHook.encryptedStrings[1] = StringDecryptor7.resolveString("", (byte)53, 69);
                        PipelineBindHook.encryptedStrings[2] = StringDecoderD.fetchString("", (byte)53, 68);
                        PipelineBindHook.encryptedStrings[3] = StringCipherF.readString("", (byte)53, 66);
                        PipelineBindHook.encryptedStrings[4] = StringDecoderE.loadString("", (byte)53, 67);
                        PipelineBindHook.encryptedStrings[5] = StringDecryptor7.resolveString("", (byte)53, 69);
                        PipelineBindHook.encryptedStrings[6] = StringDecoderB.restoreString("", (byte)53, 70);
                        PipelineBindHook.encryptedStrings[7] = StringDecoderTwo.readString("", (byte)53, 66);
                        continue;
                    }
                    case 2: {
                        PipelineBindHook.encryptedStrings[0] = StringDecoderF3.loadString("", (byte)53, 67);
                        continue;
                    }
                    case 4: {
                        PipelineBindHook.encryptedStrings[0] = StringDecryptor7.readString("", (byte)53, 66);
                        continue;
                    }
                    default: {
                        continue;
                    }
                }
            }
        } catch (Throwable t) {
            // Any throwable, checked or not, leaves through rethrow unchanged and aborts
            // initialization of the class.
            throw rethrow(t);
        }
    }

    // Bootstrap for the string call sites: links them to the static method named "a".
    static Object bootstrap(final MethodHandles.Lookup lookup, final String s, final MethodType methodType) {
        // The handle's name and descriptor come from this class. asType then adapts it to the type
        // the site asked for, which here is (int,long)String.
        MethodHandle methodHandle;
        try {
            methodHandle = lookup.findStatic(PipelineBindHook.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderTwo.readString("", (byte)10, 66), PipelineBindHook.class.getClassLoader())).asType(methodType);
        }
        catch (Exception cause) {
            // A lookup failure reports the requested site name and type, with the original
            // exception as cause.
            throw new RuntimeException(StringDecoderB.restoreString("", (byte)10, 70) + s + StringDecryptor8.fetchString("", (byte)10, 68) + methodType.toString(), cause);
        }
        // A MutableCallSite is returned so that linkSite can check the target's type before the
        // site is cached.
        return new MutableCallSite(methodHandle);
    }

    /**
     * When the setter exists, the first pipeline handler of handlerClass gets the given address
     * written into its field. Without such a handler, the handler names are logged instead.
     */
    @Override
    public boolean shouldBlock(final ChannelHandlerContext channelHandlerContext, final InetSocketAddress inetSocketAddress) {
        try {
            // A null handle means the static block failed, so the pipeline is left untouched.
            if (PipelineBindHook.setterHandle != null) {
                final ChannelPipeline pipeline = channelHandlerContext.pipeline();
                Object value = null;
                final Iterator<Map.Entry<String, ChannelHandler>> iterator = pipeline.iterator();
                while (iterator.hasNext()) {
                    final Map.Entry<String, ChannelHandler> entry = iterator.next();
                    // isAssignableFrom also accepts subclasses, and the loop stops at the first
                    // match in pipeline order.
                    if (PipelineBindHook.handlerClass.isAssignableFrom(entry.getValue().getClass())) {
                        value = entry.getValue();
                        break;
                    }
                }
                if (value == null) {
                    final StringBuilder sb = new StringBuilder();
                    // zero & negOneMask is 0 & -1 = 0, so the format comes from entry 0. The
                    // separator at the next site uses entry 1 & -1 = 1.
                    final String format = decryptSite5(PipelineBindHook.zero & PipelineBindHook.negOneMask, PipelineBindHook.logSeed);
                    // Numbering starts at handlerIndex, which is 0. For handlers named x then y,
                    // the builder gets separator, format(0), x, separator, format(1), y.
                    int index = PipelineBindHook.handlerIndex;
                    final Iterator<String> iterator2 = pipeline.toMap().keySet().iterator();
                    while (iterator2.hasNext()) {
                        sb.append(decryptSite6(PipelineBindHook.separatorIndex & PipelineBindHook.separatorMask, PipelineBindHook.pipelineSeed));
                        // formatArgCount is 1 and zeroIndex is 0, so the format receives one
                        // argument: the running index.
                        final Object[] formatArgs = new Object[PipelineBindHook.formatArgCount];
                        formatArgs[PipelineBindHook.zeroIndex] = index++;
                        sb.append(String.format(format, formatArgs)).append(iterator2.next());
                    }
                    // The message prefix comes from entry 2, since logPrefixIndex is reverse(2^30)
                    // = 4? no: reverse(2^30) = 2.
                    Logger2.warn(decryptSite7(PipelineBindHook.logPrefixIndex, PipelineBindHook.logPrefixSeedA ^ PipelineBindHook.logSeedC) + sb);
                } else {
                    try {
                        // bindTo makes the handler the receiver, which leaves the type
                        // (SocketAddress)void. The cast is required because invokeExact matches
                        // static argument types exactly, and an InetSocketAddress argument would
                        // raise WrongMethodTypeException.
                        PipelineBindHook.setterHandle.bindTo(value).invokeExact((SocketAddress)inetSocketAddress);
                    }
                    catch (Throwable cause) {
                        // Wrapping gives the outer catch a single Exception that carries the
                        // setter's failure as its cause.
                        throw new Exception(cause);
                    }
                }
            }
            // returnFlag is 268435456 rotated right by 60 mod 32 = 28, which gives 1. The method
            // therefore returns true whenever nothing is thrown, including when no handler
            // matched.
            return PipelineBindHook.returnFlag != 0;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * The cast to T is erased, so a checked throwable escapes without wrapping or a throws clause.
     * The RuntimeException return type lets callers write throw rethrow(t); the method never
     * returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T)t;
    }

    /**
     * The first call links through bootstrapHandle and linkSite and caches the CallSite, or the
     * LinkageError, in cell 0; later calls reuse it. The other decryptSiteN methods follow the
     * same scheme with their own cell.
     */
    private static String decryptSite0(final int index, final long key) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(0);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(0, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            }
            catch (LinkageError error) {
                // A failed link is cached as well, so every later call rethrows the same error
                // from get and does not retry.
                callSiteLinkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the exact type (int,long)String. The String cast and the
            // primitive arguments provide it, and linkSite has already checked the target's type.
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t) {
            // Whatever the decoder threw is rethrown unwrapped.
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Looks up a static method of this class shaped (Lookup, String, MethodType)Object and caches
     * its handle in cell 1, which every site shares.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(PipelineBindHook.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                // Reflective exceptions become the matching LinkageError so they can be cached and
                // rethrown like link errors.
                callSiteLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            }
            catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle)callSiteLinkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType siteType() {
        // This matches the decoder's signature: an int index and a long key, returning a String.
        return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
    }

    /**
     * Cell 2; the static block uses this site for the second class-name part.
     */
    private static String decryptSite1(final int index, final long key) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(2);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(2, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            }
            catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 3; it builds the message for a class that lacks the expected field.
     */
    private static String decryptSite2(final int index, final long key) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(3);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(3, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            }
            catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 4; it builds the message when the setter cannot be created.
     */
    private static String decryptSite3(final int index, final long key) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(4);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(4, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            }
            catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 5; it builds the message logged when static setup fails.
     */
    private static String decryptSite4(final int index, final long key) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(5);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(5, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            }
            catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 6; shouldBlock uses it for the number format.
     */
    private static String decryptSite5(final int index, final long key) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(6);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(6, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            }
            catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 7; shouldBlock uses it for the separator before each handler name.
     */
    private static String decryptSite6(final int index, final long key) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(7);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(7, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            }
            catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 8; shouldBlock uses it for the warning's prefix.
     */
    private static String decryptSite7(final int index, final long key) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(8);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(8, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            }
            catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    static {
        // These values are computed with bit tricks. For example, Integer.reverse(268435456) moves
        // bit 28 to bit 3 and gives 8.
        PipelineBindHook.decryptSeedI = Long.reverse(-6181192880617135825L);
        PipelineBindHook.decryptSeedH = Long.reverse(8791026472627208192L);
        PipelineBindHook.missingClassSeedA = Long.reverse(-3443004307175874257L);
        PipelineBindHook.classSeedB = Long.reverse(-6181192880617135825L);
        PipelineBindHook.classSeedC = Long.reverse(8791026472627208192L);
        PipelineBindHook.cacheSize4 = Integer.reverse(268435456);
        PipelineBindHook.zeroIndexA = 0 >>> 65 | 0 << -65;
        // A rotation right by 198 mod 32 = 6 turns 512 into 8. The left part, 512 << 26, overflows
        // to 0.
        PipelineBindHook.encryptedTableSize = 512 >>> 198 | 512 << -198;
        // 384 >>> 7 gives 3, and 384 << 25 overflows to 0, so the index is 3.
        PipelineBindHook.classLookupIndex = 384 >>> 199 | 384 << -199;
        PipelineBindHook.missingClassIndex = Integer.reverse(-1610612736);
        PipelineBindHook.reflectionFieldIndex = 0 >>> 176 | 0 << -176;
        PipelineBindHook.classSeedA = Long.reverse(-6181192880617135825L);
        PipelineBindHook.logPrefixSeedB = Long.reverse(8791026472627208192L);
        PipelineBindHook.classLookupIndexB = 8192 >>> 237 | 8192 << -237;
        PipelineBindHook.classLookupIndexC = Integer.reverse(536870912);
        PipelineBindHook.classNameArrayLength = Integer.reverse(1073741824);
        PipelineBindHook.setterSeedA = Long.reverse(-6181192880617135825L);
        PipelineBindHook.setterSeedB = Long.reverse(8791026472627208192L);
        PipelineBindHook.pipelineSeed = Long.reverse(-3443004307175874257L);
        PipelineBindHook.separatorIndex = Integer.reverse(Integer.MIN_VALUE);
        // Rotating -1 leaves it -1, and & ~0 keeps it, so the mask changes no index.
        PipelineBindHook.separatorMask = (-1 >>> 83 | -1 << -83) & ~0;
        PipelineBindHook.logSeed = Long.reverse(-3443004307175874257L);
        PipelineBindHook.handlerIndex = Integer.reverse(0);
        PipelineBindHook.logPrefixIndex = Integer.reverse(1073741824);
        // 14336 is 7 * 2^11, so the rotation right by 11 gives 7.
        PipelineBindHook.seedFieldIndex = 14336 >>> 43 | 14336 << -43;
        PipelineBindHook.logSeedC = Long.reverse(8791026472627208192L);
        PipelineBindHook.formatArgCount = Integer.reverse(Integer.MIN_VALUE);
        PipelineBindHook.zero = Integer.reverse(0);
        PipelineBindHook.zeroIndex = Integer.reverse(0);
        // 1572864 is 6 * 2^18, so the rotation right by 18 gives 6.
        PipelineBindHook.setterFailIndex = 1572864 >>> 18 | 1572864 << -18;
        // Both tables hold 8 entries, and every index used here and in shouldBlock, 0 through 7,
        // fits.
        PipelineBindHook.decryptedStrings = new String[PipelineBindHook.cacheSize4];
        PipelineBindHook.encryptedStrings = new String[PipelineBindHook.encryptedTableSize];
        PipelineBindHook.logPrefixSeedA = Long.reverse(-6181192880617135825L);
        PipelineBindHook.returnFlag = 268435456 >>> 60 | 268435456 << -60;
        // This runs after the tables are allocated, because initStrings writes into
        // encryptedStrings.
        initStrings();
        Class<?> forName = null;
        MethodHandle unreflectSetter = null;
        try {
            // The array holds two names: slot 0 gets entry 3 and slot classLookupIndexB = 1 gets
            // entry 4.
            final String[] array = new String[PipelineBindHook.classNameArrayLength];
            array[PipelineBindHook.zeroIndexA] = decryptSite0(PipelineBindHook.classLookupIndex, PipelineBindHook.classSeedB ^ PipelineBindHook.classSeedC);
            array[PipelineBindHook.classLookupIndexB] = decryptSite1(PipelineBindHook.classLookupIndexC, PipelineBindHook.classSeedA ^ PipelineBindHook.logPrefixSeedB);
            forName = BukkitReflection.getClass(array);
            // Asks for the field of type SocketAddress at index 0 in the resolved class. A null
            // result throws, with entry 5 and the class name.
            final Field fieldByIndex = ReflectionHelper.findFieldByIndex(forName, SocketAddress.class, PipelineBindHook.reflectionFieldIndex);
            if (fieldByIndex == null) {
                throw new RuntimeException(decryptSite2(PipelineBindHook.missingClassIndex, PipelineBindHook.missingClassSeedA) + forName.getCanonicalName());
            }
            try {
                // Access is checked with this class's lookup. A refusal becomes a RuntimeException
                // with entry 6.
                unreflectSetter = MethodHandles.lookup().unreflectSetter(fieldByIndex);
            }
            catch (IllegalAccessException cause) {
                throw new RuntimeException(decryptSite3(PipelineBindHook.setterFailIndex, PipelineBindHook.setterSeedA ^ PipelineBindHook.setterSeedB), cause);
            }
        } catch (Exception ex) {
            // Any failure here is logged with entry 7 and not rethrown, so the class still loads,
            // with null handles.
            Logger2.error(decryptSite4(PipelineBindHook.seedFieldIndex, PipelineBindHook.decryptSeedI ^ PipelineBindHook.decryptSeedH), ex);
        }
        // Both finals are assigned once, after the try, so every path, including failure, gives
        // them a value.
        handlerClass = forName;
        setterHandle = unreflectSetter;
    }

    /**
     * Holds one cached link per cell: either a value (a CallSite or the bootstrap MethodHandle) or
     * the LinkageError from trying to produce it.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells;
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(final int cell, final Object o, final LinkageError linkageError) {
            // compareAndSet from null means the first stored result wins. A thread that loses the
            // race gets the winner's entry, so all callers see one outcome.
            CallSiteLinkage.cells.compareAndSet(cell, null, new CallSiteLinkage(o, linkageError));
            return CallSiteLinkage.cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                // A cached failure is thrown again on every access.
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and returns the CallSite only if its
         * target's type equals the requested type.
         */
        static Object linkSite(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // array[2] is the requested MethodType. A site with any other target type is
                // rejected before it can be cached.
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                // Errors pass through as they are. Other throwables become a BootstrapMethodError,
                // a LinkageError, so the decryptSite catch can cache it.
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a handle with at least two parameters, the first a Lookup. It runs it and
         * passes the result through identity of the class in array[2], which converts it to that
         * type or throws.
         */
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                return MethodHandles.identity((Class<?>)array[2]).invoke(invokeWithArguments);
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Turns a reflective exception into the matching LinkageError. A cause that is already a
         * LinkageError is returned as it is.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            // IncompatibleClassChangeError is the default. The checks below replace it for access,
            // method and field failures.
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
            // The chained cause is the original cause if there is one, otherwise the exception
            // itself.
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }

        /**
         * Throws t unchecked by erasure, like rethrow, so the errors and exceptions of linked
         * targets reach callers unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }

        static {
            // Nine cells: 0 and 2 to 8 belong to the eight decrypt sites, and cell 1 holds the
            // shared bootstrap handle.
            cells = new AtomicReferenceArray<CallSiteLinkage>(9);
        }
    }
}
