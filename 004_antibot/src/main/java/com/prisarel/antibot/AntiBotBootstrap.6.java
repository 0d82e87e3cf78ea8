package com.prisarel.antibot;

import java.io.File;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * This class holds the plugin's subsystems and the ordered shutdown of them. It also holds the
 * per-index string cache and the lazily linked call sites used to produce log text.
 */
public class AntiBotBootstrap {

    private static long stoppedMessageMask;
    private boolean enabledFlag;
    private static int taskLineIndex;
    private static int errorLine4Index;
    private final BotPlugin<?> session;
    private static long errorLine5Mask;
    private static String[] encryptedStrings;
    private File dataFile;
    private ModuleLoader moduleLoader;
    private static int stoppedSuffixIndex;
    private static long waitMessageKey;
    private volatile boolean closed;
    private DelegatingHandle alternateSession;
    private static long errorLine5Key;
    private static long stringKeyA;
    private static int stringIndexA;
    private static long errorLine6Key;
    private static long stoppedMessageKey;
    private static int waitMessageIndex;
    private static long stoppedSuffixKey;
    private static int errorLine3IndexB;
    private volatile boolean enabled;
    private static int stringIndexB;
    private static int errorLine1Index;
    private static long stoppedSuffixMask;
    private static long waitMessageMask;
    private static long taskLineKey;
    private static int errorLine2Index;
    private LibraryLoader config;
    private static long errorLine3Key;
    private static long errorLine2Key;
    private static long pendingSuffixKey;
    /**
     * These slots stay null until a() fills them, after which they hold the decrypted text for the
     * same index in encryptedStrings.
     */
    private static String[] decryptedStrings;
    private static long taskLineMask;
    private static int firstAwaitSeconds;
    private static int secondAwaitSeconds;
    private static long pendingMessageKey;
    private static int enabledAfterStop;
    private static long stringKeyB;
    private static long errorLine2Mask;
    private static int pendingMessageIndex;
    private FileDataStore dataDirectory;
    private static long listedTaskLimit;
    private static int errorLine6Index;
    private PlayerLookup catalog;
    private static long errorPauseMillis;
    private TaskScheduler2 executor;
    private static int errorLine5Index;
    private static int pendingSuffixIndex;
    private static int startIndex;
    private static long pendingSuffixMask;
    private static int stringIndexC;
    private static int stoppedMessageIndex;
    private static long errorLine1Key;
    private static long errorLine4Key;
    private static int errorLine3IndexA;

    /**
     * The first check is always attached. The varargs loop starts at startIndex rather than 0, so
     * entries below that index are not attached.
     */
    public void applyTo(AbstractAntiBotCheck<?> check, AbstractAntiBotCheck<?>... checks) {
        // When hasModule() reports true, every check is attached to alternateSession instead of
        // session.
        BotPlugin host = hasModule() ? alternateSession : session;
        check.attach(host);
        for (int index = startIndex; index < checks.length; index++) {
            checks[index].attach(host);
        }
    }

