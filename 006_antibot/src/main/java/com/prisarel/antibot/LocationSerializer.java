/*
 * Reads and writes a Bukkit Location over Data streams as a world name, three doubles and two
 * floats, in one fixed order shared by both directions. The error text for a location with no
 * world comes from a call site that is linked on first use. linkedMessage asks the bootstrap c for
 * a call site bound to a, and a Base64-decodes an entry of encryptedStrings, decrypts it with a
 * DES key derived from the seed, and caches the plain text. The static block sizes both string
 * arrays and fills the encrypted entry before any lookup, and CallSiteLinker keeps the linked site
 * and handle, or their linking error, for later calls. Checked exceptions escape unchecked through
 * sneakyThrow.
 */
package com.prisarel.antibot;

import java.io.DataInputStream;
import java.io.DataOutputStream;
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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.CheckReturnValue;
import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

public class LocationSerializer {
    /**
     * Evaluates to 0, since zero shifted either way stays zero; writeLocation passes it as the
     * index, so it must stay below both array lengths.
     */
    private static int messageIndex = 0 >>> 47 | 0 << ~47 + 1;
    private static String[] encryptedStrings;
    private static long keySeed = Long.reverse(-9038936448086751557L);
    private static long cipherSeed;
    private static int cacheSize;
    private static long keyMask = Long.reverse(4179340454199820288L);
    private static int entryCount;
    private static String[] decodedStrings;

    static {
        // Java masks int shift distances to five bits, so 80 and -80 both become 16: 65536 >>> 16
        // is 1 and 65536 << 16 overflows to 0, giving a size of 1.
        cacheSize = (65536 >>> 80 | 65536 << ~80 + 1) & ~0;
        // Reversing the bits of MIN_VALUE, whose only set bit is the top one, gives 1.
        entryCount = Integer.reverse(Integer.MIN_VALUE);
        decodedStrings = new String[cacheSize];
        encryptedStrings = new String[entryCount];
        // Must run after both arrays exist, because it stores into encryptedStrings[0].
        loadEncryptedStrings();
    }

    public LocationSerializer() {
    }

