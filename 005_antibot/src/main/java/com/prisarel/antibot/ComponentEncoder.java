/*
 * Turns a legacy-formatted text string into a chat component and writes it into a Netty buffer,
 * either as a JSON string or as a binary NBT tag, depending on flags in the packet type. On the
 * NBT path, the version-specific serializer, the JSON-to-NBT converter and the tag type's id and
 * write methods are all found by reflection, using names resolved at run time. Those names and the
 * error messages come from an eight-entry string table. A static initializer fills the table from
 * Base64 text and decrypts each entry lazily on first use. Each lookup runs through its own lazily
 * linked call site, cached in a shared atomic array.
 */
package com.prisarel.antibot;

import com.google.gson.JsonElement;
import com.velocitypowered.api.network.ProtocolVersion;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufOutputStream;

import java.io.DataOutput;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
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

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.BinaryTagType;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

/**
 * Implements both encoder entry points; the class keeps no per-instance state, so all shared state
 * lives in the static tables and linkage cells below.
 */
public class ComponentEncoder implements PacketEncoder2 {

    /**
     * Always writes JSON text and never NBT, whatever NBT flag the packet type carries.
     */
    @Override
    public void writeBody(ByteBuf buffer, PacketType packetType, String raw) {
        TextComponent textComponent = LegacyTextUtil.parse(raw);
        // With the GSON flag the full serializer keeps exact colours; without it the down-sampling
        // serializer reduces colours to the legacy palette.
        ByteBufCodec.writeString(buffer, packetType.isEnabled(PacketType.GSON) ?
                GsonComponentSerializer.gson().serialize(textComponent) : GsonComponentSerializer.colorDownsamplingGson().serialize(textComponent));
    }

    /**
     * Chooses NBT or JSON output from the packet type's flags; the JSON branch behaves exactly
     * like writeBody.
     */
    @Override
    public void write(ByteBuf buffer, PacketType packetType, String raw) {
        TextComponent textComponent = LegacyTextUtil.parse(raw);
        if (packetType.isEnabled(PacketType.NBT)) {
            // The numeric version from the packet type selects the serializer, so component trees
            // can differ between client versions.
            ProtocolVersion protocolVersion = ProtocolVersion.getProtocolVersion(packetType.getVersion());
            BinaryTag binaryTag;
            try {
                // Serializes to a JSON tree instead of a string so the tree can be passed straight
                // to the converter in fromJsonElement.
                binaryTag = fromJsonElement(gsonSerializer(protocolVersion).serializeToTree(textComponent));
            } catch (ReflectiveOperationException e) {
                // Any reflection failure on this path becomes an unchecked exception whose message
                // is table entry 0 (errorIndex is 0).
                throw new RuntimeException(serializeErrorMessage(errorIndex, errorKeyA ^ errorKeyB), e);
            }

            BinaryTagType<? extends BinaryTag> binaryTagType = binaryTag.type();
            // The id and write methods are looked up on the runtime class of the tag's type
            // object, so they are resolved per concrete tag type.
            Class<?> binaryTagTypeClass = binaryTagType.getClass();
            try {
                // tag type id, optional empty name, then the tag body
                buffer.writeByte(((Byte) ReflectionUtil.findMethod(binaryTagTypeClass,
                        typeIdMethodName(methodIndex, methodKeyA ^ methodKeyB), new Class<?>[noParamCount])
                        .invoke(binaryTagType, new Object[noArgCount])).byteValue());
                // When SHORT_ID is set, two extra bytes holding shortValue (0) go between the type
                // id and the body.
                if (packetType.hasFlag(PacketType.SHORT_ID)) {
                    buffer.writeShort(shortValue);
                }
                String name = writeMethodName(nameIndex, nameKeyA ^ nameKeyB);
                // paramCount is 2, tagParamIndex 0 and dataOutputIndex 1, so the lookup is for a
                // method taking (BinaryTag, DataOutput); the id lookup above used an empty array
                // (noParamCount is 0).
                Class<?>[] parameterTypes = new Class<?>[paramCount];
                parameterTypes[tagParamIndex] = BinaryTag.class;
                parameterTypes[dataOutputIndex] = DataOutput.class;
                Method method = ReflectionUtil.findMethod(binaryTagTypeClass, name, parameterTypes);
                Object[] args = new Object[argCount];
                args[tagArgIndex] = binaryTag;
                // ByteBufOutputStream implements DataOutput and appends straight to the same
                // buffer, so the body follows the id bytes with no copy.
                args[streamArgIndex] = new ByteBufOutputStream(buffer);
                // Static-looking calls are invoked on the type object itself, so the write method
                // must be an instance method of that type class.
                method.invoke(binaryTagType, args);
            } catch (Exception e) {
                // Unlike the serialize step, this catch takes every Exception, including failures
                // thrown inside the write method; the message is table entry 3.
                throw new RuntimeException(writeErrorMessage(failIndex, failKeyA ^ failKeyB), e);
            }
        } else {
            if (packetType.isEnabled(PacketType.GSON)) {
                ByteBufCodec.writeString(buffer, GsonComponentSerializer.gson().serialize(textComponent));
            } else {
                ByteBufCodec.writeString(buffer, GsonComponentSerializer.colorDownsamplingGson().serialize(textComponent));
            }
        }
    }

