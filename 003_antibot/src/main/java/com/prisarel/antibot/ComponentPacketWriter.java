/*
 * Turns a legacy-formatted chat string into a BungeeCord component and writes it into a Netty
 * buffer, as NBT for protocols at or above NBT_COMPONENTS and as a JSON string otherwise.
 * Serialization goes through ComponentSerializer methods found by reflection in the static
 * initializer. A Gson instance read from a ComponentSerializer field is the fallback when either
 * method is missing. Method names and error messages come from a string table that
 * initEncryptedStrings fills. Each linkedString method links a cached call site to a(int, long),
 * which decrypts one entry on first use, so the static block must set the index and key fields and
 * fill the table before its first lookup.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;

/**
 * All state is static, so every instance shares the reflected methods and the Gson fallback fixed
 * once during class initialization.
 */
public class ComponentPacketWriter implements MessageCodec {

    /**
     * Null means ReflectionHelper did not find the method; the matching serializer then falls back
     * to gson.
     */
    private static final Method toJsonTreeMethod;
    private static final Method toJsonMethod;
    /**
     * Set only when at least one reflected method is null; each serializer reads it only on its
     * own null-method branch, so it can stay null when both methods are found.
     */
    private static Gson gson;

    // Encrypted strings, decrypted lazily by a(int, long)
    private static String[] encryptedStrings;
    /**
     * Plaintext cache indexed like encryptedStrings; once a(int, long) fills an entry it is
     * returned for any later key, so the cache is keyed by index alone.
     */
    private static String[] decryptedStrings;
    private static int stringCacheSize;
    private static int encryptedStringCount;
    private static long desKeySeed;

    /**
     * Each name or error group pairs a table index with a key and a mask; callers XOR key with
     * mask before passing the result to a linkedString method, and a(int, long) then mixes that
     * value again with its own constants.
     */
    private static int treeNameIndex;
    private static long treeNameKey;
    private static long treeNameMask;
    private static int treeParamCount;
    private static int treeParamSlot;

    private static int jsonNameIndex;
    private static long jsonNameKey;
    private static long jsonNameMask;
    private static int jsonParamCount;
    private static int jsonParamSlot;

    private static int gsonFieldIndex;

    private static int missingFieldIndex;
    private static int missingFieldMask;
    private static long missingFieldKey;

    private static int accessErrorIndex;
    private static long accessErrorKey;
    private static long accessErrorMask;
    private static int accessErrorSuffixIndex;
    private static long accessErrorSuffixKey;
    private static long accessErrorSuffixMask;

    /**
     * Length and slot of the argument array that toJsonString passes to toJsonMethod; they have to
     * agree with the parameter array built from jsonParamCount and jsonParamSlot.
     */
    private static int toJsonArgCount;
    private static int toJsonArgSlot;
    private static int toJsonErrorIndex;
    private static long toJsonErrorKey;
    private static long toJsonErrorMask;

    /**
     * Same role for toJsonTree and toJsonTreeMethod, set inline, while the other groups are set in
     * the static block.
     */
    private static int toJsonTreeArgCount = (16384 >>> 14 | 16384 << ~14 + 1) & ~0;
    private static int toJsonTreeArgSlot = (0 >>> 49 | 0 << ~49 + 1) & ~0;
    private static int toJsonTreeErrorIndex;
    private static long toJsonTreeErrorKey;
    private static long toJsonTreeErrorMask;

