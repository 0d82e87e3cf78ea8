/*
 * Models one captcha node of an anti-bot check in the configuration packet state, and builds
 * static lists of nodes from NBT compounds when the class loads. A node is written either as its
 * name plus a count-prefixed run of options, or as its whole source compound, depending on a
 * context flag. The NBT keys and the toString fragments are kept as encrypted table entries that
 * a() decrypts and caches by index. Each decryptString method reaches a() through a call site that
 * it links once and caches in a shared atomic array. The static block must fill the tables before
 * the node lists are built, since building them reads those keys.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import com.prisarel.antibot.captcha.nbt.CaptchaTextNode;
import com.prisarel.antibot.captcha.nbt.CompoundTag;
import com.prisarel.antibot.captcha.nbt.NbtTag;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Lombok generates a constructor taking source, name and options in field order; every field is
 * final and set only there.
 */
@RequiredArgsConstructor
public class CaptchaNode implements PacketListener {
    // index and key parts of the encrypted lookup strings
    private static int entriesKeyIndex = 0 >>> 150 | 0 << ~150 + 1;
    private static long entriesKey = Long.reverse(-1509614499257105494L);
    private static long entriesKeyMask = Long.reverse(-8935141660703064064L);
    /**
     * Shift counts on an int are taken mod 32, so 16777216 >>> 184 is 2^24 >>> 24 = 1, while 2^24
     * << 8 overflows to 0, giving index 1.
     */
    private static int entryPathKeyIndex = 16777216 >>> 184 | 16777216 << ~184 + 1;
    private static long entryPathKey = Long.reverse(8001987913749382058L);
    private static int entryTagKeyIndex = Integer.reverse(1073741824);
    private static long entryTagKey = Long.reverse(8001987913749382058L);
    /**
     * Same pattern: 1572864 is 3 * 2^19, so >>> 19 gives 3 and << 13 overflows to 0, giving index
     * 3; the seven index fields work out to 0 through 6.
     */
    private static int toStringPrefixIndex = 1572864 >>> 19 | 1572864 << -19;
    private static long toStringPrefixKey = Long.reverse(-1509614499257105494L);
    private static long toStringPrefixMask = Long.reverse(-8935141660703064064L);
    private static int toStringNameIndex = Integer.reverse(536870912);
    private static long toStringNameKey = Long.reverse(-1509614499257105494L);
    private static long toStringNameMask = Long.reverse(-8935141660703064064L);
    private static int toStringOptionsIndex = Integer.reverse(-1610612736);
    private static long toStringOptionsKey = Long.reverse(-1509614499257105494L);
    private static long toStringOptionsMask = Long.reverse(-8935141660703064064L);
    private static int toStringSuffixIndex = 12582912 >>> 213 | 12582912 << -213;
    private static long toStringSuffixKey = Long.reverse(-1509614499257105494L);
    private static long toStringSuffixMask = Long.reverse(-8935141660703064064L);
    private static long seed;

    /**
     * Holds the plain strings a() produces, one slot per table index, filled on first use and
     * reused afterwards.
     */
    private static String[] decodedCache;
    /**
     * Holds the Base64 text of each encrypted string; a() decodes and decrypts the entry whose
     * index it is given.
     */
    private static String[] encryptedTable;

    static {
        // Addition binds tighter than the shift, so this is 0x1c00000 >> 22 = 7 slots.
        encryptedTable = new String[0x1c00000 >> 0xa + 0xc];
        // 0x70 >> 4 = 7 slots, matching the encrypted table one to one.
        decodedCache = new String[0x70 >> 0x4];
        // Static fields initialize in source order, so this runs before the node lists below call
        // buildNodes and look up encrypted keys.
        initDecryptTables();
    }

    /**
     * The only instance here with a source compound; its name and options are null.
     */
    public static final CaptchaNode EMPTY = new CaptchaNode(AntiBotState.ROOT.build(PacketContext.FLAG_M), null, null);
    /**
     * Each list is built during class initialization, once, from a different compound; a failure
     * here makes the whole class fail to load.
     */
    public static final List<CaptchaNode> captchaNodes = buildNodes(AntiBotState.ROOT.build(PacketContext.FLAG_M));
    public static final List<CaptchaNode> groupedNodes = buildNodes(AntiBotState.groupedTag);
    public static final List<CaptchaNode> lowerNodes = buildNodes(AntiBotState.lowerTag);
    public static final List<CaptchaNode> pageNodes = buildNodes(AntiBotState.fontOne);
    public static final List<CaptchaNode> rootNodes = buildNodes(AntiBotState.rootTag);

