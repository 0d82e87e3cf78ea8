/*
 * Turns chat text into BungeeCord chat-component JSON and writes it to a Netty buffer, either as a
 * protocol string or, when the encoding context sets its flag, as an NBT tag. It uses the Gson
 * instance held in a static field of ComponentSerializer, found by reflection during class
 * initialization, so its output matches the library's own serializer. The remaining members only
 * build the initializer's error messages. decodeA through decodeD each link a call site once
 * through bootstrap to the static method a. Method a DES-decrypts a Base64 entry of encodedTable
 * with a key derived from its long argument and caches the text in decodedCache. Each linking
 * result, failure included, is stored once per slot in CallSiteCache.cells.
 */
package com.prisarel.antibot;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import io.netty.buffer.ByteBuf;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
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

import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;

public class ChatComponentEncoder implements BufferMessageCodec {

    /**
     * Set once in the static initializer; if it cannot be obtained, class initialization fails and
     * the encoder is unusable.
     */
    private static final Gson gson;
    /**
     * Integer.reverse moves bit 29 to bit 2, giving 4: one cache slot for each encodedTable entry,
     * indexes 0 to 3.
     */
    private static int cacheSize = Integer.reverse(536870912);
    private static String[] decodedCache;
    private static long seedB;
    private static long seedA;
    private static long hashKeyA;
    private static long keyB;
    private static long keyC;
    private static long keyD;
    private static long cipherSeed;
    private static long keyE;
    private static int outputOffset;
    private static int errorCode;
    private static int indexCounter;
    /**
     * Shifting 0 always gives 0; ANDed with indexCounter (-1) below, this yields index 0 for
     * decodeA.
     */
    private static int zeroOffset = (0 >>> 161 | 0 << ~161 + 1) & ~0;
    private static int flagMask;
    private static String[] encodedTable;
    private static int fieldIndex = Integer.reverse(0);
    /**
     * Int shifts use only the low five bits of the count, so 42 acts as 10 and -42 as 22: 4096 >>>
     * 10 is 4 and 4096 << 22 overflows to 0, leaving 4 slots.
     */
    private static int cellCount = (4096 >>> 42 | 4096 << -42) & ~0;

    static {
        // Initialize obfuscation keys
        ChatComponentEncoder.indexCounter = (-1 >>> 2 | -1 << ~2 + 1) & ~0;
        seedA = Long.reverse(-2956612424732659753L);
        // Counts 120 and -120 act as 24 and 8: 2^24 >>> 24 is 1 and 2^24 << 8 overflows to 0, so
        // flagMask is 1, the index decodeB reads.
        flagMask = (16777216 >>> 120 | 16777216 << -120) & ~0;
        hashKeyA = Long.reverse(-2091921296277524521L);
        seedB = Long.reverse(3746994889972252672L);
        // Reversing bit 30 leaves bit 1, so errorCode is 2, the index decodeC reads.
        errorCode = Integer.reverse(1073741824);
        // keyC, keyB and hashKeyA get the same reversed value, as do keyD, keyE and seedB, so the
        // three XOR keys passed below are equal.
        keyC = Long.reverse(-2091921296277524521L);
        keyD = Long.reverse(3746994889972252672L);
        // 768 >>> 8 is 3 and 768 << 24 overflows to 0, so outputOffset is 3, the index decodeD
        // reads.
        outputOffset = (768 >>> 40 | 768 << ~40 + 1) & ~0;
        keyB = Long.reverse(-2091921296277524521L);
        keyE = Long.reverse(3746994889972252672L);

        // Both arrays must be allocated and filled before the error paths below call a decode
        // method, because a reads decodedCache and encodedTable.
        decodedCache = new String[cacheSize];
        encodedTable = new String[cellCount];
        initEncodedTable();

        // fieldIndex is 0, so this asks for the first Gson-typed field of ComponentSerializer.
        Field field = ReflectionUtil.findFieldByIndexAndType(ComponentSerializer.class, Gson.class, fieldIndex);
        if (field == null) {
            throw new RuntimeException(decodeA(zeroOffset & ChatComponentEncoder.indexCounter, seedA) + ComponentSerializer.class.getCanonicalName() + decodeB(flagMask, hashKeyA ^ seedB));
        }

        try {
            // A null receiver only works because the field is static; an access failure is wrapped
            // so initialization stops rather than leaving gson unset.
            gson = (Gson) field.get(null);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(decodeC(errorCode, keyC ^ keyD) + ComponentSerializer.class.getCanonicalName() + decodeD(outputOffset, keyB ^ keyE), e);
        }
    }

