/*
 * Converts between Gson JSON trees and this package's NBT tag types in both directions, recursing
 * through objects, arrays and lists. toTag chooses a tag from the kind of JSON value and, for
 * numbers, from the boxed number class. For arrays, the first element decides whether the result
 * is a primitive-array tag or a typed list. toJsonElement switches on the tag id and rebuilds the
 * matching JSON value. Error messages come from textCall0 to textCall3, which link a call site
 * once per slot of a shared AtomicReferenceArray. That call site runs a static method that
 * decrypts one entry of encryptedStrings with a DES key spec and caches the text in
 * decodedStrings, so the static initializer must fill encryptedStrings before any error message is
 * built.
 */
package com.prisarel.antibot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.prisarel.antibot.captcha.nbt.ByteTag;
import com.prisarel.antibot.captcha.nbt.CaptchaAnswer;
import com.prisarel.antibot.captcha.nbt.CaptchaData;
import com.prisarel.antibot.captcha.nbt.CaptchaElement;
import com.prisarel.antibot.captcha.nbt.CaptchaId;
import com.prisarel.antibot.captcha.nbt.CaptchaScore;
import com.prisarel.antibot.captcha.nbt.CaptchaSlot;
import com.prisarel.antibot.captcha.nbt.DoubleTag;
import com.prisarel.antibot.captcha.nbt.EndTag;
import com.prisarel.antibot.captcha.nbt.ListTag;
import com.prisarel.antibot.captcha.nbt.LongArrayTag;
import com.prisarel.antibot.captcha.nbt.LongTag;
import com.prisarel.antibot.captcha.nbt.NbtIntArray;
import com.prisarel.antibot.captcha.nbt.NbtTag;
import com.prisarel.antibot.captcha.nbt.TextPayload;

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

public class JsonNbtConverter {

    // Idiomatic conversor JSON <-> NBT

