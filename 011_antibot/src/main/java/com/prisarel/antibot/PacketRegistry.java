/*
 * Maps numeric packet ids to packet suppliers and packet classes back to ids, so one registry
 * serves both decoding (id to new packet) and encoding (class to id). `register` fills both maps,
 * and the lookups throw with messages built as head text, the offending value, then tail text.
 * Those text pieces come from a ten-slot static table of encrypted strings that is filled during
 * class initialization. Each piece is decrypted on first use and cached. The decryption is reached
 * through method-handle call sites, each linked once and kept in a shared atomic array of cells.
 * Both maps are plain HashMaps with no locking.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.cloud.exception.BadPacketException;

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
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Supplier;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class PacketRegistry {

    /**
     * Keyed by packet id; each supplier is called once per `getPacket` call, so whether callers
     * get fresh instances depends on the supplier registered.
     */
    private final Map<Integer, Supplier<? extends Packet>> packetSuppliers = new HashMap<>();
    /**
     * Reverse index keyed by the exact Class object, so a subclass of a registered packet class is
     * not found unless it is registered itself.
     */
    private final Map<Class<?>, Integer> packetIds = new HashMap<>();
    /**
     * Only affects `toString`, which picks one of two fixed texts from it.
     */
    private final boolean active;

    /**
     * Package-private, so registries are created only from within this package and start with both
     * maps empty.
     */
    PacketRegistry(boolean active) {
        this.active = active;
    }

    /**
     * Resolves an id to a packet by asking its registered supplier, so each call can yield a new
     * object.
     */
    public Packet getPacket(int id) {
        Supplier<? extends Packet> supplier = this.packetSuppliers.get(id);
        // An id that was never registered gets a BadPacketException whose message joins head text
        // from slot 0, the id, and tail text from slot 1 of the string table.
        if (supplier == null) {
            throw new BadPacketException(getPacketMessageHead(errorKeyA, cipherKeyB ^ errorKeyD) + id + getPacketMessageTail(errorKeyE & errorKeyF, errorKeyG));
        }

        return supplier.get();
    }

    /**
     * Binds an id and a class to each other in both directions. A repeat of either one is rejected
     * with an IllegalArgumentException.
     */
    final <T extends Packet> void register(int id, Supplier<T> packetSupplier, Class<T> packetClass) {
        // The put runs before the check, so on a repeated id the new supplier has already replaced
        // the earlier one when the exception is thrown, and the class map is left untouched.
        if (this.packetSuppliers.put(id, packetSupplier) != null) {
            throw new IllegalArgumentException(registerIdMessageHead(registerErrorM, registerErrorN ^ registerErrorO) + id + registerIdMessageTail(registerErrorP & registerErrorQ, registerErrorR));
        }

        if (this.packetIds.put(packetClass, id) != null) {
            throw new IllegalArgumentException(registerClassMessageHead(registerErrorS, registerErrorT ^ registerErrorU) + packetClass + registerClassMessageTail(registerErrorV, registerErrorW ^ registerErrorX));
        }
    }

    /**
     * Inverse of `getPacket`: it gives the wire id for a packet class, unboxing the stored
     * Integer.
     */
    public int getId(Class<? extends Packet> packet) {
        Integer id = this.packetIds.get(packet);
        // An unregistered class gets a BadPacketException built from slots 2 and 3 around the
        // class's own string form.
        if (id == null) {
            throw new BadPacketException(getIdMessageHead(errorKeyH & errorKeyI, errorKeyJ) + packet + getIdMessageTail(errorKeyK, errorKeyL));
        }

        return id;
    }

    @Override
    public String toString() {
        // Both branches decrypt a fixed text: slot 8 when active and slot 9 when not (lookupErrorY
        // & lookupErrorZ is 8 & -1 = 8; lookupErrorAb is 9).
        return this.active ? activeText(lookupErrorY & lookupErrorZ, lookupErrorAa) : inactiveText(lookupErrorAb, lookupErrorAc ^ lookupErrorAd);
    }

    /**
     * `x >>> n | x << -n` is a 32-bit rotate right by n mod 32; with x = 0 the result is 0, so
     * getPacketMessageHead reads slot 0.
     */
    private static int errorKeyA = (0 >>> 81 | 0 << -81) & ~0;
    private static long cipherKeyB = Long.reverse(3588671437493554567L);
    private static long cipherKeyC;

    /**
     * Parallel tables indexed by slot: the encrypted form is filled once in `initStrings`, and the
     * decrypted form stays null until `a` first fills that slot.
     */
    private static String[] encryptedStrings, decryptedStrings;
    private static int encryptedCount, decryptedCount;

    /**
     * The int fields feed the slot index and the long fields feed the key for the decryption
     * method. Each pair is combined with & or ^ at the call site, so both halves of a pair must
     * stay unchanged for the text to come out right.
     */
    private static long errorKeyD;
    private static int errorKeyE, errorKeyF;
    private static long errorKeyG;
    private static int errorKeyH, errorKeyI;
    private static long errorKeyJ;
    private static int errorKeyK;
    private static long errorKeyL;

    private static int registerErrorM;
    private static long registerErrorN;
    private static long registerErrorO;
    private static int registerErrorP, registerErrorQ;
    private static long registerErrorR;
    private static int registerErrorS;
    private static long registerErrorT;
    private static long registerErrorU;
    private static int registerErrorV;
    private static long registerErrorW;
    private static long registerErrorX;

    /**
     * Index and key inputs for the two `toString` texts, set in the static block.
     */
    private static int lookupErrorY, lookupErrorZ;
    private static long lookupErrorAa;
    private static int lookupErrorAb;
    private static long lookupErrorAc;
    private static long lookupErrorAd;


    /**
     * Runs once from the static initializer and stores the encoded text for slots 0 through 9 into
     * `encryptedStrings`, which must already be allocated.
     */
    private static void initStrings() {
        try {
            cipherKeyC = -2183358628992273524L;
            long k = cipherKeyC ^ 0xE4AD209B9B01C3B5L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{
                68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103
            }, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            // The eight key bytes are taken most significant first: byte i is `(k << 8i) >>> 56`.
            // For a k of 0x0102030405060708, this gives bytes 1 through 8.
            byte[] sKey = new byte[8];
            sKey[0] = (byte) (k >>> 56L);
            for (int i = 1; i < 8; i++)
                sKey[i] = (byte) (k << i * 8L >>> 56L);
            // The IV is eight zero bytes, so the same key and ciphertext always decrypt to the
            // same text.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(sKey)), new IvParameterSpec(new byte[8]));

            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0:
                        // Each slot's stored text comes from a static decoder helper called with
                        // its own encoded literal and two small arguments. Slot numbers here must
                        // match the indices computed in the static block.
                        encryptedStrings[0] = LabelDecoder.D("\u0519\u0515\u050b\u0536\u0513\u0520\u0510\u0510\u0502\u0519\u0539\u051f\u051a\u0542\u053f\u0521\u050c\u051d\u0511\u0532\u054f\u0542\u0519\u051a", (byte) 91, 68);
                        encryptedStrings[1] = StringDecoderJ.C("\u052d\u0533\u0532\u053d\u0518\u050f\u0513\u0523\u0526\u0544\u0504\u0547\u0524\u054b\u0515\u0538\u0545\u054d\u0509\u0544\u0528\u054f\u0554\u0550\u054c\u0517\u0532\u0558\u051b\u0554\u052a\u0547", (byte) 91, 67);
                        encryptedStrings[2] = MessageTextK.F("\u054f\u0562\u0550\u055c\u0584\u055f\u0560\u054d\u0574\u0596\u0587\u0586\u0572\u0589\u056e\u0577\u0568\u059d\u0579\u0582\u0581\u0560\u055c\u0566\u0562\u0567\u0560\u0583\u057f\u059d\u05a1\u057b", (byte) 91, 70);
                        encryptedStrings[3] = MessageTextK.F("\u057e\u0584\u0583\u058e\u0569\u0560\u0564\u0574\u0577\u0595\u0555\u0598\u0575\u059c\u0566\u0589\u0596\u059e\u055a\u0595\u0579\u05a0\u05a5\u05a1\u059d\u0568\u0583\u05a9\u056c\u05a5\u057b\u0598", (byte) 91, 70);
                        encryptedStrings[4] = LiteralDecoderOne.A("\u0188\u0184\u017a\u01a5\u0182\u018f\u017f\u017f\u0171\u0188\u01a8\u018e\u0189\u01b1\u01ae\u0190\u017b\u018c\u0180\u01a1\u01be\u01b1\u0188\u0189", (byte) 91, 65);
                        encryptedStrings[5] = StringDecoderE.C("\u0532\u0534\u0515\u04fe\u052d\u0519\u0541\u0506\u051e\u0549\u0515\u0520\u053b\u0544\u050c\u0543\u0539\u0524\u0544\u0548\u0526\u051d\u050c\u054e\u0533\u0515\u0515\u0536\u0553\u0531\u054e\u051b\u0557\u0548\u0513\u0560\u052e\u053e\u0546\u0521\u0532\u0557\u0531\u0528\u0522\u054d\u055e\u055b\u0569\u052a\u0569\u052f\u056b\u0572\u0539\u053a", (byte) 91, 67);
                        encryptedStrings[6] = StringDecoderD2.E("\u054f\u0562\u0550\u055c\u0584\u055f\u0560\u054d\u0574\u0596\u0587\u0586\u0572\u0589\u056e\u0577\u0568\u059d\u0579\u0582\u0581\u0560\u055c\u0566\u0562\u0567\u0560\u0583\u057f\u059d\u05a1\u057b", (byte) 91, 69);
                        encryptedStrings[7] = StringDecoderH.B("\u01a1\u01a3\u0184\u016d\u019c\u0188\u01b0\u0175\u018d\u01b8\u0184\u018f\u01aa\u01b3\u017b\u01b2\u01a8\u0193\u01b3\u01b7\u0195\u019a\u0197\u019e\u01bb\u0185\u01c3\u017f\u0197\u0197\u01bf\u01a5", (byte) 91, 66);
                        encryptedStrings[8] = StringDecoderH.D("\u050d\u04fc\u04f9\u0536\u0514\u053d\u051a\u050e\u04f9\u0532\u0503\u0523\u0549\u053a\u0536\u052a\u0541\u052a\u052c\u053a\u052d\u052c\u0519\u051a", (byte) 91, 68);
                        encryptedStrings[9] = StringDecoderF.F("\u054b\u0562\u056e\u0553\u0583\u056f\u0597\u0576\u0569\u0570\u0562\u0572\u0586\u0579\u058d\u0591\u0559\u0570\u05a2\u0579\u0580\u056d\u056a\u056b", (byte) 91, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = MessageTextG.F("\u056a\u0566\u055c\u0587\u0564\u0571\u0561\u0561\u0553\u056a\u0589\u0569\u0565\u0593\u0590\u058a\u057a\u0572\u056f\u0597\u056f\u0565\u05a2\u05a2\u05a0\u05a9\u0560\u05a3\u0576\u059e\u056a\u059a", (byte) 91, 70);
                        encryptedStrings[1] = LiteralDecoderOne.A("\u019c\u01a2\u01a1\u01ac\u0187\u017e\u0182\u0192\u0195\u01b3\u0173\u01b6\u0193\u01ba\u0184\u01a7\u01b4\u01bc\u0178\u01b3\u0197\u01b5\u01ba\u019d\u01b5\u01c3\u01c5\u0183\u019b\u01b6\u017e\u01cc", (byte) 91, 65);
                        encryptedStrings[2] = StringDecoderH.D("\u04fe\u0511\u04ff\u050b\u0533\u050e\u050f\u04fc\u0523\u0545\u0536\u0535\u0521\u0538\u051d\u0526\u0517\u054c\u0528\u0531\u0530\u050a\u0554\u0534\u0524\u0518\u0536\u052c\u0554\u0516\u0547\u0515\u052c\u054c\u0530\u055d\u053a\u0538\u051c\u0547\u051d\u053f\u0567\u052e", (byte) 91, 68);
                        encryptedStrings[3] = LabelDecoder.E("\u057e\u0584\u0583\u058e\u0569\u0560\u0564\u0574\u0577\u0595\u0555\u0598\u0575\u059c\u0566\u0589\u0596\u059e\u055a\u0595\u0579\u059c\u0579\u0582\u057b\u05a5\u0576\u0561\u0594\u057e\u0576\u05ac", (byte) 91, 69);
                        encryptedStrings[4] = LabelDecoder.B("\u0188\u0184\u017a\u01a5\u0182\u018f\u017f\u017f\u0171\u0188\u01a7\u01af\u01a2\u018a\u0173\u0193\u0197\u01b0\u01b9\u01b7\u019d\u0181\u017a\u0191\u018f\u0186\u0181\u0199\u01a8\u01a5\u01c4\u0187", (byte) 91, 66);
                        encryptedStrings[5] = StringDecoderC.B("\u01a1\u01a3\u0184\u016d\u019c\u0188\u01b0\u0175\u018d\u01b8\u0184\u018f\u01aa\u01b3\u017b\u01b2\u01a8\u0193\u01b3\u01b7\u0195\u018c\u017b\u01bd\u01a2\u0184\u0184\u01a5\u01c2\u01a0\u01bd\u018a\u01c6\u01b7\u0182\u01cf\u019d\u01ad\u01b5\u0190\u01a1\u01c6\u01a2\u01cd\u01bb\u01b4\u019b\u01bd\u01be\u01db\u01ac\u01d6\u01e2\u01bb\u01a8\u01a9", (byte) 91, 66);
                        encryptedStrings[6] = StringDecoderG.B("\u016d\u0180\u016e\u017a\u01a2\u017d\u017e\u016b\u0192\u01b4\u01a5\u01a4\u0190\u01a7\u018c\u0195\u0186\u01bb\u0197\u01a0\u019f\u01c3\u0198\u01b5\u019e\u01c8\u0196\u0197\u0195\u0194\u0187\u01b7\u01c2\u01ac\u01ac\u01ad\u019c\u01c8\u01a4\u018b\u01d7\u01b3\u01b4\u019d", (byte) 91, 66);
                        encryptedStrings[7] = StringDecoderA.A("\u01a1\u01a3\u0184\u016d\u019c\u0188\u01b0\u0175\u018d\u01b8\u0184\u018f\u01aa\u01b3\u017b\u01b2\u01a8\u0193\u01b3\u01b7\u0195\u0198\u017c\u01b6\u01a6\u01b9\u019f\u0187\u0184\u01b6\u0188\u01c5\u01a1\u01c9\u01ca\u0188\u019a\u0189\u018c\u01c9\u0194\u01ca\u018f\u019d", (byte) 91, 65);
                        encryptedStrings[8] = MessageTextV.E("\u055e\u054d\u054a\u0587\u0565\u058e\u056b\u055f\u054a\u0583\u0553\u0595\u056c\u0595\u0574\u0593\u0595\u058c\u057f\u055e\u056c\u057d\u056a\u056b", (byte) 91, 69);
                        encryptedStrings[9] = MessageTextT.C("\u04fa\u0511\u051d\u0502\u0532\u051e\u0546\u0525\u0518\u051f\u0512\u051b\u051e\u0538\u0529\u0505\u0550\u0529\u054b\u0529\u051f\u0542\u0519\u051a", (byte) 91, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = MessageTextX.E("\u055e\u055a\u0591\u058d\u0587\u0547\u056c\u056a\u0579\u0551\u0557\u0598\u0565\u0599\u0569\u0576\u057a\u0595\u0562\u05a1\u0599\u05a2\u057a\u0581\u057d\u0578\u059a\u05a6\u05a5\u0567\u0567\u0599", (byte) 91, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = LabelDecoder.E("\u057f\u0561\u056f\u056a\u0587\u0591\u0555\u056f\u0599\u0553\u056d\u0586\u0579\u0573\u0569\u055b\u058a\u0596\u05a2\u0570\u0599\u05a3\u056a\u056b", (byte) 91, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable e) {
            // Any failure, checked or not, propagates unchanged; because this runs during static
            // initialization, the class fails to initialize and no registry method can be used.
            throw rethrow(e);
        }
    }

    /**
     * Returns the plain text for one slot. On first request it builds a cipher from the key,
     * Base64-decodes the stored text, decrypts it and caches the result, so later calls skip the
     * cipher entirely.
     */
    private static String a(int mode, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The incoming key is XORed with two fixed constants before its bytes are taken. Callers
        // therefore pass a pre-masked key, and changing either constant changes every decrypted
        // slot.
        key ^= 0xE4AD209B9B01C3B5L;
        key ^= 0x2e;

        // A slot is filled only while it is null. Without locking, two threads can both decrypt
        // the same slot, and each stores a string built from identical input.
        if (decryptedStrings[mode] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{
                        68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103
                }, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{
                        68, 69, 83
                }, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory is turned into an unchecked
                // RuntimeException. This differs from the checked crypto exceptions that the
                // signature lets escape from the init and decrypt steps below.
                throw new RuntimeException(MessageTextG.E("\u0566\u0573\u0572\u0535\u0575\u0571\u056c\u0575\u0580\u056f\u053c\u056f\u057d\u0584\u057a\u0574\u0582\u0588\u0544\u08d8\u08d4\u08b3\u08e2\u08ba\u08d3\u08dd\u08dd\u08e3\u08c2\u08dc\u08db\u08b5\u08cc\u08e3", (byte) 71, 69));
            }
            // Same most-significant-first byte split as in `initStrings`, applied here to the
            // masked key.
            byte[] sKey = new byte[8];
            sKey[0] = (byte) (key >>> 56L);
            for (int i = 1; i < 8; i++)
                sKey[i] = (byte) (key << i * 8L >>> 56L);
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(sKey)), new IvParameterSpec(new byte[8]));
            // Input bytes are Base64-decoded before decryption, and the output is read as UTF-8. A
            // slot whose stored text is not valid Base64 fails here with IllegalArgumentException.
            decryptedStrings[mode] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[mode])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[mode];
    }

    /**
     * Bootstrap for the text call sites: it finds a static method of this class from encoded name
     * and descriptor data and adapts it to the requested type. It wraps the handle in a
     * MutableCallSite. The `name` argument is used only in the failure message.
     */
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // `asType(type)` makes the site's target carry exactly the type requested by the
            // caller, which `CallSiteLinkage.site` later checks and `invokeExact` depends on.
            CallSite callSite = new MutableCallSite(lookup.findStatic(PacketRegistry.class, new String(new byte[]{
                    97
            }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MessageTextQ.D("\u043a\u045c\u045e\u043e\u0462\u0481\u0479\u048f\u047b\u044a\u0488\u047e\u048c\u0486\u044f\u0474\u0496\u0495\u048d\u0493\u048d\u0462", (byte) 31, 68), PacketRegistry.class.getClassLoader())).asType(type));
            return callSite;
        } catch (Exception e) {
            // The failure message is followed by the requested name and type, and the original
            // exception is kept as the cause.
            throw new RuntimeException(DescriptorDecoder.A("\u0120\u012d\u012c\u00ef\u012f\u012b\u0126\u012f\u013a\u0129\u00f6\u0129\u0137\u013e\u0134\u012e\u013c\u0142\u00fe\u0492\u048e\u046d\u049c\u0474\u048d\u0497\u0497\u049d\u047c\u0496\u0495\u046f\u0486\u049d\u0119", (byte) 31, 65) + name + MessageTextX.F("\u0515", (byte) 31, 70) + type.toString(), e);
        }
    }

    /**
     * Shape of `c`: it takes a Lookup, a String and a MethodType and returns Object, matching the
     * arguments that `CallSiteLinkage.site` passes.
     */
    private static MethodType bootstrapType() {
        Class<?>[] bits = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, bits);
    }

    /**
     * Returns a handle to `c`, resolved once and kept in cell 1, which is separate from cells 0
     * and 2 through 10 used by the text accessors.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(1);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(PacketRegistry.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective lookup failures are converted to the matching LinkageError and
                // cached, so every later call rethrows the same error instead of retrying.
                cached = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(1, null, e);
            }
        }

        // `get` throws any cached error, so a failed first resolution fails every later call the
        // same way.
        return (MethodHandle) cached.get();
    }

    /**
     * The unchecked generic cast lets any Throwable, including checked ones, leave without being
     * declared. The RuntimeException return type only lets callers write `throw rethrow(e)`; the
     * method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Target type for every text accessor: it takes (int slot, long key) and returns String.
     */
    private static MethodType stringType() {
        Class<?>[] bits = { int.class, long.class };
        return MethodType.methodType(String.class, bits);
    }

    // Each message part is decrypted through a call site bound to a(int, long), linked once per cell.
    private static String getPacketMessageHead(int index, long key) {
        // Cell 0 holds this accessor's linked site. A LinkageError during linking is cached in the
        // cell as well, so the first outcome, success or failure, is reused from then on.
        CallSiteLinkage cached = CallSiteLinkage.cells.get(0);
        if (cached == null) {
            try {
                // The site is built with `c` as bootstrap, a fresh Lookup, a name used only for
                // error text, and `stringType()` as the type that the result must match.
                cached = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(0, null, e);
            }
        }

        try {
            // `invokeExact` needs the call's type (int, long) to String to match the target
            // exactly. The cast to String and the primitive arguments are what make that hold.
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Whatever the decryption throws, including checked crypto exceptions, is passed
            // through unchanged.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 2: tail text for an unknown packet id, called with slot 1 (errorKeyE & errorKeyF = 1 &
     * -1).
     */
    private static String getPacketMessageTail(int index, long key) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(2);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(2, null, e);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 3: head text for a repeated id, called with slot 4 (registerErrorM is the bit reverse
     * of 2^29, which is 4).
     */
    private static String registerIdMessageHead(int index, long key) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(3);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(3, null, e);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 4: tail text for a repeated id, called with slot 5 (registerErrorP & registerErrorQ = 5
     * & -1).
     */
    private static String registerIdMessageTail(int index, long key) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(4);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(4, null, e);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 5: head text for a repeated class, called with slot 6.
     */
    private static String registerClassMessageHead(int index, long key) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(5);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(5, null, e);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 6: tail text for a repeated class, called with slot 7 (the bit reverse of 0xE0000000 is
     * 7).
     */
    private static String registerClassMessageTail(int index, long key) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(6);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", stringType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(6, null, e);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 7: head text for an unknown class, called with slot 2 (errorKeyH & errorKeyI = 2 & -1).
     */
    private static String getIdMessageHead(int index, long key) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(7);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(7, null, e);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 8: tail text for an unknown class, called with slot 3.
     */
    private static String getIdMessageTail(int index, long key) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(8);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(8, null, e);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 9: text returned by `toString` when active.
     */
    private static String activeText(int index, long key) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(9);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(9, null, e);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 10: text returned by `toString` when inactive; cells 0 through 10 fill the eleven-entry
     * array.
     */
    private static String inactiveText(int index, long key) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(10);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(10, null, e);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    static {
        errorKeyD = Long.reverse(8358680908399640576L);
        // `~235 + 1` is -235, so this is a rotate right by 235 mod 32 = 11: 2048 >>> 11 = 1, and
        // 2048 << 21 = 2^32 overflows to 0, giving 1.
        errorKeyE = 2048 >>> 235 | 2048 << ~235 + 1;
        errorKeyF = Integer.reverse(-1);
        errorKeyG = Long.reverse(5029823318252113287L);
        // Rotate right by 144 mod 32 = 16: 131072 >>> 16 = 2, and 131072 << 16 = 2^33 drops out of
        // 32 bits, giving 2.
        errorKeyH = (131072 >>> 144 | 131072 << ~144 + 1) & ~0;
        errorKeyI = Integer.reverse(-1);
        errorKeyJ = Long.reverse(5029823318252113287L);
        // Rotate right by 69 mod 32 = 5: 96 >>> 5 = 3, and 96 << 27 = 3·2^32 overflows to 0,
        // giving 3.
        errorKeyK = (96 >>> 69 | 96 << ~69 + 1) & ~0;
        errorKeyL = Long.reverse(5029823318252113287L);

        // Integer.reverse moves bit 29 to bit 2, giving 4.
        registerErrorM = Integer.reverse(536870912);
        registerErrorN = Long.reverse(3588671437493554567L);
        registerErrorO = Long.reverse(8358680908399640576L);
        registerErrorP = Integer.reverse(-1610612736);
        // Rotating -1 by any distance leaves all bits set, so this is -1, and ANDing with it keeps
        // the other operand unchanged.
        registerErrorQ = -1 >>> 215 | -1 << -215;
        registerErrorR = Long.reverse(5029823318252113287L);
        // A distance of 192 is 0 mod 32, so both shifts leave 6 as it is and the result is 6.
        registerErrorS = 6 >>> 192 | 6 << -192;
        registerErrorT = Long.reverse(3588671437493554567L);
        registerErrorU = Long.reverse(8358680908399640576L);
        registerErrorV = Integer.reverse(-536870912);
        registerErrorW = Long.reverse(3588671437493554567L);
        registerErrorX = Long.reverse(8358680908399640576L);

        lookupErrorY = Integer.reverse(268435456);
        lookupErrorZ = Integer.reverse(-1);
        lookupErrorAa = Long.reverse(5029823318252113287L);
        lookupErrorAb = Integer.reverse(-1879048192);
        lookupErrorAc = Long.reverse(3588671437493554567L);
        lookupErrorAd = Long.reverse(8358680908399640576L);

        decryptedCount = (80 >>> 35 | 80 << -35) & ~0;
        encryptedCount = Integer.reverse(1342177280);
        // The tables must exist before `initStrings` runs, since it writes into `encryptedStrings`
        // and `a` reads `decryptedStrings`.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];

        // Runs last so that every index and key field above is already set. An exception thrown
        // here makes class initialization fail.
        initStrings();
    }

    /**
     * One resolution result: either a value (a MethodHandle or CallSite) or the LinkageError
     * raised while producing it. Exactly one of the two is meant to be used.
     */
    private static final class CallSiteLinkage {
        /**
         * One slot per cached resolution. Slots start null and are written at most once, through
         * compareAndSet.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(11);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first writer per slot wins. A thread that loses the race gets the winner's
         * entry back, so all callers share one result, even when they resolved it separately.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * Replays a stored failure on every call, so a broken link never gets a silent retry.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }

            return this.value;
        }

        /**
         * Runs a bootstrap handle with (lookup, name, type). The result must be a CallSite whose
         * target type equals the requested type exactly. Errors pass through as they are, and any
         * other failure is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }

                // `args[2]` is the requested MethodType, so a site adapted to any other type is
                // rejected before `invokeExact` could fail on it.
                if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }

                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Variant for bootstraps that produce a plain value. It requires a first parameter of type
         * Lookup and at least two parameters, and it passes the result through an identity handle
         * of the class in `args[2]`, which casts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError. A cause that is already a
         * LinkageError is returned as it is. Otherwise the last matching instanceof test decides
         * the type, and IncompatibleClassChangeError is the fallback.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }

            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // The cause is the original exception's own cause when present, else the exception
            // itself, so the root failure stays reachable.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Same undeclared rethrow as the outer `rethrow`, used by the accessors to let any
         * invocation failure propagate unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