    @Override
    public void writeChat(ByteBuf output, EncodingContext context, String message) {
        // fromLegacyText splits formatting-coded text into components; making them extras of one
        // TextComponent gives a single root to serialize.
        TextComponent component = new TextComponent(TextComponent.fromLegacyText(message));
        String json = gson.toJson(component);
        IntCodec.writeString(output, json);
    }

    @Override
    public void writeJsonChat(ByteBuf output, EncodingContext context, String rawJson) {
        // The input goes through the same legacy-text conversion as writeChat; it is not parsed as
        // JSON.
        TextComponent component = new TextComponent(TextComponent.fromLegacyText(rawJson));
        // With the flag set, the JSON tree is converted to an NBT tag and written with a null
        // name; otherwise the output is the same as writeChat.
        if (context.hasFlag(EncodingContext.FLAG)) {
            JsonElement jsonElement = gson.toJsonTree(component);
            IntCodec.writeNbtTag(output, JsonNbtConverter.toTag(jsonElement), null);
        } else {
            String json = gson.toJson(component);
            IntCodec.writeString(output, json);
        }
    }

    // Obfuscation related stuff below

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the handle each decode method uses as its bootstrap; a failure is stored
        // and rethrown by get on every later call.
        ChatComponentEncoder.CallSiteCache fr;
        if ((fr = ChatComponentEncoder.CallSiteCache.cells.get(1)) == null) {
            try {
                // Reflective failures are turned into a LinkageError by failure so they can be
                // cached like linkage errors.
                fr = ChatComponentEncoder.CallSiteCache.keep(1, MethodHandles.lookup().findStatic(ChatComponentEncoder.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                fr = ChatComponentEncoder.CallSiteCache.keep(1, null, ChatComponentEncoder.CallSiteCache.failure(ex));
            } catch (LinkageError er) {
                fr = ChatComponentEncoder.CallSiteCache.keep(1, null, er);
            }
        }
        return (MethodHandle) fr.get();
    }

    /**
     * (int, long) returning String matches the parameters of a and is the type each call site is
     * linked with.
     */
    private static MethodType decodeType() {
        Class<?>[] types = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, types);
    }