    static {
        // Every constant is assigned before the arrays are sized and initEncryptedStrings runs,
        // because the array sizes and all later lookups depend on these values.
        toJsonTreeErrorIndex = (0 >>> 100 | 0 << ~100 + 1) & ~0;
        toJsonTreeErrorKey = Long.reverse(-8727530870144693590L);
        toJsonTreeErrorMask = Long.reverse(-1441151880758558720L);
        toJsonArgCount = 8 >>> 99 | 8 << -99;
        toJsonArgSlot = Integer.reverse(0);
        toJsonErrorIndex = Integer.reverse(Integer.MIN_VALUE);
        toJsonErrorKey = Long.reverse(-8727530870144693590L);
        toJsonErrorMask = Long.reverse(-1441151880758558720L);
        stringCacheSize = 28 >>> 34 | 28 << ~34 + 1;
        encryptedStringCount = 229376 >>> 207 | 229376 << ~207 + 1;
        treeNameIndex = (1024 >>> 137 | 1024 << -137) & ~0;
        treeNameKey = Long.reverse(-8727530870144693590L);
        treeNameMask = Long.reverse(-1441151880758558720L);
        treeParamCount = Integer.reverse(Integer.MIN_VALUE);
        treeParamSlot = (0 >>> 20 | 0 << ~20 + 1) & ~0;
        jsonNameIndex = Integer.reverse(-1073741824);
        jsonNameKey = Long.reverse(-8727530870144693590L);
        jsonNameMask = Long.reverse(-1441151880758558720L);
        jsonParamCount = 128 >>> 135 | 128 << -135;
        jsonParamSlot = Integer.reverse(0);
        gsonFieldIndex = (0 >>> 2 | 0 << -2) & ~0;
        accessErrorIndex = Integer.reverse(536870912);
        accessErrorKey = Long.reverse(-8727530870144693590L);
        accessErrorMask = Long.reverse(-1441151880758558720L);
        accessErrorSuffixIndex = Integer.reverse(-1610612736);
        accessErrorSuffixKey = Long.reverse(-8727530870144693590L);
        accessErrorSuffixMask = Long.reverse(-1441151880758558720L);
        missingFieldIndex = 96 >>> 4 | 96 << -4;
        missingFieldMask = -1 >>> 44 | -1 << ~44 + 1;
        missingFieldKey = Long.reverse(7701600570502875818L);
        // stringCacheSize bounds the indexes a(int, long) can cache, and encryptedStringCount
        // bounds the slots initEncryptedStrings writes; any index passed to a linkedString method
        // must be below both.
        decryptedStrings = new String[stringCacheSize];
        encryptedStrings = new String[encryptedStringCount];
        // Must come before the first linkedString call below, since a(int, long) reads
        // encryptedStrings[index] when it decrypts.
        initEncryptedStrings();

        Class<ComponentSerializer> serializerClass = ComponentSerializer.class;
        // The method name comes from the string table, and BaseComponent is placed at
        // treeParamSlot of an array of treeParamCount entries to form the parameter list for the
        // lookup.
        String treeMethodName = linkedString0(treeNameIndex, treeNameKey ^ treeNameMask);
        Class[] treeParams = new Class[treeParamCount];
        treeParams[treeParamSlot] = BaseComponent.class;
        toJsonTreeMethod = ReflectionHelper.findMethod(serializerClass, treeMethodName, treeParams);

        // Same lookup for the string-returning serializer, using linkedString1 and the json
        // fields.
        String jsonMethodName = linkedString1(jsonNameIndex, jsonNameKey ^ jsonNameMask);
        Class[] jsonParams = new Class[jsonParamCount];
        jsonParams[jsonParamSlot] = BaseComponent.class;
        toJsonMethod = ReflectionHelper.findMethod(serializerClass, jsonMethodName, jsonParams);

        // Looked up every time, but read only when one of the two methods is missing.
        Field field = ReflectionHelper.findField(
                ComponentSerializer.class,
                Gson.class,
                gsonFieldIndex);

        // Grab the GSON instance if we can't use the necessary methods
        if (toJsonTreeMethod == null || toJsonMethod == null) {
            // With neither a method nor the field there is no way to serialize, so class
            // initialization fails; by JVM rules the first use then sees
            // ExceptionInInitializerError and later uses see NoClassDefFoundError.
            if (field == null) {
                throw new RuntimeException(
                        linkedString2(missingFieldIndex & missingFieldMask, missingFieldKey));
            } else {
                try {
                    // A null target reads the field as a static field.
                    gson = (Gson) field.get(null);
                } catch (IllegalAccessException ex) {
                    // The message is built from two table strings around the serializer's
                    // canonical name, and the access failure is kept as the cause.
                    throw new RuntimeException(
                            linkedString3(accessErrorIndex, accessErrorKey ^ accessErrorMask) +
                                    ComponentSerializer.class.getCanonicalName() +
                                    linkedString4(accessErrorSuffixIndex, accessErrorSuffixKey ^ accessErrorSuffixMask),
                            ex);
                }
            }
        } else {
            // Both methods were found, so neither serializer reaches the Gson branch.
            gson = null;
        }
    }

