/*
 * Turns a legacy-formatted string into a chat component and writes it into a Netty buffer. The
 * result is either a JSON string or, for packet types where isAtLeast(NBT_CHAT) holds, NBT
 * converted from the JSON tree. The class initializer resolves the serializer's tree and string
 * methods on ComponentSerializer by reflection, taking their names from the cached cipher routine
 * "a". When either method is absent, it falls back to a Gson instance read from a static
 * ComponentSerializer field. Each string lookup goes through its own call site, linked on first
 * use and remembered in a shared atomic array of linkage cells, so linking and any linkage failure
 * happen once per site.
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
 * Holds no instance state: both encoder entry points only read the static methods and Gson
 * resolved during class initialization, so any instance behaves the same.
 */
public class ChatSerializer implements PacketEncoder2 {
    private static int singleArgCount;
    private static int allBitsMask;
    private static int oneArgCount;
    private static int zeroIndex;
    private static int componentIndex;
    private static long desKeySeed;
    /**
     * Base64 ciphertexts filled by initEncryptedStrings, one per index 0 to 6; method a reads slot
     * i only while decryptedStrings[i] is still null.
     */
    private static String[] encryptedStrings;
    private static int jsonErrorIndex;
    /**
     * Per-index cache of the plaintext produced by method a; same length as encryptedStrings, so
     * an index valid for one is valid for the other.
     */
    private static String[] decryptedStrings;
    private static long accessPrefixKey;
    private static int paramCount;
    private static int accessSuffixIndex;
    private static long treeErrorKey;
    private static long errorSalt;
    private static int encryptedCount;
    /**
     * Set only when a reflective serializer method is null. Otherwise it stays null, which works
     * because toJsonElement and toJsonString reach gson only when their own method is null.
     */
    private static Gson gson;
    private static long jsonMethodNameKey;
    private static long accessSuffixSalt;
    private static int decryptedCount;
    private static int allOnesMask;
    private static long accessSuffixKey;
    private static int zeroArgIndex;
    /**
     * Compared to null below; a null value makes toJsonString use gson instead.
     */
    private static final Method toJsonMethod;
    private static int missingFieldMessageIndex;
    private static int treeErrorIndex;
    /**
     * Compared to null below; a null value makes toJsonElement use gson.toJsonTree instead.
     */
    private static final Method toJsonTreeMethod;
    private static int argumentCount = 1;
    private static int paramIndex;
    private static int argIndex = 0;
    private static long jsonErrorKey;
    private static int gsonFieldIndex;
    private static int treeMethodNameMask;
    private static long treeMethodNameKey;
    private static int accessPrefixIndex;
    private static long missingFieldMessageKey;
    private static int treeMethodNameIndex;

    static {
        gsonFieldIndex = 0;
        paramIndex = 0;
        componentIndex = 3;
        paramCount = 1;
        zeroArgIndex = 0;
        zeroIndex = 0;
        singleArgCount = 1;
        treeMethodNameIndex = 2;
        oneArgCount = 1;
        // Masks of -1 have every bit set, so index & mask leaves the index unchanged, e.g. 3 & -1
        // = 3.
        allBitsMask = -1;
        argIndex = 0;
        argumentCount = 1;
        accessPrefixIndex = 4;
        allOnesMask = -1;
        // Both counts are 7 and size the two string arrays; the indices used in this class run
        // from 0 to 6.
        decryptedCount = 7;
        treeMethodNameMask = -1;
        encryptedCount = 7;
        jsonErrorIndex = 1;
        missingFieldMessageIndex = 6;
        accessSuffixIndex = 5;
        // Key arguments are stored bit-reversed and restored with Long.reverse at class load;
        // method a XORs them further before building the DES key.
        treeMethodNameKey = Long.reverse(8499302497916703539L);
        treeErrorIndex = 0;
        accessPrefixKey = Long.reverse(8499302497916703539L);
        jsonErrorKey = Long.reverse(8499302497916703539L);
        jsonMethodNameKey = Long.reverse(8499302497916703539L);
        // The salts are not applied here; they are XORed into their keys at the call that uses
        // them.
        accessSuffixSalt = Long.reverse(4467570830351532032L);
        missingFieldMessageKey = Long.reverse(8499302497916703539L);
        accessSuffixKey = Long.reverse(5472883548323730227L);
        treeErrorKey = Long.reverse(5472883548323730227L);
        errorSalt = Long.reverse(4467570830351532032L);
        // Both arrays must exist before initEncryptedStrings fills them and before any decryptSite
        // call reaches method a, which indexes them.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        // Must run before the method lookups below, since their names come from the slots this
        // call fills.
        initEncryptedStrings();
        // treeMethodNameIndex & treeMethodNameMask is 2 & -1 = 2, so string slot 2 names a method
        // taking one BaseComponent.
        toJsonTreeMethod = ReflectionHelper.findMethod(ComponentSerializer.class, decryptSite0(treeMethodNameIndex & treeMethodNameMask, treeMethodNameKey), new Class[]{BaseComponent.class});
        // componentIndex & allBitsMask is 3 & -1 = 3, so string slot 3 names the string-producing
        // method.
        toJsonMethod = ReflectionHelper.findMethod(ComponentSerializer.class, decryptSite1(componentIndex & allBitsMask, jsonMethodNameKey), new Class[]{BaseComponent.class});
        // Asks for the Gson-typed field at position gsonFieldIndex (0). It is resolved even when
        // both methods are found, but read only in the fallback branch.
        Field gsonField = ReflectionHelper.findFieldByIndex(ComponentSerializer.class, Gson.class, gsonFieldIndex);
        // The fallback applies when either method is null; without the Gson field nothing can
        // serialize, so class initialization fails with the text from slot 6.
        if (toJsonTreeMethod == null || toJsonMethod == null) {
            if (gsonField == null) {
                throw new RuntimeException(decryptSite2(missingFieldMessageIndex, missingFieldMessageKey));
            }
            try {
                // The field is read as a static, so get receives null as its target object.
                gson = (Gson)gsonField.get(null);
            } catch (IllegalAccessException exception) {
                // The message joins slot 4, the serializer's canonical class name and slot 5,
                // whose key is XORed with accessSuffixSalt at the call.
                throw new RuntimeException(decryptSite3(accessPrefixIndex, accessPrefixKey) + ComponentSerializer.class.getCanonicalName() + decryptSite4(accessSuffixIndex, accessSuffixKey ^ accessSuffixSalt), exception);
            }
        } else {
            // Both reflective methods are present, so neither serializer path touches gson.
            gson = null;
        }
    }

