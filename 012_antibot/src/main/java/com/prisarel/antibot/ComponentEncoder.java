/*
 * Turns legacy-formatted chat text into component JSON and writes it to a Netty buffer, either as
 * a JSON string or, for client-bound component packets, as an NBT compound. Class loading resolves
 * ComponentSerializer's tree and string serializers by reflection, and reads its static Gson field
 * only if either serializer is missing, so each write takes either the reflective path or the Gson
 * fallback. Method names and error messages come from decryptSiteN calls. Each of these lazily
 * links a call site in a shared eight-slot CallSiteLinkage array, through a bootstrap handle that
 * is also cached there. The static block must call initStrings after creating the string arrays
 * and before any lookup, because the decoder a reads encryptedStrings and caches its results in
 * decryptedStrings.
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
 * Holds no instance state: every member it uses is static, so all instances share the serializer
 * handles and the Gson fallback resolved once at class load.
 */
public class ComponentEncoder implements ChatWriter {

    /**
     * The int and long statics below are set only in the static block; each siteCodeN with its
     * seed, two seeds combined by XOR where two are given, feeds the matching decryptSiteN call
     * that yields a method name or message text.
     */
    private static int dArrayLength;
    private static int gsonFieldIndex;
    private static int siteCode1;
    private static int siteCode3;
    private static final Method toJsonTreeMethod;
    private static final Method toJsonMethod;
    private static int siteCode4;
    private static int siteCode6;
    private static long keyLongS;
    private static long siteSeed2b;
    private static long siteSeed2a;
    private static int toJsonArgLength;
    private static long keyLongE;
    private static long siteSeed6;
    private static long siteSeed0a;
    private static long siteSeed3a;
    private static int argIndex;
    private static int dArgIndex;
    private static long siteSeed4;
    /**
     * Cache filled lazily by a(id, seed); once an entry is set, later calls return it without
     * decoding again. Its length is decryptedCount, which Integer.reverse(-536870912) makes 7
     * (bits 31, 30 and 29 move to bits 0, 1 and 2).
     */
    private static String[] decryptedStrings;
    private static long siteSeed1;
    private static long siteSeed5;
    /**
     * Base64 inputs read by a; initStrings fills slots 0 to 6, matching the seven slots that
     * encodedCount gives this array.
     */
    private static String[] encryptedStrings;
    private static int toJsonArgIndex;
    private static long siteSeed3b;
    private static int siteCode2;
    private static int encodedCount;
    private static long cipherKey;
    private static int argCount;
    private static int componentArgIndex;
    private static int siteCode0;
    private static long siteSeed0b;
    private static int decryptedCount;
    /**
     * Rotating 2 right by one bit gives 1: shift counts are taken mod 32, so 129 acts as 1 and
     * -129 as 31. That is the length of the argument array that toJsonElement passes.
     */
    private static int singleArgLength = 2 >>> 129 | 2 << -129;
    /**
     * Fallback serializer, assigned only when one of the two reflective methods is not found; it
     * stays null when both are found.
     */
    private static Gson gson;
    private static int siteCode5;
    static {
        // Each int below is a bit rotation or Integer.reverse of a constant. For example,
        // Integer.reverse(Integer.MIN_VALUE) moves bit 31 to bit 0, giving 1, so argCount and
        // dArrayLength are 1 and argIndex and dArgIndex are 0, which makes each parameter array
        // exactly {BaseComponent.class}.
        componentArgIndex = 0 >>> 227 | 0 << -227;
        siteCode5 = Integer.reverse(0);
        siteSeed5 = Long.reverse(1470037804126563747L);
        ComponentEncoder.keyLongE = Long.reverse(6773413839565225984L);
        toJsonArgLength = Integer.reverse(Integer.MIN_VALUE);
        toJsonArgIndex = (0 >>> 48 | 0 << -48) & ~0;
        siteCode6 = (8 >>> 163 | 8 << ~163 + 1) & ~0;
        siteSeed6 = Long.reverse(5361147882174672291L);
        decryptedCount = Integer.reverse(-536870912);
        encodedCount = Integer.reverse(-536870912);
        siteCode0 = (8 >>> 2 | 8 << -2) & ~0;
        siteSeed0a = Long.reverse(1470037804126563747L);
        siteSeed0b = Long.reverse(6773413839565225984L);
        argCount = Integer.reverse(Integer.MIN_VALUE);
        argIndex = Integer.reverse(0);
        siteCode1 = Integer.reverse(-1073741824);
        siteSeed1 = Long.reverse(1470037804126563747L);
        ComponentEncoder.keyLongS = Long.reverse(6773413839565225984L);
        dArrayLength = (1 >>> 32 | 1 << -32) & ~0;
        dArgIndex = Integer.reverse(0);
        gsonFieldIndex = (0 >>> 131 | 0 << -131) & ~0;
        siteCode3 = Integer.reverse(536870912);
        siteSeed3a = Long.reverse(1470037804126563747L);
        siteSeed3b = Long.reverse(6773413839565225984L);
        siteCode4 = (5 >>> 192 | 5 << ~192 + 1) & ~0;
        siteSeed4 = Long.reverse(5361147882174672291L);
        siteCode2 = Integer.reverse(1610612736);
        siteSeed2a = Long.reverse(1470037804126563747L);
        siteSeed2b = Long.reverse(6773413839565225984L);
        // Both arrays must exist before initStrings runs, since it writes into encryptedStrings
        // and any later lookup through a indexes both.
        ComponentEncoder.decryptedStrings = new String[ComponentEncoder.decryptedCount];
        encryptedStrings = new String[ComponentEncoder.encodedCount];
        initStrings();
        Field gsonField;
        // The tree serializer's name comes from call-site slot 0; linking that slot needs the
        // bootstrap handle in slot 1, so the first call here links both.
        final String treeSiteString = decryptSite0(ComponentEncoder.siteCode0, ComponentEncoder.siteSeed0a ^ ComponentEncoder.siteSeed0b);
        final Class<?>[] treeParameterTypes = new Class<?>[ComponentEncoder.argCount];
        treeParameterTypes[ComponentEncoder.argIndex] = BaseComponent.class;
        // A null result counts as absent and routes toJsonElement to the Gson fallback.
        toJsonTreeMethod = ReflectionHelper.findMethod(ComponentSerializer.class, treeSiteString, treeParameterTypes);
        final String siteString = decryptSite1(siteCode1, siteSeed1 ^ ComponentEncoder.keyLongS);
        final Class<?>[] parameterTypes = new Class<?>[ComponentEncoder.dArrayLength];
        parameterTypes[ComponentEncoder.dArgIndex] = BaseComponent.class;
        // A null result here routes toJsonString to gson.toJson instead.
        toJsonMethod = ReflectionHelper.findMethod(ComponentSerializer.class, siteString, parameterTypes);
        // Looked up with index gsonFieldIndex, 0, but only read when a method lookup came back
        // null.
        gsonField = ReflectionHelper.findFieldOfType(ComponentSerializer.class, Gson.class, ComponentEncoder.gsonFieldIndex);
        // The Gson instance is only needed when one of the serializer methods is missing
        if (ComponentEncoder.toJsonTreeMethod == null || ComponentEncoder.toJsonMethod == null) {
            if (gsonField == null) {
                // Without the field neither fallback can serialize, so class initialization fails
                // here rather than on the first write; the message comes from slot 3.
                throw new RuntimeException(decryptSite2(siteCode2, siteSeed2a ^ siteSeed2b));
            }
            try {
                // get(null) reads the static field; the one instance serves whichever serializing
                // path lacks its method.
                gson = (Gson) gsonField.get(null);
            }
            catch (IllegalAccessException e) {
                // IllegalAccessException is wrapped with a message built from slots 4 and 5 around
                // the serializer class's canonical name.
                throw new RuntimeException(decryptSite3(siteCode3, siteSeed3a ^ siteSeed3b) + ComponentSerializer.class.getCanonicalName() + decryptSite4(siteCode4, siteSeed4), e);
            }
        } else {
            // With both methods present gson stays null; toJsonElement and toJsonString never read
            // it then, because each checks its own method first.
            gson = null;
        }
    }