    /**
     * Slot 0: the first call links through bootstrap and later calls reuse the cached CallSite;
     * checked exceptions from the target pass through unchanged via pass.
     */
    private static String decodeA(int index, long key) {
        ChatComponentEncoder.CallSiteCache fr;
        if ((fr = ChatComponentEncoder.CallSiteCache.cells.get(0)) == null) {
            try {
                fr = ChatComponentEncoder.CallSiteCache.keep(0, ChatComponentEncoder.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError er) {
                fr = ChatComponentEncoder.CallSiteCache.keep(0, null, er);
            }
        }
        try {
            return (String) ((CallSite) fr.get()).getTarget().invokeExact(index, key);
        } catch (Throwable ex) {
            throw ChatComponentEncoder.CallSiteCache.pass(ex);
        }
    }

    private static String decodeB(int index, long key) {
        ChatComponentEncoder.CallSiteCache fr;
        if ((fr = ChatComponentEncoder.CallSiteCache.cells.get(2)) == null) {
            try {
                fr = ChatComponentEncoder.CallSiteCache.keep(2, ChatComponentEncoder.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError er) {
                fr = ChatComponentEncoder.CallSiteCache.keep(2, null, er);
            }
        }
        try {
            return (String) ((CallSite) fr.get()).getTarget().invokeExact(index, key);
        } catch (Throwable ex) {
            throw ChatComponentEncoder.CallSiteCache.pass(ex);
        }
    }

    /**
     * The three-argument bootstrap signature; site invokes the handle with a lookup, a name and
     * this decode type.
     */
    private static MethodType bootstrapType() {
        Class<?>[] types = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, types);
    }

    private static String decodeC(int index, long key) {
        ChatComponentEncoder.CallSiteCache fr;
        if ((fr = ChatComponentEncoder.CallSiteCache.cells.get(3)) == null) {
            try {
                fr = ChatComponentEncoder.CallSiteCache.keep(3, ChatComponentEncoder.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError er) {
                fr = ChatComponentEncoder.CallSiteCache.keep(3, null, er);
            }
        }
        try {
            return (String) ((CallSite) fr.get()).getTarget().invokeExact(index, key);
        } catch (Throwable ex) {
            throw ChatComponentEncoder.CallSiteCache.pass(ex);
        }
    }

    // Links each call site to the static method named "a" in this class
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found method to the requested type, so the target-type check in
            // site passes.
            return new MutableCallSite(
                    lookup.findStatic(
                            ChatComponentEncoder.class,
                            new String(new byte[]{97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(
                                    ProtocolStrings.decode(
                                            "", (byte) 91, 67
                                    ), ChatComponentEncoder.class.getClassLoader()
                            )
                    )
                            .asType(type)
            );
        } catch (Exception e) {
            // A lookup or descriptor failure is reported with the call-site name and the requested
            // type.
            throw new RuntimeException(EncodedTextH.decodeFirst("", (byte) 91, 65) + name + StringDecoderAlpha.decodeSecond("", (byte) 91, 70) + type.toString(), e);
        }
    }

    /**
     * Returns the cached text for index when present; otherwise it derives an 8-byte key from key,
     * decrypts encodedTable[index] and caches the result. index must be 0 to 3. Racing first calls
     * decrypt the same input with the same key, so they store equal strings.
     */
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        if (decodedCache[index] != null) {
            return decodedCache[index];
        }

        byte[] decodedBytes;
        Cipher cipher;
        SecretKeyFactory factory;
        try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        } catch (Exception exception) {
            throw new RuntimeException(ErrorTextTable.decodeSecond("", (byte) 111, 69));
        }

        byte[] keyBytes = new byte[8];
        int index1 = 0;
        long remainingKey = key ^ 44L ^ 0x804257b581271205L;
        // Key bytes are big-endian: byte 0 is bits 63 to 56, and for byte n the left shift by 8n
        // followed by >>> 56 isolates the next lower byte, e.g. n = 1 gives bits 55 to 48.
        keyBytes[index1++] = (byte) (remainingKey >>> 56);
        for (int index2 = 1; index2 < 8; ++index2) {
            keyBytes[index1++] = (byte) (remainingKey << index2 * 8 >>> 56);
        }
        // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
        cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        decodedBytes = Base64.getDecoder().decode(encodedTable[index]);
        // The plaintext is read as UTF-8 and cached, so each slot is decrypted at most once.
        decodedCache[index] = new String(cipher.doFinal(decodedBytes), StandardCharsets.UTF_8);
        return decodedCache[index];
    }