    /**
     * Builds an 8-byte DESKeySpec key from desKeySeed, initializes a cipher in decrypt mode and
     * fills encryptedStrings. Any failure is rethrown unchecked, which during class initialization
     * surfaces as ExceptionInInitializerError.
     */
    private static void initEncryptedStrings() {
        try {
            desKeySeed = -3690040956831543342L;
            // This is the same second XOR constant that method a applies to its key argument.
            long key = desKeySeed ^ 0xC47345CFA8460306L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Splits the 64-bit key into eight bytes, most significant first: byte i is (key <<
            // 8i) >>> 56, so key 0x0102030405060708 gives bytes 01, 02, up to 08.
            byte[] cachedResult = new byte[8];
            cachedResult[0] = (byte)(key >>> 56);
            for (int i1 = 1; i1 < cachedResult.length; ++i1) {
                cachedResult[i1] = (byte)(key << i1 * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is a fresh 8-byte array, the same as in method
            // a.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(cachedResult)), new IvParameterSpec(new byte[8]));
            // The loop runs once with i = 0, so case 0 fills all seven slots.
            for (int i = 0; i < 1; ++i) {
                switch (i) {
                    case 0: {
                        // Slot positions here are the indices that the decryptSite calls pass on
                        // to method a.
                        encryptedStrings[0] = MessageDecoder6.decrypt("", (byte)35, 69);
                        encryptedStrings[1] = DecoderOne.decipher("", (byte)35, 70);
                        encryptedStrings[2] = StringCipherBeta.decrypt("", (byte)35, 69);
                        encryptedStrings[3] = DecoderFour.decodeValue("", (byte)35, 67);
                        encryptedStrings[4] = DecoderEleven.decipher("", (byte)35, 70);
                        encryptedStrings[5] = StringDecoderNine.decrypt("", (byte)35, 69);
                        encryptedStrings[6] = StringDecryptor13.decrypt("", (byte)35, 69);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = StringDecoderSix.decrypt("", (byte)35, 69);
                        encryptedStrings[1] = MessageDecoder10.decodeString("", (byte)35, 65);
                        encryptedStrings[2] = DecoderEleven.decodeString("", (byte)35, 65);
                        encryptedStrings[3] = StringCipherZeta.decrypt("", (byte)35, 69);
                        encryptedStrings[4] = DecoderEight.decrypt("", (byte)35, 69);
                        encryptedStrings[5] = MessageDecoder7.decodeMessage("", (byte)35, 68);
                        encryptedStrings[6] = DecoderTwelve.decrypt("", (byte)35, 69);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringDecoderTwo.decodeString("", (byte)35, 65);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = MessageDecoder10.decodeText("", (byte)35, 66);
                        break;
                    }
                }
            }
        } catch (Throwable throwable) {
            // Rethrows the original throwable unwrapped, keeping its type; rethrow declares a
            // return value only so this line can be written as a throw.
            throw ChatSerializer.rethrow(throwable);
        }
    }

    /**
     * Returns the component as a JSON tree, preferring the reflective method over gson. A
     * reflective failure is wrapped in a RuntimeException with the text from slot 0, keyed by
     * treeErrorKey XOR errorSalt.
     */
    private static JsonElement toJsonElement(TextComponent background) {
        try {
            return toJsonTreeMethod != null ? (JsonElement)ReflectionHelper.invokeMethod(toJsonTreeMethod, new Object[]{background}) : gson.toJsonTree(background);
        } catch (InvocationTargetException | IllegalAccessException reflectiveOperationException) {
            throw new RuntimeException(decryptSite5(treeErrorIndex, treeErrorKey ^ errorSalt), reflectiveOperationException);
        }
    }

    @Override
    public void encodeBuffer(ByteBuf buf2, PacketType packetType, String string) {
        // fromLegacyText splits the formatted string into components, and wrapping them in one
        // TextComponent gives a single root object to serialize.
        TextComponent textComponent = new TextComponent(TextComponent.fromLegacyText(string));
        // Types passing this check get NBT converted from the JSON tree; all others get the JSON
        // text written as a string.
        if (packetType.isAtLeast(PacketType.NBT_CHAT)) {
            ByteBufCodec.writeNbt(buf2, JsonNbtConverter.fromJson(ChatSerializer.toJsonElement(textComponent)), null);
        } else {
            ByteBufCodec.writeString(buf2, ChatSerializer.toJsonString(textComponent));
        }
    }

    // Call-site bootstrap: binds the site to this class's static method "a".
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The target's descriptor comes from TypeDecoder, and asType adapts it to the caller's
            // requested type, so invokeExact on the site's target must use exactly that type.
            return new MutableCallSite(lookup.findStatic(ChatSerializer.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(TypeDecoder.decrypt("", (byte)102, 69), ChatSerializer.class.getClassLoader())).asType(type));
        } catch (Exception exception) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message includes
            // the requested name and type.
            throw new RuntimeException(MessageDecoder6.decodeMessage("", (byte)102, 68) + name + DescriptorDecoder.decrypt("", (byte)102, 69) + type.toString(), exception);
        }
    }

