/*
 * Holds the per-connection state of one joining client: its name and host, two counters, two
 * string filters, a name buffer, ready and done flags, an optional cached level and a Player2 that
 * can be attached once. offer sends each message either into the name buffer and nameFilter or
 * into messageFilter, and bumps sentCount or rejectCount when a filter reports true. The text used
 * in exception messages and in toString comes from the siteN helpers. They link call sites through
 * the handle from handle0, and they cache each link in CallSiteLinkage. The static a decrypts
 * entries of encryptedStrings with DES and caches them in decryptedCache. The static initializer
 * must fill encryptedStrings before any of that text is requested.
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
import java.util.Base64;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class JoinSession {

    /**
     * Both counters are handed out through their getters for callers to update; inside this class
     * they are only read, by toString.
     */
    private final AtomicLong primaryCounter = new AtomicLong();
    private final AtomicLong secondaryCounter = new AtomicLong();
    /**
     * offer pushes every primary message into this buffer, whatever nameFilter then reports.
     */
    private final NameBuffer nameBuffer = new NameBuffer();
    private final StringFilter messageFilter = new StringFilter();
    private final StringFilter nameFilter = new StringFilter();
    /**
     * Returns fileHelper, a NameBuffer separate from the one offer writes to. Fields can be read
     * here even though fileHelper is declared further down.
     */
    public NameBuffer getFileHelper() {
        return fileHelper;
    }

    /**
     * Null until setCachedLevel is first called, so getCachedLevel can return null. Volatile makes
     * a level set on one thread visible to readers on another.
     */
    @Nullable private volatile Integer cachedLevel;
    /**
     * sentCount and rejectCount are changed only inside offer, and each step is sentStep or
     * intKeyR, both 1.
     */
    private int sentCount;
    private int rejectCount;

    private final JoinGuard guard;
    private final String name, host;
    /**
     * Neither flag is set directly; each is recomputed from a static int by refreshReady or
     * refreshDone.
     */
    private boolean ready, done;
    private Player2 player;
    private final NameBuffer fileHelper=new NameBuffer();

    public NameBuffer getNameBuffer() {
        return nameBuffer;
    }

    public void offer(String message, boolean primary) {
        // intKeyG2 is Integer.reverse(8388608): bit 23 moves to bit 8, giving 256. A message of
        // 257 characters therefore throws before anything is recorded, and a null message throws
        // NullPointerException from length(). The message text is the decrypted site0, site1 and
        // site2 strings placed around the name and the length.
        if (message.length() > intKeyG2) {
            throw new IllegalArgumentException(site0(JoinSession.intKeyH,keyLongI^keyLongJ) + name + site1(intKeyK,keyLongL ^ levelM) + message.length() + site2(intKeyN,keyLongO^keyLongP));
        }

        // Primary messages always go into nameBuffer, and sentCount grows by 1 when
        // nameFilter.recordMessage returns true. Non-primary messages go to messageFilter, and
        // rejectCount grows by 1 when its recordMessage call in the if returns true.
        if (primary) {
            nameBuffer.push(message);
            if (nameFilter.recordMessage(message)) {
                sentCount += sentStep;
            }
        } else {
            messageFilter.recordMessage(message);
            if (messageFilter.recordMessage(message)) {
                rejectCount += intKeyR;
            }
        }
    }

    public String getName() {
        return name;
    }

    public StringFilter getNameFilter() {
        return nameFilter;
    }

        // Bootstrap method: links a call site to the static method named "a" of this class.
        private static Object bootstrap(MethodHandles.Lookup lookup, String string, MethodType type) {
        try {
            // Builds the method type from a descriptor string resolved against this class's
            // loader. asType then adapts the found handle to the requested call-site type, so a
            // type that cannot be adapted fails here and is wrapped below.
            MethodHandle i = lookup.findStatic(JoinSession.class,
                            new String(new byte[]{
                                    97
                            }, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(
                                    Descriptor.B("",
                                            (byte) 105,66),
                                    JoinSession.class.getClassLoader()
                            )).asType(
                    type
            );
            // A MutableCallSite lets the target be swapped later. CallSiteLinkage.site still
            // requires the initial target type to equal the requested type exactly.
            return new MutableCallSite(i);
        }catch (Exception e){
            // Every failure, checked or not, becomes a RuntimeException whose message adds the
            // requested name and type. CallSiteLinkage.site in turn wraps it in
            // BootstrapMethodError.
            throw new RuntimeException(
                    StringDecoder01.D("",(byte) 105,68)+string+MessageCodec.B("",(byte) 105,66)+type.toString(),e
            );
        }
    }

    public JoinSession(JoinGuard guard, String name, String host) {
        this.guard = guard;
        this.name = name;
        this.host = host;
    }

    public boolean isDone() {
        return done;
    }

    public void setCachedLevel(int level) {
        this.cachedLevel = level;
    }

    public StringFilter getMessageFilter() {
        return messageFilter;
    }

    public Player2 getPlayer() {
        // A session has no player until setPlayer runs, so callers must attach one before asking
        // for it.
        if (player == null) {
            throw new IllegalStateException(site3(intKeyE,keyLongF2));
        }
        return player;
    }

    public void refreshReady() {
        // pendingFlag starts at Integer.reverse(Integer.MIN_VALUE), which is 1, so ready becomes
        // true unless that static is changed first.
        this.ready = pendingFlag != 0;
    }

    public void forward(String message) {
        // When the guard reports offline the message is dropped without any signal to the caller.
        if (guard.isOnline()) {
            guard.sendMessageAsync(message);
        }
    }

    public int getSentCount() {
        return sentCount;
    }

    /**
     * Detaches this session from its player but keeps the field, so getPlayer still returns that
     * player and setPlayer still refuses a new one.
     */
    public synchronized void release() {
        if (player != null) {
            player.removeSession(this);
        }
    }

    public synchronized void setPlayer(Player2 player) {
        // A player can be attached only once per session; a second call throws even when it passes
        // the same player.
        if (this.player != null) {
            throw new IllegalStateException(site4(context,keyLongB4 ^ keyLongD));
        }
        // The field is assigned before addSession, so the player already sees a fully attached
        // session when it is told about it.
        this.player = player;
        player.addSession(this);
    }

    public boolean isReady() {
        return ready;
    }

    @Nullable
    public Integer getCachedLevel() {
        return cachedLevel;
    }

    public AtomicLong getPrimaryCounter() {
        return primaryCounter;
    }

    public String getHost() {
        return host;
    }

    public void refreshDone() {
        // switchSeedS also starts at 1, so done becomes true unless the static has been changed.
        done = switchSeedS != 0;
    }

    public AtomicLong getSecondaryCounter() {
        return secondaryCounter;
    }

    @Override
    public String toString() {
        // Each label between the fields comes from a different siteN call, so the first toString
        // on a fresh class links 11 call sites and decrypts their strings. Later calls reuse the
        // cached links and text.
        return site5(JoinSession.intKeyU,JoinSession.keyLongV^keyLongW) + getName() +
                site6(intKeyX&intKeyY,keyLongZ) + getHost() +
                site7(maskOne&intKeyAb,keyLongAc) + isReady() +
                site8(maskTwo,keyLongAe^keyLongAf) + done +
                site9(intKeyAg,keyLongAh^keyLongAi) + getCachedLevel() +
                site10(encryptedCount,encryptedCapacity^keyLongAl) + getSentCount() +
                site11(intKeyAm,keyLongAn) + getRejectCount() +
                site12(maskThree,keyLongAp) + getPrimaryCounter() +
                site13(maskFive&zeroIntAr,keyLongAs) + getSecondaryCounter() +
                site14(keyIntAu,keyLongAv) + startNanos +
                site15(maskSix,keyLongAx);
    }

    public int getRejectCount() {
        return rejectCount;
    }

    /**
     * A System.nanoTime reading taken when the instance is created; it has meaning only relative
     * to other nanoTime readings in the same JVM.
     */
    private final long startNanos = System.nanoTime();
    private static final long keyLongD = Long.reverse(-6196953087261802496L);
    private static final int intKeyE = Integer.reverse(Integer.MIN_VALUE);
    private static final long keyLongF2 = Long.reverse(5461670399907835528L);
    /**
     * These statics call Integer.reverse or Long.reverse, so they are not compile-time constants
     * and are set in textual order during class initialization.
     */
    private static final int intKeyG2 = Integer.reverse(8388608);
    private static final int intKeyH = Integer.reverse(1073741824);
    private static final long keyLongI = Long.reverse(-2176434568112525688L);
    private static final long keyLongJ = Long.reverse(-6196953087261802496L);
    private static final int intKeyK = Integer.reverse(-1073741824);
    private static final long keyLongL = Long.reverse(-2176434568112525688L);
    private static final long levelM = Long.reverse(-6196953087261802496L);
    private static final int intKeyN = Integer.reverse(536870912);
    private static final long keyLongO = Long.reverse(-2176434568112525688L);
    private static final long keyLongP = Long.reverse(-6196953087261802496L);
    /**
     * Shift distances on int use only their low five bits: 129 acts as 1 and -129 as 31. So 2 >>>
     * 1 is 1, 2 << 31 is 0 because the bit falls off, and the result is 1.
     */
    private static int sentStep = ((2 >>> 129) | (2 << -129));
    private static final int intKeyR = Integer.reverse(Integer.MIN_VALUE);
    private static final long keyLongB4 = Long.reverse(-2176434568112525688L);
    private static int switchSeedS = Integer.reverse(Integer.MIN_VALUE);
    /**
     * Non-final and static, so a change here affects refreshReady on every session.
     */
    private static int pendingFlag = Integer.reverse(Integer.MIN_VALUE);
    private static final int intKeyU = ((80 >>> 196) | (80 << -196));
    private static final long keyLongV = Long.reverse(-2176434568112525688L);
    private static final long keyLongW = Long.reverse(-6196953087261802496L);
    private static final int intKeyX = ((402653184 >>> 186) | (402653184 << -186));
    private static final int intKeyY = Integer.reverse(-1);
    private static final long keyLongZ = Long.reverse(5461670399907835528L);
    private static final int maskOne = ((458752 >>> 176) | (458752 << (~176 + 1)));
    private static final int intKeyAb = Integer.reverse(-1);
    private static final long keyLongAc = Long.reverse(5461670399907835528L);
    private static final int maskTwo = Integer.reverse(268435456);
    private static final long keyLongAe = Long.reverse(-2176434568112525688L);
    private static final long keyLongAf = Long.reverse(-6196953087261802496L);
    private static final int intKeyAg = Integer.reverse(-1879048192);
    private static final long keyLongAh = Long.reverse(-2176434568112525688L);
    private static final long keyLongAi = Long.reverse(-6196953087261802496L);
    private static final int encryptedCount = ((671088640 >>> 26) | (671088640 << (~26+1)));
    private static final long encryptedCapacity = Long.reverse(-2176434568112525688L);
    private static final long keyLongAl = Long.reverse(-6196953087261802496L);
    private static final int intKeyAm = Integer.reverse(-805306368);
    private static final long keyLongAn = Long.reverse(5461670399907835528L);
    private static final int maskThree = ((6 >>> 191) | (6 << (~191 + 1)));
    private static final long keyLongAp = Long.reverse(5461670399907835528L);
    private static final int maskFive = ((3407872 >>> 114) | (3407872 << (~114 + 1)));
    private static final int zeroIntAr = Integer.reverse(-1);
    private static final long keyLongAs = Long.reverse(5461670399907835528L);
    private static final int keyIntAu = Integer.reverse(1879048192);
    private static final long keyLongAv = Long.reverse(5461670399907835528L);
    private static final int maskSix = ((491520 >>> 175) | (491520 << -175));
    private static final long keyLongAx = Long.reverse(5461670399907835528L);
    private static final int intKeyAb2 = Integer.reverse(134217728);
    /**
     * 255 acts as 31 and -255 as 1, so 8 >>> 31 is 0 and 8 << 1 is 16. The &~0 keeps every bit, so
     * the size is 16.
     */
    private static final int encryptedSize = ((8 >>> 255)|(8 << -255))&~0;
    private static final int boundSeed = Integer.reverse(1342177280);

    /**
     * Sized by intKeyAb2, which reverses bit 27 to bit 4 and gives 16. Slots are filled lazily by
     * a, so its index must be 0 to 15.
     */
    private static String[] decryptedCache = new String[intKeyAb2];
    /**
     * Declared before the static block so it already exists when initStrings writes into it;
     * moving it below would make that write throw NullPointerException.
     */
    private static String[] encryptedStrings = new String[encryptedSize];

    /**
     * Assigned only after initStrings returns, so a failure there leaves the class uninitialized.
     * boundSeed reverses bits 30 and 28 to bits 1 and 3, giving 10.
     */
    public static final int bound;

    static {
        initStrings();
        bound = boundSeed;
    }
    private static void initStrings() {
        try {
            desSeed = 1258091189043975047L;
            byte[] passwordOnly=new byte[]{

            };
            // desSeed is set just above instead of by an initializer. Its declaration comes after
            // the static block, so an initializer there would run later and overwrite this value.
            long seedLong = desSeed ^ 0x7011b7a647f241cdL;
            Cipher cipher = Cipher.getInstance(
                    new String(passwordOnly, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(passwordOnly, StandardCharsets.UTF_8));
            byte[] seedBytes = new byte[8];
            // Splits seedLong into 8 bytes, most significant first. For 0x0102030405060708 the
            // loop yields 01 through 08. Step 0 shifts right by 56, and step k first shifts left
            // by 8k to bring byte k to the top. DESKeySpec needs at least 8 bytes.
            for (int shiftCount = 0; shiftCount < 8; shiftCount++) {
                if (shiftCount == 0) {
                    seedBytes[shiftCount] = ((byte) ((seedLong) >>> (56)));
                } else {
                    seedBytes[shiftCount] = ((byte) ((seedLong << (8 * shiftCount)) >>> (56)));
                }
            }
            // Decrypt mode with an all-zero 8-byte IV; the same key and IV handling is repeated in
            // a.
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(seedBytes)), new IvParameterSpec(new byte[8]));
            int encryptionCount=1;
            // With encryptionCount at 1 the loop runs once and takes case 0, which fills slots 0
            // through 15 of the 16-slot array.
            for (int encryptionIndex=0;encryptionIndex<encryptionCount;encryptionIndex++) {
                switch (encryptionIndex) {
                    case 0:
                        encryptedStrings[0] = LinkFilter.B(
                        "",(byte) 52,66);
                        encryptedStrings[1] = StringDecoderJ.B(
                        "",(byte) 52,66);
                        encryptedStrings[2] = StringDecoder01.B(
                        "",(byte) 52,66);
                        encryptedStrings[3] = PipelineHelper.E(
                        "",(byte) 52,69);
                        encryptedStrings[4] = StringDecoder06.B(
                        "",(byte) 52,66);
                        encryptedStrings[5] = StringDecoder9.D(
                        "",(byte) 52,68);
                        encryptedStrings[6] = StringDecoder08.B(
                        "",(byte) 52,66);
                        encryptedStrings[7] = ByteStringTool.B(
                        "",(byte) 52,66);
                        encryptedStrings[8] = ByteStringTool.D(
                        "",(byte) 52,68);
                        encryptedStrings[9] = StringDecoder09.A(
                        "",(byte) 52,65);
                        encryptedStrings[10] = StringDecoder9.D(
                        "",(byte) 52,68);
                        encryptedStrings[11] = StringDecoder102.E(
                        "",(byte) 52,69);
                        encryptedStrings[12] = StringDecoder06.D(
                        "",(byte) 52, 68);
                        encryptedStrings[13] = StringDecoder05.B(
                        "",(byte) 52, 66);
                        encryptedStrings[14] = StringDecoder102.F(
                        "",(byte) 52, 70);
                        encryptedStrings[15] = StringDecoder.C(
                        "",(byte) 52, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoder06.B(
                        "",(byte) 52, 66);
                        encryptedStrings[1] = StringDecoder103.B(
                        "",(byte) 52,66);
                        encryptedStrings[2] = StringDecoder12.A(
                        "",(byte) 52,65);
                        encryptedStrings[3] = ByteStringTool.D(
                        "",(byte) 52,68);
                        encryptedStrings[4] = StringDecoder103.C(
                        "",(byte) 52,67);
                        encryptedStrings[5] = StringDecoderJ.F(
                        "",(byte) 52,70);
                        encryptedStrings[6] = StringDecoder05.E(
                        "",(byte) 52,69);
                        encryptedStrings[7] = LinkFilter.A(
                        "",(byte) 52,65);
                        encryptedStrings[8] = StringDecoder12.E(
                        "",(byte) 52,69);
                        encryptedStrings[9] = TextDecoder.E(
                        "",(byte) 52,69);
                        encryptedStrings[10] = StringDecoder102.F(
                        "",(byte) 52, 70);
                        encryptedStrings[11] = StringDecoder15.D(
                        "",(byte) 52, 68);
                        encryptedStrings[12] = Descriptor.B(
                        "",(byte) 52, 66);
                        encryptedStrings[13] = StringDecoder102.E(
                        "",(byte) 52, 69);
                        encryptedStrings[14] = MessageCodec.C(
                        "",(byte) 52, 67);
                        encryptedStrings[15] = CipherMessages.E(
                        "",(byte) 52, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoder06.F(
                        "",(byte) 52, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoder1.F(
                        "",(byte) 52, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // Checked exceptions from the cipher setup leave the static initializer unwrapped by
            // this call; the JVM then reports the class as failing to initialize.
            throw rethrow(t);
        }
    }

    /**
     * Has no initializer on purpose, so class initialization does not reset what initStrings
     * stored.
     */
    private static long desSeed;
    /**
     * Evaluates to 0 and is assigned after the static block runs; only setPlayer reads it, as the
     * int argument to site4.
     */
    private static int context =(Integer.reverse(0));
    /**
     * The unchecked cast to T is erased, so any Throwable, checked or not, is thrown as is. The
     * RuntimeException return type only lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String site0(int arg0,long arg1){
        // Slot 0 belongs to site0. Slot 1 is taken by handle0, so site1 to site15 use slots 2 to
        // 16.
        CallSiteLinkage local=CallSiteLinkage.cells.get(0);
        if(local==null){
            // On first use the handle from handle0 is used as the bootstrap, with this class's
            // lookup and type1. A LinkageError is cached too, so every later call rethrows the
            // same error instead of relinking.
            try{local=CallSiteLinkage.keep(0,CallSiteLinkage.site((MethodHandle)handle0(),MethodHandles.lookup(),"",type1()),null);}
            catch(LinkageError failure){local=CallSiteLinkage.keep(0,null,failure);}
        }
        // invokeExact needs the call's static types to match type1 exactly: int and long in,
        // String out. That is why the (String) cast is needed and the arguments must stay
        // primitive. Anything thrown, checked included, passes through pass unchanged.
        try{return (String)((CallSite)local.get()).getTarget().invokeExact(arg0,arg1);}
        catch(Throwable raised){throw CallSiteLinkage.pass(raised);}
    }

    /**
     * Same pattern as site0 on slot 2; site2 to site15 follow on slots 3 to 16 and differ only in
     * slot.
     */
    private static String site1(int arg0,long arg1){
        CallSiteLinkage local=CallSiteLinkage.cells.get(2);
        if(local==null){
            try{local=CallSiteLinkage.keep(2,CallSiteLinkage.site((MethodHandle)handle0(),MethodHandles.lookup(),"",type1()),null);}
            catch(LinkageError failure){local=CallSiteLinkage.keep(2,null,failure);}
        }
        try{return (String)((CallSite)local.get()).getTarget().invokeExact(arg0,arg1);}
        catch(Throwable raised){throw CallSiteLinkage.pass(raised);}
    }

    private static String site2(int arg0,long arg1){
        CallSiteLinkage local=CallSiteLinkage.cells.get(3);
        if(local==null){
            try{local=CallSiteLinkage.keep(3,CallSiteLinkage.site((MethodHandle)handle0(),MethodHandles.lookup(),"",type1()),null);}
            catch(LinkageError failure){local=CallSiteLinkage.keep(3,null,failure);}
        }
        try{return (String)((CallSite)local.get()).getTarget().invokeExact(arg0,arg1);}
        catch(Throwable raised){throw CallSiteLinkage.pass(raised);}
    }

    private static String site3(int arg0,long arg1){
        CallSiteLinkage local=CallSiteLinkage.cells.get(4);
        if(local==null){
            try{local=CallSiteLinkage.keep(4,CallSiteLinkage.site((MethodHandle)handle0(),MethodHandles.lookup(),"",type1()),null);}
            catch(LinkageError failure){local=CallSiteLinkage.keep(4,null,failure);}
        }
        try{return (String)((CallSite)local.get()).getTarget().invokeExact(arg0,arg1);}
        catch(Throwable raised){throw CallSiteLinkage.pass(raised);}
    }

    private static String site4(int arg0,long arg1){
        CallSiteLinkage local=CallSiteLinkage.cells.get(5);
        if(local==null){
            try{local=CallSiteLinkage.keep(5,CallSiteLinkage.site((MethodHandle)handle0(),MethodHandles.lookup(),"",type1()),null);}
            catch(LinkageError failure){local=CallSiteLinkage.keep(5,null,failure);}
        }
        try{return (String)((CallSite)local.get()).getTarget().invokeExact(arg0,arg1);}
        catch(Throwable raised){throw CallSiteLinkage.pass(raised);}
    }

    private static String site5(int arg0,long arg1){
        CallSiteLinkage local=CallSiteLinkage.cells.get(6);
        if(local==null){
            try{local=CallSiteLinkage.keep(6,CallSiteLinkage.site((MethodHandle)handle0(),MethodHandles.lookup(),"",type1()),null);}
            catch(LinkageError failure){local=CallSiteLinkage.keep(6,null,failure);}
        }
        try{return (String)((CallSite)local.get()).getTarget().invokeExact(arg0,arg1);}
        catch(Throwable raised){throw CallSiteLinkage.pass(raised);}
    }

    private static String site6(int arg0,long arg1){
        CallSiteLinkage local=CallSiteLinkage.cells.get(7);
        if(local==null){
            try{local=CallSiteLinkage.keep(7,CallSiteLinkage.site((MethodHandle)handle0(),MethodHandles.lookup(),"",type1()),null);}
            catch(LinkageError failure){local=CallSiteLinkage.keep(7,null,failure);}
        }
        try{return (String)((CallSite)local.get()).getTarget().invokeExact(arg0,arg1);}
        catch(Throwable raised){throw CallSiteLinkage.pass(raised);}
    }

    private static String site7(int arg0,long arg1){
        CallSiteLinkage local=CallSiteLinkage.cells.get(8);
        if(local==null){
            try{local=CallSiteLinkage.keep(8,CallSiteLinkage.site((MethodHandle)handle0(),MethodHandles.lookup(),"",type1()),null);}
            catch(LinkageError failure){local=CallSiteLinkage.keep(8,null,failure);}
        }
        try{return (String)((CallSite)local.get()).getTarget().invokeExact(arg0,arg1);}
        catch(Throwable raised){throw CallSiteLinkage.pass(raised);}
    }

    private static String site8(int arg0,long arg1){
        CallSiteLinkage local=CallSiteLinkage.cells.get(9);
        if(local==null){
            try{local=CallSiteLinkage.keep(9,CallSiteLinkage.site((MethodHandle)handle0(),MethodHandles.lookup(),"",type1()),null);}
            catch(LinkageError failure){local=CallSiteLinkage.keep(9,null,failure);}
        }
        try{return (String)((CallSite)local.get()).getTarget().invokeExact(arg0,arg1);}
        catch(Throwable raised){throw CallSiteLinkage.pass(raised);}
    }

    private static String site9(int arg0,long arg1){
        CallSiteLinkage local=CallSiteLinkage.cells.get(10);
        if(local==null){
            try{local=CallSiteLinkage.keep(10,CallSiteLinkage.site((MethodHandle)handle0(),MethodHandles.lookup(),"",type1()),null);}
            catch(LinkageError failure){local=CallSiteLinkage.keep(10,null,failure);}
        }
        try{return (String)((CallSite)local.get()).getTarget().invokeExact(arg0,arg1);}
        catch(Throwable raised){throw CallSiteLinkage.pass(raised);}
    }

    private static String site10(int arg0,long arg1){
        CallSiteLinkage local=CallSiteLinkage.cells.get(11);
        if(local==null){
            try{local=CallSiteLinkage.keep(11,CallSiteLinkage.site((MethodHandle)handle0(),MethodHandles.lookup(),"",type1()),null);}
            catch(LinkageError failure){local=CallSiteLinkage.keep(11,null,failure);}
        }
        try{return (String)((CallSite)local.get()).getTarget().invokeExact(arg0,arg1);}
        catch(Throwable raised){throw CallSiteLinkage.pass(raised);}
    }

    private static String site11(int arg0,long arg1){
        CallSiteLinkage local=CallSiteLinkage.cells.get(12);
        if(local==null){
            try{local=CallSiteLinkage.keep(12,CallSiteLinkage.site((MethodHandle)handle0(),MethodHandles.lookup(),"",type1()),null);}
            catch(LinkageError failure){local=CallSiteLinkage.keep(12,null,failure);}
        }
        try{return (String)((CallSite)local.get()).getTarget().invokeExact(arg0,arg1);}
        catch(Throwable raised){throw CallSiteLinkage.pass(raised);}
    }

    private static String site12(int arg0,long arg1){
        CallSiteLinkage local=CallSiteLinkage.cells.get(13);
        if(local==null){
            try{local=CallSiteLinkage.keep(13,CallSiteLinkage.site((MethodHandle)handle0(),MethodHandles.lookup(),"",type1()),null);}
            catch(LinkageError failure){local=CallSiteLinkage.keep(13,null,failure);}
        }
        try{return (String)((CallSite)local.get()).getTarget().invokeExact(arg0,arg1);}
        catch(Throwable raised){throw CallSiteLinkage.pass(raised);}
    }

    private static String site13(int arg0,long arg1){
        CallSiteLinkage local=CallSiteLinkage.cells.get(14);
        if(local==null){
            try{local=CallSiteLinkage.keep(14,CallSiteLinkage.site((MethodHandle)handle0(),MethodHandles.lookup(),"",type1()),null);}
            catch(LinkageError failure){local=CallSiteLinkage.keep(14,null,failure);}
        }
        try{return (String)((CallSite)local.get()).getTarget().invokeExact(arg0,arg1);}
        catch(Throwable raised){throw CallSiteLinkage.pass(raised);}
    }

    private static String site14(int arg0,long arg1){
        CallSiteLinkage local=CallSiteLinkage.cells.get(15);
        if(local==null){
            try{local=CallSiteLinkage.keep(15,CallSiteLinkage.site((MethodHandle)handle0(),MethodHandles.lookup(),"",type1()),null);}
            catch(LinkageError failure){local=CallSiteLinkage.keep(15,null,failure);}
        }
        try{return (String)((CallSite)local.get()).getTarget().invokeExact(arg0,arg1);}
        catch(Throwable raised){throw CallSiteLinkage.pass(raised);}
    }

    private static String site15(int arg0,long arg1){
        CallSiteLinkage local=CallSiteLinkage.cells.get(16);
        if(local==null){
            try{local=CallSiteLinkage.keep(16,CallSiteLinkage.site((MethodHandle)handle0(),MethodHandles.lookup(),"",type1()),null);}
            catch(LinkageError failure){local=CallSiteLinkage.keep(16,null,failure);}
        }
        try{return (String)((CallSite)local.get()).getTarget().invokeExact(arg0,arg1);}
        catch(Throwable raised){throw CallSiteLinkage.pass(raised);}
    }

    /**
     * Resolves a static method of this class with type0's signature and caches the handle in slot
     * 1. Every siteN shares it as its bootstrap.
     */
    private static java.lang.invoke.MethodHandle handle0(){
        CallSiteLinkage local=CallSiteLinkage.cells.get(1);
        if(local==null){
            // Reflective failures become matching LinkageErrors through failure before caching, so
            // callers only ever see an Error from get.
            try{local=CallSiteLinkage.keep(1,java.lang.invoke.MethodHandles.lookup().findStatic(JoinSession.class,"",type0()),null);}
            catch(ReflectiveOperationException failure){local=CallSiteLinkage.keep(1,null,CallSiteLinkage.failure(failure));}
            catch(LinkageError failure){local=CallSiteLinkage.keep(1,null,failure);}
        }
        return (java.lang.invoke.MethodHandle)local.get();
    }

    /**
     * Lookup, String and MethodType in, Object out: the shape of a bootstrap method such as the
     * one above.
     */
    private static java.lang.invoke.MethodType type0(){
        Class<?>[]parameters={java.lang.invoke.MethodHandles.Lookup.class,String.class,java.lang.invoke.MethodType.class};
        return java.lang.invoke.MethodType.methodType(Object.class,parameters);
    }

    /**
     * The call-site type every siteN links and invokes: an int index and a long seed, returning
     * String.
     */
    private static java.lang.invoke.MethodType type1(){
        Class<?>[]parameters={int.class,long.class};
        return java.lang.invoke.MethodType.methodType(String.class,parameters);
    }

    /**
     * One resolved value or one linkage error per slot; exactly one of them is expected to be
     * non-null.
     */
    private static final class CallSiteLinkage{
        /**
         * 17 slots: slot 1 for the bootstrap handle and the other 16 for the call sites of site0
         * to site15.
         */
        static final AtomicReferenceArray<CallSiteLinkage>cells=new AtomicReferenceArray<>(17);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object resolved,LinkageError thrown){
            this.value=resolved;
            this.error=thrown;
        }

        static CallSiteLinkage keep(int slot,Object resolved,LinkageError failure){
            // First writer wins. When two threads link the same slot at once, the loser's result
            // is discarded and both get the stored entry.
            cells.compareAndSet(slot,null,new CallSiteLinkage(resolved,failure));
            return cells.get(slot);
        }

        /**
         * A cached failure is rethrown on every access, so a link that failed once never succeeds
         * later.
         */
        Object get(){
            if(error!=null){
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with lookup, name and type. The result must be a CallSite whose
         * target type equals the requested type exactly; otherwise ClassCastException or
         * WrongMethodTypeException is raised and then wrapped.
         */
        static Object site(java.lang.invoke.MethodHandle bsm,Object enclosing,Object name,Object type){
            try{
                Object invoked=bsm.invokeWithArguments(enclosing,name,type);
                if(!(invoked instanceof CallSite)){
                    throw new ClassCastException();
                }
                CallSite linked=(CallSite)invoked;
                if(!linked.getTarget().type().equals(type)){
                    throw new WrongMethodTypeException();
                }
                return linked;
            }catch(Error failure){
                throw failure;
            }catch(Throwable failure){
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * Resolves a constant by calling a bootstrap whose first parameter is a Lookup and which
         * takes at least two parameters. Its result goes through identity on the given class,
         * which casts it or throws.
         */
        static Object constant(java.lang.invoke.MethodHandle bsm,Object enclosing,Object name,Object type){
            try{
                if(bsm.type().parameterCount()>=2&&bsm.type().parameterType(0)==java.lang.invoke.MethodHandles.Lookup.class){
                    Object resolved=bsm.invokeWithArguments(enclosing,name,type);
                    return java.lang.invoke.MethodHandles.identity((Class<?>)type).invoke(resolved);
                }
                throw new BootstrapMethodError();
            }catch(Error failure){
                throw failure;
            }catch(Throwable failure){
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * Converts a reflective exception into the matching linkage error: a LinkageError cause is
         * returned as is. Otherwise the checks run in order, so the most specific match among
         * IllegalAccess, NoSuchMethod and NoSuchField wins over the default
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException failure){
            if(failure.getCause()instanceof LinkageError){
                return (LinkageError)failure.getCause();
            }
            LinkageError cause=new IncompatibleClassChangeError(failure.getMessage());
            if(failure instanceof IllegalAccessException){
                cause=new IllegalAccessError(failure.getMessage());
            }
            if(failure instanceof NoSuchMethodException){
                cause=new NoSuchMethodError(failure.getMessage());
            }
            if(failure instanceof NoSuchFieldException){
                cause=new NoSuchFieldError(failure.getMessage());
            }
            // Uses the exception's own cause when present, otherwise the exception itself, so the
            // original stack stays reachable.
            cause.initCause(failure.getCause()==null?failure:failure.getCause());
            return cause;
        }

        /**
         * The same erased-cast rethrow as rethrow above, used to pass whatever the call-site
         * target throws out of the siteN helpers.
         */
        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T{
            throw (T)failure;
        }
    }

    // Looked up by name ("a") from the bootstrap method, so the name must stay.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Each caller passes its own seed, and the XOR with fixed constants gives the DES key
        // material for that string.
        long i = seed ^ (0x55L) ^ (0x7011b7a647f241cdL);
        // Decrypts only on the first request for an index; later calls return the cached String.
        // Without locking, two threads may both decrypt, but they compute the same value from the
        // same inputs.
        if (decryptedCache[index] == null){
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(
                        new String(new byte[]{

                        }, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(
                        new String(new byte[]{

                        }, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Cipher or key-factory setup failures are rethrown unchecked with a decrypted
                // message, dropping the original exception.
                throw new RuntimeException(ByteStringTool.A("",(byte) 14,65));
            }

            // Same most-significant-first byte split as in initStrings, applied to the per-call
            // key i.
            byte[] seedBytes = new byte[8];
            for (int shiftCount = 0; shiftCount < 8; shiftCount++) {
                if (shiftCount == 0) {
                    seedBytes[shiftCount] = ((byte) ((i) >>> (56)));
                } else {
                    seedBytes[shiftCount] = ((byte) ((i << (8 * shiftCount)) >>> (56)));
                }
            }
            cipher.init(Cipher.DECRYPT_MODE,
                    skf.generateSecret(new DESKeySpec(seedBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64, so it is decoded first, decrypted with the derived key
            // and a zero IV, then read as UTF-8. Wrong key material fails in doFinal with
            // BadPaddingException, which the throws clause passes to the caller.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        // Returns the cached String, so later calls for the same index give the same instance.
        return decryptedCache[index];
    }
}
