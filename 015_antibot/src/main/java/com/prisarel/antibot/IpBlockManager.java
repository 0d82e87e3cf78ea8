package com.prisarel.antibot;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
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
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class IpBlockManager {
    // Seed passed with every encrypted string lookup.
    private static final long STRING_KEY = 0x87BA80521FFF1A9AL;
    private static final String CACHED_STRING;
    private boolean enabled;
    private BotCheck scheduler;
    private final File ipFile;
    private final Set<String> pendingIps = ConcurrentHashMap.newKeySet();
    private final ReentrantLock lock = new ReentrantLock();
    private static String[] decodedStrings;
    private static String[] encryptedStrings;

    static {
        decodedStrings = new String[36];
        encryptedStrings = new String[36];
        initStrings();
        CACHED_STRING = linkedString0(35, STRING_KEY);
    }

    public void addPending(String ip) {
        this.pendingIps.add(ip);
    }

    public synchronized void disable() {
        if (this.enabled) {
            this.enabled = false;
            this.scheduler.reset();
            if (this.lock.isLocked()) {
                Logger2.error(linkedString1(3, STRING_KEY), new Object[0]);
                this.lock.lock();
            }
            this.flushPending();
        }
    }

    private static void initStrings(){
        try {
            final long key = -8666473442708612467L ^ 0x71a021614bb60295L;
            final Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        IpBlockManager.encryptedStrings[0] = StringDecoderA.decodeB("", (byte) 2, 66);
                        IpBlockManager.encryptedStrings[1] = StringDecoderB3.decodeC("", (byte) 2, 67);
                        IpBlockManager.encryptedStrings[2] = StringDecoderC2.decodeA("", (byte) 2, 65);
                        IpBlockManager.encryptedStrings[3] = StringDecoderB3.decodeB("", (byte) 2, 66);
                        IpBlockManager.encryptedStrings[4] = StringDecoderD.decodeC("", (byte) 2, 67);
                        IpBlockManager.encryptedStrings[5] = StringTableG.decodeA("", (byte) 2, 65);
                        IpBlockManager.encryptedStrings[6] = StringDecoder16.decodeB("", (byte) 2, 66);
                        IpBlockManager.encryptedStrings[7] = StringTableG.decodeA("", (byte) 2, 65);
                        IpBlockManager.encryptedStrings[8] = StringDecoderC.decodeC("", (byte) 2, 67);
                        IpBlockManager.encryptedStrings[9] = StringDecoderA.decodeE("", (byte) 2, 69);
                        IpBlockManager.encryptedStrings[10] = StringDecoderI.decodeB("", (byte) 2, 66);
                        IpBlockManager.encryptedStrings[11] = StringDecoder16.decodeD("", (byte) 2, 68);
                        IpBlockManager.encryptedStrings[12] = StringDecoderC2.decodeF("", (byte) 2, 70);
                        IpBlockManager.encryptedStrings[13] = StringDecoder1.decodeA("", (byte) 2, 65);
                        IpBlockManager.encryptedStrings[14] = StringDecoderA2.decodeD("", (byte) 2, 68);
                        IpBlockManager.encryptedStrings[15] = StringDecoderB3.decodeC("", (byte) 2, 67);
                        IpBlockManager.encryptedStrings[16] = StringDecoderD.decodeB("", (byte) 2, 66);
                        IpBlockManager.encryptedStrings[17] = StringDecoderC.decodeC("", (byte) 2, 67);
                        IpBlockManager.encryptedStrings[18] = StringDecoderG.decodeD("", (byte) 2, 68);
                        IpBlockManager.encryptedStrings[19] = StringDecoder1.decodeE("", (byte) 2, 69);
                        IpBlockManager.encryptedStrings[20] = StringTableG.decodeE("", (byte) 2, 69);
                        IpBlockManager.encryptedStrings[21] = StringDecoder16.decodeE("", (byte) 2, 69);
                        IpBlockManager.encryptedStrings[22] = DescriptorStrings.decodeC("", (byte) 2, 67);
                        IpBlockManager.encryptedStrings[23] = StringDecoderA2.decodeC("", (byte) 2, 67);
                        IpBlockManager.encryptedStrings[24] = StringDecoderB2.decodeF("", (byte) 2, 70);
                        IpBlockManager.encryptedStrings[25] = DescriptorStrings.decodeD("", (byte) 2, 68);
                        IpBlockManager.encryptedStrings[26] = StringDecoderH.decodeC("", (byte) 2, 67);
                        IpBlockManager.encryptedStrings[27] = StringDecoderK.decodeD("", (byte) 2, 68);
                        IpBlockManager.encryptedStrings[28] = DescriptorStrings.decodeE("", (byte) 2, 69);
                        IpBlockManager.encryptedStrings[29] = StringDecoder4.decodeB("", (byte) 2, 66);
                        IpBlockManager.encryptedStrings[30] = StringDecoderC.decodeD("", (byte) 2, 68);
                        IpBlockManager.encryptedStrings[31] = StringDecoderE.decodeE("", (byte) 2, 69);
                        IpBlockManager.encryptedStrings[32] = StringDecoderD.decodeE("", (byte) 2, 69);
                        IpBlockManager.encryptedStrings[33] = ErrorStrings.decodeB("", (byte) 2, 66);
                        IpBlockManager.encryptedStrings[34] = StringCipherH.decodeD("", (byte) 2, 68);
                        IpBlockManager.encryptedStrings[35] = StringDecoderC.decodeF("", (byte) 2, 70);
                        break;
                    case 1:
                        IpBlockManager.encryptedStrings[0] = StringDecoderA2.decodeD("", (byte) 2, 68);
                        IpBlockManager.encryptedStrings[1] = StringCipherH.decodeB("", (byte) 2, 66);
                        IpBlockManager.encryptedStrings[2] = StringDecoderL.decodeC("", (byte) 2, 67);
                        IpBlockManager.encryptedStrings[3] = StringDecoderD.decodeE("", (byte) 2, 69);
                        IpBlockManager.encryptedStrings[4] = StringDecoderG.decodeD("", (byte) 2, 68);
                        IpBlockManager.encryptedStrings[5] = CipherErrorFactory.decodeE("", (byte) 2, 69);
                        IpBlockManager.encryptedStrings[6] = StringDecoderD.decodeD("", (byte) 2, 68);
                        IpBlockManager.encryptedStrings[7] = StringDecoderK.decodeD("", (byte) 2, 68);
                        IpBlockManager.encryptedStrings[8] = StringDecoder4.decodeD("", (byte) 2, 68);
                        IpBlockManager.encryptedStrings[9] = StringDecoderK.decodeE("", (byte) 2, 69);
                        IpBlockManager.encryptedStrings[10] = StringDecoderL.decodeB("", (byte) 2, 66);
                        IpBlockManager.encryptedStrings[11] = StringDecoderB2.decodeF("", (byte) 2, 70);
                        IpBlockManager.encryptedStrings[12] = StringDecoderC2.decodeB("", (byte) 2, 66);
                        IpBlockManager.encryptedStrings[13] = StringDecoderNine.decodeF("", (byte) 2, 70);
                        IpBlockManager.encryptedStrings[14] = StringCipherF.decodeE("", (byte) 2, 69);
                        IpBlockManager.encryptedStrings[15] = StringDecoderH.decodeF("", (byte) 2, 70);
                        IpBlockManager.encryptedStrings[16] = StringDecoderL.decodeE("", (byte) 2, 69);
                        IpBlockManager.encryptedStrings[17] = StringDecoderC.decodeD("", (byte) 2, 68);
                        IpBlockManager.encryptedStrings[18] = StringDecoderA2.decodeB("", (byte) 2, 66);
                        IpBlockManager.encryptedStrings[19] = StringDecoderNine.decodeF("", (byte) 2, 70);
                        IpBlockManager.encryptedStrings[20] = ErrorStrings.decodeC("", (byte) 2, 67);
                        IpBlockManager.encryptedStrings[21] = StringDecoderB3.decodeC("", (byte) 2, 67);
                        IpBlockManager.encryptedStrings[22] = StringDecoderP.decodeB("", (byte) 2, 66);
                        IpBlockManager.encryptedStrings[23] = ErrorStrings.decodeE("", (byte) 2, 69);
                        IpBlockManager.encryptedStrings[24] = StringDecoderC.decodeE("", (byte) 2, 69);
                        IpBlockManager.encryptedStrings[25] = DescriptorStrings.decodeC("", (byte) 2, 67);
                        IpBlockManager.encryptedStrings[26] = ErrorMessages.decodeF("", (byte) 2, 70);
                        IpBlockManager.encryptedStrings[27] = StringDecoder1.decodeB("", (byte) 2, 66);
                        IpBlockManager.encryptedStrings[28] = StringDecoderH.decodeA("", (byte) 2, 65);
                        IpBlockManager.encryptedStrings[29] = KeyStringDecoder.decodeD("", (byte) 2, 68);
                        IpBlockManager.encryptedStrings[30] = StringCipherH.decodeE("", (byte) 2, 69);
                        IpBlockManager.encryptedStrings[31] = StringDecoderG.decodeC("", (byte) 2, 67);
                        IpBlockManager.encryptedStrings[32] = StringDecoder4.decodeC("", (byte) 2, 67);
                        IpBlockManager.encryptedStrings[33] = StringDecoderA2.decodeA("", (byte) 2, 65);
                        IpBlockManager.encryptedStrings[34] = StringDecoderC.decodeE("", (byte) 2, 69);
                        IpBlockManager.encryptedStrings[35] = StringCipherH.decodeC("", (byte) 2, 67);
                        break;
                    case 2:
                        IpBlockManager.encryptedStrings[0] = StringDecoder1.decodeB("", (byte) 2, 66);
                        break;
                    case 4:
                        IpBlockManager.encryptedStrings[0] = StringDecoder16.decodeE("", (byte) 2, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Generated
    public boolean isEnabled() {
        return this.enabled;
    }

    /// Bootstrap method that links call sites to the string decryption method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String constantKind, MethodType type) {
        try {
            String methodName = new String(new byte[]{97}, StandardCharsets.UTF_8);
            String descriptor = KeyStringDecoder.decodeF("", (byte) 93, 70);
            MethodType resolvedType = MethodType.fromMethodDescriptorString(
                    descriptor, IpBlockManager.class.getClassLoader());
            MethodHandle source = lookup.findStatic(IpBlockManager.class, methodName, resolvedType);
            return new MutableCallSite(source.asType(type));
        } catch (Exception error) {
            throw new RuntimeException(StringDecoderK.decodeB("", (byte) 93, 66)
                    + constantKind + StringTableG.decodeD("", (byte) 93, 68)
                    + type, error);
        }
    }

    @Generated
    public IpBlockManager(File file) {
        this.ipFile = file;
    }

    // True when the probe command prints no non-empty line.
    public boolean checkCommandAvailable() {
        try {
            ProcessBuilder pb = new ProcessBuilder(linkedString3(0, STRING_KEY).split(linkedString2(1, STRING_KEY)));
            pb.redirectErrorStream(true); // stdout + stderr
            Process process = pb.start();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                return br.lines().noneMatch(l -> !l.isEmpty());
            }
        } catch (IOException e) {
            return false;
        }
    }

    // Decrypts and caches the string at the given index; resolved by name from the bootstrap.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 0x17L ^ 0x71a021614bb60295L;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderA.decodeE("", (byte) 40, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    private void flushPending() {
        GuardThresholds.CLEANUP_COMMANDS.getList(new Object[0]).forEach((cmd) -> {
            String fullCmd = cmd.replace(linkedString4(10, STRING_KEY), GuardThresholds.LIST_NAME.getMessages(new Object[0]));
            try {
                this.runCommand(fullCmd, false, 10);
            } catch (Exception e2) {
                Logger2.warn(linkedString5(11, STRING_KEY) + fullCmd + linkedString6(12, STRING_KEY), new Object[0]);
            }
        });
    }

    public boolean tryEnable() {
        try {
            String command = GuardThresholds.TEST_COMMAND.getMessages(new Object[0]);
            int timeout = 30;
            this.runCommand(command, true, timeout);
            return this.enabled = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    private void runCommand(String command, boolean logErrors, int timeoutSeconds) throws IOException, InterruptedException {
        Process process = Runtime.getRuntime().exec(command);
        if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
            Logger2.warn(linkedString7(4, STRING_KEY) + command + linkedString8(5, STRING_KEY) + timeoutSeconds + linkedString9(6, STRING_KEY), new Object[0]);
            process.destroy();
        }

        if (logErrors) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                if (sb.length() > 0) {
                    Logger2.warn(linkedString10(7, STRING_KEY) + command + linkedString11(8, STRING_KEY) + sb.toString() + linkedString12(9, STRING_KEY), new Object[0]);
                }
            }
        }
    }

    public synchronized void start(AntiBotContext spyder) {
        this.flushPending();

        final int maxEntries = GuardThresholds.MAX_ENTRIES.getInt();
        GuardThresholds.SETUP_COMMANDS.getList(new Object[0]).forEach((cmd) -> {
            String fullCmd = cmd.replace(linkedString14(31, STRING_KEY), GuardThresholds.LIST_NAME.getMessages(new Object[0])).replace(linkedString13(32, STRING_KEY), Integer.toString(maxEntries));
            try {
                this.runCommand(fullCmd, true, 10);
            } catch (Exception e2) {
                Logger2.warn(linkedString15(33, STRING_KEY) + fullCmd + linkedString16(34, STRING_KEY), new Object[0]);
            }
        });

        if (this.scheduler == null) {
            File ipFile;
            ipFile = new File(this.ipFile, linkedString17(2, STRING_KEY));
            ArrayList<String> ips = new ArrayList<>();
            this.scheduler = spyder.getScheduler(true).schedule(() -> {
                if (this.pendingIps.isEmpty()) return;
                if (!this.lock.isLocked()) {
                    this.lock.lock();
                    try {
                        ips.clear();
                        Iterator<String> iterator = this.pendingIps.iterator();
                        while (iterator.hasNext()) {
                            String ip = iterator.next();
                            ips.add(ip);
                            iterator.remove();
                        }
                        try {
                            if (ipFile.exists()) {
                                new PrintWriter(ipFile).close();
                            }
                            FileUtils.writeLines(ipFile, ips.toArray(new String[0]));
                        } catch (IOException e) {
                            Logger2.error(linkedString18(13, STRING_KEY), e, new Object[0]);
                            this.disable();
                            return;
                        }

                        StringBuilder addIpsCmdBuilder;
                        addIpsCmdBuilder = new StringBuilder();
                        GuardThresholds.ADD_COMMANDS.getList(new Object[0]).forEach((cmd) -> addIpsCmdBuilder.append(linkedString23(26, STRING_KEY)).append(cmd.replace(linkedString22(27, STRING_KEY), GuardThresholds.LIST_NAME.getMessages(new Object[0])).replace(linkedString20(28, STRING_KEY), linkedString21(29, STRING_KEY))).append(linkedString19(30, STRING_KEY)));

                        String addIpsCommand = ipFile.getAbsolutePath()
                                .replace(linkedString24(14, STRING_KEY), linkedString25(15, STRING_KEY));
                        try {
                            String cmd = linkedString26(16, STRING_KEY) + addIpsCommand + linkedString27(17, STRING_KEY) + addIpsCmdBuilder + linkedString28(18, STRING_KEY);
                            Process process = Runtime.getRuntime().exec(new String[]{linkedString29(19, STRING_KEY), linkedString30(20, STRING_KEY), linkedString31(21, STRING_KEY), cmd});

                            if (!process.waitFor(15, TimeUnit.SECONDS)) {
                                Logger2.warn(linkedString32(22, STRING_KEY), new Object[0]);
                                process.destroy();
                            }
                        } catch (IOException | InterruptedException e) {
                            Logger2.error(linkedString33(23, STRING_KEY), e, new Object[0]);
                            this.disable();
                        }

                        if (ipFile.exists() && !ipFile.delete()) {
                            Logger2.warn(linkedString34(24, STRING_KEY) + ipFile + linkedString35(25, STRING_KEY), new Object[0]);
                            this.disable();
                        }
                    } finally {
                        this.lock.unlock();
                    }
                    return;
                }
            }, 250L, 250L, TimeUnit.MILLISECONDS);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String linkedString0(int index, long seed) {
        CallSupport linked = CallSupport.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSupport.keep(0, CallSupport.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSupport.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSupport.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSupport linked = CallSupport.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSupport.keep(1,
                        MethodHandles.lookup().findStatic(IpBlockManager.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = CallSupport.keep(1, null, CallSupport.failure(error));
            } catch (LinkageError error) {
                linked = CallSupport.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String linkedString1(int index, long seed) {
        CallSupport linked = CallSupport.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSupport.keep(2, CallSupport.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSupport.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSupport.pass(thrown);
        }
    }

    private static String linkedString2(int index, long seed) {
        CallSupport linked = CallSupport.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSupport.keep(3, CallSupport.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSupport.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSupport.pass(thrown);
        }
    }

    private static String linkedString3(int index, long seed) {
        CallSupport linked = CallSupport.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSupport.keep(4, CallSupport.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSupport.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSupport.pass(thrown);
        }
    }

    private static String linkedString4(int index, long seed) {
        CallSupport linked = CallSupport.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSupport.keep(5, CallSupport.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSupport.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSupport.pass(thrown);
        }
    }

    private static String linkedString5(int index, long seed) {
        CallSupport linked = CallSupport.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSupport.keep(6, CallSupport.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSupport.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSupport.pass(thrown);
        }
    }

    private static String linkedString6(int index, long seed) {
        CallSupport linked = CallSupport.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSupport.keep(7, CallSupport.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSupport.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSupport.pass(thrown);
        }
    }

    private static String linkedString7(int index, long seed) {
        CallSupport linked = CallSupport.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSupport.keep(8, CallSupport.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSupport.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSupport.pass(thrown);
        }
    }

    private static String linkedString8(int index, long seed) {
        CallSupport linked = CallSupport.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSupport.keep(9, CallSupport.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSupport.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSupport.pass(thrown);
        }
    }

    private static String linkedString9(int index, long seed) {
        CallSupport linked = CallSupport.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSupport.keep(10, CallSupport.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSupport.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSupport.pass(thrown);
        }
    }

    private static String linkedString10(int index, long seed) {
        CallSupport linked = CallSupport.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSupport.keep(11, CallSupport.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSupport.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSupport.pass(thrown);
        }
    }

    private static String linkedString11(int index, long seed) {
        CallSupport linked = CallSupport.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSupport.keep(12, CallSupport.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSupport.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSupport.pass(thrown);
        }
    }

    private static String linkedString12(int index, long seed) {
        CallSupport linked = CallSupport.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSupport.keep(13, CallSupport.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSupport.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSupport.pass(thrown);
        }
    }

    private static String linkedString13(int index, long seed) {
        CallSupport linked = CallSupport.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSupport.keep(14, CallSupport.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSupport.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSupport.pass(thrown);
        }
    }

    private static String linkedString14(int index, long seed) {
        CallSupport linked = CallSupport.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSupport.keep(15, CallSupport.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSupport.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSupport.pass(thrown);
        }
    }

    private static String linkedString15(int index, long seed) {
        CallSupport linked = CallSupport.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSupport.keep(16, CallSupport.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSupport.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSupport.pass(thrown);
        }
    }

    private static String linkedString16(int index, long seed) {
        CallSupport linked = CallSupport.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSupport.keep(17, CallSupport.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSupport.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSupport.pass(thrown);
        }
    }

    private static String linkedString17(int index, long seed) {
        CallSupport linked = CallSupport.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSupport.keep(18, CallSupport.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSupport.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSupport.pass(thrown);
        }
    }

    private static String linkedString18(int index, long seed) {
        CallSupport linked = CallSupport.cells.get(19);
        if (linked == null) {
            try {
                linked = CallSupport.keep(19, CallSupport.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSupport.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSupport.pass(thrown);
        }
    }

    private static String linkedString19(int index, long seed) {
        CallSupport linked = CallSupport.cells.get(20);
        if (linked == null) {
            try {
                linked = CallSupport.keep(20, CallSupport.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSupport.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSupport.pass(thrown);
        }
    }

    private static String linkedString20(int index, long seed) {
        CallSupport linked = CallSupport.cells.get(21);
        if (linked == null) {
            try {
                linked = CallSupport.keep(21, CallSupport.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSupport.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSupport.pass(thrown);
        }
    }

    private static String linkedString21(int index, long seed) {
        CallSupport linked = CallSupport.cells.get(22);
        if (linked == null) {
            try {
                linked = CallSupport.keep(22, CallSupport.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSupport.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSupport.pass(thrown);
        }
    }

    private static String linkedString22(int index, long seed) {
        CallSupport linked = CallSupport.cells.get(23);
        if (linked == null) {
            try {
                linked = CallSupport.keep(23, CallSupport.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSupport.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSupport.pass(thrown);
        }
    }

    private static String linkedString23(int index, long seed) {
        CallSupport linked = CallSupport.cells.get(24);
        if (linked == null) {
            try {
                linked = CallSupport.keep(24, CallSupport.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSupport.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSupport.pass(thrown);
        }
    }

    private static String linkedString24(int index, long seed) {
        CallSupport linked = CallSupport.cells.get(25);
        if (linked == null) {
            try {
                linked = CallSupport.keep(25, CallSupport.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSupport.keep(25, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSupport.pass(thrown);
        }
    }

    private static String linkedString25(int index, long seed) {
        CallSupport linked = CallSupport.cells.get(26);
        if (linked == null) {
            try {
                linked = CallSupport.keep(26, CallSupport.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSupport.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSupport.pass(thrown);
        }
    }

    private static String linkedString26(int index, long seed) {
        CallSupport linked = CallSupport.cells.get(27);
        if (linked == null) {
            try {
                linked = CallSupport.keep(27, CallSupport.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSupport.keep(27, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSupport.pass(thrown);
        }
    }

    private static String linkedString27(int index, long seed) {
        CallSupport linked = CallSupport.cells.get(28);
        if (linked == null) {
            try {
                linked = CallSupport.keep(28, CallSupport.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSupport.keep(28, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSupport.pass(thrown);
        }
    }

    private static String linkedString28(int index, long seed) {
        CallSupport linked = CallSupport.cells.get(29);
        if (linked == null) {
            try {
                linked = CallSupport.keep(29, CallSupport.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSupport.keep(29, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSupport.pass(thrown);
        }
    }

    private static String linkedString29(int index, long seed) {
        CallSupport linked = CallSupport.cells.get(30);
        if (linked == null) {
            try {
                linked = CallSupport.keep(30, CallSupport.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSupport.keep(30, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSupport.pass(thrown);
        }
    }

    private static String linkedString30(int index, long seed) {
        CallSupport linked = CallSupport.cells.get(31);
        if (linked == null) {
            try {
                linked = CallSupport.keep(31, CallSupport.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSupport.keep(31, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSupport.pass(thrown);
        }
    }

    private static String linkedString31(int index, long seed) {
        CallSupport linked = CallSupport.cells.get(32);
        if (linked == null) {
            try {
                linked = CallSupport.keep(32, CallSupport.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSupport.keep(32, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSupport.pass(thrown);
        }
    }

    private static String linkedString32(int index, long seed) {
        CallSupport linked = CallSupport.cells.get(33);
        if (linked == null) {
            try {
                linked = CallSupport.keep(33, CallSupport.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSupport.keep(33, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSupport.pass(thrown);
        }
    }

    private static String linkedString33(int index, long seed) {
        CallSupport linked = CallSupport.cells.get(34);
        if (linked == null) {
            try {
                linked = CallSupport.keep(34, CallSupport.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSupport.keep(34, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSupport.pass(thrown);
        }
    }

    private static String linkedString34(int index, long seed) {
        CallSupport linked = CallSupport.cells.get(35);
        if (linked == null) {
            try {
                linked = CallSupport.keep(35, CallSupport.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSupport.keep(35, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSupport.pass(thrown);
        }
    }

    private static String linkedString35(int index, long seed) {
        CallSupport linked = CallSupport.cells.get(36);
        if (linked == null) {
            try {
                linked = CallSupport.keep(36, CallSupport.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSupport.keep(36, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSupport.pass(thrown);
        }
    }

    /// Resolves each call site once and caches both result and failure.
    private static final class CallSupport {
        static final AtomicReferenceArray<CallSupport> cells = new AtomicReferenceArray<>(37);
        final Object value;
        final LinkageError error;

        CallSupport(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSupport keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSupport(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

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

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
