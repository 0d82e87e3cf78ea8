/*
 * Keeps a fixed-size ring of recent message entries, read newest first. A message equal to the
 * latest one raises that entry's count instead of taking a new slot. addMessage writes at cursor
 * and advances it, getEntry and getEntries read backwards from cursor, and size infers the fill
 * level from slot 0 and the last slot; all four synchronize on the instance. Static fields set in
 * the static initializer supply the step, offsets and capacity, and initStrings fills the Base64
 * texts that a decrypts lazily into decodedStrings. getEntry's error messages come through
 * linkedStringA to D, which bind call sites once via the bootstrap c and cache them, or their
 * linkage errors, in LinkageCell.cells.
 */
package com.prisarel.antibot;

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
import java.time.Instant;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class MessageHistory {
    /**
     * Rotates 2048 right by 11 (235 masked to five bits): 2048 >>> 11 is 1 and 2048 << 21
     * overflows to 0, so the value is 1, the step back from cursor to the latest slot.
     */
    private static int previousOffset = 2048 >>> 235 | 2048 << ~235 + 1;
    private static int duplicateResult;
    private static int cursorStep;
    private static int cursorReset;
    private static int initialCount;
    private static int addedResult;
    private static int lowIndexTextId;
    private static long lowIndexTextKey;
    private static int highIndexPrefixId;
    private static long highIndexPrefixKey;
    private static long highIndexPrefixMask;
    private static int highIndexMiddleId;
    private static long highIndexMiddleKey;
    private static int highIndexSuffixId;
    private static long highIndexSuffixKey;
    private static long highIndexSuffixMask;
    private static int cursorOffset;
    private static int firstSlot;
    private static int emptySize;
    private static int lastSlotOffset;
    private static int countStart;
    private static int scanStart;
    private static int copyStart;
    private static int capacity;
    private static int decodedCount;
    private static int encodedCount;
    private static long stringKey;
    private static String[] decodedStrings;
    private static String[] encodedStrings;
    static {
        // Integer.reverse(0) is 0, so a repeated message makes addMessage return false;
        // Integer.reverse(Integer.MIN_VALUE) is 1, the cursor step below.
        duplicateResult = Integer.reverse(0);
        cursorStep = Integer.reverse(Integer.MIN_VALUE);
        cursorReset = 0 >>> 96 | 0 << -96;
        initialCount = Integer.reverse(Integer.MIN_VALUE);
        // Rotating 128 right by 7 gives 1, so addMessage returns true when a new entry is stored.
        addedResult = 128 >>> 231 | 128 << ~231 + 1;
        lowIndexTextId = Integer.reverse(0);
        // Each text id is paired with a key; getEntry passes the id as the slot index and the key,
        // XORed with its mask for the prefix and suffix, to a linked string call.
        lowIndexTextKey = Long.reverse(5588171254745618340L);
        highIndexPrefixId = Integer.reverse(Integer.MIN_VALUE);
        highIndexPrefixKey = Long.reverse(1985291552849221540L);
        highIndexPrefixMask = Long.reverse(6196953087261802496L);
        // 524288 rotated right by 18 is 2 and Integer.reverse(-1073741824) is 3, so the four
        // message parts use slots 0 to 3.
        highIndexMiddleId = 524288 >>> 242 | 524288 << ~242 + 1;
        highIndexMiddleKey = Long.reverse(5588171254745618340L);
        highIndexSuffixId = Integer.reverse(-1073741824);
        highIndexSuffixKey = Long.reverse(1985291552849221540L);
        highIndexSuffixMask = Long.reverse(6196953087261802496L);
        cursorOffset = Integer.reverse(Integer.MIN_VALUE);
        firstSlot = (0 >>> 132 | 0 << -132) & ~0;
        emptySize = Integer.reverse(0);
        // 2 rotated right by one is 1, so size checks slot length - 1.
        lastSlotOffset = 2 >>> 225 | 2 << ~225 + 1;
        countStart = Integer.reverse(0);
        scanStart = Integer.reverse(0);
        copyStart = (0 >>> 8 | 0 << ~8 + 1) & ~0;
        // Bits 28 and 30 reversed become bits 3 and 1, so capacity is 10; decodedCount is 32
        // rotated right by 3 and encodedCount is bit 29 reversed, both 4.
        capacity = Integer.reverse(1342177280);
        decodedCount = (32 >>> 131 | 32 << ~131 + 1) & ~0;
        encodedCount = Integer.reverse(536870912);
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        // Has to run after both arrays are created, since it writes into encodedStrings.
        initStrings();
    }
    /**
     * Ring storage: slots fill from 0 upward and are overwritten from 0 again once cursor passes
     * the end.
     */
    private final TimedEntry2[] entries = new TimedEntry2[capacity];
    /**
     * Index of the next slot to write, from 0 to entries.length; it equals the length right after
     * the last slot is written and resets on the next new message.
     */
    private volatile int cursor;

    // Index 0 is the most recent entry; older entries wrap around the ring buffer.
    public synchronized TimedEntry2 getEntry(int index) {
        if (index < 0) {
            // A negative index gets the text from slot 0 followed by the index.
            throw new ArrayIndexOutOfBoundsException(linkedStringA(lowIndexTextId, lowIndexTextKey) + index);
        } else if (index > this.entries.length) {
            // The message is built from three decrypted parts around the index and the array
            // length.
            throw new ArrayIndexOutOfBoundsException(linkedStringB(highIndexPrefixId, highIndexPrefixKey ^ highIndexPrefixMask) + index + linkedStringC(highIndexMiddleId, highIndexMiddleKey) + this.entries.length + linkedStringD(highIndexSuffixId, highIndexSuffixKey ^ highIndexSuffixMask));
        }
        // Walks back from the latest slot, cursor - 1: with capacity 10 and cursor 3, index 0
        // gives slot 2 and index 5 gives -3, which wraps to entries[7]. A slot not yet written
        // comes back as null.
        int slot = this.cursor - cursorOffset - index;
        return slot >= 0 ? this.entries[slot] : this.entries[this.entries.length + slot];
    }

    /**
     * Returns a new array of the stored entries ordered newest first, sized by size() so unwritten
     * slots are left out; it holds the same entry objects as the ring.
     */
    public synchronized TimedEntry2[] getEntries() {
        int size = this.size();
        TimedEntry2[] entries = new TimedEntry2[size];
        for (int i = copyStart; i < size; ++i) {
            entries[i] = this.getEntry(i);
        }
        return entries;
    }

    /**
     * Relies on slots filling in order from 0: an empty slot 0 means nothing was added, a filled
     * last slot means the ring is full, and otherwise the count is the run of non-null slots from
     * 0. With capacity 10 after three new messages, slots 0 to 2 are set and slot 3 is null, so it
     * returns 3.
     */
    public synchronized int size() {
        if (this.entries[firstSlot] == null) {
            return emptySize;
        } else if (this.entries[this.entries.length - lastSlotOffset] != null) {
            return this.entries.length;
        } else {
            int size = countStart;
            TimedEntry2[] entries = this.entries;
            int length = entries.length;
            for (int i = scanStart; i < length && entries[i] != null; ++i) ++size;
            return size;
        }
    }

    // Decrypts and caches the string at the given slot; looked up by name from c.
    private static String a(int index, long k0) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with two fixed constants before use, so the DES key differs
        // from the value the call passes.
        long key = k0 ^ 0x6aL ^ 0xd0d1a4f11f27cb51L;
        // Decryption happens once per slot; later calls return the cached text from
        // decodedStrings.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (66 + 2), (byte) (40 + 29), (byte) (28 + 55), (byte) (9 + 38), 67, (byte) (46 + 20), (byte) (35 + 32), (byte) (38 + 9), (byte) (6 + 74), (byte) (21 + 54), (byte) (34 + 33), (byte) (2 + 81), (byte) (28 + 25), (byte) (63 + 17), (byte) (86 + 11), (byte) (89 + 11), (byte) (22 + 78), (byte) (31 + 74), (byte) (63 + 47), (byte) (52 + 51)}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (43 + 25), 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A missing cipher or key factory becomes an unchecked exception with a fixed
                // message.
                throw new RuntimeException(CipherTexts.decipher("\u0156\u0163\u0162\u0125\u0165\u0161\u015c\u0165\u0170\u015f\u012c\u015f\u016d\u0174\u016a\u0164\u0172\u0178\u0134\u04cc\u04be\u04c8\u04c0\u04bf\u04ce\u04b2\u04c7\u04bf\u04b2\u04d3\u04c2\u04d9", (byte) 58, 66));
            }
            byte[] keyByteArray = new byte[8];
            // Splits the 64-bit key big-endian into eight bytes: byte i is found by shifting byte
            // block i to the top and then down by 56.
            keyByteArray[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) keyByteArray[i] = (byte) (key << i * 8 >>> 56);
            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(keyByteArray));
            // An eight-byte IV array is made on each call; the slot's Base64 text is decoded,
            // decrypted and read as UTF-8.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    // A repeat of the latest message only bumps its counter.
    public synchronized boolean addMessage(String name) {
        // When cursor is 0 the latest entry is taken from the last slot, length - 1; otherwise
        // from cursor - 1. Names are compared with equals, so matching is exact and
        // case-sensitive.
        TimedEntry2 lastEntry = this.entries[(this.cursor == 0 ? this.entries.length : this.cursor) - previousOffset];
        if (lastEntry != null && lastEntry.getName().equals(name)) {
            lastEntry.incrementAttempts();
            return duplicateResult != 0;
        } else {
            // The write goes to the old cursor; if that had reached the end (10 with this
            // capacity), it goes to slot 0 instead and cursor becomes 1, replacing the oldest
            // entry.
            int previousCursor = this.cursor;
            this.cursor += cursorStep;
            int cursor = previousCursor;
            if (cursor >= this.entries.length) {
                cursor = cursorReset;
                this.cursor = cursor + cursorStep;
            }
            // Each new entry records the current time in epoch milliseconds and is given
            // initialCount, which is 1, as its third argument.
            this.entries[cursor] = new TimedEntry2(Instant.now().toEpochMilli(), name, initialCount);
            return addedResult != 0;
        }
    }

    /**
     * Bootstrap for the linked string calls: it finds the static method of this class named by a
     * one-byte string with a type parsed from a descriptor, adapts it to the call site's type with
     * asType and wraps it in a MutableCallSite. Any failure becomes a RuntimeException whose
     * message carries the requested name and type.
     */
    private static Object c(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            MutableCallSite cs = new MutableCallSite(caller.findStatic(MessageHistory.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ExceptionMessages.unmask("\u04ed\u050f\u0511\u04f1\u0515\u0534\u052c\u0542\u052e\u04fd\u053b\u0531\u053f\u0539\u0502\u0527\u0549\u0548\u0540\u0546\u0540\u0515", (byte) 9, 69), MessageHistory.class.getClassLoader())).asType(type));
            return cs;
        } catch (Exception e) {
            throw new RuntimeException(MessageCatalogT.decipher("\u00f4\u0101\u0100\u00c3\u0103\u00ff\u00fa\u0103\u010e\u00fd\u00ca\u00fd\u010b\u0112\u0108\u0102\u0110\u0116\u00d2\u046a\u045c\u0466\u045e\u045d\u046c\u0450\u0465\u045d\u0450\u0471\u0460\u0477\u00eb", (byte) 9, 66) + name + MessageCatalogL.decode("\u00cb", (byte) 9, 65) + type.toString(), e);
        }
    }

    private static void initStrings() {
        try {
            // The fixed key is XORed with the same constant that a uses, then split into eight
            // big-endian bytes in the same way.
            stringKey = 2732159849788125656L;
            long key = stringKey ^ 0xd0d1a4f11f27cb51L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (66 + 2), (byte) (11 + 58), (byte) (78 + 5), (byte) (30 + 17), (byte) (64 + 3), (byte) (3 + 63), 67, (byte) (33 + 14), (byte) (76 + 4), (byte) (17 + 58), (byte) (39 + 28), (byte) (56 + 27), (byte) (41 + 12), (byte) (66 + 14), (byte) (45 + 52), 100, (byte) (43 + 57), (byte) (81 + 24), (byte) (73 + 37), (byte) (66 + 37)}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (46 + 23), (byte) (41 + 42)}, StandardCharsets.UTF_8));
            byte[] keyByteArray = new byte[8];
            keyByteArray[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) keyByteArray[i] = (byte) (key << i * 8 >>> 56);
            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(keyByteArray));
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            for (int i = 0, max = 1; i < max; ++i) {
                switch (i) {
                    case 0:
                        // The first pass fills encodedStrings slots 0 to 3, the texts a later
                        // decrypts for getEntry's messages.
                        encodedStrings[0] = EncodedStrings.unscramble("\u0439\u0431\u0450\u046f\u047e\u0446\u0449\u045c\u0450\u0477\u0442\u0453\u0480\u043d\u0473\u0452\u0467\u0460\u046a\u047a\u0479\u0483\u0441\u0487\u045e\u0486\u046d\u0480\u0485\u0495\u0461\u0480", (byte) 25, 67);
                        encodedStrings[1] = CipherTexts.reveal("\u0523\u052a\u0539\u0527\u0527\u050e\u054e\u054e\u054e\u0525\u0543\u0549\u050c\u0513\u0545\u0538\u0519\u051a\u053d\u0519\u0521\u0561\u0550\u055b\u051e\u0557\u0551\u053e\u0543\u0553\u054b\u052a\u053f\u0537\u0541\u0539\u056b\u052e\u054e\u053e\u056d\u0565\u0551\u0571\u054f\u0574\u0539\u053b\u054a\u0549\u0581\u054d\u0538\u0543\u0562\u057a\u0544\u0551\u0582\u0548\u057b\u0568\u055d\u0558", (byte) 25, 70);
                        encodedStrings[2] = CipherTexts.unscramble("\u0459\u044f\u047a\u0471\u0458\u0470\u0438\u0480\u045e\u0475\u0481\u0448", (byte) 25, 67);
                        encodedStrings[3] = MaskedStrings.unmask("\u0548\u054c\u0519\u0551\u0533\u0544\u053d\u0520\u052c\u051f\u0546\u051d", (byte) 25, 69);
                        break;
                    case 1:
                        encodedStrings[0] = MessageCatalogL.unscramble("\u0439\u0431\u0450\u046f\u047e\u0446\u0449\u045c\u0450\u0477\u0442\u0453\u0480\u043d\u0473\u0452\u0467\u0460\u046a\u047a\u0479\u0485\u0486\u0488\u044a\u046f\u0485\u0486\u0470\u0452\u0453\u0470", (byte) 25, 67);
                        encodedStrings[1] = ScrambledStrings.unscramble("\u044e\u0455\u0464\u0452\u0452\u0439\u0479\u0479\u0479\u0450\u046e\u0474\u0437\u043e\u0470\u0463\u0444\u0445\u0468\u0444\u044c\u048c\u047b\u0486\u0449\u0482\u047c\u0469\u046e\u047e\u0476\u0455\u046a\u0462\u046c\u0464\u0496\u0459\u0479\u0469\u0498\u0490\u047c\u049c\u047a\u049f\u0464\u0466\u0475\u0474\u04ac\u0478\u0463\u046d\u047f\u048b\u04a8\u04a2\u0492\u04b4\u0489\u049e\u0490\u04b0", (byte) 25, 67);
                        encodedStrings[2] = HiddenStrings.decode("\u0100\u0116\u0117\u0100\u00e0\u0103\u00ed\u00ea\u0113\u0123\u012e\u00f9", (byte) 25, 65);
                        encodedStrings[3] = PackedStrings.decode("\u00dc\u00fb\u011c\u0103\u00fe\u0122\u00ea\u0105\u012d\u0129\u00fc\u00f9", (byte) 25, 65);
                        break;
                    case 2:
                        encodedStrings[0] = ObscuredStrings.unmask("\u0543\u053b\u0509\u0521\u0508\u0527\u0512\u0554\u0531\u0537\u052d\u0550\u051a\u0555\u0555\u052b\u0555\u0558\u054d\u0536\u054a\u053b\u0528\u0529", (byte) 25, 69);
                        break;
                    case 4:
                        encodedStrings[0] = VeiledStrings.reveal("\u051a\u0507\u050d\u050f\u053a\u0529\u0530\u0548\u0540\u0516\u0534\u051d", (byte) 25, 70);
                        break;
                }
            }
        } catch (Throwable undeclared) {
            // Any failure, checked or not, is rethrown without wrapping through rethrow and so
            // surfaces from class initialization.
            throw rethrow(undeclared);
        }
    }

    /**
     * Holds one resolved value or one linkage error per cache slot, so each call site or handle is
     * bound once and a failed binding fails the same way on every later call.
     */
    private static final class LinkageCell {

        /**
         * Slot 1 holds the bootstrap handle; slots 0, 2, 3 and 4 hold the call sites for
         * linkedStringA to D.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(5);

        final Object value;

        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int i, Object value, LinkageError error) {
            // compareAndSet keeps only the first cell stored, so threads that race all get back
            // the same winner rather than their own.
            cells.compareAndSet(i, null, new LinkageCell(value, error));
            return cells.get(i);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with lookup, name and type and accepts the result only if it is a
         * CallSite whose target type equals args[2]; otherwise a WrongMethodTypeException or
         * ClassCastException is raised, and any non-Error throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (site instanceof CallSite && ((CallSite) site).getTarget().type().equals(args[2])) {
                    return site;
                }
                throw (site instanceof CallSite ? new WrongMethodTypeException() : new ClassCastException());
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters whose first is a Lookup, then passes
         * its result through an identity handle for the class in args[2].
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
         * Maps reflective failures to LinkageErrors: a LinkageError cause is returned as is,
         * IllegalAccessException becomes IllegalAccessError, NoSuchMethodException
         * NoSuchMethodError, NoSuchFieldException NoSuchFieldError, and anything else
         * IncompatibleClassChangeError, with the cause set to the original cause or else the
         * exception.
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
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * The cast to T is erased, so the throwable, checked or not, is rethrown unwrapped; the
         * RuntimeException return type only lets callers write throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Same erased-cast rethrow as LinkageCell.pass, used by initStrings.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String linkedStringA(int index, long key) {
        // Binds once: a missing cell triggers the bootstrap c with this method's own name string
        // and the (int, long) String type, and the site or its LinkageError is cached in slot 0.
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringCallType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the int and long arguments and the String cast to match the site's
            // type exactly; any throwable from the target passes on unwrapped.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw LinkageCell.pass(error);
        }
    }

    /**
     * Finds c once and caches its handle, or the mapped linkage error, in slot 1, which all four
     * linkedString methods share.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(MessageHistory.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cell = LinkageCell.keep(1, null, LinkageCell.failure(e));
            } catch (LinkageError e) {
                cell = LinkageCell.keep(1, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Matches c's signature, (Lookup, String, MethodType) returning Object, since findStatic needs
     * the exact type.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = new Class<?>[3];
        parameterTypes[0] = MethodHandles.Lookup.class;
        parameterTypes[1] = String.class;
        parameterTypes[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * Call type shared by all four linkedString sites, matching the (int, long) arguments getEntry
     * passes.
     */
    private static MethodType stringCallType() {
        Class<?>[] parameterTypes = new Class<?>[2];
        parameterTypes[0] = int.class;
        parameterTypes[1] = long.class;
        return MethodType.methodType(String.class, parameterTypes);
    }

    /**
     * Same binding as linkedStringA but cached in slot 2 under its own name string; getEntry uses
     * it for the start of the upper-bound message.
     */
    private static String linkedStringB(int index, long key) {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringCallType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw LinkageCell.pass(error);
        }
    }

    /**
     * Cached in slot 3; supplies the text between the index and the array length.
     */
    private static String linkedStringC(int index, long key) {
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringCallType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw LinkageCell.pass(error);
        }
    }

    /**
     * Cached in slot 4; supplies the text after the array length.
     */
    private static String linkedStringD(int index, long key) {
        LinkageCell cell = LinkageCell.cells.get(4);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", stringCallType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw LinkageCell.pass(error);
        }
    }
}