    /**
     * Null for every node made by buildNodes; only EMPTY carries one.
     */
    @Getter
    private final CompoundTag source;
    @Getter
    private final String name;
    @Getter
    private final CaptchaOption[] options;

    /**
     * Every instance reports the same state, whatever its fields hold.
     */
    @Override
    public PacketState getCounter() {
        return PacketState.CONFIGURATION;
    }

    /**
     * With FLAG_K set, the node is written field by field: name, option count as a VarInt, then
     * each option in array order. Without it, only the source compound is written.
     */
    @Override
    public void writeTo(ByteBuf buffer, PacketContext context) {
        if (context.hasFlag(PacketContext.FLAG_K)) {
            PacketBufCodec.writeString(buffer, name);
            PacketBufCodec.writeVarInt(buffer, options.length);
            for (CaptchaOption option : options) {
                option.write(buffer);
            }
        } else {
            // This branch needs a source; buildNodes nodes have none, while EMPTY has a source but
            // no name or options for the other branch.
            PacketBufCodec.writeNbtCompound(buffer, source, null);
        }
    }

    /**
     * Makes one node per CaptchaTextNode yielded by iterating the compound, using its group name
     * to find that group's child. An empty compound gives an empty list. Option order follows the
     * list entries.
     */
    public static List<CaptchaNode> buildNodes(CompoundTag nbt) {
        List<CaptchaNode> nodes = new ArrayList<>();
        for (CaptchaTextNode value : nbt) {
            String name = value.groupName;
            List<CaptchaOption> entryNodes = new ArrayList<>();
            // Walks group child, then the child named by decrypted entry 0, then its list; each
            // list element must be a compound.
            for (NbtTag entryNode : nbt.fromName(name).fromName(decryptString0(entriesKeyIndex, entriesKey ^ entriesKeyMask)).getEmptyList().entries) {
                CompoundTag compoundTag = entryNode.getCompoundTag();
                // Each option pairs the path under the key from entry 1 with the compound under
                // the key from entry 2.
                entryNodes.add(new CaptchaOption(
                    compoundTag.fromName(decryptString1(entryPathKeyIndex, entryPathKey)).getPath(),
                    compoundTag.fromName(decryptString2(entryTagKeyIndex, entryTagKey)).getCompoundTag()
                ));
            }
            // Source is left null here, so these nodes can only be written in the FLAG_K form.
            nodes.add(new CaptchaNode(
                null,
                name,
                entryNodes.toArray(new CaptchaOption[0])
            ));
        }
        return nodes;
    }

    /**
     * Wraps source, name and the options, printed element by element through deepToString, between
     * four decrypted fragments, table entries 3 to 6 in order.
     */
    @Override
    public String toString() {
        return decryptString3(toStringPrefixIndex, toStringPrefixKey ^ toStringPrefixMask) + getSource()
                + decryptString4(toStringNameIndex, toStringNameKey ^ toStringNameMask) + getName()
                + decryptString5(toStringOptionsIndex, toStringOptionsKey ^ toStringOptionsMask)
                + Arrays.deepToString(getOptions())
                + decryptString6(toStringSuffixIndex, toStringSuffixKey ^ toStringSuffixMask);
    }

