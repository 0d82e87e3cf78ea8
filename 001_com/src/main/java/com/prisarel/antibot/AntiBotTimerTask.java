/*
 * Runs as a periodic timer task that watches the connection stats' verification state and reports
 * it to the registered listeners. Each run stops if the plugin is disabled. Otherwise it may
 * promote an active pending state to current, logs progress while the current state is active,
 * fills a status template from the stats and sends it, and then may apply the pending
 * verification. Token strings and log prefixes come from a table of Base64 DES ciphertexts that
 * a(int, long) decrypts on first use and caches. Each decodeSite method reaches a(int, long)
 * through a call site that is linked once and kept in CallSiteLinkage.cells.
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
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Periodic task that follows the verification state of the connection stats
 * and sends status messages to the registered listeners.
 */
class AntiBotTimerTask extends TimerTask {

    /**
     * Length of datas, the ciphertext table; initStrings writes indices 0 through 12, so the
     * static initializer fails unless this is at least 13.
     */
    private static int encryptedCount;
    private static int hitTokenIndex;
    private static int totalTokenIndex;
    private static int pendingFlagSet;
    private static int errorLogIndex;
    private static long labelTokenKey;
    private static int pendingTokenIndex;
    private static int inactiveArgCount;
    private static long missSummaryTokenKey;
    /**
     * Length of keys, the decrypted-string cache; a(int, long) indexes keys and datas with the
     * same position, so a position must be below both lengths.
     */
    private static int cacheSize;
    private static int noticeArgCount;
    private static long totalTokenMask;
    private static int missSummaryTokenIndex;
    private static int hitSummaryTokenIndex;
    private static int missSummaryIndexMask;
    private static int uptimeTokenIndex;
    /**
     * Integer.reverse(0) is 0, so the flag passed to formatTimestamp in run is false.
     */
    private static int timestampFlag;
    private static long counterTokenMask;
    private static int labelTokenIndex;
    private static long pendingTokenKey;
    private static int summaryTokenIndex;
    private static long summaryTokenKey;
    private static long hitSummaryTokenMask;
    private static long pendingTokenMask;
    /**
     * Base64 ciphertexts filled by initStrings and read only by a(int, long).
     */
    private static String[] datas;
    /**
     * Rotating zero by any shift count gives zero, so this is 0; run writes it into owner.ticks
     * while a pending state is active.
     */
    private static int resetTicks = 0 >>> 76 | 0 << ~76 + 1;
    /**
     * Monitor whose ticks counter, alerts and progress and summary logging run drives.
     */
    final AntiBotMonitor owner;
    private static long requestsTokenKey;
    private static long totalTokenKey;
    /**
     * Plugin that supplies the enabled flag, settings, listener store, session and HTTP client
     * read on every run.
     */
    final AntiBotPlugin context;
    private static int counterTokenIndex;
    /**
     * Cache of decrypted strings, one slot per position; a null slot means that position has not
     * been decrypted yet.
     */
    private static String[] keys;
    private static long uptimeTokenKey;
    private static int ticksThreshold;
    private static int activeArgCount;
    private static long errorLogKey;
    /**
     * Assigned in initStrings and XORed there with a constant to form the 64-bit value that is
     * split into the DES key bytes.
     */
    private static long localSeed;
    private static long hitTokenKey;
    private static long missTokenKey;
    /**
     * Also zero after rotation, so the switch log prefix is read from position 0.
     */
    private static int switchLogIndex = ( 0 >>> 92 | 0 << -92 ) & ~0;
    private static int requestsTokenIndex;
    private static int pendingFlagClear;
    private static int missTokenIndex;
    /**
     * Same expression as labelTokenKey, hitTokenKey and several other keys, so these positions
     * share one key input.
     */
    private static long switchLogKey = Long.reverse( -1913302005524773193L );
    private static long counterTokenKey;
    private static long summaryTokenMask;
    private static long requestsTokenMask;
    private static long hitSummaryTokenKey;

