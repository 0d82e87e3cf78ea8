/*
 * Turns legacy-formatted chat text into serialized chat components and writes them into a Netty
 * buffer, as an NBT tree or as a JSON string depending on the load mode. The static initializer
 * first fills a table of encoded strings. It then resolves two single-argument static methods on
 * ComponentSerializer by names recovered at runtime, and if either is missing it reads the
 * serializer's static Gson field instead. Method names and error messages come from method a
 * through lazily linked call sites cached per slot, with the plain strings kept in
 * decryptedStrings. The encode methods only read the static state set up here, using the
 * reflective method when present and Gson otherwise.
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
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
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

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;

/**
 * Implements MessageCodec with all state static, so every instance shares the methods and Gson
 * fallback resolved once at class load.
 */
public class ChatComponentEncoder implements MessageCodec {

    private static long cipherSeed;
    private static int stringParamCount;
    private static int jsonParamCount;
    private static Gson gson;
    /**
     * Rotate-right form x >>> n | x << -n: 44 mod 32 is 12, so 4096 >>> 12 gives 1 and the left
     * shift by 20 overflows to 0, making the JSON call's argument array one element long.
     */
    private static int jsonArgCount = 4096 >>> 44 | 4096 << ~44 + 1;
    private static int jsonParamIndex;
    private static int stringParamIndex;
    private static int stringArgCount;
    private static int jsonErrorIndex;
    private static long jsonMethodMask;
    private static int accessPrefixMask;
    private static long accessSuffixKey;
    private static int stringErrorIndex;
    private static int jsonArgIndex = Integer.reverse(0);
    private static int decryptedCount;
    private static int stringArgIndex;
    private static long missingFieldKey;
    private static final Method nativeToJson;
    private static int stringMethodMask;
    private static long jsonMethodKey;
    private static long stringErrorMask;
    private static int missingFieldIndex;
    private static long stringMethodKey;
    private static final Method nativeToLegacy;
    private static long stringErrorKey;
    private static long missingFieldMask;
    private static int stringMethodIndex;
    private static int accessSuffixIndex;
    /**
     * Base64 ciphertexts read by a; slot i pairs with decryptedStrings[i].
     */
    private static String[] encryptedStrings;
    private static long jsonErrorKey;
    private static int encryptedCount;
    private static int accessPrefixIndex;
    private static int gsonFieldIndex;
    private static int jsonMethodIndex;
    /**
     * Plaintext cache, null in a slot until that slot is first requested.
     */
    private static String[] decryptedStrings;
    private static long accessPrefixKey;

