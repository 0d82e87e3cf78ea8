package com.prisarel.antibot;

import com.prisarel.antibot.lib.json.JSONObject;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

@SuppressWarnings({"unchecked"})
public abstract class EntryStore {

    private static boolean enabled;
    static BindingHolder[][] slots;

    private static long keySeed;
    private static String[] decodedStrings = new String[8];
    private static String[] encodedStrings = new String[8];

    static {
        decodeStrings();
    }

    /**
     * Bootstrap that links a call site to the string decryptor {@code a}.
     */
    @SuppressWarnings("unused")
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(EntryStore.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderA.unscramble("", (byte) 0, 67),
                            EntryStore.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(MessageTable.restore("", (byte) 0, 69) + name
                    + PhraseBook.restore("", (byte) 0, 69) + type.toString(), e);
        }
    }

    /**
     * Fill the {@link EntryStore} accordingly to the array of
     * {@link ConfigReader}
     *
     * @param entries {@link ConfigReader} array
     * @param spec    slot specification the entries are stored under
     * @param config  stored configuration
     */
    public static void putAll(final ConfigReader[] entries, final NamedCode spec, final YamlConfig config) {
        for (ConfigReader entry : entries) addEntry(entry, spec, config, putAll_1);
    }

    private static boolean putAll_1 = true;

    private static synchronized void growSlots(final NamedCode spec) {
        if (slots != null) {
            BindingHolder[][] newSlots = new BindingHolder[slots.length + growSlots_1][];
            System.arraycopy(slots, growSlots_2, newSlots, growSlots_3, slots.length);
            int version = (newSlots.length - growSlots_4);
            spec.version = version;
            newSlots[version] = new BindingHolder[spec.code];
            slots = newSlots;
        } else {
            spec.version = growSlots_5;
            BindingHolder[][] newSlots = new BindingHolder[growSlots_6][];
            newSlots[growSlots_7] = new BindingHolder[spec.code];
            slots = newSlots;
        }
    }

    /**
     * @return {@link EntryStore} in a {@link JSONObject}
     */
    public static JSONObject toJson(final boolean excludeResettables) {
        JSONObject root = new JSONObject();
        if (slots == null) return root;

        Map<String, JSONObject> map = new HashMap<>();
        for (BindingHolder[] holders : slots) {
            for (BindingHolder holder : holders) {
                if (holder != null) {
                    ConfigReader owner = holder.owner;
                    if (excludeResettables && owner instanceof ResettableEntry) {
                        break;
                    }

                    JSONObject parentNode = map.computeIfAbsent(holder.binding.name, s -> {
                        JSONObject child = new JSONObject();
                        root.put(holder.binding.name, child);
                        return child;
                    });

                    String str = owner.getConfigNode().getPath()[toJson_1];

                    final String str1 = str;
                    String str2 = decodeString(toJson_2, toJson_3);
                    String[] labels = str1.split(str2);
                    for (int i = toJson_4; i < (labels.length - toJson_5); i++) {

                        final int i1 = i;

                        final JSONObject poll = parentNode;

                        parentNode = map.computeIfAbsent(i + labels[i], s -> {
                            JSONObject child = new JSONObject();
                            poll.put(labels[i1], child);
                            return child;
                        });

                    }
                    parentNode.put(labels[labels.length - toJson_6], holder.target != null ? holder.target : JSONObject.NULL);
                }
            }
        }

        return root;
    }

    private static final int toJson_1 = 0;
    private static final int toJson_2 = 7;
    private static final long toJson_3 = Long.reverse(-4059626225192838029L) ^ Long.reverse(3602879701896396800L);
    private static final int toJson_4 = 0;
    private static final int toJson_5 = 1;
    private static final int toJson_6 = 1;

    public static void addEntry(ConfigReader entry, NamedCode spec, YamlConfig config, boolean markEntry) {
        String[] node = entry.getConfigNode().getPath();
        if (node == null) {
            throw new IllegalArgumentException(decodeString(addEntry_1, addEntry_5));
        }

        if (node.length == 0) {
            throw new IllegalArgumentException(decodeString(addEntry_2, addEntry_6));
        }

        Object value = entry.getRaw();
        if (value == null) {
            throw new IllegalArgumentException(decodeString(addEntry_3, addEntry_7) + entry);
        }

        value = resolveValue(node, value, config, addEntry_4);
        storeValue(entry, spec, value, markEntry);
    }

    private static boolean putValue_1 = true;
    private static boolean putValueDefault_1 = true;

    /**
     * @param enabled new state of the flag, also passed on to {@link Logger2}
     */
    public static void setEnabled(boolean enabled) {
        Logger2.setEnabled(enabled);
        EntryStore.enabled = enabled;
    }

    /**
     * Sets a value to <code>T</code>
     *
     * @param entry {@link ConfigReader} to determine the address
     * @param value value
     */
    public static void storeValue(ConfigReader entry, NamedCode spec, Object value, boolean markEntry) {
        if (spec.version == storeValue_1) {
            growSlots(spec);
        }
        if (value == null) {
            throw new IllegalArgumentException(decodeString(storeValue_2, storeValue_4));
        }
        value = entry.passThrough(entry, value);
        if (value == null) {
            throw new IllegalArgumentException(decodeString(storeValue_3, storeValue_5));
        }
        if (markEntry) {
            if (value instanceof String) {
                value = TextUtil.replaceCharsC((String) value);
            } else if (value instanceof List) {
                List<Object> list = new ArrayList<>((List<?>) value);
                if (!list.isEmpty()) {
                    list.replaceAll(o -> {
                        if (o instanceof String) {
                            o = TextUtil.replaceCharsC((String) o);
                        }
                        return o;
                    });
                }

                value = ReadOnlyList.copyOf(list);
            }
        }
        BindingHolder[] storageVersion = slots[spec.version];

        int targetIndex = entry.getSize();
        if (targetIndex < storageVersion.length) {
            storageVersion[targetIndex] = new BindingHolder(entry, spec, value);
        } else {
            throw new ArrayIndexOutOfBoundsException(String.format(decodeString(storeValue_6, storeValue_7), entry, targetIndex, storageVersion.length));
        }
    }

    private static final int storeValue_1 = -1;

    /**
     * Fills the table of encrypted strings.
     */
    private static void decodeStrings() {
        try {
            keySeed = -3586376585626610205L;
            long seed = keySeed ^ 0x430fae033f4db66eL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) (seed << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int groups = 1;
            for (int group = 0; group < groups; group++) {
                switch (group) {
                    case 0:
                        encodedStrings[0] = KeyStream.decode("", (byte) 2, 65);
                        encodedStrings[1] = CharTable.unscramble("", (byte) 2, 67);
                        encodedStrings[2] = ByteShuffler.decrypt("", (byte) 2, 66);
                        encodedStrings[3] = TextMask.restore("", (byte) 2, 69);
                        encodedStrings[4] = ByteShuffler.unscramble("", (byte) 2, 67);
                        encodedStrings[5] = CipherText.reveal("", (byte) 2, 70);
                        encodedStrings[6] = StringPool.restore("", (byte) 2, 69);
                        encodedStrings[7] = StringDecoderA.decode("", (byte) 2, 65);
                        break;
                    case 1:
                        encodedStrings[0] = CharTable.reveal("", (byte) 2, 70);
                        encodedStrings[1] = SymbolTable.restore("", (byte) 2, 69);
                        encodedStrings[2] = WordList.decrypt("", (byte) 2, 66);
                        encodedStrings[3] = Glyphs.unscramble("", (byte) 2, 67);
                        encodedStrings[4] = LetterBox.decrypt("", (byte) 2, 66);
                        encodedStrings[5] = CharTable.decrypt("", (byte) 2, 66);
                        encodedStrings[6] = KeyStream.restore("", (byte) 2, 69);
                        encodedStrings[7] = CodeBook.unmask("", (byte) 2, 68);
                        break;
                    case 2:
                        encodedStrings[0] = Lexicon.decrypt("", (byte) 2, 66);
                        break;
                    case 4:
                        encodedStrings[0] = StringPool.unscramble("", (byte) 2, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static Object resolveValue(String[] node, Object value, YamlConfig config, int i) {
        if (i >= node.length) return value;

        Object other = config.get(node[i++]);
        if (other != null) {
            if (value == null || value instanceof Iterable<?> || value.getClass().isAssignableFrom(other.getClass())) {
                return other;
            }
        }

        return resolveValue(node, value, config, i);
    }

    /**
     * Resolves an encrypted string, passing checked failures through unchanged.
     */
    private static String decodeString(int id, long descriptor) {
        try {
            return a(id, descriptor);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static String a(int id, long descriptor) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long keySource = descriptor ^ 0x4cL ^ 0x430fae033f4db66eL;

        if (decodedStrings[id] == null) {

            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {

                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherText.decrypt("", (byte) 34, 66));

            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keySource >>> 56);
            for (int i = 1; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) (keySource << (i * 8) >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[id] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[id])), StandardCharsets.UTF_8);
        }

        return decodedStrings[id];
    }

    /**
     * @return {@code true} if the flag set by {@link #setEnabled(boolean)} is on
     */
    @Generated
    @SuppressWarnings("all")
    public static boolean isEnabled() {
        return EntryStore.enabled;
    }

    /**
     * @param entry entry
     * @return value T
     */
    @SuppressWarnings({"ConstantConditions", "unchecked"})
    @Nullable
    public static Object getValue(ConfigReader entry, NamedCode spec) {
        int version = spec.version;

        // no slot allocated for this spec yet
        if (version == getValue_1) return null;

        BindingHolder[] storageVersion = slots[version];
        int targetIndex = entry.getSize();

        if (targetIndex < storageVersion.length) {
            BindingHolder holder = storageVersion[targetIndex];
            return holder != null ? holder.target : null;
        } else {
            throw new ArrayIndexOutOfBoundsException(String.format(decodeString(getValue_2, getValue_3), entry, targetIndex, storageVersion.length));
        }
    }

    private static final int getValue_1 = -1;
    private static final int getValue_2 = 0;
    private static final long getValue_3 = Long.reverse(-744976899448152973L);

    public static void putValue(ConfigReader entry, NamedCode spec, Object value) {
        storeValue(entry, spec, value, putValue_1);
    }

    public static void putValueDefault(ConfigReader entry, Object value) {
        storeValue(entry, entry.getKey(), value, putValueDefault_1);
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final int growSlots_1 = 1;
    private static final int growSlots_2 = 0;
    private static final int growSlots_3 = 0;
    private static final int growSlots_4 = 1;
    private static final int growSlots_5 = 0;
    private static final int growSlots_6 = 1;
    private static final int growSlots_7 = 0;
    private static final int addEntry_1 = 4;
    private static final int addEntry_2 = 5;
    private static final int addEntry_3 = 6;
    private static final int addEntry_4 = 0;
    private static final long addEntry_5 = Long.reverse(-4059626225192838029L) ^ Long.reverse(3602879701896396800L);
    private static final long addEntry_6 = Long.reverse(-744976899448152973L);
    private static final long addEntry_7 = Long.reverse(-744976899448152973L);
    private static final int storeValue_2 = 1;
    private static final int storeValue_3 = 2;
    private static final long storeValue_4 = Long.reverse(-744976899448152973L);
    private static final long storeValue_5 = Long.reverse(-744976899448152973L);
    private static final int storeValue_6 = 3;
    private static final long storeValue_7 = Long.reverse(-744976899448152973L);

}
