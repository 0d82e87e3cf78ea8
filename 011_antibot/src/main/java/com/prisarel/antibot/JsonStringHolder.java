/*
 * Turns a Gson JSON tree into a tree of tag objects and back, recursing through objects and arrays
 * and choosing each tag class from the JSON value or the tag id. Error messages come from four
 * decodeString methods, and a separate path produces the Base64 entries that a(int, long)
 * decrypts. Each decodeString method links a call site on its first use through bootstrapHandle
 * and caches it in the Linkage cell array, so later calls reuse one site. The static initializer
 * must finish before a(int, long) reads encryptedStrings. Linking and decryption failures are
 * rethrown without being wrapped in checked exceptions.
 */
package com.prisarel.antibot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

// Converts between Gson JSON elements and NBT tags.
public class JsonStringHolder {
    private static final int trueValue = Integer.reverse(0x80000000);
    private static final int falseValue = (0 >>> 217 | 0 << -217);
    private static final int messageKeyA = (0 >>> 85 | 0 << -85) & ~0;
    private static final int allBitsMaskA = (-1 >>> 245 | -1 << ~245 + 1) & ~0;
    private static final long messageKeyB = Long.reverse(8411037968929540158L);
    private static final int emptyListType = Integer.reverse(0);
    private static final int firstIndex = Integer.reverse(0);
    private static final int byteArrayStart = Integer.reverse(0);
    private static final int intArrayStart = (0 >>> 14 | 0 << -14);
    private static final int longArrayStart = (0 >>> 227 | 0 << -227);
    private static final int messageIndexB = Integer.reverse(0x80000000);
    private static final long xorKeyC = Long.reverse(8411037968929540158L);
    private static final int errorKeyA = Integer.reverse(1073741824);
    private static final long xorKeyA = Long.reverse(-5424020086352623554L);
    private static final long xorKeyB = Long.reverse(-4611686018427387904L);
    private static final int byteArrayLoopStart = Integer.reverse(0);
    private static final int intArrayLoopStart = (0 >>> 193 | 0 << -193);
    private static final int longArrayLoopStart = Integer.reverse(0);
    private static final int decodeKeyA = (786432 >>> 50 | 786432 << ~50 + 1);
    private static final int allBitsMaskB = (-1 >>> 85 | -1 << -85) & ~0;
    private static final long messageKeyC = Long.reverse(8411037968929540158L);
    private static final int decryptedCount = Integer.reverse(536870912);
    private static final int encryptedCount = Integer.reverse(536870912);

    /**
     * Plaintext cache, indexed the same way as encryptedStrings; a null slot means that index has
     * not been decrypted yet.
     */
    private static String[] decryptedStrings = new String[decryptedCount];
    /**
     * Base64 ciphertext, one entry per message index, filled once by the static initializer and
     * only read afterwards by a(int, long).
     */
    private static String[] encryptedStrings = new String[encryptedCount];

    /**
     * Set in the static initializer and XORed with a fixed mask to form the eight key bytes used
     * there.
     */
    private static long desKeySeed;