    static {
        // The index fields set here resolve to distinct slots: JSON error 0, string error 1, JSON
        // method name 2, string method name 3, access prefix 4, access suffix 5, missing field 6,
        // matching the seven entries filled by initEncryptedStrings.
        jsonErrorIndex = Integer.reverse(0);
        jsonErrorKey = Long.reverse(2818488873534166419L);
        // Integer.reverse mirrors the bits, so Integer.MIN_VALUE (only the top bit set) becomes 1;
        // the argument and parameter counts all come out as 1.
        stringArgCount = Integer.reverse(Integer.MIN_VALUE);
        stringArgIndex = Integer.reverse(0);
        stringErrorIndex = (536870912 >>> 29 | 536870912 << -29) & ~0;
        stringErrorKey = Long.reverse(-1504966768741509741L);
        stringErrorMask = Long.reverse(-3746994889972252672L);
        // Reversing -536870912 (top three bits set) gives 7, and encryptedCount rotates 1792 right
        // by 8 to 7 as well, so both tables have seven slots.
        decryptedCount = Integer.reverse(-536870912);
        encryptedCount = 1792 >>> 8 | 1792 << ~8 + 1;
        // 156 mod 32 is 28, so 2^29 rotated right by 28 gives 2.
        jsonMethodIndex = (536870912 >>> 156 | 536870912 << ~156 + 1) & ~0;
        jsonMethodKey = Long.reverse(-1504966768741509741L);
        jsonMethodMask = Long.reverse(-3746994889972252672L);
        jsonParamCount = Integer.reverse(Integer.MIN_VALUE);
        jsonParamIndex = (0 >>> 70 | 0 << -70) & ~0;
        // Reversing -1073741824 (top two bits set) gives 3; with stringMethodMask at -1 the AND at
        // the call keeps 3 unchanged.
        stringMethodIndex = Integer.reverse(-1073741824);
        stringMethodMask = Integer.reverse(-1);
        stringMethodKey = Long.reverse(2818488873534166419L);
        stringParamCount = 4194304 >>> 86 | 4194304 << ~86 + 1;
        stringParamIndex = Integer.reverse(0);
        gsonFieldIndex = (0 >>> 38 | 0 << -38) & ~0;
        accessPrefixIndex = (8 >>> 65 | 8 << ~65 + 1) & ~0;
        accessPrefixMask = Integer.reverse(-1);
        accessPrefixKey = Long.reverse(2818488873534166419L);
        accessSuffixIndex = 10240 >>> 203 | 10240 << -203;
        accessSuffixKey = Long.reverse(2818488873534166419L);
        missingFieldIndex = (6144 >>> 234 | 6144 << -234) & ~0;
        missingFieldKey = Long.reverse(-1504966768741509741L);
        missingFieldMask = Long.reverse(-3746994889972252672L);
        // Both arrays must exist before initEncryptedStrings writes encryptedStrings and before
        // any helper reads decryptedStrings.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initEncryptedStrings();

        // The key is XORed with a mask here, while the string-method lookup below passes its key
        // as is but ANDs its index.
        String jsonMethodName = decryptMethodName(jsonMethodIndex, jsonMethodKey ^ jsonMethodMask);
        Class<?>[] jsonParams = new Class<?>[jsonParamCount];
        jsonParams[jsonParamIndex] = BaseComponent.class;
        // Looked up for later use through invokeStatic with one BaseComponent; the null checks
        // below treat a null result as not found.
        nativeToJson = MethodLookup.findMethod(ComponentSerializer.class, jsonMethodName, jsonParams);

        String stringMethodName = decryptFieldName(stringMethodIndex & stringMethodMask, stringMethodKey);
        Class<?>[] stringParams = new Class<?>[stringParamCount];
        stringParams[stringParamIndex] = BaseComponent.class;
        nativeToLegacy = MethodLookup.findMethod(ComponentSerializer.class, stringMethodName, stringParams);

        // Looked up unconditionally with index 0 but only read when one of the methods is missing.
        Field gsonField = MethodLookup.findFieldByTypeAndIndex(ComponentSerializer.class, Gson.class, gsonFieldIndex);

        // Without both serializer methods, fall back to the serializer's own Gson instance
        if (nativeToJson != null && nativeToLegacy != null) {
            // gson stays null only when both reflective paths exist, and each encode helper uses
            // gson only when its own method is null, so gson is never read while null.
            gson = null;
        } else {
            if (gsonField == null) {
                // Class initialization fails here with the slot 6 message, so the class is
                // unusable rather than encoding through a null Gson.
                throw new RuntimeException(decryptFieldMissingMessage(missingFieldIndex, missingFieldKey ^ missingFieldMask));
            }
            try {
                gson = (Gson) gsonField.get(null);
            } catch (IllegalAccessException e) {
                // The message wraps the serializer's canonical class name between slots 4 and 5
                // and keeps the IllegalAccessException as the cause.
                throw new RuntimeException(decryptAccessErrorPrefix(accessPrefixIndex & accessPrefixMask, accessPrefixKey)
                        + ComponentSerializer.class.getCanonicalName()
                        + decryptAccessErrorSuffix(accessSuffixIndex, accessSuffixKey), e);
            }
        }
    }

    @Override
    public void encodeComponent(ByteBuf buf, LoadMode mode, String message) {
        // fromLegacyText splits the formatted text into components; wrapping them in one
        // TextComponent gives a single root to serialize.
        TextComponent textComponent = new TextComponent(TextComponent.fromLegacyText(message));
        // Modes accepting NBT_COMPONENTS get the JSON tree converted to NBT; all others get the
        // JSON text.
        if (mode.accepts(LoadMode.NBT_COMPONENTS)) {
            VarIntWriter.writeNbt(buf, NbtJsonCodec2.fromJson(toJsonElement(textComponent)), null);
        } else {
            VarIntWriter.writeString(buf, toJsonString(textComponent));
        }
    }