    /**
     * Resolves a class from table entry 6 and a public static method from entry 7 that takes one
     * JsonElement, then invokes it with a null receiver; any checked reflection failure goes to
     * the caller.
     */
    public static BinaryTag fromJsonElement(JsonElement element) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class<?> cls = Class.forName(nbtClassName(nbtClassIndex, nbtClassKeyA ^ nbtClassKeyB));
        String name = nbtMethodName(nbtMethodIndex, nbtMethodKeyA ^ nbtMethodKeyB);
        // jsonParamCount and jsonArgCount are both 1 and both indexes are 0, giving a one-argument
        // signature and call.
        Class<?>[] parameterTypes = new Class<?>[jsonParamCount];
        parameterTypes[jsonParamIndex] = JsonElement.class;
        Method method = cls.getMethod(name, parameterTypes);
        Object[] args = new Object[jsonArgCount];
        args[jsonArgIndex] = element;
        // The cast assumes the resolved method returns a BinaryTag; any other return type fails
        // here with a ClassCastException.
        return (BinaryTag) method.invoke(null, args);
    }

    /**
     * Both table sizes come out as 8, since reversing the bits of a word with only bit 28 set
     * leaves only bit 3 set.
     */
    private static final int decodedCacheSize;
    /**
     * Base64 text of each entry, filled once by initStrings and read by a() on every cache miss.
     */
    private static final String[] encodedStrings;
    private static final int encodedCacheSize;
    /**
     * Decrypted entries, filled lazily by a(); a null slot means the entry has not been decrypted
     * yet.
     */
    private static final String[] decodedCache;
    /**
     * The int fields named ...Index select table entries; each pair of long fields named ...KeyA
     * and ...KeyB is XORed to form the key passed with that index.
     */
    private static final int errorIndex;
    private static final long errorKeyA;
    private static final long errorKeyB;
    private static final int methodIndex;
    private static final long methodKeyA;
    private static final long methodKeyB;
    private static final int noParamCount;
    private static final int nameIndex;
    private static final long nameKeyA;
    private static final long nameKeyB;
    private static final int paramCount;
    private static final int tagParamIndex;
    private static final int dataOutputIndex;
    private static final int argCount;
    private static final int tagArgIndex;
    private static final int streamArgIndex;
    private static final int failIndex;
    private static final long failKeyA;
    private static final long failKeyB;
    private static final int protocolNameIndex;
    private static final long gsonClassKeyA;
    private static final long gsonClassKeyB;
    private static final int versionNameIndex;
    private static final long versionNameKeyA;
    private static final long versionNameKeyB;
    private static final int protocolParamCount;
    private static final int protocolParamIndex;
    private static final int protocolArgCount;
    private static final int protocolArgIndex;
    private static final int noArgCount;
    private static final int shortValue;
    private static final int nbtClassIndex;
    private static final long nbtClassKeyA;
    private static final long nbtClassKeyB;
    private static final int nbtMethodIndex;
    private static final long nbtMethodKeyA;
    private static final long nbtMethodKeyB;
    private static final int jsonParamCount;
    private static final int jsonParamIndex;
    private static final int jsonArgCount;
    private static final int jsonArgIndex;
    /**
     * Only initStrings assigns this field; a() takes its key as a parameter and does not read it.
     */
    private static long cipherKey;

    // Loads the encrypted string table
    private static void initStrings() {
        try {
            // The working key is this value XORed with a fixed mask, the same mask a() applies to
            // its own key.
            cipherKey = -4474598417307655191L;
            long desKey = cipherKey ^ 0x243644493ef44f35L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] bytes = new byte[8];
            // Splits the 64-bit key into eight bytes, most significant first; shifting left by i*8
            // and then right by 56 isolates byte i.
            bytes[0] = (byte) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                bytes[i] = (byte) (desKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            // count is 1, so only case 0 runs, and it fills all eight table slots.
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = ConstantPool.decrypt("", (byte) 25, 66);
                        encodedStrings[1] = LiteralStore.decode("", (byte) 25, 65);
                        encodedStrings[2] = TextTable.decode("", (byte) 25, 65);
                        encodedStrings[3] = StringVault.decode("", (byte) 25, 65);
                        encodedStrings[4] = StringVault.unmask("", (byte) 25, 69);
                        encodedStrings[5] = CipherText.reveal("", (byte) 25, 70);
                        encodedStrings[6] = EncodedStrings.resolve("", (byte) 25, 67);
                        encodedStrings[7] = StringBank.resolve("", (byte) 25, 67);
                        break;
                    case 1:
                        encodedStrings[0] = CipherText.decode("", (byte) 25, 65);
                        encodedStrings[1] = StringBank.unmask("", (byte) 25, 69);
                        encodedStrings[2] = CipherText.resolve("", (byte) 25, 67);
                        encodedStrings[3] = LiteralStore.decrypt("", (byte) 25, 66);
                        encodedStrings[4] = TextArchive.decode("", (byte) 25, 65);
                        encodedStrings[5] = PackedStrings.decrypt("", (byte) 25, 66);
                        encodedStrings[6] = HiddenText.unpack("", (byte) 25, 68);
                        encodedStrings[7] = ObscuredText.unpack("", (byte) 25, 68);
                        break;
                    case 2:
                        encodedStrings[0] = MaskedStrings.decode("", (byte) 25, 65);
                        break;
                    case 4:
                        encodedStrings[0] = SealedText.decrypt("", (byte) 25, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Decrypts and caches the string at the given index; reached through the string call sites
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // XORs the caller's key with 0x18 and the fixed mask, then splits the result into bytes
        // exactly as initStrings does.
        long desKey = key ^ 0x18L ^ 0x243644493ef44f35L;
        // The check makes each entry decrypt at most once, so later calls with the same index
        // return the cached string without touching the cipher.
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory is turned into an unchecked
                // exception whose message comes from the string helper.
                throw new RuntimeException(StringBank.decrypt("", (byte) 54, 66));
            }
            byte[] bytes = new byte[8];
            bytes[0] = (byte) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                bytes[i] = (byte) (desKey << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted and read as UTF-8; a wrong key or damaged
            // text surfaces as BadPaddingException or IllegalBlockSizeException.
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    /**
     * Resolves a class from table entry 4 (protocolNameIndex) and a static method from entry 5
     * that takes one ProtocolVersion, then calls it and casts the result to the serializer type.
     */
    public static GsonComponentSerializer gsonSerializer(ProtocolVersion version) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class<?> cls = Class.forName(serializerClassName(protocolNameIndex, gsonClassKeyA ^ gsonClassKeyB));
        String name = serializerMethodName(versionNameIndex, versionNameKeyA ^ versionNameKeyB);
        Class<?>[] parameterTypes = new Class<?>[protocolParamCount];
        parameterTypes[protocolParamIndex] = ProtocolVersion.class;
        Method method = cls.getMethod(name, parameterTypes);
        Object[] args = new Object[protocolArgCount];
        args[protocolArgIndex] = version;
        // Both counts are 1 and both indexes 0, so the call passes the version as the only
        // argument with a null receiver.
        return (GsonComponentSerializer) method.invoke(null, args);
    }

    /**
     * The unchecked cast to the type variable lets a checked Throwable escape without a throws
     * clause; callers write "throw rethrow(x)" so the compiler still sees a throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Bootstrap for the string call sites; binds them to the decrypting method a(int, long)
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found (int, long) to String handle to the requested type, and the
            // MutableCallSite wraps it so site() can check the target type.
            return new MutableCallSite(lookup.findStatic(ComponentEncoder.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(LiteralStore.unpack("",
                    (byte) 126, 68), ComponentEncoder.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LockedStrings.reveal("",
                    (byte) 126, 70) + name + EncodedStrings.unmask("", (byte) 126, 69)
                    + type.toString(), e);
        }
    }

    /**
     * Each resolver like this one owns one cell (this one uses 0). On first use it links a call
     * site through the bootstrap method, then calls that site's target with the given index and
     * key to get the table string.
     */
    private static String serializeErrorMessage(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // A LinkageError during linking is stored in the cell instead of the site, so
                // every later call rethrows that same error rather than trying to link again.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String type, which site() has already
            // checked against siteType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // pass rethrows whatever the target threw, checked or not, without wrapping it.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle to the bootstrap method, so all eight resolvers share one
     * reflective lookup.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(ComponentEncoder.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError so they can be
                // stored and rethrown like linking errors.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        // get() throws the stored error if the lookup failed, so callers never receive a null
        // handle.
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the bootstrap method's (Lookup, String, MethodType) to Object signature; findStatic
     * fails if the shape differs.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The (int, long) to String type that every string call site must have.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern as serializeErrorMessage, using cell 2; gives the name of the no-argument
     * type-id method.
     */
    private static String typeIdMethodName(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern using cell 3; gives the name of the (BinaryTag, DataOutput) write method.
     */
    private static String writeMethodName(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern using cell 4; gives the message for failures while writing the NBT tag.
     */
    private static String writeErrorMessage(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern using cell 5; gives the class name used by fromJsonElement.
     */
    private static String nbtClassName(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern using cell 6; gives the converter method name used by fromJsonElement.
     */
    private static String nbtMethodName(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern using cell 7; gives the class name used by gsonSerializer.
     */
    private static String serializerClassName(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern using cell 8; gives the method name used by gsonSerializer.
     */
    private static String serializerMethodName(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Holds the result of one linking attempt, either a value or the LinkageError it produced, so
     * an outcome is computed once and then replayed.
     */
    private static final class CallSiteLinkage {
        /**
         * Nine cells: 1 holds the bootstrap handle, and 0 and 2 to 8 hold the eight string call
         * sites.
         */
        private static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(9);
        private final Object value;
        private final LinkageError error;

        private CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        private static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first stored result; if two threads link at once, both
            // return whatever cell now holds, so all callers share one site or one error.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored error on every call, which makes a failed link permanent for that
         * cell.
         */
        private Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals arguments[2], the requested type.
         */
        private static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        private static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is; otherwise the later checks
         * override the IncompatibleClassChangeError default with the closest matching error type.
         */
        private static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }

            LinkageError out = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                out = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                out = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                out = new NoSuchFieldError(exception.getMessage());
            }

            // Attaches the underlying cause when there is one, so the original reflective
            // exception is not lost.
            out.initCause(exception.getCause() != null ? exception.getCause() : exception);
            return out;
        }

        /**
         * Same unchecked-cast rethrow as the outer rethrow, used by the resolvers' catch blocks.
         */
        private static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    static {
        // The arrays must exist before initStrings runs, because it writes into encodedStrings;
        // the other constants are only read after class initialization ends.
        decodedCacheSize = Integer.reverse(0b00010000000000000000000000000000);
        encodedCacheSize = Integer.reverse(0b00010000000000000000000000000000);
        decodedCache = new String[decodedCacheSize];
        encodedStrings = new String[encodedCacheSize];
        initStrings();
        errorIndex = Integer.reverse(0b00000000000000000000000000000000);
        errorKeyA = Long.reverse(-7510777233836808317L);
        errorKeyB = Long.reverse(1729382256910270464L);
        // Shifts with negative or oversized counts use the count mod 32, so this is a rotate right
        // by 13 of bit 13, giving 1; the same arithmetic gives nameIndex 2 and paramCount 2.
        methodIndex = 0b00000000000000000010000000000000 << -205 | 0b00000000000000000010000000000000 >>> 205;
        methodKeyA = Long.reverse(-7510777233836808317L);
        methodKeyB = Long.reverse(1729382256910270464L);
        noParamCount = Integer.reverse(0b00000000000000000000000000000000);
        noArgCount  = Integer.reverse(0b00000000000000000000000000000000);
        shortValue = 0b00000000000000000000000000000000 << 211 | 0b00000000000000000000000000000000 >>> -211;
        nameIndex = 0b00000000000000000010000000000000 >>> 108 | 0b00000000000000000010000000000000 << -108;
        nameKeyA = Long.reverse(-7510777233836808317L);
        nameKeyB = Long.reverse(1729382256910270464L);
        paramCount = 0b00100000000000000000000000000000 >>> 188 | 0b00100000000000000000000000000000 << -188;
        tagParamIndex = 0b00000000000000000000000000000000 << 3 | 0b00000000000000000000000000000000 >>> -3;
        dataOutputIndex = 0b00000000000000000000000000000010 >>> 97 | 0b00000000000000000000000000000010 << -97;
        argCount = Integer.reverse(0b01000000000000000000000000000000);
        tagArgIndex = 0b00000000000000000000000000000000 << 29 | 0b00000000000000000000000000000000 >>> -29;
        streamArgIndex = Integer.reverse(0b10000000000000000000000000000000);
        // Reversing bits 31 and 30 gives bits 0 and 1, so failIndex is 3.
        failIndex = Integer.reverse(0b11000000000000000000000000000000);
        failKeyA = Long.reverse(-7510777233836808317L);
        failKeyB = Long.reverse(1729382256910270464L);
        protocolNameIndex = Integer.reverse(0b00100000000000000000000000000000);
        gsonClassKeyA = Long.reverse(-7510777233836808317L);
        gsonClassKeyB = Long.reverse(1729382256910270464L);
        // The set bits 22 and 20 rotated right by 20 become bits 2 and 0, so versionNameIndex is
        // 5.
        versionNameIndex = 0b00000000010100000000000000000000 >>> 244 | 0b00000000010100000000000000000000 << -244;
        versionNameKeyA = Long.reverse(-7510777233836808317L);
        versionNameKeyB = Long.reverse(1729382256910270464L);
        protocolParamCount = 0b00100000000000000000000000000000 >>> 189 | 0b00100000000000000000000000000000 << -189;
        protocolParamIndex = Integer.reverse(0b00000000000000000000000000000000);
        protocolArgCount = 0b00000000000000100000000000000000 >>> 241 | 0b00000000000000100000000000000000 << -241;
        protocolArgIndex = 0b00000000000000000000000000000000 << 20 | 0b00000000000000000000000000000000 >>> -20;
        // Bits 16 and 15 rotated right by 14 become bits 2 and 1, so nbtClassIndex is 6;
        // nbtMethodIndex below reverses bits 31 to 29 into 7.
        nbtClassIndex = 0b00000000000000011000000000000000 >>> 78 | 0b00000000000000011000000000000000 << -78;
        nbtClassKeyA = Long.reverse(-7510777233836808317L);
        nbtClassKeyB = Long.reverse(1729382256910270464L);
        nbtMethodIndex = Integer.reverse(0b11100000000000000000000000000000);
        nbtMethodKeyA = Long.reverse(-7510777233836808317L);
        nbtMethodKeyB = Long.reverse(1729382256910270464L);
        jsonParamCount = 0b00000000010000000000000000000000 >>> 182 | 0b00000000010000000000000000000000 << -182;
        jsonParamIndex = Integer.reverse(0b00000000000000000000000000000000);
        jsonArgCount = Integer.reverse(0b10000000000000000000000000000000);
        jsonArgIndex = 0b00000000000000000000000000000000 << 35 | 0b00000000000000000000000000000000 >>> -35;
    }
}