    @Override
    public void writeHeader(ByteBuf buf, ProtocolVersion protocol, String message) {
        // fromLegacyText splits the legacy-coded string into an array of components; wrapping them
        // in one TextComponent gives the serializers a single root to convert.
        TextComponent component = new TextComponent(TextComponent.fromLegacyText(message));
        // Newer protocols get the JSON tree converted to NBT; a client below NBT_COMPONENTS gets
        // the JSON text, the same bytes writeBody would write.
        if (protocol.isAtLeast(ProtocolVersion.NBT_COMPONENTS)) {
            ByteBufCodec.writeNbt(buf, NbtJsonConverter.fromJson(toJsonTree(component)), null);
        } else {
            ByteBufCodec.writeString(buf, toJsonString(component));
        }
    }

    /**
     * Prefers the reflected method and uses gson only when that method is null.
     */
    private static String toJsonString(TextComponent component) {
        try {
            if (toJsonMethod != null) {
                // The component goes at toJsonArgSlot; the result is cast to String, so a return
                // of any other type fails here with ClassCastException.
                Object[] args = new Object[toJsonArgCount];
                args[toJsonArgSlot] = component;
                return (String) ReflectionHelper.invoke(toJsonMethod, args);
            } else {
                return gson.toJson(component);
            }
        } catch (InvocationTargetException | IllegalAccessException e) {
            throw new RuntimeException(
                    linkedString5(toJsonErrorIndex, toJsonErrorKey ^ toJsonErrorMask),
                    e);
        }
    }

    @Override
    public void writeBody(ByteBuf buf, ProtocolVersion protocol, String message) {
        // Always JSON text with no protocol check, unlike writeHeader.
        ByteBufCodec.writeString(buf, toJsonString(new TextComponent(TextComponent.fromLegacyText(message))));
    }

    /**
     * Mirrors toJsonString but yields a JsonElement for the NBT path; only writeHeader calls it.
     */
    private static JsonElement toJsonTree(TextComponent component) {
        try {
            if (toJsonTreeMethod != null) {
                Object[] args = new Object[toJsonTreeArgCount];
                args[toJsonTreeArgSlot] = component;
                return (JsonElement) ReflectionHelper.invoke(toJsonTreeMethod, args);
            } else {
                return gson.toJsonTree(component);
            }
        } catch (InvocationTargetException | IllegalAccessException e) {
            throw new RuntimeException(
                    linkedString6(toJsonTreeErrorIndex, toJsonTreeErrorKey ^ toJsonTreeErrorMask),
                    e);
        }
    }

    /* ==================== String decryption infrastructure ==================== */

