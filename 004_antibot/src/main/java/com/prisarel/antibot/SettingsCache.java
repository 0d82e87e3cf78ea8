/*
 * Keeps setting values in a two-level array of MessageContext slots, grouped by NamedValue and
 * indexed by each ValueAccessor, and turns them into nested JSON. A value is either passed in
 * directly or taken from a FileDataStore by trying the accessor's paths in order. It then goes
 * through the accessor's converter and, when the flag is set, through a string decoding step
 * before it is stored. A NamedValue gets its bucket only on its first store, so reads for a group
 * that was never stored into return null. Message and key strings come from the siteStringN
 * helpers, which each link and cache one CallSite and call it with a string id and a key.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.json.JSONObject;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;

public abstract class SettingsCache {

    /**
     * Outer index is NamedValue.bucketIndex and inner index is ValueAccessor.getIndex(). Stays
     * null until the first bucket is created, and each later bucket is appended by replacing the
     * whole outer array.
     */
    static MessageContext[][] buckets;

    @Getter
    private static boolean ready;
    @Getter
    private static boolean loaded;

    /**
     * Results cached by string id (0–13). A slot is filled the first time its id is requested, so
     * later calls skip the cipher work.
     */
    private static String[] decryptedStrings = new String[14];
    /**
     * Base64 input for each string id, filled by the static initializer before any id can be
     * requested.
     */
    private static String[] encryptedStrings = new String[14];

    static {
        // Must run during class initialization, because every siteStringN lookup reads entries of
        // encryptedStrings.
        initEncryptedStrings();
    }

    /**
     * Overwrites both flags together. The boolean ready is also reassigned by the FileDataStore
     * overload of store.
     */
    public static void setState(boolean ready, boolean loaded) {
        SettingsCache.ready = ready;
        SettingsCache.loaded = loaded;
    }

    /**
     * Returns the payload stored for this accessor in the NamedValue's bucket. Returns null when
     * the group has no bucket yet (bucketIndex -1) or the slot is empty. An index past the bucket
     * size throws with a message built from three looked-up strings.
     */
    @Nullable
    public static Object decryptValue(ValueAccessor accessor, NamedValue namedValue) {
        int group = namedValue.bucketIndex;
        if (group != -1) {
            MessageContext[] contexts = buckets[group];
            int id = accessor.getIndex();
            // Only the upper bound is checked here. A negative index still fails at the array
            // access with the plain JVM exception.
            if (id >= contexts.length) {
                throw new ArrayIndexOutOfBoundsException(siteString7(0, -7110685108642797050L) + accessor + siteString8(1, -7110685108642797050L) + id + siteString9(2, -7110685108642797050L) + contexts.length);
            }

            MessageContext context = contexts[id];
            if (context != null) {
                return context.payload;
            }
        }
        return null;
    }

    /**
     * The central write path. It makes sure the group has a bucket, rejects a null value both
     * before and after conversion, and optionally decodes String values and String list elements.
     * The result goes into slot getIndex() of the group's bucket, replacing any earlier
     * MessageContext there.
     */
    public static void store(ValueAccessor accessor, NamedValue namedValue, Object sender, boolean copyObfuscation) {
        if (namedValue.bucketIndex == -1) {
            // not initialized yet, create a new bucket
            setState(namedValue);
        }

        if (sender == null) {
            throw new IllegalArgumentException(siteString0(3, -7110685108642797050L));
        }
        // The accessor converts the raw value into its stored form. A null result counts as a
        // failed conversion and is rejected below.
        sender = accessor.convert(accessor, sender);

        if (sender == null) {
            throw new IllegalArgumentException(siteString1(4, -7110685108642797050L));
        }

        if (copyObfuscation) {
            if (sender instanceof String) {
                sender = ObfuscatedStringDecoder.decode((String) sender);
            } else if (sender instanceof List) {
                // Copying first means replaceAll changes only this copy, not the caller's list.
                // Elements that are not Strings are kept as they are.
                List<Object> processed = new ArrayList<>((List<Object>) sender);
                if (!processed.isEmpty()) {
                    processed.replaceAll(o -> o instanceof String ? ObfuscatedStringDecoder.decode((String) o) : o);
                }
                // The stored value is the ListWrapper built from the processed copy, not the list
                // that was passed in.
                sender = ListWrapper.copyOf(processed);
            }
        }

        MessageContext[] contexts = buckets[namedValue.bucketIndex];
        int id = accessor.getIndex();
        if (id < contexts.length) {
            // A new MessageContext is built on every store, so the slot records the latest
            // accessor, group and value together.
            contexts[id] = new MessageContext(accessor, namedValue, sender);
        } else {
            throw new ArrayIndexOutOfBoundsException(siteString2(5, -7110685108642797050L) + accessor + siteString3(6, -7110685108642797050L) + id + siteString4(7, -7110685108642797050L) + contexts.length);
        }
    }

    /**
     * Same as the four-argument form with decoding on.
     */
    public static void store(ValueAccessor accessor, NamedValue namedValue, Object sender) {
        store(accessor, namedValue, sender, true);
    }

    /**
     * Loads a batch of accessors from one FileDataStore. If the store has the key given by
     * siteString5, it first sets the ready flag from the boolean under siteString6's key.
     */
    public static void store(ValueAccessor[] accessors, NamedValue namedValue, FileDataStore dataStore) {
        if (dataStore.contains(siteString5(11, -7110685108642797050L))) {
            ready = dataStore.getBoolean(siteString6(12, -7110685108642797050L));
        }

        for (ValueAccessor accessor : accessors) {
            // Java picks the FileDataStore overload here because it is more specific than Object,
            // so each accessor's value is resolved through its paths rather than the store itself
            // being stored.
            store(accessor, namedValue, dataStore, true);
        }
    }

    /**
     * Before resolving, requires the accessor's definition to have a non-null, non-empty path list
     * and a non-null default value. The default also acts as the type template and fallback that
     * find uses.
     */
    public static void store(ValueAccessor accessor, NamedValue namedValue, FileDataStore dataStore, boolean copyObfuscation) {
        String[] groups = accessor.getDefinition().getPaths();
        if (groups == null) {
            throw new IllegalArgumentException(siteString10(8, -7110685108642797050L));
        } else if (groups.length == 0) {
            throw new IllegalArgumentException(siteString11(9, -7110685108642797050L));
        }

        Object object = accessor.getDefaultValue();
        if (object == null) {
            throw new IllegalArgumentException(siteString12(10, -7110685108642797050L) + accessor);
        }

        // find starts at path 0 and returns either data from the store or the default itself, so
        // the value given to store is never null at this point.
        store(accessor, namedValue, find(groups, object, dataStore, 0), copyObfuscation);
    }

    public static void store(ValueAccessor accessor, Object sender) {
        store(accessor, accessor.getNamedValue(), sender, true);
    }

    /**
     * Walks the paths from startIndex and returns the first stored value that is non-null and
     * type-compatible with the default, or the default if none matches. For example, with paths
     * {"a","b"}, an Integer default of 5, "a" holding a String and "b" holding 7, "a" is rejected,
     * "b" gives 7, and if neither matched the result would be 5.
     */
    private static Object find(String[] paths, Object object, FileDataStore fileDataStore, int startIndex) {
        if (startIndex < paths.length) {
            Object data = fileDataStore.get(paths[startIndex++]);
            // Compatibility means the data's class is the default's concrete class or a subclass
            // of it, so a Long is rejected for an Integer default. An Iterable default accepts any
            // non-null data, and a null default accepts anything.
            if (data != null && (object == null || object instanceof Iterable || object.getClass().isAssignableFrom(data.getClass()))) {
                return data;
            }
            return find(paths, object, fileDataStore, startIndex);
        }
        return object;
    }

    /**
     * Builds one JSON object with a child per session-handler name. Each setting sits under a
     * chain of nested objects taken from the segments of the accessor's first path. With no
     * buckets at all, it returns an empty object.
     */
    public static JSONObject toJson(boolean onlySender) {
        JSONObject json = new JSONObject();
        if (buckets != null) {
            // One map serves as a memo for two kinds of nodes: sender objects keyed by name, and
            // intermediate path nodes keyed by depth plus segment. This lets repeated segments
            // reuse the same JSONObject.
            Map<String, JSONObject> map = new HashMap<>();

            for (MessageContext[] contexts : buckets) {
                for (MessageContext context : contexts) {
                    if (context != null) {
                        ValueAccessor accessor = context.handler;
                        if (onlySender && accessor instanceof SenderMarker) {
                            // This break leaves only the inner loop, so on reaching such an
                            // accessor the rest of that bucket is skipped and the next bucket is
                            // processed.
                            break;
                        }

                        String senderName = context.sessionHandler.name;
                        // The sender's object is attached to the root only when it is first
                        // created inside computeIfAbsent, so each name is added to json once.
                        JSONObject senderObject = map.computeIfAbsent(senderName, s -> {
                            JSONObject jsonObject = new JSONObject();
                            json.put(senderName, jsonObject);
                            return jsonObject;
                        });

                        // create or reuse a nested object for every path segment but the last
                        String[] array = accessor.getDefinition().getPaths()[0].split(siteString13(13, -7110685108642797050L));
                        JSONObject node = senderObject;
                        for (int i = 0; i < array.length - 1; i++) {
                            JSONObject parent = node;
                            // The lambda needs an effectively final copy of the loop counter to
                            // name the child key inside its parent.
                            int index = i;
                            node = map.computeIfAbsent(i + array[i], s -> {
                                JSONObject jsonObject = new JSONObject();
                                parent.put(array[index], jsonObject);
                                return jsonObject;
                            });
                        }

                        // A null payload is written as JSONObject.NULL so the key still shows up
                        // in the output.
                        node.put(array[array.length - 1], context.payload != null ? (Object) context.payload : JSONObject.NULL);
                    }
                }
            }
        }
        return json;
    }

    /**
     * Adds one bucket sized by namedValue.bucketSize and points the NamedValue at it. For example,
     * with two buckets it builds a three-slot array, copies slots 0 and 1, and sets bucketIndex to
     * 2. Being synchronized stops concurrent growers from dropping each other's buckets.
     */
    private static synchronized void setState(NamedValue namedValue) {
        if (buckets != null) {
            MessageContext[][] oldbuckets = buckets;
            MessageContext[][] newbuckets = new MessageContext[oldbuckets.length + 1][];
            // Only the references to existing buckets are copied, so contexts already stored stay
            // shared and reachable at the same indices.
            System.arraycopy(oldbuckets, 0, newbuckets, 0, oldbuckets.length);
            int index = newbuckets.length - 1;
            namedValue.bucketIndex = index;
            newbuckets[index] = new MessageContext[namedValue.bucketSize];
            // The new array is published only after the new bucket is in place, so readers never
            // see a null entry at index bucketIndex.
            buckets = newbuckets;
        } else {
            // create a new group
            namedValue.bucketIndex = 0;
            MessageContext[][] newbuckets = new MessageContext[1][];
            newbuckets[0] = new MessageContext[namedValue.bucketSize];
            buckets = newbuckets;
        }
    }

    // looked up by name from the bootstrap method
    private static String a(int id, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the caller's key with two constants. The key only matters on the first request for
        // an id, because later calls return the cached string.
        key = key ^ 0xeL ^ 0x617795d15cf3f3caL;
        if (decryptedStrings[id] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Any failure to obtain the cipher or key factory is turned into an unchecked
                // exception with a decoded message, so callers never see the checked lookup
                // exceptions.
                throw new RuntimeException(StringDecoderD.decodeMessage("", (byte) 51, 70));
            }

            // Splits the long into 8 key bytes, most significant first. For 0x0102030405060708
            // this gives bytes 01 through 08: a left shift by 8·i followed by an unsigned shift by
            // 56 isolates byte i.
            byte[] keyData = new byte[8];
            keyData[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyData[i] = (byte) (key << i * 8 >>> 56);
            }

            // An all-zero IV is used for each decryption, so the same id and key always give the
            // same string.
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            // Decodes Base64, decrypts, and reads the bytes as UTF-8, caching the result under the
            // id.
            decryptedStrings[id] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[id])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[id];
    }

    /**
     * Fills encryptedStrings with the Base64 text for ids 0–13, using the decoder classes called
     * below.
     */
    private static void initEncryptedStrings() {
        try {
            long decodeKey = -7110685108642797048L;
            // Derives the key the same way a() does, XOR with the same constant, and turns it into
            // bytes with the same big-endian split.
            long key = decodeKey ^ 0x617795d15cf3f3caL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] keyData = new byte[8];
            keyData[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyData[i] = (byte) (key << i * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));

            int count = 1;
            // The switch runs once per index below count, and each case writes the same table
            // slots.
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encryptedStrings[0] = ByteStringReader.decodeMessage("", (byte) 68, 70);
                        encryptedStrings[1] = StringDecoderC.decodeValue("", (byte) 68, 68);
                        encryptedStrings[2] = StringDecoderC3.decode("", (byte) 68, 65);
                        encryptedStrings[3] = ArrayDecoder.decodeEntry("", (byte) 68, 69);
                        encryptedStrings[4] = StringDecoderD2.decode("", (byte) 68, 65);
                        encryptedStrings[5] = ErrorMessageDecoder.decodeEntry("", (byte) 68, 69);
                        encryptedStrings[6] = StringTableA.decodeMessage("", (byte) 68, 70);
                        encryptedStrings[7] = GuiTexts.decodeText("", (byte) 68, 66);
                        encryptedStrings[8] = ErrorMessageDecoder.decodeString("", (byte) 68, 67);
                        encryptedStrings[9] = ArrayDecoder.decodeValue("", (byte) 68, 68);
                        encryptedStrings[10] = ByteStringReader.decodeText("", (byte) 68, 66);
                        encryptedStrings[11] = StringDecoder9.decodeValue("", (byte) 68, 68);
                        encryptedStrings[12] = CipherStringDecoderC.decode("", (byte) 68, 65);
                        encryptedStrings[13] = StringDecryptorB.decodeEntry("", (byte) 68, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = CipherStringDecoderE.decodeValue("", (byte) 68, 68);
                        encryptedStrings[1] = StringDecoderQ.decodeEntry("", (byte) 68, 69);
                        encryptedStrings[2] = StringDecryptorB.decodeString("", (byte) 68, 67);
                        encryptedStrings[3] = StringDecryptorB.decodeEntry("", (byte) 68, 69);
                        encryptedStrings[4] = StringDecryptorP.decodeText("", (byte) 68, 66);
                        encryptedStrings[5] = ArrayDecoder.decodeEntry("", (byte) 68, 69);
                        encryptedStrings[6] = DescriptorDecoder2.decodeMessage("", (byte) 68, 70);
                        encryptedStrings[7] = EncodedStrings01.decodeString("", (byte) 68, 67);
                        encryptedStrings[8] = ByteStringReader.decodeEntry("", (byte) 68, 69);
                        encryptedStrings[9] = StringDecoder9.decode("", (byte) 68, 65);
                        encryptedStrings[10] = StringDecoderA.decodeString("", (byte) 68, 67);
                        encryptedStrings[11] = DescriptorDecoder2.decode("", (byte) 68, 65);
                        encryptedStrings[12] = DescriptorText.decodeString("", (byte) 68, 67);
                        encryptedStrings[13] = DescriptorDecoder.decodeEntry("", (byte) 68, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = DescriptorDecoder.decodeString("", (byte) 68, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderC2.decodeString("", (byte) 68, 67);
                        break;
                    default:
                        break;
                }
            }

        } catch (Throwable e) {
            // rethrow rethrows the original throwable unchanged. In a static initializer, anything
            // that is not an Error reaches the caller wrapped in ExceptionInInitializerError, and
            // the class fails to initialize.
            throw rethrow(e);
        }
    }

    // invokedynamic bootstrap: links to a static method of this class named "a"
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Resolves a static method of this class by name and a decoded descriptor, adapts it with
        // asType to the requested call type, and wraps it in a MutableCallSite. Lookup failures
        // are rethrown unchecked, with the name and type in the message.
        try {
            return new MutableCallSite(lookup.findStatic(SettingsCache.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(EncodedStrings01.decodeString("", (byte) 46, 67),
                            SettingsCache.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(GuiTexts.decode("", (byte) 46, 65) + name
                    + DescriptorDecoder.decodeText("", (byte) 46, 66) + type.toString(), e);
        }
    }

    /**
     * Relies on generic erasure. The unchecked cast lets any throwable, including checked ones, be
     * thrown without being declared, and the RuntimeException return type lets callers write throw
     * rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Caches the outcome of one linkage step per cell, either a value or the LinkageError it
     * produced. Cell 1 holds the bootstrap handle, and cells 0 and 2–14 hold the call sites of
     * siteString0 to siteString13, which is 15 cells in all.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(15);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first result stored in a cell wins, through compareAndSet. Returning cells.get means
         * threads that race on the same cell all use the one stored entry, whether it is a success
         * or a failure.
         */
        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            CallSiteCache cache = new CallSiteCache(value, error);
            cells.compareAndSet(cell, null, cache);
            return cells.get(cell);
        }

        /**
         * Replays a cached linkage failure on every use, so a failed cell keeps failing the same
         * way instead of trying to link again.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Calls a bootstrap method with (lookup, name, type), following JVM invokedynamic linkage
         * rules. The result must be a CallSite whose target type equals the requested type in
         * arguments[2]. Errors pass through unchanged, and any other throwable is wrapped in
         * BootstrapMethodError.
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
         * Calls a bootstrap method for a constant value. The method must take at least two
         * parameters with a Lookup first, and its result is cast to the class given in
         * arguments[2] through an identity handle. Failures are wrapped like in site.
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
         * Converts a reflective lookup failure into the matching LinkageError. If the cause is
         * already a LinkageError it is returned as is. Otherwise access, method and field failures
         * map to their Error counterparts, anything else becomes IncompatibleClassChangeError, and
         * the cause is chained.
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

        /**
         * Same unchecked rethrow as the outer rethrow, used by the siteStringN helpers to pass on
         * whatever the call site target throws.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Resolves the bootstrap handle once and caches it, or caches its linkage failure, in cell 1,
     * which all siteStringN helpers share.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1,
                        MethodHandles.lookup().findStatic(SettingsCache.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the standard invokedynamic bootstrap signature (Lookup, String, MethodType) with an
     * Object result, as used by the bootstrap method above.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The call type of every string site, (int, long) returning String, which is the same shape as
     * a(int, long).
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Each siteStringN follows one pattern. On first use it links a call site through the shared
     * bootstrap handle and caches it, or the LinkageError, in its own cell. It then calls the
     * site's target with the id and key. invokeExact needs the cast to String and the (int, long)
     * argument types to match siteType exactly.
     */
    private static String siteString0(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same pattern as siteString0, using cell 2.
     */
    private static String siteString1(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same pattern, cell 3. Used for the first part of the out-of-range message in store.
     */
    private static String siteString2(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same pattern, cell 4. Used for the text between the accessor and the index in store's
     * out-of-range message.
     */
    private static String siteString3(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same pattern, cell 5. Used for the text before the bucket length in store's out-of-range
     * message.
     */
    private static String siteString4(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(5, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same pattern, cell 6. Gives the store key checked before the ready flag is read.
     */
    private static String siteString5(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(6, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same pattern, cell 7. Gives the store key the ready flag is read from.
     */
    private static String siteString6(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(7, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same pattern, cell 8. Used for the first part of decryptValue's out-of-range message.
     */
    private static String siteString7(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(8, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same pattern, cell 9. Used for the text between the accessor and the index in decryptValue's
     * message.
     */
    private static String siteString8(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(9, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(9, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same pattern, cell 10. Used for the text before the bucket length in decryptValue's message.
     */
    private static String siteString9(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(10, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(10, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same pattern, cell 11. Used for the message when the path list is null.
     */
    private static String siteString10(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(11, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(11, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same pattern, cell 12. Used for the message when the path list is empty.
     */
    private static String siteString11(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(12, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(12, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same pattern, cell 13. Used for the missing-default message, which is followed by the
     * accessor.
     */
    private static String siteString12(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(13, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(13, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same pattern, cell 14, the last cell. Gives the separator toJson splits paths on, and it is
     * requested again for each stored context.
     */
    private static String siteString13(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(14, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(14, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

}