    @Override
    public void writeBody(ByteBuf buf, PacketType version, String input) {
        // Unlike encodeBuffer, this ignores the version argument and always writes the JSON string
        // form.
        ByteBufCodec.writeString(buf, ChatSerializer.toJsonString(new TextComponent(TextComponent.fromLegacyText(input))));
    }

    private static String toJsonString(TextComponent textComponent) {
        try {
            // A null toJsonMethod means gson was set in the class initializer; the error text
            // comes from slot 1 (1 & -1).
            return toJsonMethod != null ? (String)ReflectionHelper.invokeMethod(toJsonMethod, new Object[]{textComponent}) : gson.toJson(textComponent);
        } catch (InvocationTargetException | IllegalAccessException reflectiveOperationException) {
            throw new RuntimeException(decryptSite6(jsonErrorIndex & allOnesMask, jsonErrorKey), reflectiveOperationException);
        }
    }

    // Decrypts and caches the string at the given index; looked up by name from the call-site bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key matters only on the first call for an index; later calls return the cached
        // string whatever key they pass.
        key ^= 0x7CL;
        key ^= 0xC47345CFA8460306L;
        // The cipher work runs once per index, and an index outside 0 to 6 throws
        // ArrayIndexOutOfBoundsException here.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // Setup failures are reported without the underlying exception attached as cause.
                throw new RuntimeException(DescriptorDecoder.decodeMessage("", (byte)64, 68));
            }
            // Uses the same most-significant-first byte split as initEncryptedStrings.
            byte[] cachedResult = new byte[8];
            cachedResult[0] = (byte)(key >>> 56);
            for (int i = 1; i < cachedResult.length; ++i) {
                cachedResult[i] = (byte)(key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(cachedResult)), new IvParameterSpec(new byte[8]));
            // The slot is Base64-decoded, decrypted and read as UTF-8. A wrong key or damaged text
            // makes doFinal throw BadPaddingException or IllegalBlockSizeException, and nothing is
            // cached.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Throws any throwable, checked or not, without declaring it: the cast to T is unchecked and
     * erased, so the compiler accepts it while the JVM throws the original object.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T {
        throw (T)exception;
    }

    /**
     * (Lookup, String, MethodType) to Object, the same shape as bootstrapCallSite's parameters and
     * result.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    /**
     * (int, long) to String, the exact type every decryptSite call uses with invokeExact. The
     * site's target must report this type, or site throws WrongMethodTypeException.
     */
    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Cell 1 holds the bootstrap handle shared by the seven string sites. A reflective failure is
     * converted to a LinkageError and stored, so later calls rethrow it instead of retrying.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ChatSerializer.class, "", ChatSerializer.bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(failure));
            } catch (LinkageError unavailable) {
                linked = CallSiteLinkage.keep(1, null, unavailable);
            }
        }
        return (MethodHandle)linked.get();
    }

    /**
     * Each decryptSite method owns one linkage cell (site0 uses cell 0, site1 to site6 use cells 2
     * to 7). It links that cell on first call and then runs the site's target with invokeExact,
     * rethrowing any throwable unchanged through pass.
     */
    private static String decryptSite0(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // If two threads link at once, keep stores only the first result and both threads
                // use it.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(ChatSerializer.bootstrapHandle(), MethodHandles.lookup(), "", ChatSerializer.stringSiteType()), null);
            } catch (LinkageError unavailable) {
                linked = CallSiteLinkage.keep(0, null, unavailable);
            }
        }
        try {
            // A stored LinkageError is thrown by get inside this try and passes through pass
            // unchanged.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decryptSite1(int arg0, long arg1) {
        // Cell 2; reached from the class initializer for slot 3.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(ChatSerializer.bootstrapHandle(), MethodHandles.lookup(), "", ChatSerializer.stringSiteType()), null);
            } catch (LinkageError unavailable) {
                linked = CallSiteLinkage.keep(2, null, unavailable);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decryptSite2(int arg0, long arg1) {
        // Cell 3; reached only when the Gson fallback field is null.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(ChatSerializer.bootstrapHandle(), MethodHandles.lookup(), "", ChatSerializer.stringSiteType()), null);
            } catch (LinkageError unavailable) {
                linked = CallSiteLinkage.keep(3, null, unavailable);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decryptSite3(int arg0, long arg1) {
        // Cell 4; yields the prefix of the field-access error message.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(ChatSerializer.bootstrapHandle(), MethodHandles.lookup(), "", ChatSerializer.stringSiteType()), null);
            } catch (LinkageError unavailable) {
                linked = CallSiteLinkage.keep(4, null, unavailable);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decryptSite4(int arg0, long arg1) {
        // Cell 5; its key arrives already XORed with accessSuffixSalt.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(ChatSerializer.bootstrapHandle(), MethodHandles.lookup(), "", ChatSerializer.stringSiteType()), null);
            } catch (LinkageError unavailable) {
                linked = CallSiteLinkage.keep(5, null, unavailable);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decryptSite5(int arg0, long arg1) {
        // Cell 6; used only when the reflective tree call fails.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(ChatSerializer.bootstrapHandle(), MethodHandles.lookup(), "", ChatSerializer.stringSiteType()), null);
            } catch (LinkageError unavailable) {
                linked = CallSiteLinkage.keep(6, null, unavailable);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decryptSite6(int arg0, long arg1) {
        // Cell 7; used only when the reflective string call fails.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(ChatSerializer.bootstrapHandle(), MethodHandles.lookup(), "", ChatSerializer.stringSiteType()), null);
            } catch (LinkageError unavailable) {
                linked = CallSiteLinkage.keep(7, null, unavailable);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Holds one linkage result per cell: either a value (a method handle or call site) or the
     * LinkageError raised while producing it, never retried once stored.
     */
    private static final class CallSiteLinkage {
        /**
         * Eight cells: 0 and 2 to 7 for the string sites, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(8);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null lets only the first stored result win; returning cells.get
            // rather than the new object gives racing callers the winner.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // Rethrows the stored error on every call, so a failed link fails the same way each
            // time.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Requires a bootstrap whose first of at least two parameters is Lookup, then passes its
         * result through an identity handle on class arguments[2], which casts it. Errors pass
         * through and other throwables become BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object factory = bootstrap.invokeWithArguments(arguments);
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(factory);
            } catch (Error fatal) {
                throw fatal;
            } catch (Throwable signal) {
                throw new BootstrapMethodError(signal);
            }
        }

        /**
         * Accepts the bootstrap result only if it is a CallSite whose target type equals
         * arguments[2]. For example, a (int,long)String target against stringSiteType passes;
         * anything else throws, and non-Error throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)site).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error fatal) {
                throw fatal;
            } catch (Throwable signal) {
                throw new BootstrapMethodError(signal);
            }
        }

        /**
         * Maps a reflective exception onto a LinkageError, returning a LinkageError cause as is.
         * Otherwise the matching Error subtype (or IncompatibleClassChangeError) is created with
         * the same message; for a NoSuchMethodException without a cause, the result is a
         * NoSuchMethodError caused by that exception.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            LinkageError linkage;
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            }
            linkage = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                linkage = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                linkage = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                linkage = new NoSuchFieldError(thrown.getMessage());
            }
            linkage.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return linkage;
        }

        /**
         * The same unchecked rethrow as ChatSerializer.rethrow, so failures at a site reach
         * callers with their original type.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }
}