    @Override
    public void encodeLegacy(ByteBuf buf, LoadMode mode, String message) {
        // Unlike encodeComponent, ignores the mode and always writes the JSON text.
        VarIntWriter.writeString(buf, toJsonString(new TextComponent(TextComponent.fromLegacyText(message))));
    }

    private static JsonElement toJsonElement(TextComponent textComponent) {
        try {
            JsonElement element;
            if (nativeToJson != null) {
                // One-element array with the component at index 0, matching the single
                // BaseComponent parameter looked up in the static block.
                Object[] args = new Object[jsonArgCount];
                args[jsonArgIndex] = textComponent;
                element = (JsonElement) MethodLookup.invokeStatic(nativeToJson, args);
            } else {
                element = gson.toJsonTree(textComponent);
            }
            return element;
        } catch (InvocationTargetException | IllegalAccessException e) {
            // Reflection failures become a RuntimeException carrying the slot 0 message and the
            // original cause.
            throw new RuntimeException(decryptJsonErrorMessage(jsonErrorIndex, jsonErrorKey), e);
        }
    }

    private static String toJsonString(TextComponent component) {
        try {
            String json;
            if (nativeToLegacy != null) {
                // Same one-argument shape as in toJsonElement, but the result is read as a String.
                Object[] args = new Object[stringArgCount];
                args[stringArgIndex] = component;
                json = (String) MethodLookup.invokeStatic(nativeToLegacy, args);
            } else {
                json = gson.toJson(component);
            }
            return json;
        } catch (InvocationTargetException | IllegalAccessException e) {
            // Uses slot 1, with its key XORed with a mask before the call.
            throw new RuntimeException(decryptInvokeErrorMessage(stringErrorIndex, stringErrorKey ^ stringErrorMask), e);
        }
    }

