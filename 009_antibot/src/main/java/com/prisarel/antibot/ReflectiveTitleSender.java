/*
 * Sends a title and subtitle to a player by building a packet object through a reflectively found
 * constructor and handing it to a Player method found by name, and clears the title when both
 * texts are empty. The class name, method name, default texts and error texts are read from a
 * static table of Base64 strings, each decrypted on first request with an eight-byte key and then
 * kept in a cache. Those reads go through per-site holders that link a call site once through a
 * bootstrap method and reuse it afterwards. Static initialization creates the tables and fills the
 * encrypted entries, so it has completed before any instance or string read exists.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.entity.Player;

/**
 * Instances hold only the two reflective members resolved in the constructor; the string tables,
 * caches and linked call sites are static and shared by every instance.
 */
@SuppressWarnings("deprecation")
public class ReflectiveTitleSender implements TitleSender {

    /**
     * Public constructor of the packet class taking two String and three int parameters, resolved
     * once so each send skips the lookup.
     */
    private final Constructor<?> titleConstructor;

    /**
     * Public method of Player (inherited ones included, as getMethod returns them) that takes one
     * argument of the packet class; it is invoked on the target player for each send.
     */
    private final Method titleMethod;

    public ReflectiveTitleSender() throws NoSuchMethodException {
        // The packet class is located by a name read from the string table, so constructing the
        // first instance also links and decrypts that table entry.
        Class<?> packetPlayOutTitle = ClassChecker.findClass(linkedString0(classNameSlot & cipherIndexMask, seedKeyA), new String[emptyArrayLength]);
        // The parameter array is filled at the slots named by the index constants; its order must
        // match the constructor's declared order or getConstructor throws NoSuchMethodException,
        // which this constructor lets propagate.
        Class<?>[] ctorParams = new Class[ctorArrayLength];
        ctorParams[ctorStringIndexA] = String.class;
        ctorParams[ctorStringIndexB] = String.class;
        ctorParams[ctorIntIndexA] = int.class;
        ctorParams[ctorIntIndexC] = int.class;
        ctorParams[ctorIntIndexD] = int.class;
        titleConstructor = packetPlayOutTitle.getConstructor(ctorParams);

        // The method name is read from its own table slot through a separate linked call site.
        String methodName = linkedString1(methodNameSlot, methodNameKey);
        Class<?>[] methodParams = new Class[methodParamCount];
        methodParams[playerIndex] = packetPlayOutTitle;
        // getMethod throws NoSuchMethodException when the name or parameter type does not match,
        // so a failed lookup fails construction rather than a later send.
        titleMethod = Player.class.getMethod(methodName, methodParams);
    }

    @Override
    public void clearTitle(Player player) {
        player.resetTitle();
    }