    /**
     * Sets seed and fills the encrypted table from the helper decoders. Any failure is rethrown
     * unchecked, so it surfaces from the static block and class loading fails.
     */
    private static void initDecryptTables() {
        try {
            seed = 6179501768521756887L;
            long key = (seed ^ 0x49a5cf5098f05288L);
            Cipher cipher = Cipher.getInstance(new String(new byte[]{ }, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{ }, StandardCharsets.UTF_8));
            byte[] bytes = new byte[8];
            bytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                bytes[i] = (byte) ((key << i * 8) >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            int size = 1;
            for (int j = 0; j < size; j++) {
                switch (j) {
                    case 0:
                        // Slots 0 to 6 get the encrypted text that a() later looks up by the same
                        // index.
                        encryptedTable[0] = StringCipherA.unscramble("", (byte) 31, 70);
                        encryptedTable[1] = StringDecryptorL.unscramble("", (byte) 31, 70);
                        encryptedTable[2] = ErrorTextDecoder.unscramble("", (byte) 31, 70);
                        encryptedTable[3] = StringCipherA.decrypt("", (byte) 31, 69);
                        encryptedTable[4] = StringDecoderE.decode("", (byte) 31, 67);
                        encryptedTable[5] = StringDecoderE.decrypt("", (byte) 31, 69);
                        encryptedTable[6] = StringDecoderD.unmask("", (byte) 31, 66);
                        break;
                    case 1:
                        encryptedTable[0] = StringDecoder2.unscramble("", (byte) 31, 70);
                        encryptedTable[1] = StringDecoderG.decode("", (byte) 31, 67);
                        encryptedTable[2] = StringDecoder2.decode("", (byte) 31, 67);
                        encryptedTable[3] = ErrorTextDecoder.decrypt("", (byte) 31, 69);
                        encryptedTable[4] = StringDecoderB3.decode("", (byte) 31, 67);
                        encryptedTable[5] = StringDecoderA.unmask("", (byte) 31, 66);
                        encryptedTable[6] = StringDecoderJ.decode("", (byte) 31, 67);
                        break;
                    case 2:
                        encryptedTable[0] = StringDecryptorL.decrypt("", (byte) 31, 69);
                        break;
                    case 4:
                        encryptedTable[0] = StringDecoderD.unmask("", (byte) 31, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable e) {
            // Lets checked exceptions leave the static block without a throws clause.
            throw sneaky(e);
        }
    }

    // looked up by its name through the bootstrap method
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Callers pass a key already XORed with its mask; both constants are removed here, so the
        // key must come with its matching index.
        key ^= 0x21L;
        key ^= 0x49a5cf5098f05288L;
        // Only the first call for an index decrypts; later calls return the cached string. The
        // index must lie in 0 to 6 or the array access throws.
        if (decodedCache[index] == null) {
            int z = 8;
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{ }, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{ }, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderB3.unscramble("", (byte) 89, 70));
            }
            byte[] bytes = new byte[z];
            // Spreads the long into 8 big-endian bytes: byte i is bits 63-8i down to 56-8i, so
            // 0x0102030405060708 gives bytes 1 through 8.
            bytes[0] = (byte) (key >>> 56);
            int i = 1;
            for (; i < z; ++i) {
                bytes[i] = (byte) ((key << i * 8) >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[z]));
            // The table entry is Base64-decoded, decrypted, and read as UTF-8 before caching.
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedTable[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    /**
     * Acts as a bootstrap: builds a method name from a byte array, finds that static method on
     * this class with the type parsed from a descriptor, and wraps it in a call site.
     */
    private static Object bootstrapDecrypt(MethodHandles.Lookup lookup, String methodIndex, MethodType methodType) {
        String encryptedName;
        try {
            byte[] bytes = new byte[1];
            bytes[0] = 97;
            encryptedName = new String(bytes, StandardCharsets.UTF_8);
            Class<?> namesAndTypesHolder = CaptchaNode.class;
            // asType adapts the found handle to the requested type, which dynamicCallSite then
            // checks for exact equality.
            return new MutableCallSite(
                lookup.findStatic(namesAndTypesHolder, encryptedName, MethodType.fromMethodDescriptorString(StringDecoder06.unmask("", (byte) 126, 66), namesAndTypesHolder.getClassLoader())
                ).asType(methodType));
        } catch (Exception e) {
            // The message carries the requested name and type, and the original exception is kept
            // as cause.
            throw new RuntimeException(StringDecoderJ.decode("", (byte) 126, 67) + methodIndex + StringDecoder06.unscramble("", (byte) 126, 70) + methodType.toString(), e);
        }
    }

    /**
     * Links its call site on first use through the bootstrap handle and caches it in slot 0. If
     * linking throws a LinkageError, that failure is cached instead and rethrown on every later
     * call.
     */
    private static String decryptString0(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.RESOLVED_MACHINE_HANDLES.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.resolve(0, CallSiteLinkage.dynamicCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.resolve(0, null, e);
            }
        }
        try {
            // invokeExact needs the call to match (int, long)String exactly, which is why the
            // result is cast to String and the arguments are not boxed.
            return (String) ((CallSite) linked.handle()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Same as decryptString0 but cached in slot 2, since slot 1 holds the bootstrap handle.
     */
    private static String decryptString1(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.RESOLVED_MACHINE_HANDLES.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.resolve(2, CallSiteLinkage.dynamicCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.resolve(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.handle()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Uses slot 3.
     */
    private static String decryptString2(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.RESOLVED_MACHINE_HANDLES.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.resolve(3, CallSiteLinkage.dynamicCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.resolve(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.handle()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Uses slot 4.
     */
    private static String decryptString3(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.RESOLVED_MACHINE_HANDLES.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.resolve(4, CallSiteLinkage.dynamicCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.resolve(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.handle()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Uses slot 5.
     */
    private static String decryptString4(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.RESOLVED_MACHINE_HANDLES.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.resolve(5, CallSiteLinkage.dynamicCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.resolve(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.handle()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Uses slot 6.
     */
    private static String decryptString5(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.RESOLVED_MACHINE_HANDLES.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.resolve(6, CallSiteLinkage.dynamicCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.resolve(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.handle()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Uses slot 7, the last of the eight slots.
     */
    private static String decryptString6(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.RESOLVED_MACHINE_HANDLES.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.resolve(7, CallSiteLinkage.dynamicCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.resolve(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.handle()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * The type every decrypt call site must have: an int index and a long key in, a String out.
     */
    private static MethodType decryptType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * The bootstrap signature: lookup, name and requested type in, call site out as Object.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    /**
     * Finds a static method of this class with bootstrapType and caches it in slot 1. A reflective
     * failure is turned into a matching LinkageError, and that error is cached so each later
     * caller gets it again.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.RESOLVED_MACHINE_HANDLES.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.resolve(
                        1,
                        MethodHandles.lookup().findStatic(CaptchaNode.class, "", bootstrapType()),
                        null
                );
            } catch (ReflectiveOperationException e) {
                linked = CallSiteLinkage.resolve(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linked = CallSiteLinkage.resolve(1, null, e);
            }
        }
        return (MethodHandle) linked.handle();
    }

    /**
     * Casting to a type variable is unchecked after erasure, so any Throwable, checked or not, is
     * thrown as is. It never returns; the RuntimeException return type only lets callers write
     * throw.
     */
    private static <T extends Throwable> RuntimeException sneaky(Throwable throwable) throws T {
        throw (T)throwable;
    }

    /**
     * Records the result of one linking attempt, either a handle or the error it failed with, so
     * the attempt happens at most once per slot.
     */
    private static final class CallSiteLinkage {

        /**
         * Slot 1 holds the bootstrap handle; slots 0 and 2 to 7 hold the call sites of
         * decryptString0 to decryptString6.
         */
        private static final AtomicReferenceArray<CallSiteLinkage> RESOLVED_MACHINE_HANDLES = new AtomicReferenceArray(8);

        final Object handle;

        final LinkageError failure;

        CallSiteLinkage(Object handle, LinkageError failure) {
            this.handle = handle;
            this.failure = failure;
        }

        /**
         * compareAndSet keeps whichever result was stored first. A thread that loses a race
         * discards its own and returns the stored one, so all callers share one linkage per slot.
         */
        static CallSiteLinkage resolve(int index, Object handle, LinkageError failure) {
            RESOLVED_MACHINE_HANDLES.compareAndSet(index, null, new CallSiteLinkage(handle, failure));
            return (CallSiteLinkage) RESOLVED_MACHINE_HANDLES.get(index);
        }

        /**
         * A stored failure takes precedence and is rethrown as the same error object each time.
         */
        Object handle() {
            if (failure != null) {
                throw this.failure;
            } else {
                return this.handle;
            }
        }

        /**
         * Calls the bootstrap with lookup, name and type, and requires a CallSite whose target
         * type equals the requested type at argument 2. Errors pass through unchanged; anything
         * else is wrapped in a BootstrapMethodError.
         */
        static Object dynamicCallSite(MethodHandle dynamicHandle, Object... dynamicArgs) {
            try {
                Object made = dynamicHandle.invokeWithArguments(dynamicArgs);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(dynamicArgs[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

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
         * Maps a reflective exception to the LinkageError the JVM would raise for it. An existing
         * LinkageError cause is returned directly. Otherwise it falls back to
         * IncompatibleClassChangeError, replaced by the access, method or field variant when the
         * type matches.
         */
        static LinkageError failure(ReflectiveOperationException machineFailure) {
            if (machineFailure.getCause() instanceof LinkageError) {
                return (LinkageError) machineFailure.getCause();
            } else {
                LinkageError failure = new IncompatibleClassChangeError(machineFailure.getMessage());
                if (machineFailure instanceof IllegalAccessException) {
                    failure = new IllegalAccessError(machineFailure.getMessage());
                }

                if (machineFailure instanceof NoSuchMethodException) {
                    failure = new NoSuchMethodError(machineFailure.getMessage());
                }

                if (machineFailure instanceof NoSuchFieldException) {
                    failure = new NoSuchFieldError(machineFailure.getMessage());
                }

                // The new error's cause is the original's cause when present, else the original
                // exception itself.
                failure.initCause(machineFailure.getCause() == null ? machineFailure : machineFailure.getCause());
                return failure;
            }
        }

        /**
         * Same unchecked rethrow as sneaky, so a Throwable from invokeExact leaves the decrypt
         * methods unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }
    }
}
