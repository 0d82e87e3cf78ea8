/*
 * Turns legacy-formatted chat text into the JSON or NBT chat forms written into an outgoing Netty
 * buffer, picking the form from the connection's protocol context. Serialization goes through
 * ComponentSerializer methods found by reflection when the class is loaded, and falls back to that
 * class's Gson instance when either method is missing. The reflected names and the error messages
 * are held as encrypted strings, resolved on demand through lazily linked call sites whose
 * outcomes are cached per slot. The static initializer must fill the string tables before any name
 * lookup, since the lookups themselves resolve their names through those call sites.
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

public class ChatComponentEncoder
implements MessageWriter {
    /**
     * Static serializer method that returns a JsonElement tree, or null if the lookup found none;
     * when null, toJsonElement uses gson instead.
     */
    private static final Method jsonTreeMethod;
    /**
     * Static serializer method that returns a JSON string, or null if the lookup found none; when
     * null, toJsonString uses gson instead.
     */
    private static final Method jsonStringMethod;
    /**
     * Set only when at least one reflected method is missing, and left null when both were found,
     * so it is read only on the fallback path.
     */
    private static Gson gson;
    /**
     * The key fields are bit-reversed once in the static block, and several are XORed in pairs
     * where they are used, to form the long argument passed with each string index.
     */
    private static long treeErrorKey;
    private static long treeErrorMask;
    private static long stringErrorKey;
    private static long stringErrorMask;
    private static long treeNameKey;
    private static long stringNameKey;
    private static long stringNameMask;
    private static long accessPrefixKey;
    private static long accessPrefixMask;
    private static long accessSuffixKey;
    private static long missingFieldKey;
    private static long cipherSeed;
    /**
     * Cache of resolved strings, parallel to encryptedStrings; a null entry means that index has
     * not been resolved yet.
     */
    private static String[] decryptedStrings;
    /**
     * Seven encoded entries, indexes 0 to 6, each passed to every call site by its int argument.
     */
    private static String[] encryptedStrings;

    /**
     * Produces the tree form used by the NBT path; a failure of the reflective call is wrapped
     * with the message from string index 0.
     */
    private static JsonElement toJsonElement(TextComponent component) {
        try {
            JsonElement jsonElement = jsonTreeMethod != null ? (JsonElement)ReflectionUtils.invokeStatic(jsonTreeMethod, new Object[]{component}) : gson.toJsonTree(component);
            return jsonElement;
        }
        catch (IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException(siteString5(0, treeErrorKey ^ treeErrorMask), e);
        }
    }

    /**
     * Produces the string form used by both writers; a failure of the reflective call is wrapped
     * with the message from string index 1.
     */
    private static String toJsonString(TextComponent component) {
        try {
            String string = jsonStringMethod != null ? (String)ReflectionUtils.invokeStatic(jsonStringMethod, new Object[]{component}) : gson.toJson(component);
            return string;
        }
        catch (IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException(siteString6(1, stringErrorKey ^ stringErrorMask), e);
        }
    }

    // Links every string call site to the decryption method a(int, long)
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // The handle is adapted with asType to the type the call site asks for, and wrapped in
            // a MutableCallSite so CallSiteCache.site can check its target type.
            return new MutableCallSite(caller.findStatic(ChatComponentEncoder.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ChunkStringHelper.decode("", (byte)15, 68), ChatComponentEncoder.class.getClassLoader())).asType(type));
        }
        catch (Exception exception) {
            // The failure message carries the requested name and type so a mismatch between the
            // site and the target can be traced.
            throw new RuntimeException(StringCrypt.decrypt("", (byte)15, 67) + name + StringDecoder10.unmask("", (byte)15, 65) + type.toString(), exception);
        }
    }

    @Override
    public void writeMessage(ByteBuf output, PacketContext2 info, String message) {
        // fromLegacyText splits the formatted text into components, and they become the children
        // of one wrapper TextComponent, so a single object is serialized.
        TextComponent component = new TextComponent(TextComponent.fromLegacyText(message));
        BufferCodec.writeString(output, ChatComponentEncoder.toJsonString(component));
    }

    @Override
    public void writeText(ByteBuf output, PacketContext2 info, String message) {
        TextComponent component = new TextComponent(TextComponent.fromLegacyText(message));
        if (info.isAtLeast(PacketContext2.NBT_CHAT)) {
            // JsonNbtConverter turns the JsonElement tree into NBT, and writeNbt receives null as
            // its third argument.
            BufferCodec.writeNbt(output, JsonNbtConverter.toNbt(ChatComponentEncoder.toJsonElement(component)), null);
        } else {
            BufferCodec.writeString(output, ChatComponentEncoder.toJsonString(component));
        }
    }

    // Decrypts the string with the given index once and caches it
    private static String a(int id, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's long is combined with two fixed values by XOR, so the same index resolves
        // correctly only when it is paired with its matching key.
        long decryptionKey = key ^ 0x49L ^ 0x81f15e5a00705912L;
        // Resolution happens once per index; later calls return the cached string without touching
        // the cipher.
        if (decryptedStrings[id] == null) {
            SecretKeyFactory keyFactory;
            Cipher cipher;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                throw new RuntimeException(CipherErrorFactory.unscramble("", (byte)11, 66));
            }
            // The 64-bit key is split into eight bytes, most significant first; for example
            // 0x0102030405060708 gives bytes 01, 02 up to 08, because shifting left by i*8 and
            // then right by 56 isolates byte i.
            byte[] key2 = new byte[8];
            key2[0] = (byte)(decryptionKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                key2[i] = (byte)(decryptionKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the entry is Base64-decoded before decryption and the
            // plain bytes are read as UTF-8.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(key2)), new IvParameterSpec(new byte[8]));
            ChatComponentEncoder.decryptedStrings[id] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[id])), StandardCharsets.UTF_8);
        }
        return ChatComponentEncoder.decryptedStrings[id];
    }

    private static void initEncryptedStrings() {
        Cipher cipher;
        SecretKeyFactory keyFactory;
        try {
            // The cipher built here is not used by the loop below, which only fills
            // encryptedStrings; the per-index cipher is rebuilt in a.
            cipherSeed = 8358864095545545893L;
            long decryptionKey = cipherSeed ^ 0x81f15e5a00705912L;
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            key[0] = (byte)(decryptionKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                key[i] = (byte)(decryptionKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // Indexes 0 to 6 are filled before any call site can ask for them, since the static
            // block calls this before the reflective lookups.
            int tableCount = 1;
            // Only the first table is loaded; the later cases are never reached
            for (int table = 0; table < tableCount; table++) {
                switch (table) {
                    case 0:
                        ChatComponentEncoder.encryptedStrings[0] = TextVault.reveal("", (byte)97, 70);
                        ChatComponentEncoder.encryptedStrings[1] = TextTable.reveal("", (byte)97, 70);
                        ChatComponentEncoder.encryptedStrings[2] = TextStore.decrypt("", (byte)97, 67);
                        ChatComponentEncoder.encryptedStrings[3] = TextPool.decrypt("", (byte)97, 67);
                        ChatComponentEncoder.encryptedStrings[4] = LiteralVault.reveal("", (byte)97, 70);
                        ChatComponentEncoder.encryptedStrings[5] = TextVault.unmask("", (byte)97, 65);
                        ChatComponentEncoder.encryptedStrings[6] = TextTable.decrypt("", (byte)97, 67);
                        break;
                    case 1:
                        ChatComponentEncoder.encryptedStrings[0] = StringCrypt.unwrap("", (byte)97, 69);
                        ChatComponentEncoder.encryptedStrings[1] = LiteralTable.decode("", (byte)97, 68);
                        ChatComponentEncoder.encryptedStrings[2] = TextTable.decrypt("", (byte)97, 67);
                        ChatComponentEncoder.encryptedStrings[3] = LiteralStore.unwrap("", (byte)97, 69);
                        ChatComponentEncoder.encryptedStrings[4] = LiteralPool.unscramble("", (byte)97, 66);
                        ChatComponentEncoder.encryptedStrings[5] = CipherErrorFactory.decode("", (byte)97, 68);
                        ChatComponentEncoder.encryptedStrings[6] = LiteralPool.unscramble("", (byte)97, 66);
                        break;
                    case 2:
                        ChatComponentEncoder.encryptedStrings[0] = StringVault.reveal("", (byte)97, 70);
                        break;
                    case 4:
                        ChatComponentEncoder.encryptedStrings[0] = StringPool.decode("", (byte)97, 68);
                        break;
                    default:
                        break;
                }
            }
        }
        catch (Throwable throwable) {
            // Any failure, checked or not, leaves the static initializer and makes class loading
            // fail.
            throw rethrow(throwable);
        }
    }

    /**
     * The cast to the inferred type lets a checked throwable pass without being declared, and the
     * RuntimeException return type lets callers write throw rethrow(x) so the compiler sees the
     * path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable cause) throws T {
        throw (T) cause;
    }

    /**
     * Builds the (Lookup, String, MethodType) to Object shape that bootstrapHandle looks up,
     * matching bootstrap's own signature.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Builds the (int, long) to String shape of each string call site, matching a(int, long), so
     * invokeExact in the siteString methods fits it exactly.
     */
    private static MethodType stringSiteType() {
        Class<?>[] arrclass = new Class[2];
        arrclass[0] = Integer.TYPE;
        arrclass[1] = Long.TYPE;
        return MethodType.methodType(String.class, arrclass);
    }

    /**
     * Cell 1 holds the bootstrap handle, or the linkage error from looking it up, so the lookup is
     * attempted once and every later caller gets the same outcome.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache existing = CallSiteCache.cells.get(1);
        if (existing != null) {
            return (MethodHandle)existing.get();
        }
        try {
            MethodHandle target = MethodHandles.lookup().findStatic(ChatComponentEncoder.class, "", ChatComponentEncoder.bootstrapType());
            existing = CallSiteCache.keep(1, target, null);
        }
        catch (ReflectiveOperationException error) {
            // Reflective failures are first turned into the matching LinkageError so they can be
            // stored and rethrown like a failed link.
            existing = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
        }
        catch (LinkageError error) {
            existing = CallSiteCache.keep(1, null, error);
        }
        return (MethodHandle)existing.get();
    }

    /**
     * Cell 0 is linked on the first call and reused afterwards; siteString1 to siteString6 repeat
     * this pattern with cells 2 to 7, leaving cell 1 for the bootstrap handle.
     */
    private static String siteString0(int key, long first) {
        CallSiteCache site = CallSiteCache.cells.get(0);
        if (site == null) {
            try {
                site = CallSiteCache.keep(0, CallSiteCache.site(ChatComponentEncoder.bootstrapHandle(), MethodHandles.lookup(), "", ChatComponentEncoder.stringSiteType()), null);
            }
            catch (LinkageError error) {
                // A failed link is stored, so every later call rethrows the same error from
                // site.get instead of linking again.
                site = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // The String cast and the (int, long) arguments make the call exactly match
            // stringSiteType, which invokeExact requires.
            return (String)((CallSite)site.get()).getTarget().invokeExact(key, first);
        }
        catch (Throwable error) {
            // Errors from resolving the string, including the cipher's checked exceptions, pass
            // through unchanged.
            throw CallSiteCache.pass(error);
        }
    }

    private static String siteString1(int key, long first) {
        CallSiteCache site = CallSiteCache.cells.get(2);
        if (site == null) {
            try {
                site = CallSiteCache.keep(2, CallSiteCache.site(ChatComponentEncoder.bootstrapHandle(), MethodHandles.lookup(), "", ChatComponentEncoder.stringSiteType()), null);
            }
            catch (LinkageError error) {
                site = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(key, first);
        }
        catch (Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }

    private static String siteString2(int key, long first) {
        CallSiteCache site = CallSiteCache.cells.get(3);
        if (site == null) {
            try {
                site = CallSiteCache.keep(3, CallSiteCache.site(ChatComponentEncoder.bootstrapHandle(), MethodHandles.lookup(), "", ChatComponentEncoder.stringSiteType()), null);
            }
            catch (LinkageError error) {
                site = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(key, first);
        }
        catch (Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }

    private static String siteString3(int key, long first) {
        CallSiteCache site = CallSiteCache.cells.get(4);
        if (site == null) {
            try {
                site = CallSiteCache.keep(4, CallSiteCache.site(ChatComponentEncoder.bootstrapHandle(), MethodHandles.lookup(), "", ChatComponentEncoder.stringSiteType()), null);
            }
            catch (LinkageError error) {
                site = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(key, first);
        }
        catch (Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }

    private static String siteString4(int key, long first) {
        CallSiteCache site = CallSiteCache.cells.get(5);
        if (site == null) {
            try {
                site = CallSiteCache.keep(5, CallSiteCache.site(ChatComponentEncoder.bootstrapHandle(), MethodHandles.lookup(), "", ChatComponentEncoder.stringSiteType()), null);
            }
            catch (LinkageError error) {
                site = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(key, first);
        }
        catch (Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }

    private static String siteString5(int key, long first) {
        CallSiteCache site = CallSiteCache.cells.get(6);
        if (site == null) {
            try {
                site = CallSiteCache.keep(6, CallSiteCache.site(ChatComponentEncoder.bootstrapHandle(), MethodHandles.lookup(), "", ChatComponentEncoder.stringSiteType()), null);
            }
            catch (LinkageError error) {
                site = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(key, first);
        }
        catch (Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }

    private static String siteString6(int key, long first) {
        CallSiteCache site = CallSiteCache.cells.get(7);
        if (site == null) {
            try {
                site = CallSiteCache.keep(7, CallSiteCache.site(ChatComponentEncoder.bootstrapHandle(), MethodHandles.lookup(), "", ChatComponentEncoder.stringSiteType()), null);
            }
            catch (LinkageError error) {
                site = CallSiteCache.keep(7, null, error);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(key, first);
        }
        catch (Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }

    // Holds a linked value or the error raised while linking it, one cell per call site
    private static final class CallSiteCache {
        /**
         * Eight cells: index 1 for the bootstrap handle and indexes 0 and 2 to 7 for the seven
         * string call sites.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first value stored in a cell win, and the cell is read back
         * afterwards, so racing threads that link the same site all use one stored result.
         */
        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown on every read, so a failed link keeps failing the same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Checks that the bootstrap result is a CallSite and that its target type equals the
         * requested type at arguments[2]; Errors pass through and any other throwable becomes a
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a handle taking at least two arguments with a Lookup first, then passes its
         * result through an identity handle of the class at arguments[2], which applies that type
         * to the returned value.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as it is; otherwise the exception maps to
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError by its type, and any other
         * kind becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The new error's cause is the original cause when present, and otherwise the
            // reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    static {
        treeErrorKey = Long.reverse(-6545345261409599442L);
        treeErrorMask = Long.reverse(-7926335344172072960L);
        stringErrorKey = Long.reverse(-6545345261409599442L);
        stringErrorMask = Long.reverse(-7926335344172072960L);
        treeNameKey = Long.reverse(3975063468127879214L);
        stringNameKey = Long.reverse(-6545345261409599442L);
        stringNameMask = Long.reverse(-7926335344172072960L);
        accessPrefixKey = Long.reverse(-6545345261409599442L);
        accessPrefixMask = Long.reverse(-7926335344172072960L);
        accessSuffixKey = Long.reverse(3975063468127879214L);
        missingFieldKey = Long.reverse(3975063468127879214L);
        // Both arrays must exist before initEncryptedStrings writes into them and before any call
        // site reads them.
        decryptedStrings = new String[7];
        encryptedStrings = new String[7];
        initEncryptedStrings();
        // The method names come from string indexes 2 and 3; either lookup may give null, which
        // selects the Gson fallback.
        jsonTreeMethod = ReflectionUtils.findMethod(ComponentSerializer.class, siteString0(2, treeNameKey), new Class[]{BaseComponent.class});
        jsonStringMethod = ReflectionUtils.findMethod(ComponentSerializer.class, siteString1(3, stringNameKey ^ stringNameMask), new Class[]{BaseComponent.class});
        // The Gson field is looked up by type with index 0, even when both methods were found, but
        // it is read only on the fallback path.
        Field gsonField = ReflectionUtils.findField(ComponentSerializer.class, Gson.class, 0);
        if (jsonTreeMethod != null && jsonStringMethod != null) {
            gson = null;
        } else {
            if (gsonField == null) {
                // When a method is missing and no Gson field exists, class loading fails with the
                // message at index 6, since neither serialization path would work.
                throw new RuntimeException(siteString2(6, missingFieldKey));
            }
            try {
                gson = (Gson) gsonField.get(null);
            } catch (IllegalAccessException e) {
                // An unreadable field also fails class loading; the message is built from index 4,
                // the serializer's canonical class name and index 5.
                throw new RuntimeException(siteString3(4, accessPrefixKey ^ accessPrefixMask) + ComponentSerializer.class.getCanonicalName()
                        + siteString4(5, accessSuffixKey), e);
            }
        }
    }
}
