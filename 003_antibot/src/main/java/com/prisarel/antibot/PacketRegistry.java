package com.prisarel.antibot;

import com.prisarel.antibot.cloud.exception.BadPacketException;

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
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Supplier;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class PacketRegistry {
    private static long keyHigh;
    private static int encodedSize;
    private static int maskTail;
    private static int maskMid;
    private static long tableKey;
    private final Map<Class<?>, Integer> classIds;
    private static long seedEnd;
    private static long keyTail;
    private static int shiftMask;
    private static String[] encodedStrings;
    private static long keyAltHigh;
    private static long keyAlt;
    private final Map<Integer, Supplier<? extends Packet>> suppliers = new HashMap<>();
    private static int sizeMask;
    private final boolean serverbound;
    private static String[] decryptedCache;
    private static int idCounter = Integer.reverse(0);
    private static long seedAlt;
    private static long keyEnd;
    private static int maskEnd;
    private static int maskHigh;
    private static long keyMid;
    private static int maskStart;
    private static int cacheSize;
    private static long tableKeyLow;
    private static long seedHigh;
    private static long seedAltHigh;
    private static long key;
    private static long seedStart;
    private static int maskLow;
    private static long keyStart;
    private static long seedLow;
    private static long keyLow;
    private static int maskAltHigh;
    private static int maskMidLow;
    private static long seedMid;
    private static long maskAlt;

    // Resolved by name ("a") from the call site bootstrap, so the name must stay.
    private static String a(int id, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long mixedKey = key;
        mixedKey ^= 21L;
        mixedKey ^= 0xE856DA872D46ED21L;
        if (decryptedCache[id] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder22.decodeGamma("", (byte) 87, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (mixedKey >>> 56);

            int index = 1;
            while (index < keyBytes.length) {
                keyBytes[index] = (byte) (int) (mixedKey << index * 8 >>> 56);
                ++index;
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedCache[id] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[id])), StandardCharsets.UTF_8);
        }
        return decryptedCache[id];
    }

    final <T extends Packet> void register(int id, Supplier<T> supplier, Class<T> packetClass) {
        if (this.suppliers.put(id, supplier) != null) {
            throw new IllegalArgumentException(duplicateIdPrefix(maskStart, seedStart ^ tableKey) + id + duplicateIdSuffix(maskTail, keyStart ^ seedEnd));
        }
        if (this.classIds.put(packetClass, id) != null) {
            throw new IllegalArgumentException(duplicateClassPrefix(shiftMask, keyAltHigh ^ seedAltHigh) + packetClass + duplicateClassSuffix(maskHigh, seedAlt ^ maskAlt));
        }
    }

    @Generated
    PacketRegistry(boolean serverbound) {
        this.classIds = new HashMap<>();
        this.serverbound = serverbound;
    }

    public Packet createPacket(int id) {
        Supplier supplier = this.suppliers.get(id);
        if (supplier == null) {
            throw new BadPacketException(unknownIdPrefix(idCounter, keyMid ^ seedMid) + id + unknownIdSuffix(maskEnd & maskLow, seedLow));
        }
        return (Packet)supplier.get();
    }

    @Override
    public String toString() {
        return this.serverbound ? serverboundName(maskAltHigh, keyHigh ^ keyTail) : clientboundName(sizeMask, keyAlt ^ keyEnd);
    }

    public int getPacketId(Class<? extends Packet> packetClass) {
        Integer integer = this.classIds.get(packetClass);
        if (integer == null) {
            throw new BadPacketException(unknownClassPrefix(maskMid, seedHigh) + packetClass + unknownClassSuffix(maskMidLow, keyLow ^ tableKeyLow));
        }
        return integer;
    }

    static {
        keyMid = Long.reverse(-6588443154630447744L);
        seedMid = Long.reverse(-6341068275337658368L);
        maskEnd = Integer.reverse(Integer.MIN_VALUE);
        maskLow = (-1 >>> 45 | -1 << ~45 + 1) & ~0;
        seedLow = Long.reverse(905546625314057600L);
        maskMid = Integer.reverse(1073741824);
        seedHigh = Long.reverse(905546625314057600L);
        maskMidLow = (1536 >>> 201 | 1536 << -201) & ~0;
        keyLow = Long.reverse(-6588443154630447744L);
        tableKeyLow = Long.reverse(-6341068275337658368L);
        maskStart = 65536 >>> 174 | 65536 << ~174 + 1;
        seedStart = Long.reverse(-6588443154630447744L);
        tableKey = Long.reverse(-6341068275337658368L);
        maskTail = Integer.reverse(-1610612736);
        keyStart = Long.reverse(-6588443154630447744L);
        seedEnd = Long.reverse(-6341068275337658368L);
        shiftMask = 402653184 >>> 26 | 402653184 << ~26 + 1;
        keyAltHigh = Long.reverse(-6588443154630447744L);
        seedAltHigh = Long.reverse(-6341068275337658368L);
        maskHigh = 939524096 >>> 123 | 939524096 << -123;
        seedAlt = Long.reverse(-6588443154630447744L);
        maskAlt = Long.reverse(-6341068275337658368L);
        maskAltHigh = Integer.reverse(268435456);
        keyHigh = Long.reverse(-6588443154630447744L);
        keyTail = Long.reverse(-6341068275337658368L);
        sizeMask = 294912 >>> 111 | 294912 << ~111 + 1;
        keyAlt = Long.reverse(-6588443154630447744L);
        keyEnd = Long.reverse(-6341068275337658368L);
        cacheSize = Integer.reverse(1342177280);
        encodedSize = Integer.reverse(1342177280);
        decryptedCache = new String[cacheSize];
        encodedStrings = new String[encodedSize];
        PacketRegistry.initStrings();
    }

    private static void initStrings() {
        key = 123750608621832485L;
        long seed = key ^ 0xE856DA872D46ED21L;
        try {
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (seed >>> 56);
            int index = 1;
            while (index < keyBytes.length) {
                keyBytes[index] = (byte) (int) (seed << index * 8 >>> 56);
                ++index;
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int i = 0;
            while (i < 1) {
                switch (i) {
                    case 0: {
                        encodedStrings[0] = ChannelStringsA.decodeAlpha("", (byte)102, 65);
                        encodedStrings[1] = ChannelStringsH.decodeZeta("", (byte)102, 70);
                        encodedStrings[2] = StringDecoderC.decodeAlpha("", (byte)102, 65);
                        encodedStrings[3] = StringDecoderB.decodeZeta("", (byte)102, 70);
                        encodedStrings[4] = StringDecoderB.decodeAlpha("", (byte)102, 65);
                        encodedStrings[5] = ChannelStringsA.decodeGamma("", (byte)102, 67);
                        encodedStrings[6] = ChannelStringsA.decodeBeta("", (byte)102, 66);
                        encodedStrings[7] = StringDecoderC3.decodeZeta("", (byte)102, 70);
                        encodedStrings[8] = KeyedTextDecoder.decodeAlpha("", (byte)102, 65);
                        encodedStrings[9] = ChannelStringsA.decodeZeta("", (byte)102, 70);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = CipherUtil.decodeAlpha("", (byte)102, 65);
                        encodedStrings[1] = EncodedStringDecoder.decodeBeta("", (byte)102, 66);
                        encodedStrings[2] = StringDecoder8.decodeZeta("", (byte)102, 70);
                        encodedStrings[3] = MessageSender.decodeAlpha("", (byte)102, 65);
                        encodedStrings[4] = ConfigTextLookup.decodeZeta("", (byte)102, 70);
                        encodedStrings[5] = CipherTextDecoder.decodeEpsilon("", (byte)102, 69);
                        encodedStrings[6] = EncodedStringDecoder2.decodeBeta("", (byte)102, 66);
                        encodedStrings[7] = ChallengeStore.decodeDelta("", (byte)102, 68);
                        encodedStrings[8] = StringDecoderC3.decodeAlpha("", (byte)102, 65);
                        encodedStrings[9] = CipherUtil.decodeBeta("", (byte)102, 66);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = ChannelStringsA.decodeBeta("", (byte)102, 66);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = CipherUtil.decodeZeta("", (byte)102, 70);
                        break;
                    }
                }
                ++i;
            }
        } catch (Throwable throwable) {
            throw PacketRegistry.rethrow(throwable);
        }
    }

    // Rethrows a checked throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String duplicateIdPrefix(int value, long mask) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(0);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(0, CallSiteCache.site(PacketRegistry.bootstrapHandle(), MethodHandles.lookup(), "", PacketRegistry.callSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(0, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(value, mask);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(1);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(PacketRegistry.class, "", PacketRegistry.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                callSiteCache = CallSiteCache.keep(1, null, CallSiteCache.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)callSiteCache.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, classArray);
    }

    private static MethodType callSiteType() {
        Class<?>[] classArray = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, classArray);
    }

    private static String duplicateIdSuffix(int value, long mask) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(2);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(2, CallSiteCache.site(PacketRegistry.bootstrapHandle(), MethodHandles.lookup(), "", PacketRegistry.callSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(value, mask);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String duplicateClassPrefix(int value, long mask) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(3);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(3, CallSiteCache.site(PacketRegistry.bootstrapHandle(), MethodHandles.lookup(), "", PacketRegistry.callSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(value, mask);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String duplicateClassSuffix(int value, long mask) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(4);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(4, CallSiteCache.site(PacketRegistry.bootstrapHandle(), MethodHandles.lookup(), "", PacketRegistry.callSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(4, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(value, mask);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String unknownIdPrefix(int value, long mask) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(5);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(5, CallSiteCache.site(PacketRegistry.bootstrapHandle(), MethodHandles.lookup(), "", PacketRegistry.callSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(5, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(value, mask);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String unknownIdSuffix(int value, long mask) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(6);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(6, CallSiteCache.site(PacketRegistry.bootstrapHandle(), MethodHandles.lookup(), "", PacketRegistry.callSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(6, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(value, mask);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String serverboundName(int value, long mask) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(7);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(7, CallSiteCache.site(PacketRegistry.bootstrapHandle(), MethodHandles.lookup(), "", PacketRegistry.callSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(7, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(value, mask);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String clientboundName(int value, long mask) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(8);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(8, CallSiteCache.site(PacketRegistry.bootstrapHandle(), MethodHandles.lookup(), "", PacketRegistry.callSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(8, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(value, mask);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String unknownClassPrefix(int value, long mask) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(9);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(9, CallSiteCache.site(PacketRegistry.bootstrapHandle(), MethodHandles.lookup(), "", PacketRegistry.callSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(9, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(value, mask);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String unknownClassSuffix(int value, long mask) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(10);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(10, CallSiteCache.site(PacketRegistry.bootstrapHandle(), MethodHandles.lookup(), "", PacketRegistry.callSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(10, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(value, mask);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    // Links each string call site to the static decryption method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(PacketRegistry.class, new String(new byte[]{(byte)97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ChannelStringsA.decodeAlpha("", (byte)116, 65), PacketRegistry.class.getClassLoader())).asType(type));
        }
        catch (Exception exception) {
            throw new RuntimeException(ConnectionLimiter.decodeDelta("", (byte)116, 68) + name + ChannelStringsB.decodeBeta("", (byte)116, 66) + type.toString(), exception);
        }
    }

    private static final class CallSiteCache {
        final Object value;
        static final AtomicReferenceArray<CallSiteCache> cells;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle methodHandle, Object ... args) {
            try {
                Object object = methodHandle.invokeWithArguments(args);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)object).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... args) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)args[2]).invoke(methodHandle.invokeWithArguments(args));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }

        static {
            cells = new AtomicReferenceArray(11);
        }
    }
}