    public static NbtTag toTag(JsonElement element) {
        if (element instanceof JsonPrimitive) {
            JsonPrimitive primitive = (JsonPrimitive) element;
            // Only the six boxed classes below are mapped; a number of any other Number class
            // matches none of them and falls out of this block to the exception at the end of the
            // method.
            if (primitive.isNumber()) {
                Number number = element.getAsNumber();
                if (number instanceof Byte) {
                    return new ByteTag((byte) number);
                }
                if (number instanceof Short) {
                    return new CaptchaId((short) number);
                }
                if (number instanceof Integer) {
                    return new CaptchaAnswer((int) number);
                }
                if (number instanceof Long) {
                    return new LongTag((long) number);
                }
                if (number instanceof Float) {
                    return new CaptchaScore((float) number);
                }
                if (number instanceof Double) {
                    return new DoubleTag((double) number);
                }
            } else if (primitive.isString()) {
                return new TextPayload(primitive.getAsString());
            } else if (primitive.isBoolean()) {
                // Booleans have no tag of their own, so true is stored as a byte tag holding 1 and
                // false as one holding 0; converting back gives a number, not a boolean.
                return new ByteTag(primitive.getAsBoolean() ? trueValue : falseValue);
            } else {
                // weird/unknown primitive
                throw new IllegalArgumentException(textCall0(errorKeyA, errorSeed) + primitive);
            }
        } else if (element instanceof JsonObject) {
            CaptchaSlot tag = new CaptchaSlot();
            JsonObject object = (JsonObject) element;
            for (Map.Entry<String, JsonElement> member : object.entrySet()) {
                // Each member value is converted recursively, so nested objects and arrays become
                // nested tags under the same key.
                tag.put(member.getKey(), toTag(member.getValue()));
            }
            return tag;
        } else if (element instanceof JsonArray) {
            List<JsonElement> elements = new ArrayList<>();
            JsonArray array = (JsonArray) element;
            for (JsonElement arrayElement : array) {
                elements.add(arrayElement);
            }
            // With no first element there is nothing to infer a type from, so an empty array
            // becomes a list whose element type is 0 (emptyListType) with no entries.
            if (elements.isEmpty()) {
                return new ListTag(emptyListType, Collections.emptyList());
            }
            // The whole array's shape is decided by its first element alone. For example, three
            // Integer primitives give a first tag of id 3, so the result is an int-array tag
            // holding all three values.
            int id = toTag(elements.get(firstIndex)).getId();
            switch (id) {
                case 1: {
                    byte[] bytes = new byte[elements.size()];
                    for (int i = byteArrayStart;i < bytes.length;++i) {
                        // Every element is cast to JsonPrimitive and narrowed to byte, so a later
                        // element that is not a number primitive throws ClassCastException here
                        // rather than the mismatch exception below.
                        bytes[i] = (byte) ((JsonPrimitive) elements.get(i)).getAsNumber();
                    }
                    return new CaptchaData(bytes);
                }
                case 3: {
                    int[] ints = new int[elements.size()];
                    for (int i = intStart;i < ints.length;++i) {
                        ints[i] = (int) ((JsonPrimitive) elements.get(i)).getAsNumber();
                    }
                    return new NbtIntArray(ints);
                }
                case 4: {
                    long[] longs = new long[elements.size()];
                    for (int i = longStart;i < longs.length;++i) {
                        // longStart evaluates to 0, since both shifted operands are 0, so the loop
                        // fills every slot like the byte and int loops above.
                        longs[i] = (long) ((JsonPrimitive) elements.get(i)).getAsNumber();
                    }
                    return new LongArrayTag(longs);
                }
                default: {
                    // The first element is converted a second time here, so it always passes the
                    // id check; mixed input such as a string followed by a number fails on the
                    // second element.
                    List<NbtTag> tags = new ArrayList<>(elements.size());
                    for (JsonElement element1 :  elements) {
                        NbtTag tag = toTag(element1);
                        // Lists must be homogeneous because the list tag stores a single element
                        // id for all entries.
                        if (tag.getId() != id) {
                            // not a homogeneous array
                            throw new IllegalArgumentException(textCall1(typeMismatchCode, typeSeedA ^ typeSeedB));
                        }
                        tags.add(tag);
                    }
                    return new ListTag(id, tags);
                }
            }
        } else if (element instanceof JsonNull) {
            // JSON null maps to the shared EndTag constant rather than to a new tag.
            return EndTag.EMPTY_CONTEXT;
        }
        // Reached for any JsonElement subclass not handled above, and also for numbers whose boxed
        // class matched none of the six checks.
        throw new IllegalArgumentException(textCall2(unsupportedCode, keySeedA ^ keySeedB) + element);
    }

