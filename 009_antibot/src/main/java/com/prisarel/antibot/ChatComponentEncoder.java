/*
 * Encodes text with legacy formatting codes into chat JSON in a Netty ByteBuf. Clients whose
 * ProtocolVersion supports MODERN_JSON get a JSON tree converted by NbtJsonCodec; all others get a
 * JSON string. Serialization runs through two ComponentSerializer methods found by reflection when
 * the class loads, or through the serializer's static Gson field if either method is missing.
 * Method names and error messages come from an encrypted string table that the static initializer
 * fills before any lookup. Entries are decrypted lazily with a DES key and reached through
 * method-handle call sites cached in a shared atomic array.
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

public class ChatComponentEncoder implements StringCodec2 {

   /**
    * Set to null when both reflected methods were found; otherwise it holds the serializer's
    * static Gson, which the fallback paths in toJsonTree and toLegacyJson use.
    */
   private static final Gson gson;
    /**
     * May be null after lookup; toJsonTree checks it before each use and falls back to gson.
     */
    private static final Method jsonTreeMethod;
    /**
     * May be null after lookup; toLegacyJson checks it before each use and falls back to gson.
     */
    private static final Method legacyStringMethod;
    /**
     * Plaintext cache with the same indexes as encryptedStrings; an entry stays null until
     * a(index, key) first decrypts it.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 ciphertext filled by decodeStringTable and decoded by a().
     */
    private static String[] encryptedStrings;

    static {
        // Both tables must exist before decodeStringTable writes into encryptedStrings, and before
        // any callSiteN below reads through a().
        decryptedStrings =
                new String[decryptedTableSize()];
        encryptedStrings =
                new String[stringTableSize()];
        // Must run before the method lookups, because their names come from decrypted table
        // entries.
        decodeStringTable();

        // The parameter array has BaseComponent in its zero slot, so the lookup matches a
        // serializer method that takes a component.
        Class<?>[] treeParameters = new Class<?>[methodArgCount()];
        treeParameters[zeroIndexA()] = BaseComponent.class;
        // The method name comes from the string table, decrypted through call site 0.
        Method treeMethod = ReflectionHelper.findMethod(
                ComponentSerializer.class,
                callSite0(errorMaskA() & stringIndexA(), seedD()),
                treeParameters);
        Class<?>[] legacyParameters = new Class<?>[stringIndexB()];
        legacyParameters[zeroIndexB()] = BaseComponent.class;
        Method legacyMethod = ReflectionHelper.findMethod(
                ComponentSerializer.class,
                callSite1(seedMaskA(), seedMixA() ^ seedMixB()),
                legacyParameters);
        // The index selects which Gson-typed field of ComponentSerializer to return when there are
        // several.
        Field gsonField = ReflectionHelper.findFieldByIndex(
                ComponentSerializer.class, Gson.class, gsonFieldIndex());
        // Both fields are assigned even when null; the fallback decision below reads the locals.
        jsonTreeMethod = treeMethod;
        legacyStringMethod = legacyMethod;

        // Falls back to the serializer's Gson instance when the serializer methods are missing
        if (treeMethod != null && legacyMethod != null) {
            // A static final field must be assigned exactly once on every path, so this branch
            // sets it to null explicitly.
            gson = null;
        } else if (gsonField != null) {
            try {
                // The field is static, so the receiver passed to get is null.
                gson = (Gson) gsonField.get(null);
            } catch (IllegalAccessException ex) {
                throw new RuntimeException(
                        callSite3(seedMaskB(), seedC())
                                + ComponentSerializer.class.getCanonicalName()
                                + callSite4(errorMaskB(), seedE()),
                        ex);
            }
        } else {
            // With neither route available, class initialization fails, and later uses of the
            // class fail with NoClassDefFoundError.
            throw new RuntimeException(
                    callSite2(zeroIndexC(), cipherSeedHigh() ^ cipherSeedLow()));
        }
    }

    /**
     * Wraps the parsed legacy text in one root TextComponent, then picks the wire form from the
     * client's protocol version.
     */
    @Override
    public void a(ByteBuf buffer, ProtocolVersion version, String text) {
        TextComponent component = new TextComponent(TextComponent.fromLegacyText(text));
        if (version.supports(ProtocolVersion.MODERN_JSON)) {
            // Modern clients receive the JSON tree converted by NbtJsonCodec.fromJson, not a JSON
            // string.
            PacketBufferCodec.writeJsonBytes(
                    buffer, NbtJsonCodec.fromJson(toJsonTree(component)), null);
        } else {
            PacketBufferCodec.writeString(buffer, toLegacyJson(component));
        }
    }

    /**
     * Always writes the JSON string form, whatever the version; unlike a, the version is not
     * consulted.
     */
    @Override
    public void b(ByteBuf buffer, ProtocolVersion version, String text) {
        PacketBufferCodec.writeString(
                buffer, toLegacyJson(new TextComponent(TextComponent.fromLegacyText(text))));
    }

    /**
     * Returns the serializer's JSON tree for the component, using the reflected method if present
     * and gson otherwise.
     */
    private static JsonElement toJsonTree(TextComponent component) {
        try {
            if (jsonTreeMethod != null) {
                // The argument array is sized and indexed by helper constants; jsonArgIndex is
                // Integer.reverse(0), which is 0.
                Object[] args = new Object[jsonArgCount()];
                args[jsonArgIndex()] = component;
                return (JsonElement) ReflectionHelper.invokeMethod(jsonTreeMethod, args);
            }
            return gson.toJsonTree(component);
        } catch (InvocationTargetException | IllegalAccessException ex) {
            // Reflection failures become an unchecked exception whose message is decrypted through
            // call site 6.
            throw new RuntimeException(
                    callSite6(jsonArgIndexB(), seedF()), ex);
        }
    }

    /**
     * Same pattern as toJsonTree but produces a JSON string, falling back to gson.toJson.
     */
    private static String toLegacyJson(TextComponent component) {
        try {
            if (legacyStringMethod != null) {
                Object[] args = new Object[legacyArgCount()];
                args[legacyArgIndex()] = component;
                return (String) ReflectionHelper.invokeMethod(legacyStringMethod, args);
            }
            return gson.toJson(component);
        } catch (InvocationTargetException | IllegalAccessException ex) {
            throw new RuntimeException(
                    callSite5(errorMaskC(), pairSeedA() ^ pairSeedB()), ex);
        }
    }

    // Decrypts and caches the string at the given table index; looked up by name from the bootstrap
    private static String a(int index, long xorKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key depends only on xorKey, but the cache check below uses only the index, so
        // whichever key reaches an index first decides the cached text.
        long desKey = xorKey ^ 0x21L ^ 0x7ec52a8e591b7305L;

        if (decryptedStrings[index] == null) {
            Cipher dCipher;
            SecretKeyFactory instance;
            try {
                // A new cipher and key factory are made on each cache miss; failure to create
                // either becomes a RuntimeException.
                dCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                instance = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                throw new RuntimeException(StringDecoderA.D("", (byte) 59, 68));
            }

            // Spreads the 64-bit key into 8 big-endian bytes: for 0x0102030405060708 the loop
            // yields 01, 02, ... 08, because shifting left by i*8 and then right by 56 isolates
            // byte i.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (desKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (desKey << i * 8 >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE.
            dCipher.init(2, instance.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The text is Base64-decoded, decrypted, read as UTF-8 and stored so later calls skip
            // the cipher; the write is not synchronized, so two threads may both decrypt the same
            // index.
            decryptedStrings[index] = new String(dCipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    /**
     * Cell 1 caches the handle to the bootstrap method; a lookup failure is stored as a
     * LinkageError so every later call rethrows that same error.
     */
    private static MethodHandle lookupHandle() {
        CallLinkage cell = CallLinkage.cells.get(1);
        if (cell == null) {
            try {
                cell = CallLinkage.bind(1, MethodHandles.lookup()
                        .findStatic(ChatComponentEncoder.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                cell = CallLinkage.bind(1, null, CallLinkage.failure(ex));
            } catch (LinkageError ex) {
                cell = CallLinkage.bind(1, null, ex);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Finds a static method of this class by name and descriptor and wraps it, adapted with asType
     * to the requested type, in a MutableCallSite; any failure becomes a RuntimeException naming
     * the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle handle = lookup.findStatic(ChatComponentEncoder.class, String.valueOf((char) 97), MethodType.fromMethodDescriptorString(StringDecoderD2.B("", (byte) 89, 66), ChatComponentEncoder.class.getClassLoader()));
            return new MutableCallSite(handle.asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(StringDecoderG.D("", (byte) 89, 68) + name + StringDecoderB3.B("", (byte) 89, 66) + type.toString(), ex);
        }
    }

    private static MethodType bootstrapType() {
        // The standard bootstrap shape: Lookup, name and MethodType in, Object out.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType stringCallType() {
        // (int, long) to String matches a() and the invokeExact calls in callSite0 to callSite6;
        // any other type makes invokeExact throw.
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Throws a checked throwable without declaring it, because T is erased; the RuntimeException
     * return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static int stringTableSize() {
        // The form x >>> n | x << -n equals Integer.rotateRight(x, n), and Java masks an int shift
        // distance to its low 5 bits, so a shift by 220 acts as a shift by 28.
        return 1879048192 >>> 220 | 1879048192 << -220;
    }

    private static int decryptedTableSize() {
        // ~26 + 1 equals -26, so this is the same rotate-right form as above.
        return 469762048 >>> 26 | 469762048 << ~26 + 1;
    }

    private static int errorMaskA() {
        return 2097152 >>> 180 | 2097152 << -180;
    }

    private static int errorMaskB() {
        return 20971520 >>> 86 | 20971520 << -86;
    }

    private static int errorMaskC() {
        return 8 >>> 67 | 8 << ~67 + 1;
    }

    private static int jsonArgCount() {
        return 256 >>> 136 | 256 << -136;
    }

    private static int jsonArgIndex() {
        return Integer.reverse(0);
    }

    private static int jsonArgIndexB() {
        return 0 >>> 64 | 0 << -64;
    }

    private static int legacyArgCount() {
        return 32 >>> 101 | 32 << -101;
    }

    private static int legacyArgIndex() {
        return 0 >>> 96 | 0 << -96;
    }

    private static int gsonFieldIndex() {
        return 0 >>> 91 | 0 << ~91 + 1;
    }

    private static int stringIndexA() {
        // Integer.reverse reverses the bit order of the int.
        return Integer.reverse(-1);
    }

    private static int stringIndexB() {
        return Integer.reverse(Integer.MIN_VALUE);
    }

    private static int zeroIndexA() {
        return 0 >>> 129 | 0 << ~129 + 1;
    }

    private static int zeroIndexB() {
        return 0 >>> 135 | 0 << ~135 + 1;
    }

    private static int zeroIndexC() {
        return 96 >>> 164 | 96 << ~164 + 1;
    }

    private static int methodArgCount() {
        return 2048 >>> 171 | 2048 << ~171 + 1;
    }

    private static int seedMaskA() {
        return Integer.reverse(-1073741824);
    }

    private static int seedMaskB() {
        return Integer.reverse(536870912);
    }

    private static long seedC() {
        // seedC to seedF share one expression, and the A and B helpers of each pair below match,
        // so seedMixA ^ seedMixB, pairSeedA ^ pairSeedB and cipherSeedHigh ^ cipherSeedLow are
        // equal.
        return Long.reverse(1658241973889343290L);
    }

    private static long seedD() {
        return Long.reverse(1658241973889343290L);
    }

    private static long seedE() {
        return Long.reverse(1658241973889343290L);
    }

    private static long seedF() {
        return Long.reverse(1658241973889343290L);
    }

    private static long pairSeedA() {
        return Long.reverse(-7853360439117144262L);
    }

    private static long pairSeedB() {
        return Long.reverse(-8935141660703064064L);
    }

    private static long seedMixA() {
        return Long.reverse(-7853360439117144262L);
    }

    private static long seedMixB() {
        return Long.reverse(-8935141660703064064L);
    }

    private static long cipherSeedHigh() {
        return Long.reverse(-7853360439117144262L);
    }

    private static long cipherSeedLow() {
        return Long.reverse(-8935141660703064064L);
    }

    /**
     * Caches, per index, either a linked value or the LinkageError that linking raised. Cell 1
     * holds the bootstrap handle; cells 0 and 2 to 7 hold the call sites of callSite0 to
     * callSite6.
     */
    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage bind(int index, Object value, LinkageError error) {
            // compareAndSet from null means the first binder wins; returning the stored cell makes
            // threads that raced converge on one result.
            cells.compareAndSet(index, (CallLinkage) null, new CallLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored error is rethrown on every access, so a failed link fails the same way each
            // time.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // args must be (lookup, name, type); the result must be a CallSite whose target
                // type equals args[2], or a ClassCastException or WrongMethodTypeException is
                // raised.
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap must take at least two parameters with Lookup first; its result is
                // then passed through an identity handle of the class in args[2], which casts it
                // to that class.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            // A cause that is already a LinkageError is returned directly. Otherwise
            // IncompatibleClassChangeError is the default, and each later instanceof check
            // replaces it, so a NoSuchMethodException becomes a NoSuchMethodError.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError out = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                out = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                out = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                out = new NoSuchFieldError(ex.getMessage());
            }
            // The new error has no cause yet, so initCause is allowed; it records the underlying
            // cause, or the exception itself if there is none.
            out.initCause(ex.getCause() == null ? ex : ex.getCause());
            return out;
        }

        static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
            // Same unchecked-throw trick as rethrow, used by the call-site helpers.
            throw (T) ex;
        }
    }

    private static String callSite0(int index, long xorKey) {
        // Links once into cell 0, then invokes the target with invokeExact; site() has already
        // checked its type against stringCallType. Checked crypto exceptions from a() escape
        // unchecked through pass.
        CallLinkage cell = CallLinkage.cells.get(0);
        if (cell == null) {
            try {
                cell = CallLinkage.bind(0, CallLinkage.site(lookupHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError ex) {
                cell = CallLinkage.bind(0, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, xorKey);
        } catch (Throwable ex) {
            throw CallLinkage.pass(ex);
        }
    }

    private static String callSite1(int index, long xorKey) {
        // Same as callSite0 but cached in cell 2, so this call site links on its own.
        CallLinkage cell = CallLinkage.cells.get(2);
        if (cell == null) {
            try {
                cell = CallLinkage.bind(2, CallLinkage.site(lookupHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError ex) {
                cell = CallLinkage.bind(2, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, xorKey);
        } catch (Throwable ex) {
            throw CallLinkage.pass(ex);
        }
    }

    private static String callSite2(int index, long xorKey) {
        // Same as callSite0, cached in cell 3.
        CallLinkage cell = CallLinkage.cells.get(3);
        if (cell == null) {
            try {
                cell = CallLinkage.bind(3, CallLinkage.site(lookupHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError ex) {
                cell = CallLinkage.bind(3, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, xorKey);
        } catch (Throwable ex) {
            throw CallLinkage.pass(ex);
        }
    }

    private static String callSite3(int index, long xorKey) {
        // Same as callSite0, cached in cell 4.
        CallLinkage cell = CallLinkage.cells.get(4);
        if (cell == null) {
            try {
                cell = CallLinkage.bind(4, CallLinkage.site(lookupHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError ex) {
                cell = CallLinkage.bind(4, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, xorKey);
        } catch (Throwable ex) {
            throw CallLinkage.pass(ex);
        }
    }

    private static String callSite4(int index, long xorKey) {
        // Same as callSite0, cached in cell 5.
        CallLinkage cell = CallLinkage.cells.get(5);
        if (cell == null) {
            try {
                cell = CallLinkage.bind(5, CallLinkage.site(lookupHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError ex) {
                cell = CallLinkage.bind(5, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, xorKey);
        } catch (Throwable ex) {
            throw CallLinkage.pass(ex);
        }
    }

    private static String callSite5(int index, long xorKey) {
        // Same as callSite0, cached in cell 6.
        CallLinkage cell = CallLinkage.cells.get(6);
        if (cell == null) {
            try {
                cell = CallLinkage.bind(6, CallLinkage.site(lookupHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError ex) {
                cell = CallLinkage.bind(6, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, xorKey);
        } catch (Throwable ex) {
            throw CallLinkage.pass(ex);
        }
    }

    private static String callSite6(int index, long xorKey) {
        // Same as callSite0, cached in cell 7.
        CallLinkage cell = CallLinkage.cells.get(7);
        if (cell == null) {
            try {
                cell = CallLinkage.bind(7, CallLinkage.site(lookupHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError ex) {
                cell = CallLinkage.bind(7, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, xorKey);
        } catch (Throwable ex) {
            throw CallLinkage.pass(ex);
        }
    }

    // Fills the table of encrypted strings; any failure is rethrown unchecked
    private static void decodeStringTable() {
        try {
            long threadMask = 6699256969972334793L;
            // The key is built as in a(): a constant is XORed with the same mask and then split
            // into big-endian bytes.
            long xorKey = threadMask ^ 0x7ec52a8e591b7305L;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] desKeyBytes = new byte[8];
            desKeyBytes[0] = (byte) (xorKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                desKeyBytes[i] = (byte) (xorKey << i * 8 >>> 56);
            }

            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(desKeyBytes)), new IvParameterSpec(new byte[8]));

            int stage = 1;
            for (int i = 0; i < stage; ++i) {
                switch (i) {
                    case 0: {
                        encryptedStrings[0] = StringDecoderB3.D("", (byte) 15, 68);
                        encryptedStrings[1] = StringDecoderD2.B("", (byte) 15, 66);
                        encryptedStrings[2] = StringDecoderA2.E("", (byte) 15, 69);
                        encryptedStrings[3] = StringDecoderA3.A("", (byte) 15, 65);
                        encryptedStrings[4] = StringDecoderA3.E("", (byte) 15, 69);
                        encryptedStrings[5] = DescriptorDecoder.F("", (byte) 15, 70);
                        encryptedStrings[6] = StringDecoderE.D("", (byte) 15, 68);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = StringDecoderD3.E("", (byte) 15, 69);
                        encryptedStrings[1] = StringDecoderA.A("", (byte) 15, 65);
                        encryptedStrings[2] = StringDecoderB2.F("", (byte) 15, 70);
                        encryptedStrings[3] = StringDecoderA5.A("", (byte) 15, 65);
                        encryptedStrings[4] = StringDecoderC3.C("", (byte) 15, 67);
                        encryptedStrings[5] = StringDecoderB.B("", (byte) 15, 66);
                        encryptedStrings[6] = StringDecoderG.E("", (byte) 15, 69);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringDecoderA4.F("", (byte) 15, 70);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringDecoderB4.E("", (byte) 15, 69);
                        break;
                    }
                }
            }
        } catch (Throwable thrown) {
            // Any exception that is not an Error and escapes the static initializer this way is
            // wrapped by the JVM in ExceptionInInitializerError, and class loading fails.
            throw rethrow(thrown);
        }
    }
}