    private static String decodeD(int index, long key) {
        ChatComponentEncoder.CallSiteCache fr;
        if ((fr = ChatComponentEncoder.CallSiteCache.cells.get(4)) == null) {
            try {
                fr = ChatComponentEncoder.CallSiteCache.keep(4, ChatComponentEncoder.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError er) {
                fr = ChatComponentEncoder.CallSiteCache.keep(4, null, er);
            }
        }
        try {
            return (String) ((CallSite) fr.get()).getTarget().invokeExact(index, key);
        } catch (Throwable ex) {
            throw ChatComponentEncoder.CallSiteCache.pass(ex);
        }
    }

    /**
     * Fills encodedTable before any decode call can need it; any throwable, checked or not, is
     * rethrown unchanged, which aborts class initialization.
     */
    private static void initEncodedTable() {
        try {
            cipherSeed = -1444051600732577977L;
            // The key bytes are derived in the same big-endian way as in a.
            long encodedIndex = cipherSeed ^ 0x804257b581271205L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytesobj = new byte[8];
            int i = 0;
            long key = encodedIndex;
            keyBytesobj[i++] = (byte) (key >>> 56);
            for (int j = 1; j < 8; ++j) {
                keyBytesobj[i++] = (byte) (key << j * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytesobj)), new IvParameterSpec(new byte[8]));
            // The loop runs once with step 0, so only case 0 runs and it fills all four slots that
            // a reads.
            for (int step = 0; step < 1; step++) {
                switch (step) {
                    case 0:
                        encodedTable[0] = StringDecoderAlpha.decodeFirst("", (byte) 73, 66);
                        encodedTable[1] = EncodedTextO.decodeFirst("", (byte) 73, 67);
                        encodedTable[2] = MessageBundleFour.decodeFirst("", (byte) 73, 66);
                        encodedTable[3] = FooterText.decode("", (byte) 73, 69);
                        break;
                    case 1:
                        encodedTable[0] = EncodedTextO.decodeSecond("", (byte) 73, 69);
                        encodedTable[1] = MessageBundleFour.decodeSecond("", (byte) 73, 68);
                        encodedTable[2] = MessageBundleEight.decode("", (byte) 73, 66);
                        encodedTable[3] = ErrorTextTable.decodeFirst("", (byte) 73, 66);
                        break;
                    case 2:
                        encodedTable[0] = StringDecoderAlpha.decodeSecond("", (byte) 73, 70);
                        break;
                    case 4:
                        encodedTable[0] = EncodedTextH.decodeSecond("", (byte) 73, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Holds per slot either the linked value or the LinkageError that linking raised.
     */
    private static final class CallSiteCache {

        /**
         * Slot use: 0 decodeA, 1 bootstrap handle, 2 decodeB, 3 decodeC, 4 decodeD.
         */
        static final AtomicReferenceArray<ChatComponentEncoder.CallSiteCache> cells =
                new AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        CallSiteCache(Object o, LinkageError le) {
            value = o;
            error = le;
        }

        /**
         * compareAndSet only fills an empty slot, so when threads race the first stored entry wins
         * and every caller gets that entry back.
         */
        static ChatComponentEncoder.CallSiteCache keep(int cell, Object o, LinkageError le) {
            cells.compareAndSet(cell, null, new ChatComponentEncoder.CallSiteCache(o, le));
            return cells.get(cell);
        }

        /**
         * A cached failure is thrown again on every access, so a slot that failed once never
         * retries linking.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The arguments are lookup, name and type; the result must be a CallSite whose target type
         * equals the requested type a[2]. Errors pass through and other throwables become
         * BootstrapMethodError.
         */
        static Object site(MethodHandle h, Object... a) {
            try {
                Object o = h.invokeWithArguments(a);
                if (!(o instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) o).getTarget().type().equals(a[2])) {
                    throw new WrongMethodTypeException();
                }
                return o;
            } catch (Error t) {
                throw t;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a handle that takes a Lookup first and at least two parameters; the result goes
         * through the identity handle for class a[2], which casts it to that class.
         */
        static Object constant(MethodHandle h, Object... a) {
            try {
                if (h.type().parameterCount() < 2
                        || h.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) a[2])
                        .invoke(h.invokeWithArguments(a));
            } catch (Error t) {
                throw t;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps IllegalAccessException to IllegalAccessError, NoSuchMethodException to
         * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError and anything else to
         * IncompatibleClassChangeError; a cause that is already a LinkageError is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException x) {
            if (x.getCause() instanceof LinkageError) {
                return (LinkageError) x.getCause();
            }
            LinkageError e = new IncompatibleClassChangeError(x.getMessage());
            if (x instanceof IllegalAccessException) {
                e = new IllegalAccessError(x.getMessage());
            }
            if (x instanceof NoSuchMethodException) {
                e = new NoSuchMethodError(x.getMessage());
            }
            if (x instanceof NoSuchFieldException) {
                e = new NoSuchFieldError(x.getMessage());
            }
            // The cause is the exception's own cause when it has one, otherwise the exception
            // itself.
            e.initCause(x.getCause() == null ? x : x.getCause());
            return e;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
