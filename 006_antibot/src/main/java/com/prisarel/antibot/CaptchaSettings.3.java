/*
 * Builds nested NBT compound tags that describe a captcha challenge, choosing which sections to
 * include from the client's ProtocolFeature. buildChallenge is the entry point: depending on the
 * version, it either wraps toCompound in a single list or assembles the createChallenge,
 * withLayers, withDefaults and buildPrompt sections. Every tag key comes from a decryptSlot helper
 * called with an index and a long key built from the static code and mask fields. Method a
 * decrypts one entry of a Base64 string table with DES and caches the result. bootstrap links a
 * MutableCallSite to a static method of this class.
 */
package com.prisarel.antibot;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Collections;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CaptchaSettings {

    private final int level;
    private final String label;
    private final boolean required;
    private final boolean hint;
    private final boolean enabled2;
    private final String prompt;
    private final int width;
    private final boolean expired;
    private final int slot;

    public static CaptchaSettings instance;

    /**
     * Holds plaintext results by the same index as encryptedStrings; a null entry means that index
     * has not been decrypted yet.
     */
    private static String[] decryptedCache;
    private static String[] encryptedStrings;

    /**
     * The static code and mask fields below are combined with & or ^ at each call site, giving the
     * index and key arguments for the decryptSlot helpers.
     */
    private static long maskGe;
    private static int codeEb;
    private static long maskAl;
    private static int codeDy;
    private static int codeAb;
    private static long maskDx;
    private static long maskDz;
    private static int codeGb;
    private static long maskFq;
    private static int codeFm;
    private static int codeGl;
    private static long codeEc;
    private static long codeEk;
    private static int codeBs;
    private static long maskFx;
    private static long maskGs;
    private static long maskEe;
    private static int codeGi;
    private static int codeGn;
    private static long maskFz;
    private static int capacity;
    private static long maskAe;
    private static long maskAh;
    private static long maskFw;
    private static int codeDw;
    private static int codeAk;
    private static int codeEl;
    private static int codeY;
    private static long maskD;
    private static int codeGk;
    private static int codeEd;
    private static int codeGc;
    private static long maskB;
    private static long maskFt;
    private static int codeAc;
    private static long seedB;
    private static int codeGt;
    private static long maskEh;
    private static int codeGg;
    private static long maskGp;
    private static int codeEj;
    private static int codeFs;
    private static long maskFn;
    private static long maskGh;
    private static long maskAg;
    private static int codeEa;
    private static int codeGq;
    private static int codeGo;
    private static int codeGf;
    private static long maskGa;
    private static long maskAm;
    private static long maskGj;
    private static int codeAi;
    private static int codeFy;
    private static long maskGd;
    private static long maskFo;
    private static long maskAj;
    private static long maskFu;
    private static long maskGr;
    private static long maskFr;
    private static long maskEf;
    private static int codeFv;
    private static long maskGm;
    private static int codeAf;
    private static long maskAd;
    private static int codeFp;
    private static int codeEg;
    private static int codeEi;

    // Links a call site to the static string decryptor of this class.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Finds a static method on this class from a descriptor string and adapts it with asType,
        // so its signature matches the call site's type. The call site is mutable, so its target
        // can be replaced later.
        try {
            return new MutableCallSite(lookup.findStatic(
                    CaptchaSettings.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecryptorH.decrypt("", (byte) 109, 67), CaptchaSettings.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or descriptor failure is rethrown as a RuntimeException whose message
            // contains the requested name and type, with the original exception as the cause.
            throw new RuntimeException(StringDecoderC.decodeText("", (byte) 109, 69) + name + StringDecryptorD.decrypt("", (byte) 109, 65) + type.toString(), e);
        }
    }

    // Decrypts the string at the given index once and caches it.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two constants before use, so the raw argument is never
        // the cipher key itself.
        key = key ^ 0x30L ^ 0x102c0b43d5cef287L;
        // Decryption runs only on the first request for an index; later calls return the cached
        // string without touching the cipher.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderC.decode("", (byte) 108, 68));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            // Splits the 64-bit key big-endian into eight bytes: shifting left by 8*i and then
            // right by 56 isolates byte i from the top. For example, 0x0102030405060708 gives 01,
            // 02, …, 08.
            for (int i = 1; i < 8; ++i) keyBytes[i] = (byte)(key << i * 8 >>> 56);
            // Mode 2 is Cipher.DECRYPT_MODE. The IV is a fresh array of eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded before decryption, and the plaintext bytes are
            // read as UTF-8.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    public com.prisarel.antibot.captcha.nbt.CompoundTag buildChallenge(ProtocolFeature version) {
            // Clients older than SINGLE_LIST get only one compound, holding a one-element list
            // with the toCompound output. Newer clients get the sectioned layout below.
            if (version.isBefore(ProtocolFeature.SINGLE_LIST)) {
				com.prisarel.antibot.captcha.nbt.CompoundTag single = new com.prisarel.antibot.captcha.nbt.CompoundTag();
				single.put(decryptSlot33(codeY & capacity, seedB), new com.prisarel.antibot.captcha.nbt.ListTag(codeAb, Collections.singletonList(this.toCompound(version))));
				return single;
			} else {
				com.prisarel.antibot.captcha.nbt.CompoundTag root = new com.prisarel.antibot.captcha.nbt.CompoundTag();
				root.put(decryptSlot34(codeAc, maskAd ^ maskAe), this.createChallenge(version));
				root.put(decryptSlot35(codeAf, maskAg ^ maskAh), this.withLayers(version));
				// The defaults section is added for DEFAULTS_VERSION and every later version.
				if (version.isAtLeast(ProtocolFeature.DEFAULTS_VERSION)) {
                    root.put(decryptSlot36(codeAi, maskAj), this.withDefaults(version));
                }

				// The comparison uses ==, so the prompt section appears only for exactly
				// PROMPT_VERSION, not for versions after it.
				if (version == ProtocolFeature.PROMPT_VERSION) {
					root.put(decryptSlot37(codeAk, maskAl ^ maskAm), this.buildPrompt(version));
                }

				return root;
        }
    }

    public com.prisarel.antibot.captcha.nbt.CompoundTag createChallenge(ProtocolFeature version) {
            com.prisarel.antibot.captcha.nbt.CompoundTag element = new com.prisarel.antibot.captcha.nbt.CompoundTag();
            // The element carries this instance's prompt text, its width, and the toCompound
            // output, so all three reflect the same settings object.
            element.put(decryptSlot27(codeDw, maskDx), new com.prisarel.antibot.captcha.nbt.NbtCaptcha(this.prompt));
            element.put(decryptSlot28(codeDy, maskDz), new com.prisarel.antibot.captcha.nbt.CaptchaCode2(this.width));
            element.put(decryptSlot29(codeEa & codeEb, codeEc), this.toCompound(version));
            com.prisarel.antibot.captcha.nbt.CompoundTag wrapper = new com.prisarel.antibot.captcha.nbt.CompoundTag();
            if (!version.isAfter(ProtocolFeature.CHALLENGE_VERSION)) {}
            // The wrapper pairs a string entry with a one-element list containing the element
            // built above.
            wrapper.put(decryptSlot30(codeEd, maskEe ^ maskEf), new com.prisarel.antibot.captcha.nbt.NbtCaptcha(decryptSlot31(codeEg, maskEh)));
            wrapper.put(decryptSlot32(codeEi & codeEj, codeEk), new com.prisarel.antibot.captcha.nbt.ListTag(codeEl, Collections.singletonList(element)));
			return wrapper;
    }

    public com.prisarel.antibot.captcha.nbt.CompoundTag buildPrompt(ProtocolFeature version) {
        com.prisarel.antibot.captcha.nbt.CompoundTag root = new com.prisarel.antibot.captcha.nbt.CompoundTag();
        // Builds a fixed structure with no instance state: the root holds a string and a one-entry
        // list.
        root.put(decryptSlot16(codeFm, maskFn ^ maskFo), new com.prisarel.antibot.captcha.nbt.NbtCaptcha(decryptSlot17(codeFp, maskFq ^ maskFr)));
        com.prisarel.antibot.captcha.nbt.CompoundTag entry = new com.prisarel.antibot.captcha.nbt.CompoundTag();
        entry.put(decryptSlot18(codeFs, maskFt ^ maskFu), new com.prisarel.antibot.captcha.nbt.NbtCaptcha(decryptSlot19(codeFv, maskFw ^ maskFx)));
        // The integer stored here comes from the static codeGb rather than from this instance's
        // width.
        entry.put(decryptSlot20(codeFy, maskFz ^ maskGa), new com.prisarel.antibot.captcha.nbt.CaptchaCode2(codeGb));
        com.prisarel.antibot.captcha.nbt.CompoundTag element = new com.prisarel.antibot.captcha.nbt.CompoundTag();
        // The element holds an empty compound next to an inner compound that carries one string
        // value.
        element.put(decryptSlot21(codeGc, maskGd ^ maskGe), new com.prisarel.antibot.captcha.nbt.CompoundTag());
        com.prisarel.antibot.captcha.nbt.CompoundTag inner = new com.prisarel.antibot.captcha.nbt.CompoundTag();
        inner.put(decryptSlot22(codeGf & codeGg, maskGh), new com.prisarel.antibot.captcha.nbt.NbtCaptcha(decryptSlot23(codeGi, maskGj)));
        element.put(decryptSlot24(codeGk & codeGl, maskGm), inner);
        entry.put(decryptSlot25(codeGn & codeGo, maskGp), element);
        // The entry is finished before it is wrapped in the list; nested tags are attached by
        // reference, so every put into entry must happen before this line.
        root.put(decryptSlot26(codeGq, maskGr ^ maskGs), new com.prisarel.antibot.captcha.nbt.ListTag(codeGt, Collections.singletonList(entry)));
        return root;
    }
    /**
     * Returns the final required flag, which cannot change after construction.
     */
    public boolean isRequired() {
        return this.required;
    }

    public boolean hasHint() {
        return this.hint;
    }

    /**
     * Returns the final level value set when the object was created.
     */
    public int getLevel() {
        return this.level;
    }

}