    static {
        timestampFlag = Integer.reverse( 0 );
        noticeArgCount = ( 0 >>> 229 | 0 << -229 ) & ~0;
        ticksThreshold = 1638400 >>> 108 | 1638400 << -108;
        activeArgCount = ( 0 >>> 88 | 0 << ~88 + 1 ) & ~0;
        inactiveArgCount = 0 >>> 200 | 0 << -200;
        labelTokenIndex = Integer.MIN_VALUE >>> 63 | Integer.MIN_VALUE << -63;
        labelTokenKey = Long.reverse( -1913302005524773193L );
        hitTokenIndex = ( 262144 >>> 81 | 262144 << ~81 + 1 ) & ~0;
        hitTokenKey = Long.reverse( -1913302005524773193L );
        missTokenIndex = 384 >>> 71 | 384 << -71;
        missTokenKey = Long.reverse( -1913302005524773193L );
        totalTokenIndex = Integer.reverse( 536870912 );
        totalTokenKey = Long.reverse( -5516181707421169993L );
        totalTokenMask = Long.reverse( 6196953087261802496L );
        counterTokenIndex = 10240 >>> 171 | 10240 << ~171 + 1;
        counterTokenKey = Long.reverse( -5516181707421169993L );
        counterTokenMask = Long.reverse( 6196953087261802496L );
        requestsTokenIndex = Integer.reverse( 1610612736 );
        requestsTokenKey = Long.reverse( -5516181707421169993L );
        requestsTokenMask = Long.reverse( 6196953087261802496L );
        pendingTokenIndex = Integer.reverse( -536870912 );
        pendingTokenKey = Long.reverse( -5516181707421169993L );
        pendingTokenMask = Long.reverse( 6196953087261802496L );
        uptimeTokenIndex = Integer.reverse( 268435456 );
        uptimeTokenKey = Long.reverse( -1913302005524773193L );
        hitSummaryTokenIndex = 36 >>> 226 | 36 << -226;
        hitSummaryTokenKey = Long.reverse( -5516181707421169993L );
        hitSummaryTokenMask = Long.reverse( 6196953087261802496L );
        missSummaryTokenIndex = Integer.reverse( 1342177280 );
        // Rotating all one bits keeps all one bits, so the mask is -1 and the AND in run leaves
        // missSummaryTokenIndex unchanged.
        missSummaryIndexMask = -1 >>> 36 | -1 << -36;
        missSummaryTokenKey = Long.reverse( -1913302005524773193L );
        summaryTokenIndex = Integer.reverse( -805306368 );
        summaryTokenKey = Long.reverse( -5516181707421169993L );
        summaryTokenMask = Long.reverse( 6196953087261802496L );
        // Integer.reverse of MIN_VALUE is 1, a nonzero flag, while pendingFlagClear is 0; run only
        // tests the flag against zero.
        pendingFlagSet = Integer.reverse( Integer.MIN_VALUE );
        pendingFlagClear = 0 >>> 234 | 0 << -234;
        errorLogIndex = Integer.reverse( 805306368 );
        errorLogKey = Long.reverse( -1913302005524773193L );
        cacheSize = ( 851968 >>> 176 | 851968 << -176 ) & ~0;
        encryptedCount = Integer.reverse( -1342177280 );
        // Both arrays must exist before initStrings runs, because it writes into datas and a(int,
        // long) reads keys.
        keys = new String[cacheSize];
        datas = new String[encryptedCount];
        // Runs last so every index and key field above is already assigned when strings are first
        // decrypted.
        initStrings();
    }

    /**
     * Looks up a static method of this class by a name built from a byte array and a descriptor
     * string, converts it to the requested type with asType, and wraps it in a MutableCallSite.
     * CallSiteLinkage.site then checks that the target type matches. Any lookup or conversion
     * failure becomes a RuntimeException whose message carries the requested name and type.
     */
    private static Object bootstrap( MethodHandles.Lookup lookup, String name, MethodType type ) {
        try {
            return new MutableCallSite( lookup.findStatic( AntiBotTimerTask.class, new String( new byte[] { 97 }, StandardCharsets.UTF_8 ), MethodType.fromMethodDescriptorString( ProtocolStrings.decode( "", (byte) 125, 66 ), AntiBotTimerTask.class.getClassLoader() ) ).asType( type ) );
        } catch ( Exception e ) {
            throw new RuntimeException( ErrorTextTable.decrypt( "", (byte) 125, 67 ) + name + EncodedText.unscramble( "", (byte) 125, 65 ) + type.toString(), e );
        }
    }