    /**
     * Decrypts the stored string at the given index once, with a key derived from the given value, and caches it.
     */
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is xored with two fixed values. The same (index, key) pair always gives
        // the same cipher key, and a wrong key yields a padding error or garbage, not the stored
        // text.
        long derivedKey = key ^ 0x10L ^ 0xf6e97ce02c965725L;
        // Decryption runs only while the slot is empty. decryptedStrings is indexed in parallel
        // with encryptedStrings, so both arrays need the same length and order.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (10 + 58), (byte) (36 + 33), (byte) (9 + 74),
                        (byte) (41 + 6), (byte) (54 + 13), (byte) (45 + 21), (byte) (39 + 28), (byte) (15 + 32),
                        (byte) (44 + 36), (byte) (40 + 35), 67, (byte) (31 + 52), (byte) (3 + 50), (byte) (20 + 60),
                        (byte) (20 + 77), 100, (byte) (20 + 80), (byte) (47 + 58), (byte) (40 + 70), (byte) (28 + 75)},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (44 + 25), (byte) (76 + 7)},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(TextDecoder.decode("\u0176\u0183\u0182\u0145\u0185\u0181\u017c\u0185\u0190\u017f\u014c\u017f\u018d\u0194\u018a\u0184\u0192\u0198\u0154\u04c6\u04dd\u04cb\u04d1\u04db\u04d4\u04f4\u04ec\u04e5\u04e8\u04e7\u04c4\u04c5",
                        (byte) 74, 66));
            }
            // This spreads derivedKey into 8 bytes, most significant first. For example,
            // 0x0102030405060708 gives {1, 2, 3, 4, 5, 6, 7, 8}.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by i*8 and then unsigned right by 56 isolates byte i counted from
                // the top. Byte 0 is handled above because a shift of 0 would need no left shift.
                keyBytes[i] = (byte) (derivedKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The stored text is Base64 of ciphertext and is
            // decoded before doFinal.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    public boolean isEnabledFlag() {
        return enabledFlag;
    }

    public FileDataStore getDataDirectory() {
        return dataDirectory;
    }

    public PlayerLookup getCatalog() {
        return catalog;
    }

    public ModuleLoader getModuleLoader() {
        return moduleLoader;
    }

    public File getDataFile() {
        return dataFile;
    }

    /**
     * Stops the plugin subsystems: unloads the module, waits for the executor's tasks and shuts down the dispatcher.
     */
    public void stop() {
        // A repeated call returns here only once closed is true. Nothing in this method sets it.
        if (closed) {
            return;
        }
        // enabled is not simply cleared. It takes whatever enabledAfterStop encodes, with nonzero
        // meaning true.
        enabled = enabledAfterStop != 0;
        // The timer starts before the module unload and the executor waits, so the logged stop
        // time includes both.
        ElapsedTimer timer = new ElapsedTimer();

        // The module is unloaded before the executor is waited on. Each subsystem is skipped when
        // its field is null.
        if (moduleLoader != null) {
            moduleLoader.getHandle().unload();
        }

        if (executor != null) {
            try {
                // Waiting happens in two rounds. A notice is logged between them, and pending
                // tasks are listed only if the second round also times out.
                if (!executor.awaitTermination(firstAwaitSeconds, TimeUnit.SECONDS)) {
                    Logger2.info(decodeText91(waitMessageIndex, waitMessageKey ^ waitMessageMask));
                    if (!executor.awaitTermination(secondAwaitSeconds, TimeUnit.SECONDS)) {
                        Collection<PendingTask> tasks = executor.getTasks();
                        if (!tasks.isEmpty()) {
                            Logger2.warn(decodeText92(pendingMessageIndex, pendingMessageKey)
                                    + TextFormatter.formatCount(tasks.size())
                                    + decodeText93(pendingSuffixIndex, pendingSuffixKey ^ pendingSuffixMask));
                            // At most listedTaskLimit tasks are logged, each on its own line after
                            // the prefix. The count line above still reports the full size.
                            tasks.stream()
                                    .limit(listedTaskLimit)
                                    .forEach(task -> Logger2.warn(decodeText94(taskLineIndex, taskLineKey ^ taskLineMask)
                                            + task.describe()));
                        }
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt ends stop() here. executor.shutdown(), the history clear and the
                // dispatcher shutdown below are then not reached.
                throw new RuntimeException(e);
            }
            executor.shutdown();
        }

        // History is cleared before the stopped message, so that message is logged after the
        // clear.
        Logger2.history().clear();
        Logger2.info(decodeText95(stoppedMessageIndex, stoppedMessageKey ^ stoppedMessageMask)
                + timer.formatSeconds() + decodeText96(stoppedSuffixIndex, stoppedSuffixKey ^ stoppedSuffixMask));

        // Any Throwable from the dispatcher shutdown is caught, including Errors. It is printed,
        // then reported as six severe lines, so stop() itself does not fail on this step.
        try {
            session.getDispatcher().shutdown();
        } catch (Throwable t) {
            t.printStackTrace();
            Logger2.severe(decodeText97(errorLine1Index, errorLine1Key));
            Logger2.severe(decodeText98(errorLine2Index, errorLine2Key ^ errorLine2Mask));
            // The string index for this line is the bitwise AND of two fields, not a single stored
            // index.
            Logger2.severe(decodeText99(errorLine3IndexA & errorLine3IndexB, errorLine3Key));
            Logger2.severe(decodeText100(errorLine4Index, errorLine4Key));
            Logger2.severe(decodeText101(errorLine5Index, errorLine5Key ^ errorLine5Mask));
            Logger2.severe(decodeText102(errorLine6Index, errorLine6Key));
            try {
                // The pause runs only on the failure path. If it is interrupted, the trace is
                // printed and stop() still returns normally.
                Thread.sleep(errorPauseMillis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * T is erased, so the cast is never checked at run time. Any Throwable, checked or not, leaves
     * unchanged without being declared. The method never returns normally, and callers write
     * "throw rethrow(x)" only to satisfy flow analysis.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Each string site is linked once through the bootstrap handle and cached in its cell.
    private static String decodeText0(int p0, long p1) {
        // Each site is linked at most once. The first call stores either the site or the
        // LinkageError in cell 0, and later calls reuse what is stored instead of linking again.
        // Cell numbers must stay unique: cell 1 belongs to bootstrapHandle(), so decodeTextN uses
        // cell N + 1.
        CallLinkage linked = CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                // Several sites pass the same name to the bootstrap. What tells them apart is
                // their cell number and the (int, long) values passed at each call.
                linked = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's exact static type: the (String) cast and the (int,
            // long) arguments must match siteType(), or the call throws WrongMethodTypeException.
            // Every decodeText method relies on this.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the handle shared by every decodeText site, so the lookup of c runs only
        // once.
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(AntiBotBootstrap.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are checked exceptions, so they are wrapped through
                // CallLinkage.failure before being cached. LinkageError is cached as it is.
                linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // This is the bootstrap shape (Lookup, String, MethodType) returning Object. findStatic
        // fails with a ReflectiveOperationException if c does not have exactly this type.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decodeText1(int p0, long p1) {
        CallLinkage linked = CallLinkage.cells.get(2);
        if (linked == null) {
            try {
                // This uses cell 2, because cell 1 is taken by the bootstrap handle. The same
                // pattern as decodeText0 applies.
                linked = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText2(int p0, long p1) {
        CallLinkage linked = CallLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText3(int p0, long p1) {
        CallLinkage linked = CallLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText4(int p0, long p1) {
        CallLinkage linked = CallLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText5(int p0, long p1) {
        CallLinkage linked = CallLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(6, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText6(int p0, long p1) {
        CallLinkage linked = CallLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(7, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText7(int p0, long p1) {
        CallLinkage linked = CallLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(8, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText8(int p0, long p1) {
        CallLinkage linked = CallLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(9, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText9(int p0, long p1) {
        CallLinkage linked = CallLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(10, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText10(int p0, long p1) {
        CallLinkage linked = CallLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(11, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText11(int p0, long p1) {
        CallLinkage linked = CallLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(12, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText12(int p0, long p1) {
        CallLinkage linked = CallLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(13, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText13(int p0, long p1) {
        CallLinkage linked = CallLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(14, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText14(int p0, long p1) {
        CallLinkage linked = CallLinkage.cells.get(15);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(15, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText15(int p0, long p1) {
        CallLinkage linked = CallLinkage.cells.get(16);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(16, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText16(int p0, long p1) {
        CallLinkage linked = CallLinkage.cells.get(17);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(17, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText17(int p0, long p1) {
        CallLinkage linked = CallLinkage.cells.get(18);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(18, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText18(int p0, long p1) {
        CallLinkage linked = CallLinkage.cells.get(19);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(19, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea1", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }
}