    @Override
    public void sendTitle(Player player, String title, String subTitle, int fadeInInclusive, int fadeOutInclusive, int stayInInclusive) {
        // Both texts empty means there is nothing to show, so the title is reset instead of
        // sending a packet. A null title or subtitle throws NullPointerException here.
        if (title.isEmpty() && subTitle.isEmpty()) {
            clearTitle(player);
        } else {
            // When only one text is empty it is replaced by a stored default from the string
            // table, so the packet always carries two non-empty strings.
            if (title.isEmpty()) title = linkedString2(defaultTitleSlot, defaultTitleKey);
            if (subTitle.isEmpty()) subTitle = linkedString3(subtitleSlot, seedKeyB);
            try {
                // The five arguments are placed at slots matching the parameter order used for the
                // constructor lookup; reflection unboxes the Integer values for the int
                // parameters.
                Object[] ctorArgs = new Object[sendArgCount];
                ctorArgs[titleIndex] = title;
                ctorArgs[subtitleIndex] = subTitle;
                ctorArgs[fadeInIndex] = fadeInInclusive;
                ctorArgs[fadeOutIndex] = fadeOutInclusive;
                ctorArgs[stayIndex] = stayInInclusive;
                Object obj;
                obj = titleConstructor.newInstance(ctorArgs);
                Object[] invokeArgs = new Object[reflectArgCount];
                invokeArgs[playerArgIndex] = obj;
                // Exceptions thrown inside the invoked method arrive wrapped in
                // InvocationTargetException, which is a ReflectiveOperationException and so is
                // caught below as well.
                titleMethod.invoke(player, invokeArgs);
            } catch (ReflectiveOperationException e) {
                // Every reflective failure becomes an unchecked exception whose message holds the
                // player's name between a decrypted prefix and suffix; the original exception is
                // kept as the cause.
                throw new RuntimeException(linkedString4(errorPrefixSlot, errorPrefixKey ^ errorKeyHigh) + player.getName() + linkedString5(errorSuffixSlot, errorSuffixKey), e);
            }
        }
    }
    /**
     * Keys passed to the string reads; a() XORs each with two more constants before turning it
     * into key bytes. seedKeyA, methodNameKey, defaultTitleKey, seedKeyB and errorSuffixKey all
     * reverse the same literal and so are equal.
     */
    private static final long seedKeyA = Long.reverse(6970922736390674306L);
    private static final long methodNameKey = Long.reverse(6970922736390674306L);
    private static final long defaultTitleKey = Long.reverse(6970922736390674306L);
    private static final long seedKeyB = Long.reverse(6970922736390674306L);
    /**
     * The error prefix is read with errorPrefixKey XOR this value rather than either key alone.
     */
    private static final long errorKeyHigh = Long.reverse(-9079256848778919936L);
    private static final long errorSuffixKey = Long.reverse(6970922736390674306L);
    private static final long errorPrefixKey = Long.reverse(-2108334112388245630L);
    /**
     * The int constants below use x >>> n | x << -n, which rotates x right by n, with Java using
     * only the low five bits of each shift distance; for example 163 & 31 gives a shift of 3.
     * Integer.reverse flips bit order end to end.
     */
    private static final int emptyArrayLength = ((0 >>> 110) | (0 << (-110))) & -1;
    private static final int ctorArrayLength = (40 >>> 163) | (40 << (-163));
    private static final int ctorStringIndexA = ((0 >>> 241) | (0 << (-241))) & -1;
    private static final int ctorStringIndexB = ((16 >>> 196) | (16 << (-196))) & -1;
    private static final int ctorIntIndexA = ((134217728 >>> 218) | (134217728 << (-218))) & -1;
    private static final int ctorIntIndexC = 12288 >>> 172 | 12288 << -172;
    private static final int ctorIntIndexD = 4096 >>> 202 | 4096 << -202;
    private static final int methodNameSlot = Integer.reverse(Integer.MIN_VALUE);
    private static final int methodParamCount = Integer.reverse(Integer.MIN_VALUE);
    private static final int playerIndex = ((0 >>> 78) | (0 << (-78))) & -1;
    private static final int defaultTitleSlot = 134217728 >>> 122 | 134217728 << -122;
    private static final int subtitleSlot = Integer.reverse(-1073741824);
    private static final int sendArgCount = 655360 >>> 113 | 655360 << -113;
    private static final int titleIndex = Integer.reverse(0);
    private static final int subtitleIndex = 262144 >>> 242 | 262144 << -242;
    private static final int fadeInIndex = Integer.reverse(1073741824);
    private static final int fadeOutIndex = Integer.reverse(-1073741824);
    private static final int stayIndex = 16777216 >>> 246 | 16777216 << -246;
    private static final int reflectArgCount = Integer.reverse(Integer.MIN_VALUE);
    private static final int playerArgIndex = (0 >>> 139) | (0 << (-139));
    private static final int errorPrefixSlot = Integer.reverse(536870912);
    private static final int errorSuffixSlot = ((655360 >>> 241) | (655360 << (-241))) & -1;
    /**
     * Method calls such as Integer.reverse make these fields non-constant, so they are assigned in
     * textual order; cacheSize and stringTableSize are therefore set before the arrays below are
     * created.
     */
    private static final int cacheSize = Integer.reverse(1610612736);
    private static final int stringTableSize = ((24 >>> 2) | (24 << (-2))) & -1;
    /**
     * Holds each decrypted string at its table index; a null entry means that slot has not been
     * decrypted yet.
     */
    private static String[] decryptedCache = new String[cacheSize];
    /**
     * Rotating -1 leaves every bit set, so masking classNameSlot with this value leaves the slot
     * unchanged.
     */
    private static final int cipherIndexMask = ((-1 >>> 35) | (-1 << (-35)));

