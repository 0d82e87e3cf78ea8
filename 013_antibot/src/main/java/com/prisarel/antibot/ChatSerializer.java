/*
 * Encodes chat text for outgoing packets. Legacy formatted text is parsed into a TextComponent,
 * turned into JSON by the Gson instance that ComponentSerializer itself holds, and written either
 * as a string or, for packet types at or past NBT_FORMAT, as NBT converted from the JSON tree. The
 * static initializer must finish before any write, since it fills the string tables and fetches
 * that Gson instance, throwing if the field is missing or unreadable. Pieces of those error
 * messages come from decryptFirst to decryptFourth, which each link a call site once through a
 * bootstrap handle and cache it, or its failure, in a Linkage cell.
 */
package com.prisarel.antibot;

import com.google.gson.Gson;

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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;

public class ChatSerializer implements PacketEncoder {
private static int keyH;
private static long cipherSeed2;
private static long indexI;
private static long denyFlag;
private static int decodedCache;
private static long joinChain;
private static int secondFlag;
private static long counterN;
private static int keyJ;
/**
 * Base64 text placed by initStrings, one entry per index that a() can decrypt.
 */
private static String[] encryptedStrings;
/**
 * Per-index cache for a(); a null slot means that index has not been decrypted yet.
 */
private static String[] decryptedStrings;
private static int clock;
private static int queueChain;
    private static final Gson gson;
    // Seed for the string table key, assigned in initStrings().
    private static long seed;
    private static int encodedStrings;
    /**
     * A 32-bit rotate: 268435456 is 2^28, so >>> 26 gives 4 and << -26 (a shift by 6) overflows to
     * 0, leaving 4.
     */
    private static int connectionState = 268435456 >>> 26 | 268435456 << ~26 + 1;
    private static long keyKappa;