    /**
     * Called once from the static block, before any slot is decrypted.
     */
    private static void initEncryptedStrings() {
        try {
            cipherSeed = -3915696870444058409L;
            // The bytes of this value, most significant first, become the eight-byte DES key
            // below.
            long key = cipherSeed ^ 0x6ed814430e7c4d56L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Byte 0 is the top byte; for each later i, shifting left by 8*i and then right by 56
            // isolates the i-th byte, so i = 1 takes bits 55 to 48.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++)
                keyBytes[i] = (byte) (key << 8 * i >>> 56);

            // Mode 2 is Cipher.DECRYPT_MODE, with an eight-byte zero IV.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // With rounds at 1 the loop runs only for i = 0, so case 0 fills slots 0 through 6.
            int rounds = 1;
            for (int i = 0; i < rounds; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = FirstSlotStrings.decodeCharlie("", (byte) 76, 67);
                        encryptedStrings[1] = SecondSlotStrings.decodeDelta("", (byte) 76, 68);
                        encryptedStrings[2] = ThirdSlotStrings.decodeBravo("", (byte) 76, 66);
                        encryptedStrings[3] = FourthSlotStrings.decodeCharlie("", (byte) 76, 67);
                        encryptedStrings[4] = FifthSlotStrings.decodeFoxtrot("", (byte) 76, 70);
                        encryptedStrings[5] = SixthSlotStrings.decodeFoxtrot("", (byte) 76, 70);
                        encryptedStrings[6] = SeventhSlotStrings.decodeFoxtrot("", (byte) 76, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = SpareFirstSlotStrings.decodeEcho("", (byte) 76, 69);
                        encryptedStrings[1] = SpareSecondSlotStrings.decodeBravo("", (byte) 76, 66);
                        encryptedStrings[2] = SpareSecondSlotStrings.decodeBravo("", (byte) 76, 66);
                        encryptedStrings[3] = FirstSlotStrings.decodeFoxtrot("", (byte) 76, 70);
                        encryptedStrings[4] = LinkErrorPrefixStrings.decodeCharlie("", (byte) 76, 67);
                        encryptedStrings[5] = LinkErrorSuffixStrings.decodeDelta("", (byte) 76, 68);
                        encryptedStrings[6] = SpareSeventhSlotStrings.decodeBravo("", (byte) 76, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = FourthSlotStrings.decodeAlpha("", (byte) 76, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = LateFirstSlotStrings.decodeCharlie("", (byte) 76, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable e) {
            // Rethrows any failure unwrapped, checked ones included, so class initialization fails
            // with the original exception.
            throw rethrow(e);
        }
    }

    // Bootstrap for the string call sites: links them to this class's method "a"
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds the static named by the single byte and the descriptor built below, then
            // adapts it with asType to the requested site type; a MutableCallSite allows its
            // target to be replaced later.
            return new MutableCallSite(lookup.findStatic(ChatComponentEncoder.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.decodeDelta("", (byte) 41, 68),
                            ChatComponentEncoder.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException that includes the
            // requested site name and type.
            throw new RuntimeException(LinkErrorPrefixStrings.decodeEcho("", (byte) 41, 69) + name
                    + LinkErrorSuffixStrings.decodeFoxtrot("", (byte) 41, 70)
                    + type.toString(), e);
        }
    }

    // Decrypts and caches the string at the given index
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Each slot gets its own key: the caller's value XORed with two fixed constants seeds the
        // DES key.
        long seed = key ^ 0x33L ^ 0x6ed814430e7c4d56L;
        // Decrypts only on the first request for a slot; later calls return the cached string.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to obtain the cipher or key factory becomes a RuntimeException without
                // the cause attached.
                throw new RuntimeException(CipherErrorStrings.decodeCharlie("", (byte) 89, 67));
            }
            byte[] keyBytes = new byte[8];
            // Same most-significant-first byte split as in initEncryptedStrings.
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++)
                keyBytes[i] = (byte) (seed << i * 8 >>> 56);

            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the slot's ciphertext, decrypts it, and reads the result as UTF-8.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * The unchecked cast lets a checked Throwable escape without a throws clause; it never
     * returns, and the RuntimeException return type only lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * One cell per lazily linked value: cell 1 holds the bootstrap handle, and cells 0 and 2 to 7
     * hold the call sites of the seven string helpers, using all eight cells.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(8);

        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first entry stored, and get returns that winner, so racing
         * threads all see one site or one error per cell.
         */
        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        /**
         * A stored LinkageError is thrown on every use, so a failed link fails the same way each
         * time instead of being retried.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * fullArgs is lookup, name and type, and the bootstrap must return a CallSite of exactly
         * that type.
         */
        static Object site(MethodHandle bootstrap, Object... fullArgs) {
            try {
                Object r = bootstrap.invokeWithArguments(fullArgs);
                if (!(r instanceof CallSite)) throw new ClassCastException();
                CallSite site = (CallSite) r;
                // The site's target must match the requested type (fullArgs[2] is the MethodType).
                if (!site.getTarget().type().equals(fullArgs[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                // Errors pass through unchanged.
                throw e;
            } catch (Throwable e) {
                // Anything else the bootstrap method throws is wrapped.
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * The bootstrap must take a Lookup first and have at least two parameters; its result
         * passes through an identity handle for the class in fullArgs[2], which casts it to that
         * type.
         */
        static Object constant(MethodHandle bootstrap, Object... fullArgs) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) fullArgs[2])
                        .invoke(bootstrap.invokeWithArguments(fullArgs));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /** Maps a reflective lookup failure to the matching linkage error. */
        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned as is; otherwise the last matching check wins, so
            // NoSuchMethodException becomes NoSuchMethodError and unmatched types fall back to
            // IncompatibleClassChangeError.
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError failure = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) failure = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) failure = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) failure = new NoSuchFieldError(e.getMessage());
            failure.initCause(e.getCause() == null ? e : e.getCause());
            return failure;
        }

        /**
         * Same unchecked rethrow as the outer class, letting anything thrown by invokeExact
         * propagate unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Resolves the bootstrap handle once and caches the handle or its linkage failure in cell 1;
     * every string helper calls this on its first use.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache c = CallSiteCache.cells.get(1);
        if (c == null) {
            try {
                MethodHandle mh = MethodHandles.lookup()
                        .findStatic(ChatComponentEncoder.class, "", bootstrapMethodType());
                c = CallSiteCache.keep(1, mh, null);
            } catch (ReflectiveOperationException e) {
                c = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
            } catch (LinkageError e) {
                c = CallSiteCache.keep(1, null, e);
            }
        }
        return (MethodHandle) c.get();
    }

    /**
     * Lookup, String, MethodType returning Object, the three-argument shape that site passes to
     * the bootstrap.
     */
    private static MethodType bootstrapMethodType() {
        Class<?>[] p = new Class<?>[3];

        p[0] = MethodHandles.Lookup.class;
        p[1] = String.class;
        p[2] = MethodType.class;

        return MethodType.methodType(Object.class, p);
    }

    /**
     * int, long returning String; this must match the invokeExact calls in the helpers, since site
     * already requires the target to have exactly this type.
     */
    private static MethodType decryptMethodType() {
        Class<?>[] p = new Class<?>[2];

        p[0] = int.class;
        p[1] = long.class;

        return MethodType.methodType(String.class, p);
    }

    /**
     * Links cell 0 on first use, then calls its target with id and key; anything the target
     * throws, checked or not, propagates unwrapped.
     */
    private static String decryptMethodName(int id, long key) {
        CallSiteCache c = CallSiteCache.cells.get(0);
        if (c == null) {
            try {
                Object site = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", decryptMethodType());
                c = CallSiteCache.keep(0, site, null);
            } catch (LinkageError e) {
                c = CallSiteCache.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallSiteCache.<RuntimeException>pass(t);
        }
    }

    /**
     * Same pattern with cell 2; each helper owning a separate cell gives it its own call site.
     */
    private static String decryptFieldName(int id, long key) {
        CallSiteCache c = CallSiteCache.cells.get(2);
        if (c == null) {
            try {
                Object site = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", decryptMethodType());
                c = CallSiteCache.keep(2, site, null);
            } catch (LinkageError e) {
                c = CallSiteCache.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallSiteCache.<RuntimeException>pass(t);
        }
    }

    /**
     * Cell 3, used only for the missing Gson field message.
     */
    private static String decryptFieldMissingMessage(int id, long key) {
        CallSiteCache c = CallSiteCache.cells.get(3);
        if (c == null) {
            try {
                Object site = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", decryptMethodType());
                c = CallSiteCache.keep(3, site, null);
            } catch (LinkageError e) {
                c = CallSiteCache.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallSiteCache.<RuntimeException>pass(t);
        }
    }

    /**
     * Cell 4, the text placed before the class name in the access error.
     */
    private static String decryptAccessErrorPrefix(int id, long key) {
        CallSiteCache c = CallSiteCache.cells.get(4);
        if (c == null) {
            try {
                Object site = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", decryptMethodType());
                c = CallSiteCache.keep(4, site, null);
            } catch (LinkageError e) {
                c = CallSiteCache.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallSiteCache.<RuntimeException>pass(t);
        }
    }

    /**
     * Cell 5, the text placed after the class name in the access error.
     */
    private static String decryptAccessErrorSuffix(int id, long key) {
        CallSiteCache c = CallSiteCache.cells.get(5);
        if (c == null) {
            try {
                Object site = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", decryptMethodType());
                c = CallSiteCache.keep(5, site, null);
            } catch (LinkageError e) {
                c = CallSiteCache.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallSiteCache.<RuntimeException>pass(t);
        }
    }

    /**
     * Cell 6, used for failures of the string serializer call.
     */
    private static String decryptInvokeErrorMessage(int id, long key) {
        CallSiteCache c = CallSiteCache.cells.get(6);
        if (c == null) {
            try {
                Object site = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", decryptMethodType());
                c = CallSiteCache.keep(6, site, null);
            } catch (LinkageError e) {
                c = CallSiteCache.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallSiteCache.<RuntimeException>pass(t);
        }
    }

    /**
     * Cell 7, used for failures of the JSON tree serializer call.
     */
    private static String decryptJsonErrorMessage(int id, long key) {
        CallSiteCache c = CallSiteCache.cells.get(7);
        if (c == null) {
            try {
                Object site = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", decryptMethodType());
                c = CallSiteCache.keep(7, site, null);
            } catch (LinkageError e) {
                c = CallSiteCache.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallSiteCache.<RuntimeException>pass(t);
        }
    }
}