    private static void initEncryptedStrings() {
        // Any failure here, checked or unchecked, is rethrown unchanged through sneakyThrow and
        // aborts class initialization.
        try {
            /* ---- Decryption setup ---- */
            desKeySeed = 6147593259752982369L;
            // The material for the 8-byte key below comes from XORing the seed with a fixed
            // constant.
            long desKey = desKeySeed ^ 0x1EDB1B9356_6CEEC5L;

            Cipher cipher = Cipher.getInstance(
                    new String(
                            new byte[] {
                            },
                            StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(
                    new String(
                            new byte[] {
                            },
                            StandardCharsets.UTF_8));

            // The long is split big-endian: byte 0 is the top 8 bits, and byte i is the value
            // shifted left by 8*i and then down by 56, so 0x0102030405060708 gives bytes 01
            // through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0x00] = (byte) (desKey >>> 56);
            for (int i = 0x01; i < 0x08; i++)
                keyBytes[i] = (byte) (desKey << i * 0x08 >>> 56);

            SecretKey desSecretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(Cipher.DECRYPT_MODE, desSecretKey, new IvParameterSpec(new byte[0x08]));

            /* ---- Encrypted string definitions ---- */
            int n = 1;
            // With n set to 1 the switch sees only i = 0, so slots 0 to 6 of encryptedStrings are
            // filled by case 0; each decoder receives a byte and an int along with its input.
            for (int i = 0; i < n; i++) {
                switch (i) {
                case 0:
                    encryptedStrings[0] = StringDecoder.decodeString("", (byte) 0x54, 66);
                    encryptedStrings[1] = StringDecoder.decodeValue("", (byte) 84, 69);
                    encryptedStrings[2] = MethodDescriptorDecoder.decode("", (byte) 84, 65);
                    encryptedStrings[3] = CipherTextDecoder.decode("", (byte) 84, 65);
                    encryptedStrings[4] = ChannelStringsC.decodeText("", (byte) 84, 67);
                    encryptedStrings[5] = ChannelStringsF.decodeText("", (byte) 84, 67);
                    encryptedStrings[6] = ChannelStringsE.decodeText("", (byte) 84, 67);
                    break;
                case 1:
                    encryptedStrings[0] = ErrorMessageDecoder.decodeValue("", (byte) 84, 69);
                    encryptedStrings[1] = ChannelStringsF.decodeData("", (byte) 84, 70);
                    encryptedStrings[2] = StringDecoder22.decodeData("", (byte) 84, 70);
                    encryptedStrings[3] = PayloadStringDecoder.decodeString("", (byte) 84, 66);
                    encryptedStrings[4] = MethodDescriptorDecoder.decodeText("", (byte) 84, 67);
                    encryptedStrings[5] = ErrorMessageDecoder.decodeString("", (byte) 84, 66);
                    encryptedStrings[6] = EncodedStringDecoder2.decodeData("", (byte) 84, 70);
                    break;
                case 2:
                    encryptedStrings[0] = ChannelStringsG.decodeData("", (byte) 84, 70);
                    break;
                case 4:
                    encryptedStrings[0] = MethodTypeDecoder.decodeValue("", (byte) 84, 69);
                    break;
                default:
                    break;
                }
            }
        } catch (Throwable t) {
            // sneakyThrow never returns normally; the throw keyword only satisfies the compiler's
            // flow check.
            throw sneakyThrow(t);
        }
    }

    /**
     * Lazy string decryptor. On first access the encrypted string is
     * Base64-decoded, decrypted with a DES key derived from the given key,
     * UTF-8 decoded, and the plaintext is cached for all subsequent calls.
     * The bootstrap method looks this method up by its name.
     */
    private static String a(int index, long key)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Derives the key material from the caller's value, so different keys give different DES
        // keys; the result is still cached per index no matter which key first filled it.
        long key2 = key ^ 0x37L ^ 0x1EDB1B9356_6CEEC5L;
        // The unsynchronized null check lets two threads decrypt the same index at once, each
        // storing its own result; with equal keys they store equal strings.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(
                        new String(
                                new byte[] {
                                },
                                StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(
                        new String(
                                new byte[] {
                                },
                                StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // Lookup failures become an unchecked error carrying a decoded message, and the
                // original exception is not attached.
                throw new RuntimeException(
                        StringDecoder.decodeMessage(
                                "",
                                (byte) 0x2B, 68));
            }

            byte[] keyBytes = new byte[8];
            // Same big-endian split as in initEncryptedStrings.
            keyBytes[0] = (byte) (key2 >>> 56);
            for (int i = 1; i < 8; i++)
                keyBytes[i] = (byte) (key2 << i * 8 >>> 56);

            SecretKey secretKey2 = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(Cipher.DECRYPT_MODE, secretKey2, new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it and reads the bytes as UTF-8; padding
            // or block-size failures reach linkedString callers unchanged through
            // CallSiteCache.pass.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Used to bypass Java's checked-exception system when rethrowing from
     * encrypted-string initialization. Any Throwable is thrown directly via
     * an unchecked generic cast.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The cast to T is erased, so the original Throwable is thrown as-is without wrapping.
        throw (T) t;
    }

    /* ==================== Invokedynamic decryption ==================== */

    // Bootstrap that links each string call site to a(int, long)
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Returns a MutableCallSite whose target is the decrypting method adapted with asType to
        // the requested type; CallSiteCache.site then checks that type against decryptType.
        try {
            return new MutableCallSite(
                    lookup.findStatic(
                            ComponentPacketWriter.class,
                            new String(
                                    new byte[] { 0x61 },
                                    StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(
                                    CipherTextDecoder.decodeValue("", (byte) 105, 69),
                                    ComponentPacketWriter.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            // Any lookup or adaptation failure is reported with the requested name and type in the
            // message and the original as cause.
            throw new RuntimeException(
                    StringDecoder.decodeString("", (byte) 105, 66) +
                            name +
                            EncodedStringDecoder2.decodeText("", (byte) 105, 67) +
                            type.toString(),
                    ex);
        }
    }

    // Each linkedString method resolves its string through its own lazily bootstrapped call site
    private static String linkedString0(int index, long key) {
        // Cell 0 holds this method's call site; bootstrapHandle uses cell 1 and linkedString1 to
        // linkedString6 use cells 2 to 7, so the eight-slot array must grow if another one is
        // added.
        CallSiteCache callSite = CallSiteCache.cells.get(0);
        if (callSite == null) {
            try {
                // Linking happens on the first call; a LinkageError during linking is cached too,
                // so every later call rethrows the same error instead of retrying.
                callSite = CallSiteCache.keep(0, CallSiteCache.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (java.lang.LinkageError e) {
                callSite = CallSiteCache.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact shape (int, long) to String, which decryptType supplies;
            // any Throwable from decryption is rethrown unchanged.
            return (String) ((CallSite) callSite.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Resolves the bootstrap method once and caches it in cell 1; reflective failures are
     * converted to LinkageError by failure so they can be cached and rethrown like linking errors.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache handle = CallSiteCache.cells.get(1);
        if (handle == null) {
            try {
                handle = CallSiteCache.keep(1,
                        MethodHandles.lookup()
                                .findStatic(ComponentPacketWriter.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException e) {
                handle = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
            } catch (java.lang.LinkageError e) {
                handle = CallSiteCache.keep(1, null, e);
            }
        }
        return (MethodHandle) handle.get();
    }

    /**
     * The standard bootstrap shape: Lookup, String and MethodType in, Object out.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * The type every linkedString call site must have, also passed to site as args[2] for its type
     * check.
     */
    private static MethodType decryptType() {
        Class[] parameterTypes = { int.class, long.class };
        return MethodType.methodType(String.class, parameterTypes);
    }

    /**
     * Same pattern as linkedString0 with cell 2; linkedString2 to linkedString6 repeat it with
     * cells 3 to 7.
     */
    private static String linkedString1(int index, long key) {
        CallSiteCache callSite = CallSiteCache.cells.get(2);
        if (callSite == null) {
            try {
                callSite = CallSiteCache.keep(2, CallSiteCache.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (java.lang.LinkageError e) {
                callSite = CallSiteCache.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) callSite.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String linkedString2(int index, long key) {
        CallSiteCache callSite = CallSiteCache.cells.get(3);
        if (callSite == null) {
            try {
                callSite = CallSiteCache.keep(3, CallSiteCache.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (java.lang.LinkageError e) {
                callSite = CallSiteCache.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) callSite.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String linkedString3(int index, long key) {
        CallSiteCache callSite = CallSiteCache.cells.get(4);
        if (callSite == null) {
            try {
                callSite = CallSiteCache.keep(4, CallSiteCache.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (java.lang.LinkageError e) {
                callSite = CallSiteCache.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) callSite.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String linkedString4(int index, long key) {
        CallSiteCache callSite = CallSiteCache.cells.get(5);
        if (callSite == null) {
            try {
                callSite = CallSiteCache.keep(5, CallSiteCache.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (java.lang.LinkageError e) {
                callSite = CallSiteCache.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) callSite.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String linkedString5(int index, long key) {
        CallSiteCache callSite = CallSiteCache.cells.get(6);
        if (callSite == null) {
            try {
                callSite = CallSiteCache.keep(6, CallSiteCache.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (java.lang.LinkageError e) {
                callSite = CallSiteCache.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) callSite.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String linkedString6(int index, long key) {
        CallSiteCache callSite = CallSiteCache.cells.get(7);
        if (callSite == null) {
            try {
                callSite = CallSiteCache.keep(7, CallSiteCache.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (java.lang.LinkageError e) {
                callSite = CallSiteCache.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) callSite.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Write-once holder for a lazily created call site or method handle, together with the
     * LinkageError that stopped its creation.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final java.lang.LinkageError error;
        CallSiteCache(Object value, java.lang.LinkageError error) { this.value = value; this.error = error; }
        static CallSiteCache keep(int id, Object value, java.lang.LinkageError error) {
            // compareAndSet keeps the first holder stored for an id; a thread that loses the race
            // drops its own holder and returns the winner's, so all callers share one call site.
            cells.compareAndSet(id, null, new CallSiteCache(value, error));
            return cells.get(id);
        }
        Object get() {
            // A cached failure is rethrown on every access rather than retried.
            if (error != null) throw error;
            return value;
        }
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                // Requires a CallSite whose target type equals args[2], the requested type; for
                // linkedString callers that is decryptType.
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static Object constant(MethodHandle bootstrap, Object... args) {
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
         * Prefers a LinkageError that is already the cause; otherwise later checks override
         * earlier ones, so NoSuchMethodException becomes NoSuchMethodError, with the cause, or the
         * exception itself, attached.
         */
        static java.lang.LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof java.lang.LinkageError) return (java.lang.LinkageError) e.getCause();
            java.lang.LinkageError out = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) out = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) out = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) out = new NoSuchFieldError(e.getMessage());
            out.initCause(e.getCause() == null ? e : e.getCause());
            return out;
        }
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

}