    // Fills the table of encrypted strings that a(int, long) decrypts on demand
    private static void initStrings() {
        try {
            // The seed XOR the constant gives the 64-bit key. Its bytes are taken most significant
            // first, so 0x0102030405060708 would yield 01, 02 and so on up to 08.
            localSeed = -1341257738513461555L;
            long key = localSeed ^ 0x1652232eb2daacfaL;
            Cipher cipher = Cipher.getInstance( new String( new byte[] {}, StandardCharsets.UTF_8 ) );
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance( new String( new byte[] {}, StandardCharsets.UTF_8 ) );
            byte[] arr = new byte[8];
            arr[0] = (byte) ( key >>> 56 );
            for (int i = 1; i < 8; i++) {
                arr[i] = (byte) ( key << i * 8 >>> 56 );
            }
            // DES decryption with an all-zero 8-byte IV. a(int, long) sets up a cipher the same
            // way for each position it decrypts.
            cipher.init( Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret( new DESKeySpec( arr ) ), new IvParameterSpec( new byte[8] ) );

            {
                // The loop runs once with i equal to 0, so case 0 is the branch that fills datas
                // positions 0 to 12.
                for (int i = 0; i < 1; i++) {
                    switch (i) {
                        case 0: {
                            datas[0] = DetailText.reveal( "", (byte) 73, 70 );
                            datas[1] = TextPool.reveal( "", (byte) 73, 70 );
                            datas[2] = TextVault.reveal( "", (byte) 73, 70 );
                            datas[3] = TextBank.deobfuscate( "", (byte) 73, 68 );
                            datas[4] = TextStore.unmask( "", (byte) 73, 69 );
                            datas[5] = TextCache.decode( "", (byte) 73, 66 );
                            datas[6] = DetailText.decode( "", (byte) 73, 66 );
                            datas[7] = ProtocolStrings.decrypt( "", (byte) 73, 67 );
                            datas[8] = TextArchive.deobfuscate( "", (byte) 73, 68 );
                            datas[9] = TextLedger.unscramble( "", (byte) 73, 65 );
                            datas[10] = TextDepot.decode( "", (byte) 73, 66 );
                            datas[11] = TextCatalog.deobfuscate( "", (byte) 73, 68 );
                            datas[12] = ErrorTextTable.deobfuscate( "", (byte) 73, 68 );
                            break;
                        }
                        case 1: {
                            datas[0] = ProtocolStrings.decrypt( "", (byte) 73, 67 );
                            datas[1] = TextIndex.reveal( "", (byte) 73, 70 );
                            datas[2] = TextCache.unscramble( "", (byte) 73, 65 );
                            datas[3] = TextShelf.unscramble( "", (byte) 73, 65 );
                            datas[4] = TextBank.unmask( "", (byte) 73, 69 );
                            datas[5] = TextBundle.decode( "", (byte) 73, 66 );
                            datas[6] = TextVault.deobfuscate( "", (byte) 73, 68 );
                            datas[7] = ErrorTextTable.decode( "", (byte) 73, 66 );
                            datas[8] = TextStore.decode( "", (byte) 73, 66 );
                            datas[9] = TextPool.unmask( "", (byte) 73, 69 );
                            datas[10] = TextRepository.unmask( "", (byte) 73, 69 );
                            datas[11] = TextRegistry.decode( "", (byte) 73, 66 );
                            datas[12] = EncodedText.unscramble( "", (byte) 73, 65 );
                            break;
                        }
                        case 2: {
                            datas[0] = TextPool.decrypt( "", (byte) 73, 67 );
                            break;
                        }
                        case 4: {
                            datas[0] = ProtocolStrings.decode( "", (byte) 73, 66 );
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        } catch ( Throwable thrown ) {
            // rethrow throws the caught throwable itself rather than a wrapper, so static
            // initialization fails with the original cause.
            throw rethrow( thrown );
        }
    }

    /**
     * Stores collaborators only; nothing is read from them until the timer calls run.
     */
    AntiBotTimerTask( AntiBotMonitor owner, AntiBotPlugin context ) {
        super();
        this.owner = owner;
        this.context = context;
    }

    @Override
    public void run() {
        // Cancelling stops this task from being scheduled again. The early return keeps a disabled
        // plugin's settings and listeners from being touched.
        if ( !this.context.isEnabled() ) {
            this.cancel();
            return;
        }

        ConnectionStats connectionSettings = this.context.getSettings();
        ListenerRegistry dataStore = this.context.getDataStore();
        try {
            // state is the current verification state and next the pending one, which may be null.
            // Both are read once, so the whole run works on a consistent pair.
            VerificationState state = connectionSettings.getState();
            VerificationState next = connectionSettings.getPending();
            if ( !state.isComplete() ) {
                // A pending state that exists and is active resets the monitor's tick count on
                // every run.
                if ( next != null && next.isActive() ) {
                    this.owner.ticks = resetTicks;
                    // The switch happens only when the pending time is zero. Reassigning the local
                    // state makes the message and priority check below use the new state in this
                    // same run.
                    if ( connectionSettings.getPendingTime() == 0L ) {
                        state = next;
                        connectionSettings.setCurrent( next );
                        Logger2.info( decodeSite0( switchLogIndex, switchLogKey ) + UnitFormatter.formatTimestamp( System.currentTimeMillis(), AntiBotTimerTask.timestampFlag != 0 ) );
                        // noticeArgCount is 0, so the notice template is formatted with an empty
                        // argument array.
                        dataStore.report( Messages.noticeText.format( new Object[noticeArgCount] ) );
                        this.owner.showAlert( this.context, state );
                    }
                } else {
                    // This branch is reached when there is no active pending state. It compares
                    // owner.ticks but does not change it.
                    if ( state.isActive() ) {
                        this.owner.logProgress();
                        // A snapshot is built and logged only once the monitor's ticks reach
                        // ticksThreshold.
                        if ( this.owner.ticks >= ticksThreshold ) {
                            StatsSnapshot snapshot = connectionSettings.createSnapshot( this.context );
                            this.owner.logSummary( this.context, snapshot );
                        }
                    }
                }
            }

            // The message is built only when there is at least one listener and the stats allow
            // sending, so no template work is done otherwise.
            if ( dataStore.size() != 0 && connectionSettings.shouldSend() ) {
                MessageSink sessionManager = this.context.getSession();
                // Casting the session count to long first makes the multiplication run in long
                // arithmetic. For example, 3 sessions times 60000 gives 180000 ms.
                long uptimeMillis = (long) sessionManager.sessionCount() * SessionListener.sessionMillis;
                String uptime = UnitFormatter.formatDuration( uptimeMillis );
                // In the template chain below, each replace scans the result of the previous one.
                // A value inserted early, such as the label, is therefore also searched for the
                // later tokens.
                RateWindow counter = connectionSettings.getRateWindow();
                // the message template holds placeholder tokens that are replaced with the current values
                String message = ( state.isActive() ? Messages.activeText.format( new Object[activeArgCount] ) : Messages.inactiveText.format( new Object[AntiBotTimerTask.inactiveArgCount] ) )
                        .replace( decodeSite11( labelTokenIndex, labelTokenKey ), state.getLabel() )
                        .replace( decodeSite10( hitTokenIndex, hitTokenKey ), connectionSettings.getHitText() )
                        .replace( decodeSite9( missTokenIndex, missTokenKey ), connectionSettings.getMissText() )
                        .replace( decodeSite8( totalTokenIndex, totalTokenKey ^ totalTokenMask ), connectionSettings.getTotalText() )
                        .replace( decodeSite7( AntiBotTimerTask.counterTokenIndex, counterTokenKey ^ counterTokenMask ), StringFormatter.formatLong( connectionSettings.getCounter().get() ) )
                        .replace( decodeSite6( requestsTokenIndex, requestsTokenKey ^ requestsTokenMask ), StringFormatter.formatLong( this.context.getHttpClient().getRequestCount() ) )
                        .replace( decodeSite5( pendingTokenIndex, pendingTokenKey ^ pendingTokenMask ), StringFormatter.formatLong( sessionManager.pendingCount() ) )
                        .replace( decodeSite4( uptimeTokenIndex, uptimeTokenKey ), uptime )
                        .replace( decodeSite3( hitSummaryTokenIndex, hitSummaryTokenKey ^ hitSummaryTokenMask ), counter.getHitSummary() )
                        .replace( decodeSite2( missSummaryTokenIndex & missSummaryIndexMask, missSummaryTokenKey ), counter.getMissSummary() )
                        .replace( decodeSite1( summaryTokenIndex, summaryTokenKey ^ summaryTokenMask ), connectionSettings.getSummaryText() );

                // Sends the filled template to every listener in the store.
                dataStore.dispatch( message );
            }

            // Set only when the current state is not complete and a pending state exists. Because
            // of that, the priority test below never calls getPriority on a null next.
            int hasPending = !state.isComplete() && next != null ? pendingFlagSet : pendingFlagClear;
            // While the stats are busy the pending verification is applied whatever its priority.
            // Otherwise it must have a strictly higher priority than the current state.
            if ( connectionSettings.isBusy() ) {
                if ( hasPending != 0 ) {
                    connectionSettings.applyVerification( next );
                }
            } else if ( hasPending != 0 && next.getPriority() > state.getPriority() ) {
                connectionSettings.applyVerification( next );
            }
        } catch ( Exception e ) {
            // Catching here keeps an exception out of the Timer thread, which would otherwise end
            // and stop every task scheduled on it. The log carries the stats' string form after
            // color-code translation.
            Logger2.error( decodeSite12( errorLogIndex, errorLogKey ) + ColorCodeTranslator.decodeDefault( connectionSettings.toString() ), e );
        }
    }

    // Decrypts and caches the string at the given position; linked by name through bootstrap
    private static String a( int _pos_, long _key_ ) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two constants before use. Every position is therefore
        // decrypted with a key derived from, but not equal to, the value passed in.
        _key_ ^= 0x6aL ^ 0x1652232eb2daacfaL;
        // Decryption happens only on the first request for a position; later calls return the
        // cached string.
        if ( AntiBotTimerTask.keys[_pos_] == null ) {
            final Cipher c;
            final SecretKeyFactory secretKeyFactory;

            try {
                c = Cipher.getInstance( new String( new byte[] {}, StandardCharsets.UTF_8 ) );
                secretKeyFactory = SecretKeyFactory.getInstance( new String( new byte[] {}, StandardCharsets.UTF_8 ) );
            } catch ( Exception e ) {
                // Failure to obtain the cipher or key factory becomes an unchecked exception,
                // while key and padding errors leave through the declared checked exceptions.
                throw new RuntimeException( ErrorText.decode( "", (byte) 56, 66 ) );
            }

            byte[] _key_Arr = new byte[8];
            _key_Arr[0] = (byte) ( _key_ >>> 56 );
            for (int i = 1; i < 8; i++) {
                _key_Arr[i] = (byte) ( _key_ << i * 8 >>> 56 );
            }

            DESKeySpec ks;
            ks = new DESKeySpec( _key_Arr );
            c.init( Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret( ks ), new IvParameterSpec( new byte[8] ) );
            // datas[_pos_] is Base64-decoded, decrypted, and read as UTF-8. A null or malformed
            // entry fails here and the slot stays empty.
            AntiBotTimerTask.keys[_pos_] = new String( c.doFinal( Base64.getDecoder().decode( AntiBotTimerTask.datas[_pos_] ) ), StandardCharsets.UTF_8 );
        }

        return AntiBotTimerTask.keys[_pos_];
    }

    /**
     * T is inferred as an unchecked type at the call, so any throwable passes through undeclared.
     * The RuntimeException return type lets callers write throw rethrow(t) so the compiler sees
     * that path end.
     */
    private static <T extends Throwable> RuntimeException rethrow( Throwable t ) throws T {
        throw (T) t;
    }

    /**
     * Uses cell 0 and yields the log prefix for a verification switch. The call site is linked on
     * first use, and a LinkageError is stored so that every later call rethrows it.
     */
    private static String decodeSite0( int position, long key ) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get( 0 );
        if ( callSiteLinkage == null ) {
            try {
                callSiteLinkage = CallSiteLinkage.keep( 0, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", decodeType() ), null );
            } catch ( LinkageError link ) {
                callSiteLinkage = CallSiteLinkage.keep( 0, null, link );
            }
        }
        try {
            // invokeExact requires the target to be exactly (int, long)String, which site() has
            // already checked against decodeType.
            return (String) ( (CallSite) callSiteLinkage.get() ).getTarget().invokeExact( position, key );
        } catch ( Throwable value ) {
            throw CallSiteLinkage.pass( value );
        }
    }

    /**
     * Cell 1 holds the handle to the bootstrap method, shared by every decodeSite method. A
     * reflective failure is turned into a LinkageError and cached like a success.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get( 1 );
        if ( callSiteLinkage == null ) {
            try {
                callSiteLinkage = CallSiteLinkage.keep( 1, MethodHandles.lookup().findStatic( AntiBotTimerTask.class, "", bootstrapType() ), null );
            } catch ( ReflectiveOperationException reflectiveOperationException ) {
                callSiteLinkage = CallSiteLinkage.keep( 1, null, CallSiteLinkage.failure( reflectiveOperationException ) );
            } catch ( LinkageError linkageError ) {
                callSiteLinkage = CallSiteLinkage.keep( 1, null, linkageError );
            }
        }
        return (MethodHandle) callSiteLinkage.get();
    }

    /**
     * Must match the parameter list of bootstrap exactly, or findStatic fails and cell 1 keeps the
     * error.
     */
    private static MethodType bootstrapType() {
        Class<?>[] classArray = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType( Object.class, classArray );
    }

    /**
     * Type every decodeSite target must have; site() compares it against the linked target and
     * invokeExact calls through it.
     */
    private static MethodType decodeType() {
        return MethodType.methodType( String.class, int.class, long.class );
    }

    /**
     * Cell 2, which yields the token replaced by the stats' summary text.
     */
    private static String decodeSite1( int position, long key ) {
        CallSiteLinkage rawSite = CallSiteLinkage.cells.get( 2 );
        if ( rawSite == null ) {
            try {
                rawSite = CallSiteLinkage.keep( 2, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", decodeType() ), null );
            } catch ( LinkageError site ) {
                rawSite = CallSiteLinkage.keep( 2, null, site );
            }
        }
        try {
            return (String) ( (CallSite) rawSite.get() ).getTarget().invokeExact( position, key );
        } catch ( Throwable value ) {
            throw CallSiteLinkage.pass( value );
        }
    }

    /**
     * Cell 3, which yields the token replaced by the rate window's miss summary.
     */
    private static String decodeSite2( int position, long key ) {
        CallSiteLinkage rawSite = CallSiteLinkage.cells.get( 3 );
        if ( rawSite == null ) {
            try {
                rawSite = CallSiteLinkage.keep( 3, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", decodeType() ), null );
            } catch ( LinkageError site ) {
                rawSite = CallSiteLinkage.keep( 3, null, site );
            }
        }
        try {
            return (String) ( (CallSite) rawSite.get() ).getTarget().invokeExact( position, key );
        } catch ( Throwable value ) {
            throw CallSiteLinkage.pass( value );
        }
    }

    /**
     * Cell 4, which yields the token replaced by the rate window's hit summary.
     */
    private static String decodeSite3( int position, long key ) {
        CallSiteLinkage rawSite = CallSiteLinkage.cells.get( 4 );
        if ( rawSite == null ) {
            try {
                rawSite = CallSiteLinkage.keep( 4, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", decodeType() ), null );
            } catch ( LinkageError site ) {
                rawSite = CallSiteLinkage.keep( 4, null, site );
            }
        }
        try {
            return (String) ( (CallSite) rawSite.get() ).getTarget().invokeExact( position, key );
        } catch ( Throwable value ) {
            throw CallSiteLinkage.pass( value );
        }
    }

    /**
     * Cell 5, which yields the token replaced by the formatted uptime.
     */
    private static String decodeSite4( int position, long key ) {
        CallSiteLinkage rawSite = CallSiteLinkage.cells.get( 5 );
        if ( rawSite == null ) {
            try {
                rawSite = CallSiteLinkage.keep( 5, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", decodeType() ), null );
            } catch ( LinkageError site ) {
                rawSite = CallSiteLinkage.keep( 5, null, site );
            }
        }
        try {
            return (String) ( (CallSite) rawSite.get() ).getTarget().invokeExact( position, key );
        } catch ( Throwable value ) {
            throw CallSiteLinkage.pass( value );
        }
    }

    /**
     * Cell 6, which yields the token replaced by the session's pending count.
     */
    private static String decodeSite5( int position, long key ) {
        CallSiteLinkage rawSite = CallSiteLinkage.cells.get( 6 );
        if ( rawSite == null ) {
            try {
                rawSite = CallSiteLinkage.keep( 6, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", decodeType() ), null );
            } catch ( LinkageError site ) {
                rawSite = CallSiteLinkage.keep( 6, null, site );
            }
        }
        try {
            return (String) ( (CallSite) rawSite.get() ).getTarget().invokeExact( position, key );
        } catch ( Throwable value ) {
            throw CallSiteLinkage.pass( value );
        }
    }

    /**
     * Cell 7, which yields the token replaced by the HTTP client's request count.
     */
    private static String decodeSite6( int position, long key ) {
        CallSiteLinkage rawSite = CallSiteLinkage.cells.get( 7 );
        if ( rawSite == null ) {
            try {
                rawSite = CallSiteLinkage.keep( 7, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", decodeType() ), null );
            } catch ( LinkageError site ) {
                rawSite = CallSiteLinkage.keep( 7, null, site );
            }
        }
        try {
            return (String) ( (CallSite) rawSite.get() ).getTarget().invokeExact( position, key );
        } catch ( Throwable value ) {
            throw CallSiteLinkage.pass( value );
        }
    }

    /**
     * Cell 8, which yields the token replaced by the stats counter value.
     */
    private static String decodeSite7( int position, long key ) {
        CallSiteLinkage rawSite = CallSiteLinkage.cells.get( 8 );
        if ( rawSite == null ) {
            try {
                rawSite = CallSiteLinkage.keep( 8, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", decodeType() ), null );
            } catch ( LinkageError site ) {
                rawSite = CallSiteLinkage.keep( 8, null, site );
            }
        }
        try {
            return (String) ( (CallSite) rawSite.get() ).getTarget().invokeExact( position, key );
        } catch ( Throwable value ) {
            throw CallSiteLinkage.pass( value );
        }
    }

    /**
     * Cell 9, which yields the token replaced by the total text.
     */
    private static String decodeSite8( int position, long key ) {
        CallSiteLinkage rawSite = CallSiteLinkage.cells.get( 9 );
        if ( rawSite == null ) {
            try {
                rawSite = CallSiteLinkage.keep( 9, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", decodeType() ), null );
            } catch ( LinkageError site ) {
                rawSite = CallSiteLinkage.keep( 9, null, site );
            }
        }
        try {
            return (String) ( (CallSite) rawSite.get() ).getTarget().invokeExact( position, key );
        } catch ( Throwable value ) {
            throw CallSiteLinkage.pass( value );
        }
    }

    /**
     * Cell 10, which yields the token replaced by the miss text.
     */
    private static String decodeSite9( int position, long key ) {
        CallSiteLinkage rawSite = CallSiteLinkage.cells.get( 10 );
        if ( rawSite == null ) {
            try {
                rawSite = CallSiteLinkage.keep( 10, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", decodeType() ), null );
            } catch ( LinkageError site ) {
                rawSite = CallSiteLinkage.keep( 10, null, site );
            }
        }
        try {
            return (String) ( (CallSite) rawSite.get() ).getTarget().invokeExact( position, key );
        } catch ( Throwable value ) {
            throw CallSiteLinkage.pass( value );
        }
    }

    /**
     * Cell 11, which yields the token replaced by the hit text.
     */
    private static String decodeSite10( int position, long key ) {
        CallSiteLinkage rawSite = CallSiteLinkage.cells.get( 11 );
        if ( rawSite == null ) {
            try {
                rawSite = CallSiteLinkage.keep( 11, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", decodeType() ), null );
            } catch ( LinkageError site ) {
                rawSite = CallSiteLinkage.keep( 11, null, site );
            }
        }
        try {
            return (String) ( (CallSite) rawSite.get() ).getTarget().invokeExact( position, key );
        } catch ( Throwable value ) {
            throw CallSiteLinkage.pass( value );
        }
    }

    /**
     * Cell 12, which yields the token replaced by the state's label.
     */
    private static String decodeSite11( int position, long key ) {
        CallSiteLinkage rawSite = CallSiteLinkage.cells.get( 12 );
        if ( rawSite == null ) {
            try {
                rawSite = CallSiteLinkage.keep( 12, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", decodeType() ), null );
            } catch ( LinkageError site ) {
                rawSite = CallSiteLinkage.keep( 12, null, site );
            }
        }
        try {
            return (String) ( (CallSite) rawSite.get() ).getTarget().invokeExact( position, key );
        } catch ( Throwable value ) {
            throw CallSiteLinkage.pass( value );
        }
    }

    /**
     * Cell 13, which yields the prefix for the error log in run.
     */
    private static String decodeSite12( int position, long key ) {
        CallSiteLinkage rawSite = CallSiteLinkage.cells.get( 13 );
        if ( rawSite == null ) {
            try {
                rawSite = CallSiteLinkage.keep( 13, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", decodeType() ), null );
            } catch ( LinkageError site ) {
                rawSite = CallSiteLinkage.keep( 13, null, site );
            }
        }
        try {
            return (String) ( (CallSite) rawSite.get() ).getTarget().invokeExact( position, key );
        } catch ( Throwable value ) {
            throw CallSiteLinkage.pass( value );
        }
    }

    // Lazily linked call sites and method handles, one cell per site
    private static final class CallSiteLinkage {

        /**
         * Fourteen slots: 0 for decodeSite0, 1 for the bootstrap handle, and 2 to 13 for
         * decodeSite1 to decodeSite12.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells;
        final Object value;
        final LinkageError error;

        static {
            cells = new AtomicReferenceArray<>( 14 );
        }

        CallSiteLinkage( Object value, LinkageError error ) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only into an empty slot, and the slot is read back afterwards.
         * Racing threads therefore all get the first stored result, including a stored failure.
         */
        static CallSiteLinkage keep( int index, Object value, LinkageError error ) {
            cells.compareAndSet( index, null, new CallSiteLinkage( value, error ) );
            return CallSiteLinkage.cells.get( index );
        }

        /**
         * A stored error is thrown on every call, so a failed link fails the same way each time
         * instead of being retried.
         */
        Object get() {
            if ( this.error != null ) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and requires a CallSite whose target type
         * equals arguments[2]. Errors pass through unchanged, while any other throwable, such as
         * the bootstrap's RuntimeException, is wrapped in BootstrapMethodError.
         */
        static Object site( MethodHandle bootstrapHandle, Object... arguments ) {
            try {
                Object value = bootstrapHandle.invokeWithArguments( arguments );
                if ( !( value instanceof CallSite ) ) {
                    throw new ClassCastException();
                }
                if ( !( (CallSite) value ).getTarget().type().equals( arguments[2] ) ) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch ( Error t ) {
                throw t;
            } catch ( Throwable t ) {
                throw new BootstrapMethodError( t );
            }
        }

        /**
         * Requires a bootstrap with at least two parameters, the first a Lookup. The third
         * argument is treated as a Class, and the result goes through that type's identity handle.
         */
        static Object constant( MethodHandle bootstrapHandle, Object... arguments ) {
            try {
                if ( bootstrapHandle.type().parameterCount() < 2 || bootstrapHandle.type().parameterType( 0 ) != MethodHandles.Lookup.class ) {
                    throw new BootstrapMethodError();
                }
                Class<?> type = (Class<?>) arguments[2];
                MethodHandle identity = MethodHandles.identity( type );
                Object value = bootstrapHandle.invokeWithArguments( arguments );
                value = identity.invoke( value );
                return value;
            } catch ( Error t ) {
                throw t;
            } catch ( Throwable t ) {
                throw new BootstrapMethodError( t );
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the exception type picks the error:
         * IllegalAccess, NoSuchMethod and NoSuchField map to their matching errors, and anything
         * else becomes IncompatibleClassChangeError. A NoSuchMethodException with no cause, for
         * example, becomes a NoSuchMethodError whose cause is that exception.
         */
        static LinkageError failure( ReflectiveOperationException exception ) {
            if ( exception.getCause() instanceof LinkageError ) {
                return (LinkageError) exception.getCause();
            }

            LinkageError error = new IncompatibleClassChangeError( exception.getMessage() );

            if ( exception instanceof IllegalAccessException ) {
                error = new IllegalAccessError( exception.getMessage() );
            }
            if ( exception instanceof NoSuchMethodException ) {
                error = new NoSuchMethodError( exception.getMessage() );
            }
            if ( exception instanceof NoSuchFieldException ) {
                error = new NoSuchFieldError( exception.getMessage() );
            }

            error.initCause( exception.getCause() == null ? exception : exception.getCause() );
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow; the linked target's own exceptions reach
         * the decodeSite caller unwrapped.
         */
        static <T extends Throwable> RuntimeException pass( Throwable value ) throws T {
            throw (T) value;
        }
    }
}
