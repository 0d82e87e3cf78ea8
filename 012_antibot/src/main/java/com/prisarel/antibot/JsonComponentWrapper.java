/*
 * Converts between Gson JSON trees and the NBT tag classes in both directions, recursing through
 * objects, arrays and lists. toJson maps each tag id to a JSON primitive, array or object, and
 * toNbt picks a tag class from the JSON element's kind and boxed number type. Error messages come
 * from four Base64 ciphertexts loaded into encryptedStrings by the static initializer, so
 * initEncryptedStrings must finish before any message is built. A message helper links a call site
 * once, caches it in a Linkage cell, and invokes it with an index and seed; the decrypted text is
 * cached per index in cachedStrings.
 */
package com.prisarel.antibot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.prisarel.antibot.captcha.nbt.ByteTag;
import com.prisarel.antibot.captcha.nbt.CaptchaMode;
import com.prisarel.antibot.captcha.nbt.CaptchaTextAnswer;
import com.prisarel.antibot.captcha.nbt.CaptchaTextNode;
import com.prisarel.antibot.captcha.nbt.CompoundTag;
import com.prisarel.antibot.captcha.nbt.EncryptedPayload;
import com.prisarel.antibot.captcha.nbt.FloatTag;
import com.prisarel.antibot.captcha.nbt.IntArrayData;
import com.prisarel.antibot.captcha.nbt.ListTag;
import com.prisarel.antibot.captcha.nbt.LongTag;
import com.prisarel.antibot.captcha.nbt.NbtTag;
import com.prisarel.antibot.captcha.nbt.NullTag;
import com.prisarel.antibot.captcha.nbt.NumericCaptcha;
import com.prisarel.antibot.captcha.nbt.PackedLongArray;
import com.prisarel.antibot.captcha.nbt.ShortTag;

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
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * Lombok makes the only constructor private, so the class cannot be instantiated and is used
 * solely through its static methods.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class JsonComponentWrapper {

     /**
      * Reversing Integer.MIN_VALUE moves its single set bit to bit 0, so TRUE is 1; FALSE is 0.
      * These are the values toNbt stores for JSON booleans.
      */
     private static int TRUE = Integer.reverse(Integer.MIN_VALUE);
     private static int FALSE = Integer.reverse(0);
     private static int ZERO = Integer.reverse(0);
     /**
      * Reversing -1 leaves every bit set, so MINUS_ONE stays -1, and ZERO & MINUS_ONE in toNbt
      * evaluates to 0, the message index for a non-numeric primitive.
      */
     private static int MINUS_ONE = Integer.reverse(-1);
     /**
      * The long seeds are passed unchanged as the second argument to the message helpers; zeroA
      * and seed7 are combined by XOR before use.
      */
     private static long zeroL = Long.reverse(7274019700854365528L);
     /**
      * Shifting 0 either way stays 0, so an empty JSON array gets element type 0. ZERO2 to ZERO5,
      * ZERO8, ZERO9 and LIMIT_BYTE_ARRAY_SIZE also evaluate to 0 and serve as loop starts or the
      * first-element index.
      */
     private static int LIMIT_UNDECAYING_BYTES = 0 >>> 42 | 0 << 0-42;
     private static int ZERO2 = Integer.reverse(0);
     private static int ZERO3 = 0 >>> 198 | 0 << -198;
     private static int ZERO4 = Integer.reverse(0);
     private static int ZERO5 = 0 >>> 18 | 0 << 0-18;
     /**
      * A shift count is taken mod 32, so this rotates 32 right by 5 and gives 1, the index of the
      * mixed-type list message.
      */
     private static int LIMIT_NODES = 32 >>> 133 | 32 << 0-133;
     private static long seed5 = Long.reverse(7274019700854365528L);
     /**
      * Reversing 2^30 lands on bit 1, so ZERO6 is 2, the index of the unsupported element message.
      */
     private static int ZERO6 = Integer.reverse(1073741824);
     private static long zeroA = Long.reverse(6409328572399230296L);
     private static long seed7 = Long.reverse(4323455642275676160L);
     private static int LIMIT_BYTE_ARRAY_SIZE = Integer.reverse(0);
     private static int ZERO8 = (0 >>> 41 | 0 << 0-41) & ~ 0;
     private static int ZERO9 = Integer.reverse(0);
     /**
      * 100663296 has bits 25 and 26 set; rotating right by 217 mod 32 = 25 gives 3, the index of
      * the unknown tag message.
      */
     private static int ZERO10 = 100663296 >>> 217 | 100663296 << -217;
     private static long zeroB = Long.reverse(7274019700854365528L);
     /**
      * Reversing 2^29 lands on bit 2, so LIMIT_LISTS is 4, the size of cachedStrings.
      */
     private static int LIMIT_LISTS = Integer.reverse(536870912);
     /**
      * 128 rotated right by 101 mod 32 = 5 gives 4, so encryptedStrings has the same four slots,
      * one per message index 0 to 3.
      */
     private static int LIMIT_STRING_SIZE = 128 >>> 101 | 128 << 0-101;

     /**
      * Assigned in initEncryptedStrings; a does not read it but takes its key from its own seed
      * argument.
      */
     private static long keySeed;
     /**
      * Decrypted text per message index, filled lazily by a; a null slot means that index has not
      * been decrypted yet.
      */
     private static String[] cachedStrings = new String[LIMIT_LISTS];
     /**
      * Base64 ciphertexts per message index, filled once during class initialization.
      */
     private static String[] encryptedStrings = new String[LIMIT_STRING_SIZE];

    static {
        // Runs before any message lookup, because a reads encryptedStrings; any throwable here
        // escapes and class initialization fails.
        initEncryptedStrings();
    }

    /**
     * Converts a tag to JSON by switching on its id, recursing for list and compound tags; ids
     * outside 1 to 12 throw.
     */
    public static JsonElement toJson(NbtTag nbtTag) {
        switch (nbtTag.getId()) {
            case 1:
                // Narrowing to byte makes the primitive hold a Byte, so a boolean stored by toNbt
                // as 1 comes back as the number 1, not true.
                return new JsonPrimitive((byte) ((ByteTag) nbtTag).getValue());
            case 2:
                return new JsonPrimitive(((ShortTag) nbtTag).getValue());
            case 3:
                return new JsonPrimitive(((CaptchaMode) nbtTag).getCode());
            case 4:
                return new JsonPrimitive(((LongTag) nbtTag).getValue());
            case 5:
                return new JsonPrimitive(((FloatTag) nbtTag).getValue());
            case 6:
                return new JsonPrimitive(((NumericCaptcha) nbtTag).getValue());

            case 7: {
                // Each byte of the payload becomes one numeric JSON element, in order from index
                // 0.
                byte[] bytes = ((EncryptedPayload) nbtTag).initStrings();
                JsonArray array = new JsonArray(bytes.length);
                for (int i = LIMIT_BYTE_ARRAY_SIZE; i < bytes.length; i++) {
                    byte b = bytes[i];
                    array.add(new JsonPrimitive(b));
                }
                return array;
            }
            case 8:
                return new JsonPrimitive(((CaptchaTextAnswer) nbtTag).getText());
            case 9: {
                // Elements are converted recursively in order; the list's declared element type is
                // not written, so an empty list becomes [].
                List<NbtTag> tags = ((ListTag) nbtTag).items;
                JsonArray array = new JsonArray(tags.size());
                for (NbtTag tag : tags) {
                    array.add(toJson(tag));
                }
                return array;
            }
            case 10: {
                JsonObject object = new JsonObject();
                // Each entry's text becomes the key and its node is converted recursively;
                // JsonObject.add replaces an earlier value under the same key.
                for (CaptchaTextNode next : (CompoundTag) nbtTag) {
                    object.add(next.getText(), toJson(next.getNode()));
                }
                return object;
            }

            case 11: {
                int[] ints = ((IntArrayData) nbtTag).getValues();
                JsonArray array = new JsonArray(ints.length);
                for (int index = ZERO8; index < ints.length; index++) {
                    int i = ints[index];
                    array.add(new JsonPrimitive(i));
                }
                return array;
            }
            case 12: {
                long[] ints = ((PackedLongArray) nbtTag).getValues();
                JsonArray array = new JsonArray(ints.length);
                for (int index = ZERO9; index < ints.length; index++) {
                    long l = ints[index];
                    array.add(new JsonPrimitive(l));
                }
                return array;
            }
            default:
                // Any other id, including 0, throws with message index 3 followed by the tag's
                // string form.
                throw new IllegalArgumentException(tagMessage(ZERO10, zeroB) + nbtTag);
        }
    }

    /**
     * Converts JSON to a tag. Primitives map by kind and boxed number type, objects become
     * compound tags, arrays become typed arrays or lists, and JSON null becomes the shared null
     * tag.
     */
    public static NbtTag toNbt(JsonElement jsonElement) {
        if (jsonElement instanceof JsonPrimitive) {
            JsonPrimitive primitive = (JsonPrimitive) jsonElement;
            if (!primitive.isNumber()) {
                if (primitive.isString()) {
                    return new CaptchaTextAnswer(primitive.getAsString());
                }
                if (primitive.isBoolean()) {
                    // Booleans become a byte tag holding 1 or 0, so toJson returns them as
                    // numbers.
                    return new ByteTag(primitive.getAsBoolean() ? TRUE : FALSE);
                }
                throw new IllegalArgumentException(primitiveMessage(ZERO & MINUS_ONE, zeroL) + primitive);
            }
            // The checks match the exact boxed type; for example new JsonPrimitive(5) holds an
            // Integer and becomes CaptchaMode(5), id 3. Any other Number subclass matches none and
            // falls out of this chain to the exception at the end.
            Number o = jsonElement.getAsNumber();
            if (o instanceof Byte) {
                return new ByteTag(((Byte) o).byteValue());
            }
            if (o instanceof Short) {
                return new ShortTag((Short) o);
            }
            if (o instanceof Integer) {
                return new CaptchaMode(((Integer) o).intValue());
            }
            if (o instanceof Long) {
                return new LongTag((Long) o);
            }
            if (o instanceof Float) {
                return new FloatTag((Float) o);
            }
            if (o instanceof Double) {
                return new NumericCaptcha((Double) o);
            }
        } else if (jsonElement instanceof JsonObject) {
            CompoundTag compoundTag = new CompoundTag();
            // Entries are converted recursively in the object's iteration order and put under the
            // same key.
            for (Map.Entry<String, JsonElement> entry : ((JsonObject) jsonElement).entrySet()) {
                compoundTag.put(entry.getKey(), toNbt(entry.getValue()));
            }
            return compoundTag;
        } else if (jsonElement instanceof JsonArray) {
            // Copying into a list gives index access for the first-element probe and the typed
            // loops below.
            List<JsonElement> tags = new ArrayList<>();
            for (JsonElement element : (JsonArray) jsonElement) {
                tags.add(element);
            }

            if (tags.isEmpty()) {
                // An empty array carries no element to infer from, so it becomes a list with
                // element type 0.
                return new ListTag(LIMIT_UNDECAYING_BYTES, Collections.emptyList());
            }

            // The first element decides the shape of the whole array; for example [1, 2] built
            // from Integers gives id 3 and therefore an IntArrayData.
            int type = toNbt(tags.get(ZERO2)).getId();
            switch (type) {
                case 1: {
                    // Every element must be a primitive whose number is a boxed Byte; otherwise
                    // the cast throws ClassCastException.
                    byte[] undecayingBytes = new byte[tags.size()];
                    for (int i = ZERO3; i < undecayingBytes.length; i++) {
                        JsonElement element = tags.get(i);
                        Object number = ((JsonPrimitive) element).getAsNumber();
                        undecayingBytes[i] = (Byte) number;
                    }
                    return new EncryptedPayload(undecayingBytes);
                }
                case 3: {
                    // As with bytes, every element must box as Integer, so a Long or Double after
                    // an Integer first element throws ClassCastException.
                    int[] undecayingInts = new int[tags.size()];
                    for (int i = ZERO4; i < undecayingInts.length; i++) {
                        JsonElement element = tags.get(i);
                        Object number = ((JsonPrimitive) element).getAsNumber();
                        undecayingInts[i] = (Integer) number;
                    }
                    return new IntArrayData(undecayingInts);
                }
                case 4: {
                    // Every element must box as Long for the cast to succeed.
                    long[] undecayingLongs = new long[tags.size()];
                    for (int i = ZERO5; i < undecayingLongs.length; i++) {
                        JsonElement element = tags.get(i);
                        Object number = ((JsonPrimitive) element).getAsNumber();
                        undecayingLongs[i] = (Long) number;
                    }
                    return new PackedLongArray(undecayingLongs);
                }
                default: {
                    // All other element types become a ListTag; the first element is converted a
                    // second time here, and each result must share its id.
                    List<NbtTag> bbTags = new ArrayList<>(tags.size());
                    for (JsonElement element : tags) {
                        NbtTag nbtTag = toNbt(element);
                        if (nbtTag.getId() != type) {
                            // A differing id aborts the whole conversion with message index 1; no
                            // partial list is returned.
                            throw new IllegalArgumentException(mixedListMessage(LIMIT_NODES, seed5));
                        }
                        bbTags.add(nbtTag);
                    }
                    return new ListTag(type, bbTags);
                }
            }
        } else if ((Object) jsonElement instanceof JsonNull) {
            return NullTag.NULL_TAG;
        }
        // Reached for unmatched number types and any other element kind, with message index 2.
        throw new IllegalArgumentException(elementMessage(ZERO6, zeroA ^ seed7) + jsonElement);
    }

    /**
     * Returns the text for a message index, decrypting and caching it on first use.
     */
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is the seed XORed with 0x3c and the same 64-bit mask used in
        // initEncryptedStrings.
        long key = seed ^ 0x3cL ^ 0xeefcdeb25485903cL;
        String encryptedString = cachedStrings[index];
        // A cache hit returns before any cipher work, so each index is decrypted at most once per
        // thread race.
        if (encryptedString != null) return encryptedString;

        Cipher cipher;
        SecretKeyFactory factory;
        try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException(StringVault.decode("", (byte) 36, 68));
        }
        // Splits the key big-endian: byte i is bits 63-8i down to 56-8i, so key 0x0102030405060708
        // yields bytes 01 through 08.
        byte[] bytes = new byte[8];
        bytes[0] = (byte) (key >>> 56);
        for (int i = 1; i < bytes.length; i++) {
            bytes[i] = (byte) (key << i * 8 >>> 56);
        }
        DESKeySpec keySpec = new DESKeySpec(bytes);
        SecretKey secretKey = factory.generateSecret(keySpec);
        // An all-zero IV is used here and in initEncryptedStrings.
        IvParameterSpec paramSpec = new IvParameterSpec(new byte[8]);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, paramSpec);
        byte[] decoded = Base64.getDecoder().decode(encryptedStrings[index]);
        byte[] decrypt = cipher.doFinal(decoded);
        encryptedString = new String(decrypt, StandardCharsets.UTF_8);
        // The cache is not synchronized, so two threads may both decrypt an index; each stores the
        // text decrypted from the same slot.
        cachedStrings[index] = encryptedString;
        return encryptedString;
    }

    /**
     * Builds a mutable call site bound to a static method of this class, named from the byte
     * array, with a descriptor from TextTable, adapted by asType to the requested type.
     */
    private static Object first(MethodHandles.Lookup seed, String name, MethodType types) {
        try {
            return new MutableCallSite(seed.findStatic(JsonComponentWrapper.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(TextTable.resolve("", (byte) 106, 69),
                            JsonComponentWrapper.class.getClassLoader())).asType(types));
        } catch (Exception e) {
            // Lookup or type-adaptation failure is wrapped with the requested name and type in the
            // message, keeping the original as the cause.
            throw new RuntimeException(MessageTable.decode("", (byte) 106, 68) + name
                    + LiteralTable.read("", (byte) 106, 65) + types.toString(), e);
        }
    }

    /**
     * Loads the four ciphertexts into encryptedStrings during class initialization.
     */
    private static void initEncryptedStrings() {
        try {
            keySeed = 1925422324094422810L;
            // The decryption key derives from keySeed XORed with the same mask a applies to its
            // seed.
            long seed = keySeed ^ 0xeefcdeb25485903cL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] bytes = new byte[8];
            bytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < bytes.length; i++) {
                bytes[i] = (byte) (seed << i * 8 >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(bytes);
            SecretKey secretKey = factory.generateSecret(keySpec);
            IvParameterSpec paramSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, paramSpec);
            // With count 1 the loop body runs once, for otherExponent 0, so slots 0 to 3 come from
            // the case 0 branch.
            int count = 1;
            for (int otherExponent = 0; otherExponent < count; otherExponent++) {
                switch (otherExponent) {
                    case 0:
                        encryptedStrings[0] = StringVault.lookup("", (byte) 100, 70);
                        encryptedStrings[1] = CharVault.decode("", (byte) 100, 68);
                        encryptedStrings[2] = TextVault.lookup("", (byte) 100, 70);
                        encryptedStrings[3] = LiteralStore.fetch("", (byte) 100, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = StringStore.load("", (byte) 100, 67);
                        encryptedStrings[1] = TextStore.lookup("", (byte) 100, 70);
                        encryptedStrings[2] = CharStore.decode("", (byte) 100, 68);
                        encryptedStrings[3] = TextTable.lookup("", (byte) 100, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = StringVault.decode("", (byte) 100, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = LiteralVault.fetch("", (byte) 100, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure is rethrown as is, checked or not.
            throw rethrow(thrown);
        }
    }

    /**
     * Generic type inference lets a checked throwable leave without a throws clause; the
     * RuntimeException return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // The message helpers below link lazily to the string decryptor through the bootstrap method.
    private static String primitiveMessage(int index, long seed) {
        // Cell 0 caches this helper's call site; only the first call links, and a linkage error is
        // cached too, so every later call rethrows it.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // When threads race, keep stores only the first result, and every caller uses that
                // stored cell.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long) returning String; site
            // checked it against messageType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            // Throwables from the target pass through without wrapping.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle that all four message helpers share, linked once.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(JsonComponentWrapper.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are converted to the matching LinkageError so they cache and
                // rethrow like linkage errors.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The bootstrap signature: lookup, name and type, returning an Object that site checks is a
     * CallSite.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The exact (int, long) to String type every message call site must have.
     */
    private static MethodType messageType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * The same lazy linking as primitiveMessage, cached in cell 2.
     */
    private static String mixedListMessage(int index, long seed) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * The same lazy linking, cached in cell 3.
     */
    private static String elementMessage(int index, long seed) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * The same lazy linking, cached in cell 4.
     */
    private static String tagMessage(int index, long seed) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * An immutable result of a one-time link: either a value or the LinkageError to rethrow.
     */
    private static final class Linkage {
        /**
         * Cell 0 is primitiveMessage, 1 the bootstrap handle, 2 mixedListMessage, 3 elementMessage
         * and 4 tagMessage.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null means the first stored result wins and later results are
         * discarded; the returned cell is whatever was stored.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached error is thrown again on each call, so a failed link never retries.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals that type argument.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType, matching the exact type the helpers
                // later use with invokeExact.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors propagate unchanged, and other throwables are wrapped in
                // BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and that has at least two
         * parameters, then passes its result through an identity handle of the class in
         * arguments[2], which casts it.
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
         * Returns a LinkageError cause directly; otherwise maps IllegalAccess, NoSuchMethod and
         * NoSuchField exceptions to their error types, defaulting to IncompatibleClassChangeError.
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
            // The cause is the exception's own cause when present, else the exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Like rethrow, this throws any throwable unchecked, and the return type lets callers
         * write throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