    // Fills the table of encrypted messages.
    static {
        try {
            desKeySeed = 8940342729167101229L;
            // The same mask is applied in a(int, long), so both places derive their keys through
            // one scheme.
            long desKeyn = desKeySeed ^ 0x841fb26b4d00e8b7L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // The key bytes are the long's eight bytes, most significant first: byte 0 is the top
            // byte, and byte i is brought to the top by shifting left 8*i bits and then down by
            // 56. For 0x0102030405060708 this gives 01, 02, 03, 04, 05, 06, 07, 08.
            keyBytes[0] = (byte)(desKeyn >>> 56);
            for(int index = 1; index < 8; ++index) {
                keyBytes[index] = (byte)(desKeyn << index * 8 >>> 56);
            }
            // An all-zero eight-byte IV is used, so the key alone decides the decryption.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            int stageCount = 1;
            // Each stage of the switch fills slots of encryptedStrings; stage 0 puts the results
            // of four separate decoder calls into slots 0 to 3.
            for(int stage = 0; stage < stageCount; ++stage) {
                switch(stage) {
                    case 0:
                        encryptedStrings[0] = com.prisarel.antibot.LiteralDecoderTwo.decodeText("",(byte)83,68);
                        encryptedStrings[1] = com.prisarel.antibot.MessageTextD.decodeText("",(byte)83,70);
                        encryptedStrings[2] = com.prisarel.antibot.MessageTextG.decodeText("",(byte)83,70);
                        encryptedStrings[3] = com.prisarel.antibot.StringDecoderG.decodeText("",(byte)83,67);
                        break;
                    case 1:
                        encryptedStrings[0] = com.prisarel.antibot.MessageTextG.decodeLabel("",(byte)83,69);
                        encryptedStrings[1] = com.prisarel.antibot.MessageTextT.decodeText("",(byte)83,70);
                        encryptedStrings[2] = com.prisarel.antibot.DescriptorDecoder.decodeText("",(byte)83,70);
                        encryptedStrings[3] = com.prisarel.antibot.ErrorDecoder2.decodeText("",(byte)83,65);
                        break;
                    case 2:
                        encryptedStrings[0] = com.prisarel.antibot.LiteralDecoderSeven.decodeText("",(byte)83,66);
                        break;
                    case 4:
                        encryptedStrings[0] = com.prisarel.antibot.StringDecoderL.decodeText("",(byte)83,65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows any failure unchanged. The JVM then reports it from class initialization,
            // wrapping non-Error throwables in ExceptionInInitializerError, and the class cannot
            // be used.
            throw sneakyThrow(thrown);
        }
    }

    private JsonStringHolder() {
    }

    // Looked up by name from the call-site bootstrap; decrypts and caches one message.
    private static String a(int index, long seed)
        throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 3L ^ 0x841fb26b4d00e8b7L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to obtain the cipher or key factory becomes an unchecked
                // RuntimeException, so callers handle only the key and padding exceptions.
                throw new RuntimeException(com.prisarel.antibot.LabelDecoder.decodeLabel("",(byte)94,68));
            }

            byte[] keyBytes = new byte[8];
            // Same most-significant-first byte split as in the static initializer.
            keyBytes[0] = (byte)(key >>> 56);
            for(int byteIndex = 1; byteIndex < 8; ++byteIndex) {
                keyBytes[byteIndex] = (byte)(key << byteIndex * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // The index must be within both arrays. A slot of encryptedStrings that was never
            // filled makes the Base64 decoder fail on null.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Converts recursively by JSON kind. A number picks its tag from the runtime class of the
     * boxed Number, a string becomes TextCaptcha, a boolean becomes a ByteTag, an object becomes a
     * CaptchaGroup with one converted child per entry, and an array becomes an array tag or an
     * NbtList. JsonNull maps to one shared instance. Any failure in a nested element aborts the
     * whole conversion.
     */
    public static com.prisarel.antibot.captcha.cipher.Tag fromJson(JsonElement el) {
        com.prisarel.antibot.captcha.cipher.Tag tag;
        if (el instanceof JsonPrimitive) {
            JsonPrimitive primitive = (JsonPrimitive) el;

            if (primitive.isNumber()) {
                // Only the six boxed classes tested below are accepted. Any other Number subclass,
                // such as BigDecimal, reaches the IllegalArgumentException, whose message has the
                // element appended.
                Number value = el.getAsNumber();
                if (value instanceof Byte) {
                    tag = new com.prisarel.antibot.captcha.cipher.ByteTag(value.byteValue());
                } else if (value instanceof Short) {
                    tag = new com.prisarel.antibot.captcha.cipher.ShortTag(value.shortValue());
                } else if (value instanceof Integer) {
                    tag = new com.prisarel.antibot.captcha.cipher.IntTag(value.intValue());
                } else if (value instanceof Long) {
                    tag = new com.prisarel.antibot.captcha.cipher.LongTag(value.longValue());
                } else if (value instanceof Float) {
                    tag = new com.prisarel.antibot.captcha.cipher.CaptchaScore(value.floatValue());
                } else if (value instanceof Double) {
                    tag = new com.prisarel.antibot.captcha.cipher.CaptchaDouble(value.doubleValue());
                } else {
                    throw new IllegalArgumentException(decodeString2(errorKeyA, xorKeyA ^ xorKeyB) + el);
                }
            } else if (primitive.isString()) {
                tag = new com.prisarel.antibot.captcha.cipher.TextCaptcha(primitive.getAsString());
            } else if (primitive.isBoolean()) {
                // A boolean is stored as a byte tag holding trueValue or falseValue, so its type
                // is not kept as a separate tag kind.
                tag = new com.prisarel.antibot.captcha.cipher.ByteTag(primitive.getAsBoolean() ? trueValue : falseValue);
            } else {
                // Reached by a primitive that is neither a number, a string nor a boolean; the
                // primitive is appended to the message.
                throw new IllegalArgumentException(decodeString0(messageKeyA & allBitsMaskA, messageKeyB) + primitive);
            }
        } else if (el instanceof JsonObject) {
            JsonObject object = (JsonObject) el;
            com.prisarel.antibot.captcha.cipher.CaptchaGroup group = new com.prisarel.antibot.captcha.cipher.CaptchaGroup();
            // Entries are added in the object's iteration order, and each value is fully converted
            // before addNode is called.
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                group.addNode(entry.getKey(), fromJson(entry.getValue()));
            }
            tag = group;
        } else if (el instanceof JsonArray) {
            JsonArray array = (JsonArray) el;
            // Copied into a list so the code below can read the size and elements by index.
            List<JsonElement> elements = new ArrayList<>();
            for (JsonElement element : array) {
                elements.add(element);
            }

            if (elements.isEmpty()) {
                // An empty array has no element to take a type from, so it always becomes an empty
                // NbtList typed with emptyListType.
                tag = new com.prisarel.antibot.captcha.cipher.NbtList(emptyListType, Collections.emptyList());
            } else {
                // The first element's tag id decides the result: bytes, ints and longs become array tags.
                int tagType = fromJson(elements.get(firstIndex)).getId();
                // Ids 1, 3 and 4 become primitive arrays sized to the element count. Each element
                // is cast to JsonPrimitive, and its number is unboxed as Byte, Integer or Long.
                // For a three-element array whose first element gives id 3, an int[3] is filled
                // from elements 0 to 2, and an element of another shape or number class throws
                // ClassCastException.
                switch (tagType) {
                    case 1: {
                        byte[] byteArray = new byte[elements.size()];
                        for (int i = byteArrayStart; i < byteArray.length; i++) {
                            byteArray[i] = (Byte) ((JsonPrimitive) elements.get(i)).getAsNumber();
                        }
                        tag = new com.prisarel.antibot.captcha.cipher.ByteArrayTag(byteArray);
                        break;
                    }
                    case 3: {
                        int[] intArray = new int[elements.size()];
                        for (int i = intArrayStart; i < intArray.length; i++) {
                            intArray[i] = (Integer) ((JsonPrimitive) elements.get(i)).getAsNumber();
                        }
                        tag = new com.prisarel.antibot.captcha.cipher.CaptchaData(intArray);
                        break;
                    }
                    case 4: {
                        long[] longArray = new long[elements.size()];
                        for (int i = longArrayStart; i < longArray.length; i++) {
                            longArray[i] = (Long) ((JsonPrimitive) elements.get(i)).getAsNumber();
                        }
                        tag = new com.prisarel.antibot.captcha.cipher.LongArrayTag(longArray);
                        break;
                    }
                    default: {
                        // Any other id gives a homogeneous list. Every element, the first
                        // included, is converted again, and the first whose id differs from the
                        // first element's id stops the loop with IllegalArgumentException.
                        List<com.prisarel.antibot.captcha.cipher.Tag> listElements = new ArrayList<>(elements.size());
                        for (JsonElement element : elements) {
                            com.prisarel.antibot.captcha.cipher.Tag parsed = fromJson(element);
                            if (parsed.getId() != tagType) {
                                throw new IllegalArgumentException(decodeString1(messageIndexB, xorKeyC));
                            }
                            listElements.add(parsed);
                        }
                        tag = new com.prisarel.antibot.captcha.cipher.NbtList(tagType, listElements);
                    }
                }
            }
        } else if (el instanceof JsonNull) {
            // Every JsonNull maps to the same shared instance rather than a new tag.
            tag = com.prisarel.antibot.captcha.cipher.CaptchaEntry.defaultInstance;
        } else {
            // Any other JsonElement subclass is rejected, with the element appended to the
            // message.
            throw new IllegalArgumentException(decodeString2(errorKeyA, xorKeyA ^ xorKeyB) + el);
        }
        return tag;
    }

    /**
     * Dispatches on the tag's id and casts it to the class used for that id, so a tag whose id
     * does not match its class throws ClassCastException. Ids 1 to 6 become number primitives, 8 a
     * string, 7, 11 and 12 arrays of numbers, 9 an array of recursively converted children and 10
     * an object. Any other id throws IllegalArgumentException.
     */
    public static JsonElement toJson(com.prisarel.antibot.captcha.cipher.Tag tag) {
        JsonElement object;
        switch (tag.getId()) {
            case 1: {
                // The value is narrowed to byte and boxed as Byte, so the JsonPrimitive holds a
                // Byte rather than the getter's own type.
                object = new JsonPrimitive(Byte.valueOf((byte) ((com.prisarel.antibot.captcha.cipher.ByteTag) tag).getValue()));
                break;
            }
            case 2: {
                object = new JsonPrimitive(((com.prisarel.antibot.captcha.cipher.ShortTag) tag).getCode());
                break;
            }
            case 3: {
                object = new JsonPrimitive(((com.prisarel.antibot.captcha.cipher.IntTag) tag).getValue());
                break;
            }
            case 4: {
                object = new JsonPrimitive(((com.prisarel.antibot.captcha.cipher.LongTag) tag).getValue());
                break;
            }
            case 5: {
                object = new JsonPrimitive(((com.prisarel.antibot.captcha.cipher.CaptchaScore) tag).getScore());
                break;
            }
            case 6: {
                object = new JsonPrimitive(((com.prisarel.antibot.captcha.cipher.CaptchaDouble) tag).getValue());
                break;
            }
            case 7: {
                byte[] byteData = ((com.prisarel.antibot.captcha.cipher.ByteArrayTag) tag).getData();
                // The capacity is set to the data length up front; elements are then appended in
                // array order.
                JsonArray array = new JsonArray(byteData.length);
                for (int i = byteArrayLoopStart; i < byteData.length; i++) {
                    array.add(new JsonPrimitive(byteData[i]));
                }
                object = array;
                break;
            }
            case 9: {
                @SuppressWarnings("unchecked")
                List<com.prisarel.antibot.captcha.cipher.Tag> children = (List<com.prisarel.antibot.captcha.cipher.Tag>) ((com.prisarel.antibot.captcha.cipher.NbtList) tag).elements;
                JsonArray array = new JsonArray(children.size());
                for (com.prisarel.antibot.captcha.cipher.Tag item : children) {
                    array.add(toJson(item));
                }
                object = array;
                break;
            }
            case 8: {
                object = new JsonPrimitive(((com.prisarel.antibot.captcha.cipher.TextCaptcha) tag).getAnswer());
                break;
            }
            case 10: {
                JsonObject json = new JsonObject();
                // The group is iterated as NamedTag entries. JsonObject.add replaces an existing
                // member, so a repeated name keeps only its last value.
                for (com.prisarel.antibot.captcha.cipher.NamedTag named : (com.prisarel.antibot.captcha.cipher.CaptchaGroup) tag) {
                    json.add(named.getName(), toJson(named.getTag()));
                }
                object = json;
                break;
            }
            case 11: {
                // The int array for id 11 comes from this method of CaptchaData and is copied
                // element by element into the JSON array.
                int[] intData = ((com.prisarel.antibot.captcha.cipher.CaptchaData) tag).initEncryptedStrings();
                JsonArray array = new JsonArray(intData.length);
                for (int i = intArrayLoopStart; i < intData.length; i++) {
                    array.add(new JsonPrimitive(intData[i]));
                }
                object = array;
                break;
            }
            case 12: {
                long[] longData = ((com.prisarel.antibot.captcha.cipher.LongArrayTag) tag).getLongArray();
                JsonArray array = new JsonArray(longData.length);
                for (int i = longArrayLoopStart; i < longData.length; i++) {
                    array.add(new JsonPrimitive(longData[i]));
                }
                object = array;
                break;
            }
            default: {
                // The message is followed by the tag's string form, so the failing tag is visible
                // in the error.
                throw new IllegalArgumentException(decodeString3(decodeKeyA & allBitsMaskB, messageKeyC) + tag);
            }
        }
        return object;
    }

    // Bootstrap that binds a message call site to the decrypting method.
    private static Object linkDecryptSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(JsonStringHolder.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(com.prisarel.antibot.DescriptorText.decodeText("",
                    (byte) 53, 68), JsonStringHolder.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(com.prisarel.antibot.MessageTextD.decodeLabel("",
                    (byte) 53, 69) + name + com.prisarel.antibot.LabelDecoder.decodeText("", (byte) 53, 65)
                    + type.toString(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decodeString0(int index, long key) {
        // Cell 0 belongs to this method only. The first call links the site, and later calls reuse
        // it, or rethrow the same cached LinkageError if linking failed.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) String type, which is why the result is cast
            // to String and the arguments stay int and long. Exceptions from the target are
            // rethrown unchanged by Linkage.pass.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves the bootstrap method handle once and caches it in cell 1, which the four
     * decodeString methods share.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(JsonStringHolder.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective exceptions are turned into the matching LinkageError so they can be
                // cached and rethrown like other linking errors.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // The bootstrap signature takes a Lookup, a name and a MethodType and returns Object,
        // matching linkDecryptSite.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decodeType() {
        // Every decodeString call site has the (int, long) String type, which Linkage.site also
        // checks against the linked target.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decodeString1(int index, long key) {
        // Same linking and caching as decodeString0, using cell 2.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeString2(int index, long key) {
        // Same linking and caching as decodeString0, using cell 3; fromJson uses it for both
        // unsupported-value messages.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeString3(int index, long key) {
        // Same linking and caching as decodeString0, using cell 4, for toJson's unknown-id
        // message.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Caches each lazily linked call site, or the error raised while linking it.
    private static final class Linkage {
        /**
         * One slot per lazily linked item: cells 0, 2, 3 and 4 hold the decodeString sites and
         * cell 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first result for a cell be stored. A thread that loses the
         * race gets the stored one back, so all callers share one site or one error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Returns the cached value, or rethrows the cached error on every call, so a failed link
         * keeps failing the same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The bootstrap must return a CallSite whose target type equals arguments[2], the
         * requested MethodType. Errors pass through as they are, and any other failure is wrapped
         * in BootstrapMethodError.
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
         * The bootstrap must take at least two parameters with a Lookup first. Its result is
         * passed through an identity handle for the class in arguments[2], which casts it to that
         * class, and failures are wrapped as in site.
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
         * A cause that is already a LinkageError is returned directly. Otherwise
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to their
         * Error counterparts, any other exception maps to IncompatibleClassChangeError, and the
         * original cause or the exception itself becomes the new error's cause.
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
