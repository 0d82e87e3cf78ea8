/*
 * Converts between a tree of tag objects, each with a numeric type id from 1 to 12, and Gson JSON
 * elements, in both directions. toJson switches on the type id and calls itself for list and
 * compound children. fromJson picks a tag class from the JSON kind and, for numbers, from the
 * boxed class the primitive holds. For arrays, fromJson lets the first element decide between a
 * primitive array tag and a typed list. Error message prefixes come from four helper methods that
 * link a call site once per cache slot and then call its target with a table index and a long key.
 * That target reads a string table which the static block fills and which a() decrypts and caches
 * on demand.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Has only static members and a private constructor, so it is used through toJson and fromJson
 * without an instance.
 */
public class NbtJsonConverter {

    /**
     * The index values passed to the message sites are computed from these expressions;
     * Integer.reverse(0) is 0, so the unsupported-primitive message uses table slot 0.
     */
    private static int siteIndexZero = Integer.reverse(0);
    private static long siteKeyLongC = Long.reverse(7166869868549912051L);
    private static long siteKeyLongA = Long.reverse(2449958197289549824L);
    private static int emptyListType = (0 >>> 29 | 0 << -29) & ~0;
    private static int firstIndex = 0 >>> 100 | 0 << ~100 + 1;
    /**
     * Rotates 8192 right by taking shift distances mod 32: 109 acts as 13 and ~109 + 1 (that is
     * -109) acts as 19. 8192 >>> 13 is 1 and 8192 << 19 overflows to 0, so the result is 1, the
     * byte stored for JSON true.
     */
    private static int trueByte = (8192 >>> 109 | 8192 << ~109 + 1) & ~0;
    private static int falseByte = Integer.reverse(0);
    /**
     * Each loop-start field, like falseByte, evaluates to 0, so the array loops in toJson and
     * fromJson start from the first index.
     */
    private static int byteLoopStart = Integer.reverse(0);
    private static int intLoopStart = 0 >>> 166 | 0 << -166;
    private static int longLoopStart = 0 >>> 135 | 0 << -135;
    /**
     * reverse moves bit 31 to bit 0, giving 1; ANDed with siteMaskAll, which is the reverse of -1
     * and so still -1, this selects slot 1 for the mismatched-list message.
     */
    private static int siteMaskOne = Integer.reverse(Integer.MIN_VALUE);
    private static int siteMaskAll = Integer.reverse(-1);
    /**
     * The reverse of 1 << 30 is 2; ANDed with siteMask, which is -1, this gives slot 2 for the
     * unsupported-element message.
     */
    private static int siteMaskTwo = Integer.reverse(1073741824);
    private static int siteMask = Integer.reverse(-1);
    private static int byteArrayLoopStart = Integer.reverse(0);
    private static int intArrayLoopStart = Integer.reverse(0);
    private static int longArrayLoopStart = Integer.reverse(0);
    /**
     * Bits 31 and 30 reverse to bits 0 and 1, so this is 3, the slot for the unsupported-tag
     * message in toJson.
     */
    private static int siteTagInt = Integer.reverse(-1073741824);
    /**
     * 1 << 29 reverses to 1 << 2, so the decrypted cache has 4 slots, which covers the indices 0
     * to 3 used by the message sites.
     */
    private static int decryptedCacheSize = Integer.reverse(536870912);
    /**
     * Uses the same rotation as trueByte: 237 mod 32 is 13, so 32768 >>> 13 is 4 and the left
     * shift overflows to 0. The encrypted table therefore also holds 4 entries.
     */
    private static int encryptedStringCount = (32768 >>> 237 | 32768 << ~237 + 1) & ~0;
    /**
     * Filled lazily by a(); a null slot means that entry has not been decrypted yet.
     */
    private static String[] decryptedStrings;
    /**
     * Holds Base64 text that initStrings writes once and that a() reads by index.
     */
    private static String[] encryptedStrings;
    private static long encryptionKey;

    private NbtJsonConverter() {
    }

    static {
        // Both arrays are sized from fields declared above this block. Static initializers run in
        // textual order, so those sizes are already set here, and initStrings can write into
        // encryptedStrings.
        decryptedStrings = new String[decryptedCacheSize];
        encryptedStrings = new String[encryptedStringCount];
        initStrings();
    }

    /**
     * These keys are declared after the static block, so they are assigned only after initStrings
     * has finished. Nothing in initStrings reads them.
     */
    private static long siteKeyLongB = Long.reverse(4716911671260362227L);
    private static long failKeyLong = Long.reverse(4716911671260362227L);
    private static long siteKeyLongD = Long.reverse(4716911671260362227L);

