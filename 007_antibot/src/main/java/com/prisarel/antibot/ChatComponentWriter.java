/*
 * Writes a captcha string into a Netty buffer as a chat component, either as JSON text or, when
 * the part is at least NBT_COMPONENTS, as NBT built from the JSON tree. Serialization goes through
 * the BungeeCord ComponentSerializer, whose methods the static block resolves once by reflection.
 * When either method is absent, the serializer's Gson field is read instead. Method names and
 * error messages used along the way come from a DES-decrypted string table: initStrings fills it,
 * and a() decrypts entries on demand, reached through lazily linked call sites. The static block's
 * order matters, because the arrays and the table must exist before any callString lookup.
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
 * Implements ChallengeTracker's two write methods; every field is static, so all instances share
 * the resolved methods and the string table.
 */
public class ChatComponentWriter implements ChallengeTracker {

    /**
     * Serializer method taking a BaseComponent, whose result toJsonElement casts to JsonElement; a
     * null value sends that path to gson.
     */
    private static final Method toJsonTreeMethod;
    /**
     * Serializer method taking a BaseComponent, whose result toJsonString casts to String; a null
     * value sends that path to gson.
     */
    private static final Method toJsonMethod;
    /**
     * Stays null when both methods are found, and is read only when at least one is missing, which
     * is exactly when the fallbacks use it.
     */
    private static Gson gson;

    // Resolves the serializer's methods reflectively, falling back to its Gson instance.
    static {
        // Both arrays must exist before initStrings fills strings and before any callString
        // reaches a(); the size of 7 matches indexes 0 to 6 used by the callers.
        decryptedCache = new String[7];
        strings = new String[7];
        initStrings();
        // The lookup name comes from the string table, so initStrings must already have run.
        toJsonTreeMethod = ReflectionHelper.methodAccessible(
                ComponentSerializer.class,
                callString0(2, Long.reverse(8974388383668989544L) ^ Long.reverse(-8791026472627208192L)),
                new Class[]{BaseComponent.class}
        );
        toJsonMethod = ReflectionHelper.methodAccessible(
                ComponentSerializer.class,
                callString1(3, Long.reverse(-393098841261642136L)),
                new Class[]{BaseComponent.class}
        );
        // Index 0 takes the first Gson-typed field; this lookup happens even when both methods are
        // found.
        Field gsonField = ReflectionHelper.fieldAccessible(ComponentSerializer.class, Gson.class, 0);
        // Either method missing forces the Gson fallback, because each serialization path checks
        // its own method before touching gson.
        if (toJsonTreeMethod == null || toJsonMethod == null) {
            if (gsonField == null) {
                throw new RuntimeException(callString2(6, Long.reverse(8974388383668989544L) ^ Long.reverse(-8791026472627208192L)));
            }
            try {
                // Reads the field with a null receiver, that is, as a static field.
                gson = (com.google.gson.Gson) gsonField.get(null);
            } catch (IllegalAccessException e) {
                // The message puts the serializer's canonical name between two table strings and
                // keeps the access failure as its cause.
                throw new RuntimeException(callString3(4, Long.reverse(-393098841261642136L)) + ComponentSerializer.class.getCanonicalName() + callString4(5, Long.reverse(-393098841261642136L)), e);
            }
        }
    }

    /**
     * Parses legacy formatting codes in captcha into components under one parent. From
     * NBT_COMPONENTS on, the JSON tree is converted to NBT and written with a null third argument.
     * Below that part, the JSON text is written as a string.
     */
    @Override
    public void writeComponent(ByteBuf buffer, CaptchaPart part, String captcha) {
        TextComponent component = new TextComponent(TextComponent.fromLegacyText(captcha));
        if (part.isAtLeast(CaptchaPart.NBT_COMPONENTS)) {
            ByteBufCodec2.writeNbt(buffer, NbtJsonCodec.fromJson(toJsonElement(component)), null);
        } else {
            String json = toJsonString(component);
            ByteBufCodec2.writeString(buffer, json);
        }
    }

    /**
     * Always writes JSON text, whatever the part is, using the same parent-component wrapping as
     * writeComponent.
     */
    @Override
    public void writeJsonComponent(ByteBuf buffer, CaptchaPart part, String captcha) {
        TextComponent component = new TextComponent(TextComponent.fromLegacyText(captcha));
        String json = toJsonString(component);
        ByteBufCodec2.writeString(buffer, json);
    }