    static {
        // Same rotate pattern: 32 >>> 3 is 4 and 32 << -3 (a shift by 29) overflows to 0, so clock
        // is 4.
        clock = 32 >>> 3 | 32 << -3;
        decodedCache = Integer.reverse(0);
        encodedStrings = 0 >>> 20 | 0 << ~20 + 1;
        // cipherSeed2/keyKappa, denyFlag/joinChain and indexI/counterN are reversed from the same
        // constants, so both throw sites below pass identical long arguments.
        cipherSeed2 = Long.reverse(7943728004767286034L);
        denyFlag = Long.reverse(-7493989779944505344L);
        // Reversing MIN_VALUE gives 1 and reversing -1 gives -1, so secondFlag & keyH is 1.
        secondFlag = Integer.reverse(Integer.MIN_VALUE);
        keyH = Integer.reverse(-1);
        indexI = Long.reverse(-703183279784066286L);
        // 252 mod 32 is 28, so 2^29 >>> 28 is 2 and the left shift by 4 overflows to 0; keyJ is 2,
        // and queueChain works out to 3 the same way.
        keyJ = (536870912 >>> 252 | 536870912 << -252) & ~0;
        keyKappa = Long.reverse(7943728004767286034L);
        joinChain = Long.reverse(-7493989779944505344L);
        queueChain = (3145728 >>> 212 | 3145728 << ~212 + 1) & ~0;
        counterN = Long.reverse(-703183279784066286L);
        // Both tables get length 4 here, which must happen before initStrings writes slots 0 to 3.
        decryptedStrings = new String[connectionState];
        encryptedStrings = new String[clock];
        initStrings();
        // The serializer's Gson instance is read reflectively from ComponentSerializer.
        Field field = FieldLookup.findField(ComponentSerializer.class, Gson.class, decodedCache);
        // Together with encodedStrings (0), secondFlag & keyH (1), keyJ (2) and queueChain (3),
        // the message parts use indices 0 to 3 in order.
        if (field == null) {
            throw new RuntimeException(decryptFirst(encodedStrings, cipherSeed2 ^ denyFlag)
                    + ComponentSerializer.class.getCanonicalName() + decryptSecond(secondFlag & keyH, indexI));
        }
        try {
            // A null receiver reads a static field; the final gson is assigned here, or the
            // initializer throws, so every later write sees it set.
            gson = (Gson) field.get(null);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(decryptThird(keyJ, keyKappa ^ joinChain)
                    + ComponentSerializer.class.getCanonicalName() + decryptFourth(queueChain, counterN), e);
        }
    }

// Resolved by name ("a") from createCallSite.
private static String a(final int i, final long j) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key material is the caller's long XORed with a fixed mask and 25, so both must match
        // what encrypted the entry.
        final long cycle = j ^ 0x15865b2e1b592950L ^ 25;
        if (ChatSerializer.decryptedStrings[i] == null) {
            Cipher desCipher;
            SecretKeyFactory keyFactory;
            try {
                desCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (final Exception e) {
                throw new RuntimeException(MessageCatalogO.resolve("",(byte)113, 65));
            }
            final byte[] key = new byte[8];
            // The long is split big-endian: for cycle 0x0102030405060708 the key becomes bytes 01,
            // 02 through 08, each shift moving byte k to the top before >>> 56.
            key[0] = (byte) (cycle >>> 56);
            for (int k = 1; k < 8; ++k) {
                key[k] = (byte) (cycle << 8 * k >>> 56);
            }
            final SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(key));
            // The IV is eight zero bytes, and mode 2 is Cipher.DECRYPT_MODE.
            final IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            desCipher.init(2, secretKey, iv);
            // The stored text is Base64-decoded, decrypted, and read as UTF-8; the result stays
            // cached, so each index is decrypted at most once.
            ChatSerializer.decryptedStrings[i] = new String(desCipher.doFinal(Base64.getDecoder().decode(ChatSerializer.encryptedStrings[i])), StandardCharsets.UTF_8);
        }
        return ChatSerializer.decryptedStrings[i];
    }

    @Override
    public void writeLegacy(ByteBuf buffer, PacketType packetType, String components) {
        TextComponent t = new TextComponent(TextComponent.fromLegacyText(components));
        PacketBuffers.writeString(buffer, gson.toJson(t));
    }

    /**
     * Builds a MutableCallSite over the static method found by name, with its type parsed from a
     * descriptor string; asType adapts it to the caller's type, and any lookup failure becomes a
     * RuntimeException naming the caller and its type.
     */
    private static Object createCallSite(final MethodHandles.Lookup lookup, final String callerName, final MethodType callerType) {
        try {
            return new MutableCallSite(lookup.findStatic(ChatSerializer.class, new String(new byte[]{(byte)97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MessageCatalogT.load("",(byte) 16, 68), ChatSerializer.class.getClassLoader())).asType(callerType));
        } catch (final Exception exception) {
            throw new RuntimeException(StringDecoderTwo.fetch("",(byte)16, 70) + callerName + StringDecoderG.decode("",(byte)16,67) + callerType.toString(), exception);
        }
    }

/**
 * Derives an 8-byte key from seed in the same big-endian way as a(), prepares a cipher for
 * decryption, then fills encryptedStrings; every failure is rethrown unchanged through rethrow.
 */
private static void initStrings() {
        {
            ChatSerializer.seed = 5242293569751071862L;
            final long j = ChatSerializer.seed ^ 0x15865b2e1b592950L;
            final Cipher des;
            try {
                des = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Throwable t) {
                throw ChatSerializer.rethrow(t);
            }
            final SecretKeyFactory keyFactory;
            try {
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Throwable t) {
                throw ChatSerializer.rethrow(t);
            }
            byte[] encryptedString0 = new byte[8];
            encryptedString0[0] = (byte) (j >>> 56);
            for (int i = 1; i < 8; ++i) {
                encryptedString0[i] = (byte) (j << 8 * i >>> 56);
            }
            final IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            final SecretKey secretKey;
            try {
                secretKey = keyFactory.generateSecret(new DESKeySpec(encryptedString0));
            } catch (Throwable t) {
                throw ChatSerializer.rethrow(t);
            }
            try {
                des.init(2, secretKey, iv);
            } catch (Throwable t) {
                throw ChatSerializer.rethrow(t);
            }
            try {
                // With count fixed at 1 the loop runs once, with index 0, so the case 0
                // assignments fill all four slots.
                for (int count = 1, index = 0; index < count; ++index) {
                    switch (index) {
                        case 0:
                            ChatSerializer.encryptedStrings[0] = MessageCatalogN.load("",(byte)68, 68);
                            ChatSerializer.encryptedStrings[1] = MessageCatalogL.load("",(byte)68, 68);
                            ChatSerializer.encryptedStrings[2] = MessageCatalogB.decode("",(byte)68, 67);
                            ChatSerializer.encryptedStrings[3] = StringDecoderEleven.load("",(byte)68, 68);
                            break;
                        case 1:
                            ChatSerializer.encryptedStrings[0] = StringDecoderG.decode("",(byte)68, 67);
                            ChatSerializer.encryptedStrings[1] = MessageCatalogC.load("",(byte)68, 68);
                            ChatSerializer.encryptedStrings[2] = MessageCatalogT.fetch("",(byte)68, 70);
                            ChatSerializer.encryptedStrings[3] = MessageCatalogA.load("",(byte)68, 68);
                            break;
                        case 2:
                            ChatSerializer.encryptedStrings[0] = MessageCatalogS.load("",(byte)68, 68);
                            break;
                        case 4:
                            ChatSerializer.encryptedStrings[0] = MessageCatalogA.lookup("",(byte)68, 66);
                            break;
                    }
                }
            } catch (Throwable t) {
                throw ChatSerializer.rethrow(t);
            }
        }

    }

    @Override
    public void write(ByteBuf buffer, PacketType packetType, String components) {
        TextComponent t = new TextComponent(TextComponent.fromLegacyText(components));
        // Packet types from NBT_FORMAT on get the JSON tree converted to NBT; older ones get the
        // JSON string.
        if (packetType.isAtLeast(PacketType.NBT_FORMAT))
            PacketBuffers.writeNbt(buffer, NbtJsonConverter.fromJson(gson.toJsonTree(t)), null);
        else
            PacketBuffers.writeString(buffer, gson.toJson(t));
    }

    /**
     * A once-set slot holding either a linked value or the LinkageError raised while linking it.
     */
    private static final class Linkage {
        /**
         * Slots 0, 2, 3 and 4 hold the call sites of the four decrypt methods, slot 1 the
         * bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first value stored at an index wins; a racing caller gets the stored cell back,
         * so all threads share one result.
         */
        static Linkage keep(final int index, final Object value, final LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * A stored failure is thrown again on every call rather than retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Expects arguments as lookup, name and type; the result must be a CallSite whose target
         * type equals arguments[2], and checked throwables are wrapped in BootstrapMethodError
         * while Errors pass through.
         */
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (final Error error) {
                throw error;
            } catch (final Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a bootstrap taking at least a Lookup first and one more parameter; the identity
         * handle on arguments[2] casts the result to that class.
         */
        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (final Error error) {
                throw error;
            } catch (final Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError: an existing LinkageError cause
         * is returned as is, otherwise IncompatibleClassChangeError unless a more specific error
         * replaces it.
         */
        static LinkageError failure(final ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            // The cause is the exception's own cause when present, else the exception itself.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * Lets a checked throwable leave a method that declares none, unchanged.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable throwable) throws T {
            throw (T) throwable;
        }

    }

    // Rethrows the given throwable unchanged, checked or not.
    private static <T extends Throwable> RuntimeException rethrow(final Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Links once through the bootstrap handle, then calls the target with (i, j).
     */
    private static String decryptFirst(final int i, final long j) {
        Linkage cell = Linkage.cells.get(0);
        if (cell == null) {
            try {
                cell = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (final LinkageError error) {
                cell = Linkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the (int, long) to String type exactly; site() has already checked
            // the target against decryptType().
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(i, j);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Looks up, once, a static method with the bootstrapType signature; failures are stored as
     * LinkageErrors in slot 1.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage cell = Linkage.cells.get(1);
        if (cell == null) {
            try {
                cell = Linkage.keep(1, MethodHandles.lookup().findStatic(ChatSerializer.class,  "", bootstrapType()), null);
            } catch (final ReflectiveOperationException exception) {
                cell = Linkage.keep(1, null, Linkage.failure(exception));
            } catch (final LinkageError error) {
                cell = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        // Lookup, name and MethodType, returning Object, as a bootstrap method receives them.
        return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType decryptType() {
        return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
    }

    /**
     * Same as decryptFirst, using slot 2.
     */
    private static String decryptSecond(final int i, final long j) {
        Linkage cell = Linkage.cells.get(2);
        if (cell == null) {
            try {
                cell = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (final LinkageError error) {
                cell = Linkage.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(i, j);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Same as decryptFirst, using slot 3.
     */
    private static String decryptThird(final int i, final long j) {
        Linkage cell = Linkage.cells.get(3);
        if (cell == null) {
            try {
                cell = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (final LinkageError error) {
                cell = Linkage.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(i, j);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Same as decryptFirst, using slot 4.
     */
    private static String decryptFourth(final int i, final long j) {
        Linkage cell = Linkage.cells.get(4);
        if (cell == null) {
            try {
                cell = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (final LinkageError error) {
                cell = Linkage.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(i, j);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

}