    public static JsonElement toJsonElement(NbtTag tag) {
        // Each case casts to the tag class that toTag builds for that id, so a tag whose id does
        // not match its class throws ClassCastException.
        switch (tag.getId()) {
            case 1:
                return new JsonPrimitive((byte) ((ByteTag) tag).getValue());
            case 2:
                return new JsonPrimitive(((CaptchaId) tag).getId2());
            case 3:
                return new JsonPrimitive(((CaptchaAnswer) tag).getValue());
            case 4:
                return new JsonPrimitive(((LongTag) tag).getValue());
            case 5:
                return new JsonPrimitive(((CaptchaScore) tag).getValue());
            case 6:
                return new JsonPrimitive(((DoubleTag) tag).getValue());
            case 7: {
                byte[] bytes = ((CaptchaData) tag).getData();
                // The JsonArray constructor argument only sizes its backing list; elements are
                // still added one at a time.
                JsonArray array = new JsonArray(bytes.length);
                for (byte b : bytes) {
                    // A byte array tag becomes a plain array of numbers; because Gson keeps the
                    // Byte it was given, feeding this back to toTag yields a byte-array tag again.
                    array.add(new JsonPrimitive(b));
                }
                return array;
            }
            case 8:
                return new JsonPrimitive(((TextPayload) tag).getValue());
            case 9: {
                List<NbtTag> tags = ((ListTag) tag).tags;
                JsonArray array = new JsonArray(tags.size());
                for (NbtTag t : tags) {
                    // List entries convert recursively, so lists of compounds or of lists become
                    // nested JSON arrays.
                    array.add(toJsonElement(t));
                }
                return array;
            }
            case 10: {
                JsonObject object = new JsonObject();
                // CaptchaSlot is iterated as CaptchaElement entries, each giving a member name and
                // its child tag; a repeated name would replace the earlier member in the
                // JsonObject.
                for (CaptchaElement element : (CaptchaSlot) tag) {
                    object.add(element.getName(), toJsonElement(element.getChild()));
                }
                return object;
            }
            case 11: {
                int[] ints = ((NbtIntArray) tag).getValues();
                JsonArray array = new JsonArray(ints.length);
                for (int integer : ints) {
                    array.add(new JsonPrimitive(integer));
                }
                return array;
            }
            case 12: {
                long[] longs = ((LongArrayTag) tag).toLongArray();
                JsonArray array = new JsonArray(longs.length);
                for (long aLong : longs) {
                    array.add(new JsonPrimitive(aLong));
                }
                return array;
            }
            default:
                // Ids outside 1 to 12 end here, with the tag's own string appended after the
                // message.
                throw new IllegalArgumentException(textCall3(unknownTypeCode, seedC ^ seedD) + tag);
        }
    }

    // Private data

    private static int trueValue = Integer.reverse(Integer.MIN_VALUE); /* 1 */
    private static int falseValue = Integer.reverse(0); /* 0 */
    /**
     * Index 0 in the message tables; the other message indices below reverse to 1, 2 and 3.
     */
    private static int errorKeyA = Integer.reverse(0);

    /**
     * Key material passed to textCall0 together with index 0; it is later combined with further
     * constants before becoming a cipher key.
     */
    private static long errorSeed = Long.reverse(8688522505789308534L);

    private static int emptyListType = Integer.reverse(0);

    private static int firstIndex = Integer.reverse(0);

    private static int byteArrayStart = Integer.reverse(0);

    private static int intStart = Integer.reverse(0);

    private static int longStart = 0 >>> 74 | 0 << ~74 + 1;

    private static int typeMismatchCode = Integer.reverse(Integer.MIN_VALUE);

    /**
     * The three seed pairs hold the same two constants, so textCall1, textCall2 and textCall3 all
     * receive the same XORed key and differ only in the message index.
     */
    private static long typeSeedA = Long.reverse(-3849498856810152330L);

    private static long typeSeedB = Long.reverse(-5620492334958379008L);

    private static int unsupportedCode = Integer.reverse(1073741824);

    private static long keySeedA = Long.reverse(-3849498856810152330L);

    private static long keySeedB = Long.reverse(-5620492334958379008L);

    private static int unknownTypeCode = Integer.reverse(-1073741824);

    private static long seedC = Long.reverse(-3849498856810152330L);

    private static long seedD = Long.reverse(-5620492334958379008L);

    private static String[] decodedStrings;
    private static int decodedCount;
    private static int encryptedCount;
    private static long keySeed;
    private static String[] encryptedStrings;
    static {
        // Reversing 2^29 moves its single bit to bit 2, so both tables have 4 slots, matching
        // message indices 0 to 3.
        decodedCount = Integer.reverse(536870912);
        encryptedCount = Integer.reverse(536870912);
        decodedStrings = new String[decodedCount];
        encryptedStrings = new String[encryptedCount];
        // Runs during class initialization, before either converter method can build an error
        // message.
        loadStrings();
    }