    /**
     * Dispatches on the numeric type id and returns a new JSON element. List and compound children
     * are converted by recursive calls, so nesting depth is limited by the call stack.
     */
    public static JsonElement toJson(com.prisarel.antibot.captcha.nbt.Tag tag) {
        switch (tag.getTypeId()) {
            // The cast makes the primitive hold a Byte, which is the runtime class that fromJson
            // maps back to the type-1 tag class.
            case 1: return new JsonPrimitive((byte) ((com.prisarel.antibot.captcha.nbt.CaptchaType) tag).getCode());
            // Types 2 to 6 pass the getter's value straight to JsonPrimitive, so the boxed class
            // it holds follows the getter's return type. fromJson relies on that class when it
            // reads the value back.
            case 2: return new JsonPrimitive(((com.prisarel.antibot.captcha.nbt.CaptchaMode) tag).getMode());
            case 3: return new JsonPrimitive(((com.prisarel.antibot.captcha.nbt.CaptchaCode) tag).getCode());
            case 4: return new JsonPrimitive(((com.prisarel.antibot.captcha.nbt.LongToken) tag).getValue());
            case 5: return new JsonPrimitive(((com.prisarel.antibot.captcha.nbt.CaptchaScore) tag).getScore());
            case 6: return new JsonPrimitive(((com.prisarel.antibot.captcha.nbt.DoubleTag) tag).getValue());
            case 7: {
                byte[] values = ((com.prisarel.antibot.captcha.nbt.CaptchaBytes) tag).getData();
                // The array is sized up front, and each element becomes its own primitive; a byte
                // array {1, -2, 5} yields the JSON array [1, -2, 5].
                JsonArray array = new JsonArray(values.length);
                byte[] source = values;
                int length = values.length;

                for (int index = byteArrayLoopStart; index < length; ++index) {
                    byte b = source[index];
                    array.add(new JsonPrimitive(b));
                }

                return array;
            }

            case 8: return new JsonPrimitive(((com.prisarel.antibot.captcha.nbt.StringTag) tag).getValue());
            case 9: {
                // Each item is converted on its own and the list's element type is not written
                // out. An empty list therefore becomes [], which fromJson rebuilds with element
                // type 0.
                List<com.prisarel.antibot.captcha.nbt.Tag> tags = ((com.prisarel.antibot.captcha.nbt.ListTag) tag).items;
                JsonArray array = new JsonArray(tags.size());

                for (com.prisarel.antibot.captcha.nbt.Tag captchaTag : tags) {
                    array.add(toJson(captchaTag));
                }

                return array;
            }

            case 10: {
                JsonObject object = new JsonObject();

                // Each element contributes its name as the key. JsonObject.add replaces an
                // existing key, so if two elements share a name the later value is kept.
                for (com.prisarel.antibot.captcha.nbt.CaptchaElement element : (com.prisarel.antibot.captcha.nbt.CompoundTag) tag) {
                    object.add(element.getName(), toJson(element.getValue()));
                }

                return object;
            }

            case 11: {
                int[] values = ((com.prisarel.antibot.captcha.nbt.IntArrayTag) tag).getValues();
                JsonArray array = new JsonArray(values.length);
                int[] source = values;
                int length = values.length;

                for (int index = intArrayLoopStart; index < length; ++index) {
                    int b = source[index];
                    array.add(new JsonPrimitive(b));
                }

                return array;
            }

            case 12: {
                long[] values = ((com.prisarel.antibot.captcha.nbt.LongArrayBlock) tag).getValues();
                JsonArray array = new JsonArray(values.length);
                long[] source = values;
                int length = values.length;

                for (int index = longArrayLoopStart; index < length; ++index) {
                    long b = source[index];
                    array.add(new JsonPrimitive(b));
                }

                return array;
            }

            // Any id outside 1 to 12 ends here. The message prefix comes from table slot 3 through
            // the unsupported-tag site and is followed by the tag's string form.
            default: throw new IllegalArgumentException(unsupportedTagSite(siteTagInt, siteKeyLongB) + tag);
        }
    }