    // Decrypts and caches one entry of the string table; linked by name from bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        byte[] keyData = new byte[8];
        // The key mixes the caller's argument with 97 and a fixed mask, so each call site passes
        // its own key; initStrings uses the same mask without the 97.
        long cipherKey = key ^ 97L ^ 0xc0613d47b9d24938L;
        // The cache is keyed by index only: after the first call for an index, later calls return
        // that result whatever key they pass, and the cipher is not rebuilt.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(EncodedStringTable3.decode("", (byte) 95, 65));
            }
            // Splits cipherKey into eight bytes, most significant first. For example,
            // 0x0102030405060708 gives {1,2,3,4,5,6,7,8}, since shifting left by i*8 and then
            // right by 56 isolates byte i.
            keyData[0] = (byte) ((int) (cipherKey >>> 56));
            for (int i = 1; i < 8; ++i) {
                keyData[i] = (byte) ((int) (cipherKey << i * 8 >>> 56));
            }
            // DESKeySpec takes the first eight bytes of keyData as the key.
            DESKeySpec spec = new DESKeySpec(keyData);
            SecretKey secretKey = keyFactory.generateSecret(spec);
            // An all-zero eight-byte IV, so the output depends only on the key and the stored
            // text.
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            // strings[index] must hold Base64 text; the decrypted bytes are read as UTF-8 and
            // stored, so the cipher work happens once per index.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(strings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    /**
     * Returns the component's JSON tree through the reflective method when present, or gson
     * otherwise; reflective failures become a RuntimeException that carries the cause.
     */
    private static JsonElement toJsonElement(TextComponent component) {
        try {
            if (toJsonTreeMethod != null) {
                return (JsonElement) ReflectionHelper.invoke2(toJsonTreeMethod, new Object[]{component});
            } else {
                return gson.toJsonTree(component);
            }
        } catch (InvocationTargetException | IllegalAccessException e) {
            throw new RuntimeException(callString5(0, Long.reverse(8974388383668989544L) ^ Long.reverse(-8791026472627208192L)), e);
        }
    }

    /**
     * Makes the same choice as toJsonElement but produces the JSON text used by both write
     * methods.
     */
    private static String toJsonString(TextComponent component) {
        try {
            if (toJsonMethod != null) {
                return (String) ReflectionHelper.invoke2(toJsonMethod, new Object[]{component});
            } else {
                return gson.toJson(component);
            }
        } catch (InvocationTargetException | IllegalAccessException e) {
            throw new RuntimeException(callString6(1, Long.reverse(8974388383668989544L) ^ Long.reverse(-8791026472627208192L)), e);
        }
    }

    /**
     * Neither array has an initializer: static initializers run in textual order, so one added
     * here would run after the static block and discard the arrays it filled.
     */
    private static String[] strings;
    private static String[] decryptedCache;

    /**
     * Set by initStrings and combined with the same mask a() uses to build its DES key.
     */
    private static long cipherKeySeed;

    /**
     * Builds a DES cipher from cipherKeySeed the same way a() does, then fills strings with the
     * table text for each index. Any failure is rethrown unchanged through sneakyThrow, which
     * aborts class initialization.
     */
    private static void initStrings() {
        try {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            byte[] keyData = new byte[8];
            cipherKeySeed = 1618726461621326142L;
            long cipherKey = cipherKeySeed ^ 0xc0613d47b9d24938L;
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyData[0] = (byte) ((int) (cipherKey >>> 56));
            for (int i = 1; i < 8; ++i) {
                keyData[i] = (byte) ((int) (cipherKey << i * 8 >>> 56));
            }
            DESKeySpec spec = new DESKeySpec(keyData);
            SecretKey secretKey = keyFactory.generateSecret(spec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            // With chunkCount at 1, the loop body runs once, with chunkIndex 0, so the case 0
            // assignments fill all seven slots.
            byte chunkIndex = 0;
            int chunkCount = 1;
            while (chunkIndex < chunkCount) {
                switch (chunkIndex) {
                    case 0:
                        strings[0] = ConnectionTexts.unmask("", (byte) 17, 69);
                        strings[1] = StringCipherB.decrypt("", (byte) 17, 66);
                        strings[2] = EncodedStringsF.reveal("", (byte) 17, 70);
                        strings[3] = EncodedStringsK.decrypt("", (byte) 17, 66);
                        strings[4] = EncodedStringsE.deobfuscate("", (byte) 17, 68);
                        strings[5] = EncodedStringsD.deobfuscate("", (byte) 17, 68);
                        strings[6] = ChannelIdentifierFactory.unmask("", (byte) 17, 69);
                        break;
                    case 2:
                        strings[0] = PoolTexts.decode("", (byte) 17, 65);
                        break;
                    case 1:
                        strings[0] = EncodedStringTable1.decode("", (byte) 17, 65);
                        strings[1] = PoolTexts.unmask("", (byte) 17, 69);
                        strings[2] = CipherErrors.unscramble("", (byte) 17, 67);
                        strings[3] = EncodedStringTable13.deobfuscate("", (byte) 17, 68);
                        strings[4] = EncodedStringTable11.deobfuscate("", (byte) 17, 68);
                        strings[5] = EncodedStringTable3.decrypt("", (byte) 17, 66);
                        strings[6] = EncodedStringTable13.unscramble("", (byte) 17, 67);
                        break;
                    case 4:
                        strings[0] = StringCipherI.decrypt("", (byte) 17, 66);
                }
                ++chunkIndex;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Bootstrap for the string call sites: it finds a static method of this class by a name built
     * from bytes and a descriptor from table text, adapts it to the call-site type and wraps it in
     * a MutableCallSite. A failure reports the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType callSiteType) {
        try {
            MethodHandle target = lookup.findStatic(ChatComponentWriter.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringCipherI.decrypt("", (byte) 57, 66), ChatComponentWriter.class.getClassLoader()));
            return new MutableCallSite(target.asType(callSiteType));
        } catch (Exception e) {
            throw new RuntimeException(DescriptorDecoder3.decode("", (byte) 57, 65) + name + StringCipherI.deobfuscate("", (byte) 57, 68) + callSiteType.toString(), e);
        }
    }

    /**
     * Rethrows any Throwable, checked ones included, without declaring it; the cast to T is
     * erased, and the RuntimeException return type lets callers write throw sneakyThrow(t).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Holds the outcome of one link attempt, either a value or a LinkageError, in a shared array
     * of eight cells. Cell 1 holds the bootstrap handle, and cells 0 and 2 to 7 each hold the call
     * site of one callString method.
     */
    private static final class CallSiteLinker {

        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        CallSiteLinker(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(final int index, final Object value, final LinkageError error) {
            // compareAndSet keeps only the first result stored in a cell, so racing threads all
            // read back the same linker, and a cached failure is not retried.
            cells.compareAndSet(index, null, new CallSiteLinker(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows a cached linkage error on every use, so a failed link fails each later call the
         * same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs a bootstrap with (lookup, name, type) and checks that the result is a CallSite
         * whose target type equals args[2]. Errors pass through; anything else is wrapped in
         * BootstrapMethodError.
         */
        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Accepts only a bootstrap with at least two parameters whose first is a Lookup; identity
         * on args[2] converts the bootstrap's result to that class.
         */
        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError. A LinkageError cause is
         * returned as is. Otherwise the result is IncompatibleClassChangeError, unless the
         * exception is IllegalAccess, NoSuchMethod or NoSuchField. Its cause becomes the inner
         * cause, or the exception itself when there is none.
         */
        static LinkageError failure(final ReflectiveOperationException thrown) {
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The same unchecked rethrow as sneakyThrow, used by the callString methods.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Links the bootstrap handle once into cell 1; reflective failures become LinkageErrors and
     * are cached like a success, so every later caller sees the same error.
     */
    private static MethodHandle linkHandle() {
        CallSiteLinker linker = CallSiteLinker.cells.get(1);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(ChatComponentWriter.class, "", lookupType()), null);
            } catch (ReflectiveOperationException thrown) {
                linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(thrown));
            } catch (LinkageError thrown) {
                linker = CallSiteLinker.keep(1, null, thrown);
            }
        }
        return (MethodHandle) linker.get();
    }

    /**
     * Signature of bootstrap: (Lookup, String, MethodType) returning Object.
     */
    private static MethodType lookupType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * Signature of a(): (int, long) returning String; site() checks each call-site target against
     * it, which invokeExact relies on.
     */
    private static MethodType stringCallType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    /**
     * Each callString method links its own call site on first use, then invokes a() through it.
     * callString0 uses cell 0; callString1 to callString6 use cells 2 to 7. In the static block,
     * this one supplies the first method name.
     */
    private static String callString0(final int index, final long key) {
        CallSiteLinker linker = CallSiteLinker.cells.get(0);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(0, CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError thrown) {
                linker = CallSiteLinker.keep(0, null, thrown);
            }
        }
        try {
            // invokeExact needs the exact (int, long) String type, so the arguments must stay int
            // and long and the result must be cast to String.
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Uses cell 2; in the static block it supplies the second method name.
     */
    private static String callString1(final int index, final long key) {
        CallSiteLinker linker = CallSiteLinker.cells.get(2);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(2, CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError thrown) {
                linker = CallSiteLinker.keep(2, null, thrown);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Uses cell 3; it supplies the message thrown when both a method and the Gson field are
     * missing.
     */
    private static String callString2(final int index, final long key) {
        CallSiteLinker linker = CallSiteLinker.cells.get(3);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(3, CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError thrown) {
                linker = CallSiteLinker.keep(3, null, thrown);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Uses cell 4; it supplies the text before the class name in the access-failure message.
     */
    private static String callString3(final int index, final long key) {
        CallSiteLinker linker = CallSiteLinker.cells.get(4);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(4, CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError thrown) {
                linker = CallSiteLinker.keep(4, null, thrown);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Uses cell 5; it supplies the text after the class name in the access-failure message.
     */
    private static String callString4(final int index, final long key) {
        CallSiteLinker linker = CallSiteLinker.cells.get(5);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(5, CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError thrown) {
                linker = CallSiteLinker.keep(5, null, thrown);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Uses cell 6; it supplies the message for a failed toJsonElement call.
     */
    private static String callString5(final int index, final long key) {
        CallSiteLinker linker = CallSiteLinker.cells.get(6);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(6, CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError thrown) {
                linker = CallSiteLinker.keep(6, null, thrown);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Uses cell 7, the last cell of the array; it supplies the message for a failed toJsonString
     * call.
     */
    private static String callString6(final int index, final long key) {
        CallSiteLinker linker = CallSiteLinker.cells.get(7);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(7, CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError thrown) {
                linker = CallSiteLinker.keep(7, null, thrown);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }
}