    // Decrypts and caches the string at the given index; found by name from the bootstrap method
    private static String a(final int id, final long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is mixed with two fixed constants to form the DES key. The cache check depends
        // only on id, so a later call with a different seed still returns the first decoded
        // result.
        final long key = seed ^ 122L ^ 0x2ccd96a68111e8fbL;
        if (ComponentEncoder.decryptedStrings[id] == null) {
            byte[] keyData = new byte[8];
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                final byte[] cipherBytes = new byte[0];
                final byte[] factoryBytes = new byte[0];
                cipher = Cipher.getInstance(new String(cipherBytes, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(factoryBytes, StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                // Any failure obtaining the cipher or key factory becomes a RuntimeException, so
                // callers see no checked exception for it.
                throw new RuntimeException(StringCipherL.decrypt("", (byte)13, 66));
            }
            // Packs the 64-bit key into keyData big-endian: byte 0 takes the top 8 bits, and byte
            // index takes the key shifted left by index*8 and then down by 56, so index 1 gets
            // bits 55 to 48.
            keyData[0] = (byte) (key >>> 56);
            for (int index = 1; index < 8; ++index) {
                keyData[index] = (byte) (key << index * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the key is built from the eight bytes of keyData and
            // the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it and caches the bytes as a UTF-8 String
            // under the same id.
            ComponentEncoder.decryptedStrings[id] = new String(cipher.doFinal(Base64.getDecoder().decode(ComponentEncoder.encryptedStrings[id])), StandardCharsets.UTF_8);
        }
        return ComponentEncoder.decryptedStrings[id];
    }

    /**
     * Prepares a DES decrypting cipher from the fixed cipherKey, then fills encryptedStrings. Any
     * throwable, checked or not, is rethrown as itself through rethrow, so it reaches the static
     * initializer without a wrapper.
     */
    private static void initStrings() {
        try {
            long key;
            byte[] keyData;
            Cipher cipher;
            SecretKeyFactory keyFactory;
            int length;
            int i;
            // The key is derived from cipherKey after it is stored, using the same key-byte
            // packing as a.
            ComponentEncoder.cipherKey = -4199647866593384920L;
            key = (ComponentEncoder.cipherKey ^ 0x2ccd96a68111e8fbL);
            keyData = new byte[8];
            final byte[] cipherBytes1 = new byte[0];
            final byte[] factoryBytes1 = new byte[0];
            final String cipherName1 = new String(cipherBytes1, StandardCharsets.UTF_8);
            final String factoryName1 = new String(factoryBytes1, StandardCharsets.UTF_8);
            cipher = Cipher.getInstance(cipherName1);
            keyFactory = SecretKeyFactory.getInstance(factoryName1);
            keyData[0] = (byte)(key >>> 56);
            for (int j = 1; j < 8; ++j) {
                keyData[j] = (byte)(key << j * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            // With length 1 the loop visits only i = 0, so case 0 sets slots 0 to 6, exactly
            // filling the seven-slot array.
            length = 1;
            i = 0;
            while (i < length) {
                switch (i) {
                    case 0: {
                        ComponentEncoder.encryptedStrings[0] = StringCipherC2.decrypt("", (byte)28, 67);
                        ComponentEncoder.encryptedStrings[1] = DescriptorDecoder.decrypt("", (byte)28, 69);
                        ComponentEncoder.encryptedStrings[2] = StringCipherF.decrypt("", (byte)28, 70);
                        ComponentEncoder.encryptedStrings[3] = StringCipherA.decrypt("", (byte)28, 65);
                        ComponentEncoder.encryptedStrings[4] = DescriptorDecoder.decode("", (byte)28, 68);
                        ComponentEncoder.encryptedStrings[5] = StringDecryptorD.decrypt("", (byte)28, 66);
                        ComponentEncoder.encryptedStrings[6] = StringCipherG2.decrypt("", (byte)28, 70);
                        break;
                    }
                    case 1: {
                        ComponentEncoder.encryptedStrings[0] = StringCipherF.decode("", (byte)28, 68);
                        ComponentEncoder.encryptedStrings[1] = ErrorMessageDecoder2.decrypt("", (byte)28, 70);
                        ComponentEncoder.encryptedStrings[2] = ChatTextDecoder.decrypt("", (byte)28, 67);
                        ComponentEncoder.encryptedStrings[3] = StringDecryptorD.decrypt("", (byte)28, 66);
                        ComponentEncoder.encryptedStrings[4] = StringCipherA2.decrypt("", (byte)28, 66);
                        ComponentEncoder.encryptedStrings[5] = MethodDescriptorDecoder.decrypt("", (byte)28, 68);
                        ComponentEncoder.encryptedStrings[6] = StringCipherL.decode("", (byte)28, 67);
                        break;
                    }
                    case 2: {
                        ComponentEncoder.encryptedStrings[0] = EncodedStringDecoder.decrypt("", (byte)28, 70);
                        break;
                    }
                    case 4: {
                        ComponentEncoder.encryptedStrings[0] = MethodDescriptorDecoder.decrypt("", (byte)28, 68);
                        break;
                    }
                }
                ++i;
            }
        } catch (Throwable thrown) {
            // rethrow always throws; its RuntimeException return type only lets this line compile
            // as a throw statement.
            throw rethrow(thrown);
        }
    }

    /**
     * Bootstrap for the string call sites. It finds a static method of this class by the name in
     * nameBytes, with a type parsed from a decoded descriptor using this class's loader, adapts it
     * to the requested type with asType, and wraps it in a MutableCallSite. Any failure, including
     * a type mismatch in asType, becomes a RuntimeException naming the requested name and type.
     */
    private static Object bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        final byte[] nameBytes = {97};
        final String nameStr = new String(nameBytes, StandardCharsets.UTF_8);
        try {
            return new MutableCallSite(lookup.findStatic(ComponentEncoder.class, nameStr, MethodType.fromMethodDescriptorString(StringCipherA2.decrypt("", (byte)121, 66), ComponentEncoder.class.getClassLoader())).asType(type));
        }
        catch (Exception e) {
            throw new RuntimeException(StringCipherC.decrypt("", (byte)121, 66) + name + StringCipherG.decrypt("", (byte)121, 70) + type.toString(), e);
        }
    }

    /**
     * Builds a Gson tree for the component. It prefers the reflectively found serializer, called
     * with a one-element argument array (singleArgLength 1, componentArgIndex 0), and otherwise
     * uses the Gson fallback. Reflective failures become a RuntimeException with a message from
     * call-site slot 6.
     */
    private static JsonElement toJsonElement(final TextComponent component) {
        try {
            JsonElement jsonElement;
            if (ComponentEncoder.toJsonTreeMethod != null) {
                final Method method = ComponentEncoder.toJsonTreeMethod;
                final Object[] args = new Object[singleArgLength];
                args[componentArgIndex] = component;
                jsonElement = (JsonElement)ReflectionHelper.invokeStatic(method, args);
            }
            else {
                jsonElement = ComponentEncoder.gson.toJsonTree(component);
            }
            return jsonElement;
        }
        catch (InvocationTargetException | IllegalAccessException e) {
            throw new RuntimeException(decryptSite5(siteCode5, siteSeed5 ^ ComponentEncoder.keyLongE), e);
        }
    }

    /**
     * Same choice as toJsonElement but yields JSON text: the reflective method gets a one-slot
     * array (toJsonArgLength 1, index 0), with gson.toJson as fallback. Failures get a message
     * from slot 7.
     */
    private static String toJsonString(final TextComponent component) {
        try {
            String jsonString;
            if (ComponentEncoder.toJsonMethod != null) {
                final Method method = ComponentEncoder.toJsonMethod;
                final Object[] args = new Object[ComponentEncoder.toJsonArgLength];
                args[ComponentEncoder.toJsonArgIndex] = component;
                jsonString = (String)ReflectionHelper.invokeStatic(method, args);
            }
            else {
                jsonString = ComponentEncoder.gson.toJson(component);
            }
            return jsonString;
        }
        catch (InvocationTargetException | IllegalAccessException e) {
            throw new RuntimeException(decryptSite6(siteCode6, siteSeed6), e);
        }
    }

    /**
     * Writes the JSON text form for every direction: the legacy string, with its formatting codes,
     * is parsed into components, wrapped as children of one TextComponent, and serialized.
     */
    @Override
    public void writeMessage(final ByteBuf byteBuf, final ProtocolDirection direction, final String message) {
        PacketBufWriter.writeString(byteBuf, toJsonString(new TextComponent(TextComponent.fromLegacyText(message))));
    }

    /**
     * Client-bound output carries the component as an NBT compound converted from the JSON tree;
     * any other direction gets the same JSON string that writeMessage writes.
     */
    @Override
    public void writeComponent(final ByteBuf byteBuf, final ProtocolDirection direction, final String message) {
        final TextComponent component = new TextComponent(TextComponent.fromLegacyText(message));
        if (direction.matches(ProtocolDirection.TO_CLIENT)) {
            PacketBufWriter.writeNbtCompound(byteBuf, JsonComponentWrapper.toNbt(toJsonElement(component)), null);
        }
        else {
            PacketBufWriter.writeString(byteBuf, toJsonString(component));
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * One-time link cache: each of the eight slots in cells holds either a linked value or the
     * LinkageError from the failed attempt. get replays that error on every later use, so a broken
     * link fails the same way each time.
     */
    private static final class CallSiteLinkage {

        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(8);

        final Object value;

        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {

            this.value = value;

            this.error = error;

        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {

            // compareAndSet from null keeps the first result stored when two threads link the same
            // slot at once; reading back returns that winner, which may not be this thread's
            // result.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));

            return cells.get(cell);

        }

        Object get() {

            if (error != null) {

                throw error;

            }

            return value;

        }

        static Object site(MethodHandle bootstrap, Object... arguments) {

            try {

                // arguments are (lookup, name, type). arguments[2] is the expected MethodType,
                // which the returned site's target must equal exactly, because decryptSiteN calls
                // it with invokeExact.
                Object site = bootstrap.invokeWithArguments(arguments);

                if (!(site instanceof CallSite)) {

                    throw new ClassCastException();

                }

                if (!((CallSite) site).getTarget().type().equals(arguments[2])) {

                    throw new WrongMethodTypeException();

                }

                return site;

            } catch (Error error) {

                // Errors, LinkageErrors included, pass through unchanged so callers can cache
                // them; any other throwable is wrapped in BootstrapMethodError.
                throw error;

            } catch (Throwable bootstrapError) {

                throw new BootstrapMethodError(bootstrapError);

            }

        }

        /**
         * Runs a bootstrap as a constant producer. It needs at least two parameters with a Lookup
         * first, and the result goes through an identity handle of the class in arguments[2],
         * which casts it to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {

            try {

                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {

                    throw new BootstrapMethodError();

                }

                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));

            } catch (Error error) {

                throw error;

            } catch (Throwable bootstrapError) {

                throw new BootstrapMethodError(bootstrapError);

            }

        }

        /**
         * Maps a reflective exception to a LinkageError. A LinkageError cause is returned
         * directly; otherwise the checks run in order and the last match wins: IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError, and IncompatibleClassChangeError when nothing
         * matches.
         */
        static LinkageError failure(ReflectiveOperationException reflection) {

            if (reflection.getCause() instanceof LinkageError) {

                return (LinkageError) reflection.getCause();

            }

            LinkageError error = new IncompatibleClassChangeError(reflection.getMessage());

            if (reflection instanceof IllegalAccessException) {

                error = new IllegalAccessError(reflection.getMessage());

            }

            if (reflection instanceof NoSuchMethodException) {

                error = new NoSuchMethodError(reflection.getMessage());

            }

            if (reflection instanceof NoSuchFieldException) {

                error = new NoSuchFieldError(reflection.getMessage());

            }

            // The cause is the reflective exception's own cause when it has one, else the
            // exception itself, so the underlying failure stays reachable.
            error.initCause(reflection.getCause() == null ? reflection : reflection.getCause());

            return error;

        }

        /**
         * Throws the given throwable unchanged; invokeExact declares Throwable, and this lets the
         * decryptSiteN methods propagate it without declaring or wrapping it.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {

            throw (T) thrown;

        }

    }

    /**
     * Links slot 0 on first use: it builds a call site through the bootstrap handle with type
     * (int, long)String and caches it, or caches the LinkageError. Later calls skip linking and
     * invoke the target directly with code and seed.
     */
    private static String decryptSite0(int code, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(ComponentEncoder.bootstrapHandle(), MethodHandles.lookup(), "", ComponentEncoder.stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call shape to be exactly (int, long)String, which the String
            // cast and the int and long arguments give; site has already verified that the target
            // has that type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 1 caches the bootstrap handle shared by all seven string sites. A reflective lookup
     * failure is turned into a LinkageError by failure and cached, so every later site fails the
     * same way.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ComponentEncoder.class, "", ComponentEncoder.bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the bootstrap signature that site invokes: (Lookup, String, MethodType) returning
     * Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The type every string call site must have; site rejects a bootstrap result whose target has
     * any other type.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = new Class<?>[] { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking as decryptSite0 on slot 2; yields the name used to find the string serializer.
     */
    private static String decryptSite1(int code, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(ComponentEncoder.bootstrapHandle(), MethodHandles.lookup(), "", ComponentEncoder.stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same linking on slot 3; yields the message thrown when the Gson field is missing.
     */
    private static String decryptSite2(int code, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(ComponentEncoder.bootstrapHandle(), MethodHandles.lookup(), "", ComponentEncoder.stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same linking on slot 4; yields the text placed before the class name in the access-failure
     * message.
     */
    private static String decryptSite3(int code, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(ComponentEncoder.bootstrapHandle(), MethodHandles.lookup(), "", ComponentEncoder.stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same linking on slot 5; yields the text placed after the class name in that message.
     */
    private static String decryptSite4(int code, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(ComponentEncoder.bootstrapHandle(), MethodHandles.lookup(), "", ComponentEncoder.stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same linking on slot 6; yields the message for a failed reflective call in toJsonElement.
     */
    private static String decryptSite5(int code, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(ComponentEncoder.bootstrapHandle(), MethodHandles.lookup(), "", ComponentEncoder.stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same linking on slot 7, the last of the eight cells; yields the message for a failed
     * reflective call in toJsonString.
     */
    private static String decryptSite6(int code, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(ComponentEncoder.bootstrapHandle(), MethodHandles.lookup(), "", ComponentEncoder.stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }
}