    /**
     * Base64 text of each encrypted string, filled by initStrings and read by a() at the same
     * index.
     */
    private static final String[] encryptedStrings = new String[stringTableSize];

    /**
     * This block runs after every field initializer above it, so both arrays already exist when
     * initStrings writes into the table.
     */
    private static final int classNameSlot; static {
        classNameSlot = Integer.reverse(0);
        initStrings();
    }

    // Links the string call sites to the decryption method below.
    private static Object bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            return new MutableCallSite(
                    lookup.findStatic(
                            ReflectiveTitleSender.class,
                            new String(new byte[] { 97 }, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(
                                    StringDecoderB2.unscramble("", (byte) 82, 69),
                                    ReflectiveTitleSender.class.getClassLoader()
                            )
                    ).asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(Cipher22.decode("", (byte) 82, 66) + string + Cipher5.unmask("", (byte) 82, 68) + methodType.toString(), e);
        }
    }

    // Decrypts the table entry at the given index once and caches it; found by name from the bootstrap method.
    private static String a(int idx, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two constants here; the result is the 64-bit value split
        // into key bytes below.
        key ^= 0x41;
        key ^= 0x65378cd423a1d0bL;
        // Decryption runs only on the first request for an index; later calls return the cached
        // string.
        if (decryptedCache[idx] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory is reported as an unchecked
                // RuntimeException.
                throw new RuntimeException(ErrorTextDecoder.decrypt("", (byte) 106, 67));
            }
            // The key is split big-endian: byte 0 is the top eight bits and byte i is taken by
            // shifting i bytes left and then 56 right. For example 0x0102030405060708 gives bytes
            // 01, 02, 03, 04, 05, 06, 07, 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 8 * 7);
            for (int i = 1; i < 8; i += 1) {
                keyBytes[i] = (byte) ((key << i * 8) >>> 8 * 7);
            }
            // Decryption uses a DESKeySpec built from the eight bytes and an all-zero eight-byte
            // IV, matching the setup in initStrings.
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The table entry is Base64-decoded, decrypted and read as UTF-8; a bad key or padding
            // throws a checked exception that the linked call site passes on to the reader, which
            // rethrows it unchecked.
            decryptedCache[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[idx])), StandardCharsets.UTF_8);
        }
        return decryptedCache[idx];
    }

    // Fills the table of encrypted strings.
    private static void initStrings() {
        // Builds a cipher from initKey with the same key-byte layout as a(), so any failure to get
        // the cipher, key factory or key surfaces during class initialization.
        long key;
        try {
            key = initKey;
            key ^= 0x65378cd423a1d0bL;
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 8 * 7);
            for (int i = 1; i < 8; i += 1) {
                keyBytes[i] = (byte) ((key << i * 8) >>> 8 * 7);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        } catch (Throwable ex) {
            // Rethrowing through sneakyThrow keeps the original exception type, which makes class
            // initialization fail with it.
            throw sneakyThrow(ex);
        }
        int count;
        int index = 0;
        // Each loop pass selects a switch case by index and writes the encrypted entries that case
        // supplies into the table.
        for (count = 1; index < count; index++) {
            try {
                switch (index) {
                    case 0:
                        // Fills the first six table entries that a() later decrypts by index.
                        encryptedStrings[0] = Cipher16.reveal("", (byte) 81, 70);
                        encryptedStrings[1] = StringDecoderB.decrypt("", (byte) 81, 67);
                        encryptedStrings[2] = ChannelTextDecoder.unscramble("", (byte) 81, 69);
                        encryptedStrings[3] = Cipher24.unscramble("", (byte) 81, 69);
                        encryptedStrings[4] = Cipher12.unmask("", (byte) 81, 68);
                        encryptedStrings[5] = Cipher2.unscramble("", (byte) 81, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderC.decode("", (byte) 81, 66);
                        encryptedStrings[1] = StringDecoderB2.decrypt("", (byte) 81, 67);
                        encryptedStrings[2] = ErrorTextDecoder.unscramble("", (byte) 81, 69);
                        encryptedStrings[3] = Cipher17.unmask("", (byte) 81, 68);
                        encryptedStrings[4] = StringDecoderK.decode("", (byte) 81, 66);
                        encryptedStrings[5] = StringDecoderB.reveal("", (byte) 81, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = TextDecoder.decode("", (byte) 81, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = ValueDecoder.decode("", (byte) 81, 66);
                        break;
                    default:
                        break;
                }
            } catch (Throwable ex) {
                // Any failure while filling the table is rethrown unchanged, aborting class
                // initialization.
                throw sneakyThrow(ex);
            }
        }
    }

    /**
     * A static final long with a literal initializer is a compile-time constant, so initStrings
     * reads this value even though it is declared after the static block.
     */
    private static final long initKey = 4749400716627262791L;

    /**
     * The unchecked cast to T is erased at runtime, so the throwable leaves unchanged and checked
     * exceptions need no declaration; the RuntimeException return type lets callers write throw
     * sneakyThrow(ex).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
        throw (T) e;
    }

    /**
     * Reads a string through a call site linked on first use and stored in its own holder, so
     * later calls skip linking. A linking failure is stored as well and rethrown by every later
     * call.
     */
    private static String linkedString0(int idx, long key) {
        CallSiteLinker.CallSiteLinker0 link = CallSiteLinker.CallSiteLinker0.current();
        if (link == null) {
            try {
                // The bootstrap handle is invoked with this class's lookup, an empty name and the
                // (int, long) to String site type; createSite checks that the result is a CallSite
                // of exactly that type.
                link = CallSiteLinker.CallSiteLinker0.store(CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                link = CallSiteLinker.CallSiteLinker0.store(null, e);
            }
        }
        try {
            // invokeExact needs the exact (int, long) String shape, which the int and long
            // arguments and the String cast supply; any exception from decryption is rethrown
            // unchecked.
            return (String) (((CallSite) link.get()).getTarget().invokeExact(idx, key));
        } catch (Throwable ex) {
            throw CallSiteLinker.rethrowUnchecked(ex);
        }
    }

    /**
     * Resolves the static bootstrap method handle once and shares it across all six string sites;
     * a lookup failure is turned into a LinkageError and stored, so each later request rethrows
     * it.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker.CallSiteLinker1 link = CallSiteLinker.CallSiteLinker1.current();
        if (link == null) {
            try {
                link = CallSiteLinker.CallSiteLinker1.store(
                        MethodHandles.lookup().findStatic(ReflectiveTitleSender.class, "", bootstrapType()),
                        null
                );
            } catch (ReflectiveOperationException e) {
                link = CallSiteLinker.CallSiteLinker1.store(null, CallSiteLinker.toLinkageError(e));
            } catch (LinkageError e) {
                link = CallSiteLinker.CallSiteLinker1.store(null, e);
            }
        }
        return link.get();
    }

    private static MethodType bootstrapType() {
        // Bootstrap shape: lookup, name and requested type in, call site out as Object.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType stringSiteType() {
        // Shape every linked string site must have; it matches a(int, long) after asType.
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Same flow as linkedString0, with its own holder CallSiteLinker2, so each read location links
     * its site independently.
     */
    private static String linkedString1(int idx, long key) {
        CallSiteLinker.CallSiteLinker2 link = CallSiteLinker.CallSiteLinker2.current();
        if (link == null) {
            try {
                link = CallSiteLinker.CallSiteLinker2.store(CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                link = CallSiteLinker.CallSiteLinker2.store(null, e);
            }
        }
        try {
            return (String) (((CallSite) link.get()).getTarget().invokeExact(idx, key));
        } catch (Throwable ex) {
            throw CallSiteLinker.rethrowUnchecked(ex);
        }
    }

    /**
     * Same flow as linkedString0, using holder CallSiteLinker3 for the default title read.
     */
    private static String linkedString2(int idx, long key) {
        CallSiteLinker.CallSiteLinker3 link = CallSiteLinker.CallSiteLinker3.current();
        if (link == null) {
            try {
                link = CallSiteLinker.CallSiteLinker3.store(CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                link = CallSiteLinker.CallSiteLinker3.store(null, e);
            }
        }
        try {
            return (String) (((CallSite) link.get()).getTarget().invokeExact(idx, key));
        } catch (Throwable ex) {
            throw CallSiteLinker.rethrowUnchecked(ex);
        }
    }

    /**
     * Same flow as linkedString0, using holder CallSiteLinker4 for the default subtitle read.
     */
    private static String linkedString3(int idx, long key) {
        CallSiteLinker.CallSiteLinker4 link = CallSiteLinker.CallSiteLinker4.current();
        if (link == null) {
            try {
                link = CallSiteLinker.CallSiteLinker4.store(CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                link = CallSiteLinker.CallSiteLinker4.store(null, e);
            }
        }
        try {
            return (String) (((CallSite) link.get()).getTarget().invokeExact(idx, key));
        } catch (Throwable ex) {
            throw CallSiteLinker.rethrowUnchecked(ex);
        }
    }

    /**
     * Same flow as linkedString0, using holder CallSiteLinker5 for the error prefix read.
     */
    private static String linkedString4(int idx, long key) {
        CallSiteLinker.CallSiteLinker5 link = CallSiteLinker.CallSiteLinker5.current();
        if (link == null) {
            try {
                link = CallSiteLinker.CallSiteLinker5.store(CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                link = CallSiteLinker.CallSiteLinker5.store(null, e);
            }
        }
        try {
            return (String) (((CallSite) link.get()).getTarget().invokeExact(idx, key));
        } catch (Throwable ex) {
            throw CallSiteLinker.rethrowUnchecked(ex);
        }
    }

    /**
     * Same flow as linkedString0, using holder CallSiteLinker6 for the error suffix read.
     */
    private static String linkedString5(int idx, long key) {
        CallSiteLinker.CallSiteLinker6 link = CallSiteLinker.CallSiteLinker6.current();
        if (link == null) {
            try {
                link = CallSiteLinker.CallSiteLinker6.store(CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                link = CallSiteLinker.CallSiteLinker6.store(null, e);
            }
        }
        try {
            return (String) (((CallSite) link.get()).getTarget().invokeExact(idx, key));
        } catch (Throwable ex) {
            throw CallSiteLinker.rethrowUnchecked(ex);
        }
    }

    // Each holder keeps the first stored result; later stores return it unchanged.
    private static final class CallSiteLinker {
        /**
         * Holder for one linked site: a volatile static field published by a synchronized store,
         * so current() can be read without locking and sees a fully built holder.
         */
        static abstract class CallSiteLinker0 {
            private volatile static CallSiteLinker0 instance;
            static CallSiteLinker0 current() {
                return instance;
            }
            /**
             * If two threads race to link, the second store returns the first holder, so every
             * caller uses the same call site.
             */
            static synchronized CallSiteLinker0 store(Object callsite, LinkageError error) {
                if (instance != null) {
                    return instance;
                }
                if (error == null) {
                    // Success case: get() returns the stored call site each time.
                    instance = new CallSiteLinker0() {
                        @Override
                        public Object get() {
                            return callsite;
                        }
                    };
                } else {
                    // Failure case: get() throws the stored LinkageError each time, so linking is
                    // never retried.
                    instance = new CallSiteLinker0() {
                        @Override
                        public Object get() {
                            throw error;
                        }
                    };
                }
                return instance;
            }
            abstract public Object get();
        }

        /**
         * Same pattern as CallSiteLinker0 but typed to return a MethodHandle; it holds the shared
         * bootstrap handle.
         */
        static abstract class CallSiteLinker1 {
            private volatile static CallSiteLinker1 instance;
            static CallSiteLinker1 current() {
                return instance;
            }
            static synchronized CallSiteLinker1 store(Object callsite, LinkageError error) {
                if (instance != null) {
                    return instance;
                }
                if (error == null) {
                    instance = new CallSiteLinker1() {
                        @Override
                        public MethodHandle get() {
                            return (MethodHandle) callsite;
                        }
                    };
                } else {
                    instance = new CallSiteLinker1() {
                        @Override
                        public MethodHandle get() {
                            throw error;
                        }
                    };
                }
                return instance;
            }
            abstract public MethodHandle get();
        }

        /**
         * Same pattern as CallSiteLinker0; one holder per read location, CallSiteLinker2 through
         * CallSiteLinker6 in turn.
         */
        static abstract class CallSiteLinker2 {
            private volatile static CallSiteLinker2 instance;
            static CallSiteLinker2 current() {
                return instance;
            }
            static synchronized CallSiteLinker2 store(Object callsite, LinkageError error) {
                if (instance != null) {
                    return instance;
                }
                if (error == null) {
                    instance = new CallSiteLinker2() {
                        @Override
                        public Object get() {
                            return callsite;
                        }
                    };
                } else {
                    instance = new CallSiteLinker2() {
                        @Override
                        public Object get() {
                            throw error;
                        }
                    };
                }
                return instance;
            }
            abstract public Object get();
        }

        static abstract class CallSiteLinker3 {
            private volatile static CallSiteLinker3 instance;
            static CallSiteLinker3 current() {
                return instance;
            }
            static synchronized CallSiteLinker3 store(Object callsite, LinkageError error) {
                if (instance != null) {
                    return instance;
                }
                if (error == null) {
                    instance = new CallSiteLinker3() {
                        @Override
                        public Object get() {
                            return callsite;
                        }
                    };
                } else {
                    instance = new CallSiteLinker3() {
                        @Override
                        public Object get() {
                            throw error;
                        }
                    };
                }
                return instance;
            }
            abstract public Object get();
        }

        static abstract class CallSiteLinker4 {
            private volatile static CallSiteLinker4 instance;
            static CallSiteLinker4 current() {
                return instance;
            }
            static synchronized CallSiteLinker4 store(Object callsite, LinkageError error) {
                if (instance != null) {
                    return instance;
                }
                if (error == null) {
                    instance = new CallSiteLinker4() {
                        @Override
                        public Object get() {
                            return callsite;
                        }
                    };
                } else {
                    instance = new CallSiteLinker4() {
                        @Override
                        public Object get() {
                            throw error;
                        }
                    };
                }
                return instance;
            }
            abstract public Object get();
        }

        static abstract class CallSiteLinker5 {
            private volatile static CallSiteLinker5 instance;
            static CallSiteLinker5 current() {
                return instance;
            }
            static synchronized CallSiteLinker5 store(Object callsite, LinkageError error) {
                if (instance != null) {
                    return instance;
                }
                if (error == null) {
                    instance = new CallSiteLinker5() {
                        @Override
                        public Object get() {
                            return callsite;
                        }
                    };
                } else {
                    instance = new CallSiteLinker5() {
                        @Override
                        public Object get() {
                            throw error;
                        }
                    };
                }
                return instance;
            }
            abstract public Object get();
        }

        static abstract class CallSiteLinker6 {
            private volatile static CallSiteLinker6 instance;
            static CallSiteLinker6 current() {
                return instance;
            }
            static synchronized CallSiteLinker6 store(Object callsite, LinkageError error) {
                if (instance != null) {
                    return instance;
                }
                if (error == null) {
                    instance = new CallSiteLinker6() {
                        @Override
                        public Object get() {
                            return callsite;
                        }
                    };
                } else {
                    instance = new CallSiteLinker6() {
                        @Override
                        public Object get() {
                            throw error;
                        }
                    };
                }
                return instance;
            }
            abstract public Object get();
        }

        /**
         * Runs the bootstrap with the given arguments, expecting args[2] to be the requested
         * MethodType. Errors pass through unchanged; any other throwable becomes a
         * BootstrapMethodError.
         */
        static Object createSite(MethodHandle handle, Object... args) {
            try {
                final Object made = handle.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                final CallSite callSite = (CallSite) made;
                // The call site's target must have exactly the requested type, otherwise the
                // invokeExact in the readers would fail later.
                if (!callSite.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }
        static Object createConstant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(
                        handle.invokeWithArguments(args)
                );
            } catch (Error e) {
                throw e;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }
        /**
         * Maps a reflective exception to the matching linkage error, preferring a LinkageError
         * already set as its cause. The later checks override the default
         * IncompatibleClassChangeError, so a NoSuchMethodException with no cause becomes a
         * NoSuchMethodError whose cause is that exception.
         */
        static LinkageError toLinkageError(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            IncompatibleClassChangeError err
                    = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                err = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(e.getMessage());
            }
            err.initCause((e.getCause() == null) ? e : e.getCause());
            return err;
        }
        /**
         * Like sneakyThrow: rethrows any throwable unchanged past checked-exception rules, with a
         * RuntimeException return type so callers can write throw.
         */
        @SuppressWarnings("unchecked")
        public static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

}