    // Bootstrap for the string call sites; binds them to the static method named "a".
    private static java.lang.Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodType targetType = MethodType.fromMethodDescriptorString(StringDecoderA3.decode("", (byte) 43, 70), NbtJsonConverter.class.getClassLoader());
            MethodHandle target = lookup.findStatic(NbtJsonConverter.class, new String(new byte[]{(byte) 97}, StandardCharsets.UTF_8), targetType).asType(type);
            // The target is adapted with asType to the type the site asked for. bootstrapSite then
            // checks that the target's type equals the requested type.
            return new MutableCallSite(target);
        } catch (Exception e) {
            // Any failure while resolving the target is wrapped here. bootstrapSite turns this
            // non-Error into a BootstrapMethodError, which the message helpers cache as their
            // linkage failure.
            throw new RuntimeException(StringDecoder10.decode("", (byte) 43, 70) + name + StringDecoderJ.decrypt("", (byte) 43, 69) + type.toString(), e);
        }
    }

    /**
     * Objects and arrays recurse into their children, and each child is converted before it is
     * stored in the new tag.
     */
    public static com.prisarel.antibot.captcha.nbt.Tag fromJson(JsonElement element) {
        if (element instanceof JsonPrimitive) {
            JsonPrimitive primitive = (JsonPrimitive) element;
            if (primitive.isNumber()) {
                Number number = element.getAsNumber();
                // Only these six boxed classes are matched. A number of any other class, such as
                // BigInteger or BigDecimal, matches none and falls through the whole if-chain to
                // the unsupported-element exception at the end.
                if (number instanceof Byte) {
                    return new com.prisarel.antibot.captcha.nbt.CaptchaType((Byte) number);
                } else if (number instanceof Short) {
                    return new com.prisarel.antibot.captcha.nbt.CaptchaMode((Short) number);
                } else if (number instanceof Integer) {
                    return new com.prisarel.antibot.captcha.nbt.CaptchaCode((Integer) number);
                } else if (number instanceof Long) {
                    return new com.prisarel.antibot.captcha.nbt.LongToken((Long) number);
                } else if (number instanceof Float) {
                    return new com.prisarel.antibot.captcha.nbt.CaptchaScore((Float) number);
                } else if (number instanceof Double) {
                    return new com.prisarel.antibot.captcha.nbt.DoubleTag((Double) number);
                }
            } else if (primitive.isString()) {
                return new com.prisarel.antibot.captcha.nbt.StringTag(primitive.getAsString());
            } else if (primitive.isBoolean()) {
                // Booleans have no tag of their own: true becomes a type-1 tag holding 1 and false
                // one holding 0, so toJson turns them back into the numbers 1 and 0.
                return new com.prisarel.antibot.captcha.nbt.CaptchaType(primitive.getAsBoolean() ? trueByte : falseByte);
            } else {
                // Reached for a primitive that is neither a number, a string nor a boolean; the
                // message prefix comes from table slot 0.
                throw new IllegalArgumentException(unsupportedPrimitiveSite(siteIndexZero, siteKeyLongA ^ siteKeyLongC) + primitive);
            }
        } else if (element instanceof JsonObject) {
            com.prisarel.antibot.captcha.nbt.CompoundTag tag = new com.prisarel.antibot.captcha.nbt.CompoundTag();
            Set<Map.Entry<String, JsonElement>> entries = ((JsonObject) element).entrySet();
            Iterator<Map.Entry<String, JsonElement>> iterator = entries.iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, JsonElement> entry = iterator.next();
                // Entries are added in the object's iteration order, and each value is converted
                // recursively before putTag stores it.
                tag.putTag(entry.getKey(), fromJson(entry.getValue()));
            }

            return tag;
        } else if (element instanceof JsonArray) {
            // The elements are copied into a list so they can be counted and read by index in the
            // code below.
            List<JsonElement> elements = new ArrayList<>();
            Iterator<JsonElement> arrayIterator = ((JsonArray) element).iterator();

            while (arrayIterator.hasNext()) {
                JsonElement sub = arrayIterator.next();
                elements.add(sub);
            }

            if (elements.isEmpty()) {
                // An empty array has no element to take a type from, so it becomes a list tag with
                // element type 0 and an empty immutable list.
                return new com.prisarel.antibot.captcha.nbt.ListTag(emptyListType, Collections.emptyList());
            } else {
                com.prisarel.antibot.captcha.nbt.Tag tag;
                build: {
                    // The first element decides which array or list type is built.
                    int typeId = fromJson(elements.get(firstIndex)).getTypeId();
                    // For example, [1, 2] holding Integer values gives id 3 and an int array tag,
                    // while ["a"] gives id 8 and goes past the switch to the list path.
                    switch (typeId) {
                        case 1:
                            byte[] bytes = new byte[elements.size()];

                            for (int index = byteLoopStart; index < bytes.length; ++index) {
                                // Every element must be a primitive holding exactly a Byte. An
                                // Integer after a leading Byte, or a non-primitive element, fails
                                // here with a ClassCastException rather than the mismatch message.
                                bytes[index] = (Byte) ((JsonPrimitive) elements.get(index)).getAsNumber();
                            }

                            tag = new com.prisarel.antibot.captcha.nbt.CaptchaBytes(bytes);
                            // break build skips the list-building code below and goes straight to
                            // the return with the array tag.
                            break build;
                        case 3:
                            int[] ints = new int[elements.size()];

                            for (int index = intLoopStart; index < ints.length; ++index) {
                                ints[index] = (Integer) ((JsonPrimitive) elements.get(index)).getAsNumber();
                            }

                            tag = new com.prisarel.antibot.captcha.nbt.IntArrayTag(ints);
                            break build;
                        case 4:
                            long[] longs = new long[elements.size()];

                            for (int index = longLoopStart; index < longs.length; ++index) {
                                longs[index] = (Long) ((JsonPrimitive) elements.get(index)).getAsNumber();
                            }

                            tag = new com.prisarel.antibot.captcha.nbt.LongArrayBlock(longs);
                            break build;
                    }

                    // Every id other than 1, 3 and 4 reaches here, for example shorts (id 2),
                    // strings, objects and nested arrays.
                    List<com.prisarel.antibot.captcha.nbt.Tag> captchaTags = new ArrayList<>(elements.size());
                    Iterator<JsonElement> listIterator = elements.iterator();

                    while (listIterator.hasNext()) {
                        JsonElement sub = listIterator.next();
                        // The first element is converted a second time here, so it is converted
                        // twice overall while each other element is converted once.
                        com.prisarel.antibot.captcha.nbt.Tag subTag = fromJson(sub);
                        // All elements must share the first element's type id. For [1.5, "x"]
                        // holding a Double and then a string, the second element fails with the
                        // slot-1 message.
                        if (subTag.getTypeId() != typeId) {
                            throw new IllegalArgumentException(mismatchedListSite(siteMaskOne & siteMaskAll, siteKeyLongD));
                        }

                        captchaTags.add(subTag);
                    }

                    tag = new com.prisarel.antibot.captcha.nbt.ListTag(typeId, captchaTags);
                }

                return tag;
            }
        } else if (element instanceof JsonNull) {
            // Returns the shared constant from CaptchaCode2 rather than a new tag, so every JSON
            // null maps to that same object.
            return com.prisarel.antibot.captcha.nbt.CaptchaCode2.DEFAULT_REGISTRY;
        }

        // Reached by unmatched numbers and by any other element class; the message prefix comes
        // from table slot 2.
        throw new IllegalArgumentException(unsupportedElementSite(siteMaskTwo & siteMask, failKeyLong) + element);
    }

    // Decrypts and caches the string at the given index; looked up by name from the bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two fixed values before its bytes are taken, so the same
        // argument always yields the same key bytes.
        key ^= 68L;
        key ^= 0x403778803d6c424bL;
        // Only the first call for an index decrypts; later calls return the cached string. The
        // check and the store are not under a lock, so two threads may both decrypt the same
        // entry.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringCipher2.unmask("", (byte) 1, 67));
            }

            byte[] keyBytes = new byte[8];
            // Splits the long into eight bytes, most significant first: byte 0 is bits 63 to 56.
            keyBytes[0] = (byte) (int) (key >>> 56);

            for (int idx = 1; idx < keyBytes.length; ++idx) {
                // Shifting left by idx * 8 drops the higher bytes, and >>> 56 keeps the next one.
                // For idx = 1 this is bits 55 to 48; for idx = 7 it is bits 7 to 0.
                keyBytes[idx] = (byte) (int) (key << idx * 8 >>> 56);
            }

            DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE and the IV is eight zero bytes. The stored entry is
            // Base64-decoded, decrypted and read as UTF-8.
            cipher.init(2, skf.generateSecret(desKeySpec), ivSpec);
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    /**
     * Runs from the static block, so any failure here propagates out of class initialization.
     */
    private static void initStrings() {
        try {
            encryptionKey = -3482273866839249210L;
            long key = encryptionKey;
            key ^= 0x403778803d6c424bL;

            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);

            for (int idx = 1; idx < keyBytes.length; ++idx) {
                keyBytes[idx] = (byte) (int) (key << idx * 8 >>> 56);
            }

            DESKeySpec spec = new DESKeySpec(keyBytes);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(2, factory.generateSecret(spec), iv);
            // With the bound set to 1, the loop body runs once, for i = 0, and that case writes
            // all four slots 0 to 3.
            int index = 1;

            for (int i = 0; i < index; ++i) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = StringDecoderB.decrypt("", (byte) 51, 69);
                        encryptedStrings[1] = StringDecoderA4.unscramble("", (byte) 51, 68);
                        encryptedStrings[2] = StringDecoderB3.decode("", (byte) 51, 70);
                        encryptedStrings[3] = StringDecoderE.decrypt("", (byte) 51, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderF3.decode("", (byte) 51, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderA3.unmask("", (byte) 51, 67);
                        encryptedStrings[1] = StringDecoderH2.unscramble("", (byte) 51, 68);
                        encryptedStrings[2] = StringDecoderB3.reveal("", (byte) 51, 65);
                        encryptedStrings[3] = StringDecoderH2.decrypt("", (byte) 51, 69);
                        break;
                    case 3:
                    default:
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderE2.unpack("", (byte) 51, 66);
                }
            }
        } catch (Throwable thrown) {
            // rethrow never returns normally. Putting throw in front lets the compiler treat this
            // line as the end of the block, while the original throwable propagates unchanged.
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable without wrapping it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the type variable T is erased at run time, so no cast check happens and a
        // checked exception passes through without being declared.
        throw (T) thrown;
    }

    /**
     * Message helper for cache slot 0: links the site once, then calls the site's target with the
     * table index and key and returns the resulting string.
     */
    private static String unsupportedTagSite(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                // keep stores the result with compareAndSet, so when two threads link at once, the
                // first stored result is the one both threads use.
                linked = CallSiteCache.keep(0, CallSiteCache.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
            } catch (LinkageError error) {
                // A linkage failure is cached too, so every later call rethrows the same error
                // from get() instead of trying to link again.
                linked = CallSiteCache.keep(0, (Object) null, error);
            }
        }

        try {
            // invokeExact needs the call's static type to be exactly (int, long) String. That is
            // why the result is cast to String and the arguments are passed as unboxed int and
            // long.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // pass rethrows whatever the target threw, checked or not, without wrapping it.
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 1 holds the handle to the bootstrap method and is shared by all four message helpers.
     * Reflective failures are turned into a LinkageError by failure so they can be cached like the
     * other slots.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(NbtJsonConverter.class, "", bootstrapType()), (LinkageError) null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, (Object) null, error);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCache.keep(1, (Object) null, CallSiteCache.failure(error));
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * Describes (Lookup, String, MethodType) Object, which matches the parameter list of
     * bootstrap.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * Every message site must have this type, (int, long) String, the same shape as a(int, long).
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = {Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Follows the same pattern as unsupportedTagSite, using cache slot 2.
     */
    private static String unsupportedPrimitiveSite(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, (Object) null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Follows the same pattern as unsupportedTagSite, using cache slot 3.
     */
    private static String mismatchedListSite(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, (Object) null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Follows the same pattern as unsupportedTagSite, using cache slot 4.
     */
    private static String unsupportedElementSite(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(4, (Object) null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Holds one linkage result per slot: either a value or the LinkageError raised while producing
     * it. Slot 1 holds the bootstrap handle and slots 0, 2, 3 and 4 hold the message sites.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<NbtJsonConverter.CallSiteCache> cells = new AtomicReferenceArray(5);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static NbtJsonConverter.CallSiteCache keep(int cell, Object value, LinkageError error) {
            // compareAndSet writes only into an empty cell, and the cell is then read back. A
            // caller that lost the race therefore gets the winner's entry, not its own.
            cells.compareAndSet(cell, null, new NbtJsonConverter.CallSiteCache(value, error));
            return (NbtJsonConverter.CallSiteCache) cells.get(cell);
        }

        Object get() {
            // A cached error is thrown again on every call, so a failed link stays failed for the
            // life of the class.
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object bootstrapSite(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are the lookup, the name and the type, in that order, so
                // arguments[2] below is the requested MethodType.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object bootstrapConstant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Accepts only a bootstrap with at least two parameters whose first parameter is a
                // Lookup. arguments[2] is then taken as the constant's Class, and passing the
                // result through an identity handle of that type converts it to that type.
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Class<?> constantType = (Class) arguments[2];
                    return MethodHandles.identity(constantType).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            LinkageError error;
            // A cause that is already a LinkageError is used as it is. Otherwise a matching error
            // is built; for example, a NoSuchMethodException becomes a NoSuchMethodError with the
            // same message, and the original exception or its cause is attached as the cause.
            if (thrown.getCause() instanceof LinkageError) {
                error = (LinkageError) thrown.getCause();
            } else {
                error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                ((LinkageError) error).initCause((Throwable) (thrown.getCause() == null ? thrown : thrown.getCause()));
            }

            return (LinkageError) error;
        }

        /**
         * Uses the same erased-cast rethrow as rethrow in the outer class.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