    // Fills the table of encrypted messages
    private static void loadStrings() {
        try {
            keySeed = 7962207147061397843L;
            // The 64-bit value is split into an 8-byte key, most significant byte first.
            long l = keySeed ^ 0xE3E843B243B60A3L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory instance = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] bArr = new byte[8];
            bArr[0] = (byte) (int) (l >>> 56);
            int n = 1;
            while (true) {
                int n2 = n;
                if (n2 >= 8) {
                    break;
                }
                // Shifting left by 8*n and then right by 56 isolates byte n counted from the top;
                // for 0x0102030405060708 the array becomes 01 through 08.
                bArr[n2] = (byte) (int) (l << n2 * 8 >>> 56);
                n = n2 + 1;
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, instance.generateSecret(new DESKeySpec(bArr)), new IvParameterSpec(new byte[8]));
            int n3 = 1;
            // n3 is fixed at 1, so the loop runs once with n4 equal to 0 and only case 0 stores
            // entries 0 to 3.
            for (int n4 = 0; n4 < n3; n4++) {
                switch (n4) {
                    case 0:
                        encryptedStrings[0] = StringDecoder14.decode("", (byte) 108, 65);
                        encryptedStrings[1] = MessageStrings.decode("", (byte) 108, 68);
                        encryptedStrings[2] = ButtonStrings.decode("", (byte) 108, 70);
                        encryptedStrings[3] = ChatStringDecoder.decode("", (byte) 108, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecryptorD.decode("", (byte) 108, 66);
                        encryptedStrings[1] = ErrorMessages.decode("", (byte) 108, 67);
                        encryptedStrings[2] = StringDecoder01.decode("", (byte) 108, 68);
                        encryptedStrings[3] = ErrorStrings.decode("", (byte) 108, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = ButtonStrings.unscramble("", (byte) 108, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoder01.decode("", (byte) 108, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow passes the throwable on unchanged, so any failure here makes class
            // initialization fail.
            throw rethrow(thrown);
        }
    }

    // Links a call site to the static method looked up by name
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds a static method in this class by a name built from a one-byte array and a
            // descriptor decoded at run time, then adapts it to the requested type and wraps it in
            // a MutableCallSite.
            return new MutableCallSite(lookup.findStatic(JsonNbtConverter.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.decode("", (byte) 106, 65),
                            JsonNbtConverter.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Lookup or descriptor failures are wrapped with the requested name and type in the
            // message, keeping the original exception as the cause.
            throw new RuntimeException(LinkErrorStrings.decode("", (byte) 106, 69) + name
                    + LinkErrorSuffix.decode("", (byte) 106, 69) + type.toString(), e);
        }
    }

    /**
     * Java erases the cast to T, so any Throwable, checked or not, propagates unwrapped; the
     * RuntimeException return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T) t;
    }

    private static String textCall0(int ordinal, long seed) {
        // Slot 0 caches this method's call site; a link failure is cached too, so every later call
        // rethrows the same LinkageError from get().
        CallSiteLink link = CallSiteLink.cells.get(0);
        if (link == null) {
            try {
                link = CallSiteLink.keep(0, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", textCallType()), null);
            } catch (LinkageError e) {
                link = CallSiteLink.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the call-site target type to be exactly (int, long) String, which
            // CallSiteLink.site checks against textCallType when linking.
            return (String) ((CallSite) link.get()).getTarget().invokeExact(ordinal, seed);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 holds the bootstrap handle shared by all four textCall methods, so the lookup
        // happens at most once per successful race.
        CallSiteLink link = CallSiteLink.cells.get(1);
        if (link == null) {
            try {
                link = CallSiteLink.keep(1, MethodHandles.lookup().findStatic(JsonNbtConverter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective lookup errors are converted to the LinkageError subtype that a
                // failing invokedynamic would raise, and that error is cached in place of the
                // handle.
                link = CallSiteLink.keep(1, null, CallSiteLink.failure(e));
            } catch (LinkageError e) {
                link = CallSiteLink.keep(1, null, e);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType bootstrapType() {
        // Matches the shape of bootstrap above: lookup, name and type in, call site out as Object.
        return MethodType.methodType(Object.class, new Class<?>[] {
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class
        });
    }

    private static MethodType textCallType() {
        return MethodType.methodType(String.class, new Class<?>[] {
            int.class,
            long.class
        });
    }

    private static String textCall1(int ordinal, long seed) {
        // Same lazy linking as textCall0 but in slot 2; textCall2 and textCall3 use slots 3 and 4.
        CallSiteLink link = CallSiteLink.cells.get(2);
        if (link == null) {
            try {
                link = CallSiteLink.keep(2, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", textCallType()), null);
            } catch (LinkageError e) {
                link = CallSiteLink.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(ordinal, seed);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String textCall2(int ordinal, long seed) {
        CallSiteLink link = CallSiteLink.cells.get(3);
        if (link == null) {
            try {
                link = CallSiteLink.keep(3, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", textCallType()), null);
            } catch (LinkageError e) {
                link = CallSiteLink.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(ordinal, seed);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String textCall3(int ordinal, long seed) {
        CallSiteLink link = CallSiteLink.cells.get(4);
        if (link == null) {
            try {
                link = CallSiteLink.keep(4, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", textCallType()), null);
            } catch (LinkageError e) {
                link = CallSiteLink.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(ordinal, seed);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static final class CallSiteLink {
        /**
         * Five slots: 0, 2, 3 and 4 hold the call sites of the four textCall methods and slot 1
         * holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLink> cells = new AtomicReferenceArray<>(5);
        /**
         * Exactly one of value and error is meaningful; get() throws the error when it is set.
         */
        final Object value;
        final LinkageError error;

        CallSiteLink(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLink keep(int index, Object value, LinkageError error) {
            // compareAndSet lets only the first thread store a link; a thread that loses the race
            // reads back and uses the winner's link, so all callers share one call site.
            cells.compareAndSet(index, null, new CallSiteLink(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                // Rejects a bootstrap result that is not a CallSite, or whose target type differs
                // from the requested MethodType in args[2], before it can be invoked exactly.
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first, or linking
                // fails at once.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity on the class in args[2] acts as a checked cast of the bootstrap result
                // to that class.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            // A LinkageError cause is returned directly; otherwise the last matching instanceof
            // test below decides the subtype, defaulting to IncompatibleClassChangeError.
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError link = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) link = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException) link = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException) link = new NoSuchFieldError(error.getMessage());
            // The new error keeps the underlying cause when there is one, and the reflective
            // exception itself when there is not.
            link.initCause(error.getCause() == null ? error : error.getCause());
            return link;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    // Decrypts and caches a message; reached through the call sites, which look it up by name
    private static String a(int number, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key mixes the caller's seed with two constants; since the seed pairs give the same
        // value, all four messages share one key.
        long l = key ^ 0x4DL ^ 0xE3E843B243B60A3L;
        // Decryption runs only on the first request for an index; later calls return the cached
        // string.
        if (decodedStrings[number] == null) {
            Cipher cipher;
            SecretKeyFactory instance;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                instance = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory is reported as an unchecked
                // exception with a fixed message.
                throw new RuntimeException(ErrorStrings.unscramble("", (byte) 37, 68));
            }
            byte[] bArr = new byte[8];
            bArr[0] = (byte) (int) (l >>> 56);
            int n = 1;
            while (true) {
                int n2 = n;
                if (n2 >= 8) break;
                bArr[n2] = (byte) (int) (l << n2 * 8 >>> 56);
                n = n2 + 1;
            }
            cipher.init(2, instance.generateSecret(new DESKeySpec(bArr)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64 text; it is decoded to bytes, decrypted and read as UTF-8
            // before caching.
            decodedStrings[number] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[number])), StandardCharsets.UTF_8);
        }
        return decodedStrings[number];
    }

    /**
     * Private so the class is used only through its static methods.
     */
    private JsonNbtConverter() {

    }
}