    // Decrypts an entry of encryptedStrings with DES on first use and caches the result.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key depends only on the seed, so a given index must always be requested with the
        // same seed; the first result is cached regardless.
        long key = seed ^ 0x5cL ^ 0x3fc912f628771b1bL;
        // A null slot means not yet decrypted; later calls skip all cipher work and return the
        // cached text.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (62 + 6), (byte) (35 + 34), (byte) (63 + 20),
                        (byte) (23 + 24), (byte) (3 + 64), (byte) (19 + 47), (byte) (42 + 25), (byte) (5 + 42),
                        (byte) (52 + 28), (byte) (58 + 17), (byte) (51 + 16), (byte) (70 + 13), (byte) (50 + 3),
                        (byte) (20 + 60), 97, (byte) (71 + 29), (byte) (43 + 57), 105, (byte) (46 + 64),
                        (byte) (73 + 30)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (54 + 15), 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherSetupText.decode("\u0563\u0570\u056f\u0532\u0572\u056e\u0569\u0572\u057d\u056c\u0539\u056c\u057a\u0581\u0577\u0571\u057f\u0585\u0541\u08ae\u08d4\u08de\u08d0\u08dc\u08ac\u08bc\u08bd",
                        (byte) 68, 70));
            }
            // Spread the 64-bit key over the eight DES key bytes, most significant first.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by i*8 drops the higher bytes and >>> 56 keeps the next one, so
                // for i = 1 the bits 55 to 48 become keyBytes[1].
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes, matching the DES block
            // size.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    // Bootstrap for the string call sites: binds them to the static decrypting method above.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found method to the type the caller requested, and site() later
            // checks that the two types match exactly.
            return new MutableCallSite(lookup.findStatic(LocationSerializer.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(BootstrapText.decodeDescriptor("\u0153\u0175\u0177\u0157\u017b\u019a\u0192\u01a8\u0194\u0163\u01a1\u0197\u01a5\u019f\u0168\u018d\u01af\u01ae\u01a6\u01ac\u01a6\u017b",
                    (byte) 86, 66), LocationSerializer.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The message names the requested call-site name and type, and the original failure is
            // kept as the cause.
            throw new RuntimeException(BootstrapText.decodeMessage("\u018e\u019b\u019a\u015d\u019d\u0199\u0194\u019d\u01a8\u0197\u0164\u0197\u01a5\u01ac\u01a2\u019c\u01aa\u01b0\u016c\u04d9\u04ff\u0509\u04fb\u0507\u04d7\u04e7\u04e8\u0180",
                    (byte) 86, 65) + name
                    + SeparatorText.decode("\u04f1", (byte) 86, 68)
                    + type.toString(), e);
        }
    }

    private static void loadEncryptedStrings() {
        try {
            cipherSeed = -2494239812404580031L;
            // The DES key is built the same way as in a, from a fixed seed.
            long key = cipherSeed ^ 0x3fc912f628771b1bL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (55 + 13), (byte) (67 + 2),
                    (byte) (11 + 72), (byte) (45 + 2), (byte) (20 + 47), (byte) (12 + 54), (byte) (33 + 34),
                    (byte) (25 + 22), (byte) (40 + 40), 75, (byte) (31 + 36), (byte) (71 + 12), 53, (byte) (26 + 54),
                    (byte) (49 + 48), (byte) (92 + 8), (byte) (41 + 59), (byte) (13 + 92), (byte) (21 + 89),
                    (byte) (12 + 91)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (14 + 54), 69, 83},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count at 1 the loop runs once, for i = 0, so only the case 0 branch stores an
            // entry.
            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = PrimaryEntryText.decode("\u056d\u0567\u0574\u0537\u0565\u0551\u0533\u0545\u0579\u0551\u0531\u0581\u054b\u0557\u0580\u0585\u0571\u0545\u0588\u0562\u0542\u0562\u054f\u0550",
                                (byte) 109, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = SecondaryEntryText.decode("\u059a\u0594\u05a1\u0564\u0592\u057e\u0560\u0572\u05a6\u057e\u056b\u05a2\u0565\u05a6\u059e\u0599\u05a4\u0582\u058a\u058a\u0581\u05b8\u05b5\u058d\u05b1\u05a6\u0587\u0591\u0589\u05a9\u059d\u05b7",
                                (byte) 109, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = TertiaryEntryText.decode("\u055d\u0561\u0564\u0592\u0585\u05a7\u0596\u0565\u05ab\u057d\u058c\u059c\u056b\u0580\u05a0\u056d\u059a\u058e\u0573\u056c\u05aa\u058f\u057c\u057d",
                                (byte) 109, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = FallbackEntryText.decode("\u01b3\u019b\u01c6\u01bf\u01d5\u01a6\u01d3\u01da\u01c6\u0193\u01c9\u01b4\u01da\u01bf\u01aa\u01ac\u01d8\u01c4\u01b3\u01b7\u01b3\u01bf\u01ac\u01ad",
                                (byte) 109, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure during class initialization escapes unchecked, which leaves the class
            // unusable.
            throw sneakyThrow(thrown);
        }
    }

    @CheckReturnValue
    @Nullable
    public Location readLocation(DataInputStream dis) {
        try {
            // Fields must be read in exactly the order writeLocation writes them; a short stream
            // ends with EOFException, which is rethrown unchecked.
            String locationWorld = dis.readUTF();
            double locationX = dis.readDouble();
            double locationY = dis.readDouble();
            double locationZ = dis.readDouble();
            float locationYaw = dis.readFloat();
            float locationPitch = dis.readFloat();
            // getWorld returns null when no loaded world has that name, for example one that was
            // unloaded after writing.
            final World world = Bukkit.getServer().getWorld(locationWorld);
            // The coordinates are consumed even when the world is missing, so the stream stays
            // positioned at the next record.
            return world != null ? new Location(world, locationX, locationY, locationZ, locationYaw, locationPitch) : null;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public void writeLocation(Location location, DataOutputStream dos) {
        try {
            final World world = location.getWorld();
            if (world == null) {
                // Nothing is written in this case, so the stream is left unchanged; the message is
                // decrypted entry 0.
                throw new IllegalArgumentException(linkedMessage(messageIndex, keySeed ^ keyMask));
            } else {
                // writeUTF adds a two-byte length before the name, and the five numbers after it
                // add a fixed 32 bytes (3 × 8 + 2 × 4).
                dos.writeUTF(world.getName());
                dos.writeDouble(location.getX());
                dos.writeDouble(location.getY());
                dos.writeDouble(location.getZ());
                dos.writeFloat(location.getYaw());
                dos.writeFloat(location.getPitch());
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so checked exceptions pass without
        // a throws clause; the return type only lets callers write throw.
        throw (T) thrown;
    }

    private static String linkedMessage(int index, long seed) {
        // Cell 0 holds the linked call site, or the error met while linking it, so linking is
        // attempted once at most.
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap receives a lookup, a name and the (int, long) String type, and
                // site() rejects any call site whose target type differs.
                linked = CallSiteLinker.keep(0,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) String signature, which the cast and the
            // argument types provide.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw, unchanged and unchecked.
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1,
                        MethodHandles.lookup().findStatic(LocationSerializer.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure is turned into the matching LinkageError and cached, so
                // every later call rethrows it.
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    // Caches linked call sites and method handles, or the error met while linking them.
    private static final class CallSiteLinker {
        /**
         * Index 0 holds the call site and index 1 the bootstrap method handle.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells;
        final Object value;
        final LinkageError error;

        static {
            cells = new AtomicReferenceArray<>(2);
        }

        CallSiteLinker(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(final int n, final Object o, final LinkageError link) {
            // compareAndSet keeps the first stored entry, so when threads race, all of them return
            // the same winner instead of their own result.
            CallSiteLinker.cells.compareAndSet(n, null, new CallSiteLinker(o, link));
            return CallSiteLinker.cells.get(n);
        }

        Object get() {
            if (this.error != null) {
                // A cached linking error is thrown again on every call rather than retried.
                throw this.error;
            }
            return this.value;
        }

        static Object site(final MethodHandle methodHandle, final Object... args) {
            try {
                // args[2] is the MethodType the caller asked for, and the check below compares it
                // against the call site's target type.
                final Object invokeWithArguments = methodHandle.invokeWithArguments(args);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error link) {
                // Errors pass through unchanged; every other throwable is wrapped in
                // BootstrapMethodError.
                throw link;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle methodHandle, final Object... args) {
            try {
                // The handle must take a Lookup first and at least one more argument, as a
                // bootstrap method does.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle for args[2] converts the bootstrap result to that class
                // through invoke.
                return MethodHandles.identity((Class<?>)args[2]).invoke(methodHandle.invokeWithArguments(args));
            }
            catch (Error link) {
                throw link;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(final ReflectiveOperationException ex) {
            // A LinkageError cause is returned as it is, with no new error wrapped around it.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            // Falls back to IncompatibleClassChangeError; the checks below replace it for access,
            // missing method and missing field, and the last matching check wins.
            LinkageError t = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                t = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                t = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                t = new NoSuchFieldError(ex.getMessage());
            }
            // The cause becomes the original exception, or its own cause when it has one.
            t.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return t;
        }

        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            // Works like sneakyThrow: the unchecked cast lets any throwable leave without being
            // declared.
            throw (T)t;
        }
    }
}
