package com.prisarel.antibot;

import com.prisarel.antibot.lib.json.JSONArray;
import com.prisarel.antibot.loader.MemClassLoader;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Logger;

import net.md_5.bungee.api.ProxyServer;

import org.bukkit.Bukkit;

@SuppressWarnings("FieldCanBeLocal")
public class AntiBotBootstrap {

    private static int str85Index;
    private static int closedOnStartFailureFlag;
    private static int str83Index;
    private static int closedOnRejectFlag;
    private static int expectedPageCount;
    private static long str67Mask;
    private static int closedAfterNpeFlag;
    private static long str62Mask;
    private static long str46Key;
    private static int activeBitsWithoutContext;
    private static long str48Mask;
    private static long str53Mask;
    private static long str73Mask;
    private static long str47Key;
    private static int str71Index;
    private static long str81Mask;
    private static long str66Key;
    private static long str61Key;
    private static int str62Index;
    private static int str51IndexMask;
    private static long str78Key;
    private static long str83Mask;
    private static long str89Mask;
    private static long str45Mask;
    private static int str45Index;
    private static long str60Key;
    private static long str47Mask;
    private static long str87Key;
    private static int pendingCheckFlag;
    private static int str60Index;
    private static long str80Key;
    private static int reserveFlag;
    private static int str57IndexMask;
    private static int str77Index;
    private static int nullPointerFlag;
    private static long str62Key;
    private static int str58Index;
    private static int str86Index;
    private static int str46Index;
    private static long str77Key;
    private static int str69Index;
    private static long str79Key;
    private static int str50Index;
    private static long str88Key;
    private static int str52IndexMask;
    private static int str78Index;
    private static int str51Index;
    private static int expiredCheckFlag;
    private static long str55Mask;
    private static int str66IndexMask;
    private static long str48Key;
    private static int str79IndexMask;
    private static int str69IndexMask;
    private static long str67Key;
    private static long str75Key;
    private static int closedAfterErrorFlag;
    private static long str77Mask;
    private static long str65Mask;
    private static int str74Index;
    private static int str47Index;
    private static int str65Index;
    private static long str70Key;
    private static long str74Key;
    private static int str82Index;
    private static long str88Mask;
    private static long str85Mask;
    private static long str56Key;
    private static long str84Key;
    private static int str52Index;
    private static int str55Index;
    private static long str85Key;
    private static long str86Key;
    private static int str53Index;
    private static int firstIndex;
    private static int str66Index;
    private static int str90Index;
    private static int str75Index;
    private static int str89Index;
    private static long str68Key;
    private static int closedAfterThrowFlag;
    private static int str68Index;
    private static long str55Key;
    private static long str65Key;
    private static long str45Key;
    private static long str73Key;
    private static long str50Key;
    private static long str90Key;
    private static int str90IndexMask;
    private static int str61Index;
    private static int str70Index;
    private static int stackFrameIndex;
    private static long str53Key;
    private static int closedAfterRunFlag;
    private static long str68Mask;
    private static long failureDelay;
    private static int str64Index;
    private static int str72Index;
    private static long str54Key;
    private static long str69Key;
    private static long str52Key;
    private static int activeBitsWithContext;
    private static int str88Index;
    private static long str84Mask;
    private static long str83Key;
    private static int str63Index;
    private static long str89Key;
    private static int str73Index;
    private static int defaultCheckFlag;
    private static int str84Index;
    private static int defaultDelay;
    private static long str63Key;
    private static long str59Key;
    private static int str49Index;
    private static int disabledFlag;
    private static long cacheExpiryMs;
    private static int str80Index;
    private static long str80Mask;
    private static long str82Mask;
    private static int reserveIndex;
    private static long str51Key;
    private static int str67Index;
    private static long str74Mask;
    private static long str76Key;
    private static int startedFlag;
    private static long str71Key;
    private static int str56Index;
    private static long str58Key;
    private static long str72Key;
    private static long str64Key;
    private static long str81Key;
    private static int str72IndexMask;
    private static int str57Index;
    private static int str54Index;
    private static long str57Key;
    private static long str49Key;
    private static int debugFlag;
    private static long str56Mask;
    private static int str59IndexMask;
    private static int str81Index;
    private static int str76Index;
    private static long str64Mask;
    private static long str82Key;
    private static long str46Mask;
    private static int str49IndexMask;
    private static int str87Index;
    private static int str48Index;
    private static int str79Index;
    private static int str59Index;
    public final String name;
    private final CountDownLatch loadLatch = new CountDownLatch(AntiBotBootstrap.latchCount);
    private final BotPlugin<?> session;
    private final ResourceLoader descriptor;
    private LibraryLoader config;
    private File dataFile;
    private ClassLoaderFactory loader;
    private AntiBotStrings session2;
    final MemClassLoader classLoader;
    private ListenerRegistry scheduler;
    private PlayerLookup catalog;
    private TaskScheduler2 executor;
    private MessageHandler context;
    private volatile boolean enabled;
    private boolean enabledFlag;
    private volatile boolean closed;
    private volatile boolean started;
    private volatile boolean nullPointerSeen;

    private void awaitRemoteConfig() {
        try {
            if (this.session2.getScheduler().isLoaded() || this.session2.getPageCount() != AntiBotBootstrap.expectedPageCount) {
                this.enabledFlag = AntiBotBootstrap.pendingCheckFlag != 0;
                LibraryHandle configHandle = this.config.getLibrary();
                byte[] bs = configHandle.read(decodeString45(AntiBotBootstrap.str45Index, AntiBotBootstrap.str45Key ^ AntiBotBootstrap.str45Mask));
                if (bs == null) {
                    configHandle.write(decodeString46(AntiBotBootstrap.str46Index, AntiBotBootstrap.str46Key ^ AntiBotBootstrap.str46Mask), ResourceUtil.serialize(out -> out.writeLong(System.currentTimeMillis())));
                    configHandle.save();
                } else {
                    DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(bs));
                    long readLong = inputStream.readLong();
                    if (System.currentTimeMillis() - readLong >= AntiBotBootstrap.cacheExpiryMs) {
                        this.enabledFlag = AntiBotBootstrap.expiredCheckFlag != 0;
                    }
                }
            } else {
                this.enabledFlag = AntiBotBootstrap.defaultCheckFlag != 0;
            }
            JSONArray array = (JSONArray) this.session2.getScheduler().get(decodeString47(AntiBotBootstrap.str47Index, AntiBotBootstrap.str47Key ^ AntiBotBootstrap.str47Mask));
            if (array != null) {
                array.forEach(entry -> ConsoleLogger.info(String.valueOf(entry)));
            }
            int intValue = this.session2.getScheduler().getInt(decodeString48(AntiBotBootstrap.str48Index, AntiBotBootstrap.str48Key ^ AntiBotBootstrap.str48Mask), Integer.valueOf(AntiBotBootstrap.defaultDelay)).intValue();
            if (intValue > 0) {
                Thread.sleep(intValue);
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public boolean isActive() {
        if (this.context != null) {
            return (AntiBotBootstrap.activeBitsWithContext & 1) != 0;
        }
        return (AntiBotBootstrap.activeBitsWithoutContext & 1) != 0;
    }

    public void dispatchToAll(ChatMessageType2 message, ChatMessageType2... messages) {
        message.handle(this.session);
        int length = messages.length;
        for (int i = AntiBotBootstrap.firstIndex; i < length; i++) {
            messages[i].handle(this.session);
        }
    }

    // binds the call site to the static method "a"
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        try {
            MethodType methodType2 = MethodType.fromMethodDescriptorString(EncodedStrings01.decode("", (byte) 8, 69), AntiBotBootstrap.class.getClassLoader());
            MethodHandle methodHandle = lookup.findStatic(AntiBotBootstrap.class, new String(new byte[]{97}, StandardCharsets.UTF_8), methodType2);
            return new MutableCallSite(methodHandle.asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(PathStringC.decode("", (byte) 8, 68) + name + EncodedStrings09.decode("", (byte) 8, 66) + methodType.toString(), e);
        }
    }

    public void start2() {
        if (this.closed) return;
        if (this.started) throw new IllegalStateException(decodeString49(AntiBotBootstrap.str49Index & AntiBotBootstrap.str49IndexMask, AntiBotBootstrap.str49Key));
        this.started = AntiBotBootstrap.startedFlag != 0;
        this.shutdown();
        try {
            final ServerBridge bridge = this.session.getBridge();
            this.scheduler = bridge.getListener();
            this.catalog = bridge.getPlayers();
            ConsoleLogger.init(this.session);
            this.descriptor.load(this.name, this.classLoader);
            this.prepareStartup();
            DebugSettings.configure(AntiBotBootstrap.debugFlag != 0, new File(this.dataFile, decodeString50(AntiBotBootstrap.str50Index, AntiBotBootstrap.str50Key)).exists());
            this.loader = new ClassLoaderFactory(this.session, this.classLoader);
            if (!this.loader.prepare(this.session, bridge.getEntries())) {
                this.enabled = AntiBotBootstrap.disabledFlag != 0;
                this.closed = AntiBotBootstrap.closedOnRejectFlag != 0;
                bridge.getPlayers().reload();
                return;
            }
            this.a(bridge);
            this.executor = bridge.getExecutor();
            this.context = bridge.getStatistics();
            try {
                Class.forName(decodeString51(AntiBotBootstrap.str51Index & AntiBotBootstrap.str51IndexMask, AntiBotBootstrap.str51Key));
                LogMessageFilter.register();
            } catch (ClassNotFoundException | NoClassDefFoundError e) {
                switch (this.session.getEnvironment().getSide()) {
                    case BUKKIT:
                        Logger logger = Bukkit.getServer().getLogger();
                        LogMessageFilter2 filter = new LogMessageFilter2(logger.getFilter());
                        logger.setFilter(filter);
                        Logger.getLogger(decodeString52(AntiBotBootstrap.str52Index & AntiBotBootstrap.str52IndexMask, AntiBotBootstrap.str52Key)).setFilter(filter);
                        break;
                    case BUNGEE:
                        Logger logger2 = ProxyServer.getInstance().getLogger();
                        logger2.setFilter(new LogMessageFilter2(logger2.getFilter()));
                        break;
                    default:
                        break;
                }
            }
            this.config = new LibraryLoader(this.session);
            if (this.session2 == null) {
                this.session2 = new AntiBotStrings(this.session, this.classLoader);
                new Thread(() -> {
                    synchronized (this) {
                        Throwable throwable = null;
                        // every exit path reports a failed start and releases the latch
                        finished: {
                            afterNullPointer: {
                                afterError: {
                                    try {
                                        try {
                                            this.session2.enable();
                                        } catch (NullPointerException e3) {
                                            StackTraceElement[] stackTrace = e3.getStackTrace();
                                            if (stackTrace.length > 0 && decodeString53(AntiBotBootstrap.str53Index, AntiBotBootstrap.str53Key ^ AntiBotBootstrap.str53Mask).equals(stackTrace[AntiBotBootstrap.stackFrameIndex].getClassName())) {
                                                this.nullPointerSeen = AntiBotBootstrap.nullPointerFlag != 0;
                                                break afterNullPointer;
                                            }
                                            throwable = e3;
                                            break afterNullPointer;
                                        } catch (Throwable t) {
                                            throwable = t;
                                            break afterError;
                                        }
                                    } catch (Throwable t) {
                                        if (throwable != null) {
                                            this.closed = AntiBotBootstrap.closedAfterThrowFlag != 0;
                                            throwable.printStackTrace();
                                            ConsoleLogger.error(decodeString54(AntiBotBootstrap.str54Index, AntiBotBootstrap.str54Key));
                                            ConsoleLogger.error(decodeString55(AntiBotBootstrap.str55Index, AntiBotBootstrap.str55Key ^ AntiBotBootstrap.str55Mask));
                                            ConsoleLogger.error(decodeString56(AntiBotBootstrap.str56Index, AntiBotBootstrap.str56Key ^ AntiBotBootstrap.str56Mask));
                                            ConsoleLogger.error(decodeString57(AntiBotBootstrap.str57Index & AntiBotBootstrap.str57IndexMask, AntiBotBootstrap.str57Key));
                                            ConsoleLogger.error(decodeString58(AntiBotBootstrap.str58Index, AntiBotBootstrap.str58Key));
                                            ConsoleLogger.error(decodeString59(AntiBotBootstrap.str59Index & AntiBotBootstrap.str59IndexMask, AntiBotBootstrap.str59Key));
                                        }
                                        this.loadLatch.countDown();
                                        throw t;
                                    }
                                    if (throwable != null) {
                                        this.closed = AntiBotBootstrap.closedAfterRunFlag != 0;
                                        throwable.printStackTrace();
                                        ConsoleLogger.error(decodeString60(AntiBotBootstrap.str60Index, AntiBotBootstrap.str60Key));
                                        ConsoleLogger.error(decodeString61(AntiBotBootstrap.str61Index, AntiBotBootstrap.str61Key));
                                        ConsoleLogger.error(decodeString62(AntiBotBootstrap.str62Index, AntiBotBootstrap.str62Key ^ AntiBotBootstrap.str62Mask));
                                        ConsoleLogger.error(decodeString63(AntiBotBootstrap.str63Index, AntiBotBootstrap.str63Key));
                                        ConsoleLogger.error(decodeString64(AntiBotBootstrap.str64Index, AntiBotBootstrap.str64Key ^ AntiBotBootstrap.str64Mask));
                                        ConsoleLogger.error(decodeString65(AntiBotBootstrap.str65Index, AntiBotBootstrap.str65Key ^ AntiBotBootstrap.str65Mask));
                                    }
                                    this.loadLatch.countDown();
                                    break finished;
                                }
                                if (throwable != null) {
                                    this.closed = AntiBotBootstrap.closedAfterErrorFlag != 0;
                                    throwable.printStackTrace();
                                    ConsoleLogger.error(decodeString66(AntiBotBootstrap.str66Index & AntiBotBootstrap.str66IndexMask, AntiBotBootstrap.str66Key));
                                    ConsoleLogger.error(decodeString67(AntiBotBootstrap.str67Index, AntiBotBootstrap.str67Key ^ AntiBotBootstrap.str67Mask));
                                    ConsoleLogger.error(decodeString68(AntiBotBootstrap.str68Index, AntiBotBootstrap.str68Key ^ AntiBotBootstrap.str68Mask));
                                    ConsoleLogger.error(decodeString69(AntiBotBootstrap.str69Index & AntiBotBootstrap.str69IndexMask, AntiBotBootstrap.str69Key));
                                    ConsoleLogger.error(decodeString70(AntiBotBootstrap.str70Index, AntiBotBootstrap.str70Key));
                                    ConsoleLogger.error(decodeString71(AntiBotBootstrap.str71Index, AntiBotBootstrap.str71Key));
                                }
                                this.loadLatch.countDown();
                                break finished;
                            }
                            if (throwable != null) {
                                this.closed = AntiBotBootstrap.closedAfterNpeFlag != 0;
                                throwable.printStackTrace();
                                ConsoleLogger.error(decodeString72(AntiBotBootstrap.str72Index & AntiBotBootstrap.str72IndexMask, AntiBotBootstrap.str72Key));
                                ConsoleLogger.error(decodeString73(AntiBotBootstrap.str73Index, AntiBotBootstrap.str73Key ^ AntiBotBootstrap.str73Mask));
                                ConsoleLogger.error(decodeString74(AntiBotBootstrap.str74Index, AntiBotBootstrap.str74Key ^ AntiBotBootstrap.str74Mask));
                                ConsoleLogger.error(decodeString75(AntiBotBootstrap.str75Index, AntiBotBootstrap.str75Key));
                                ConsoleLogger.error(decodeString76(AntiBotBootstrap.str76Index, AntiBotBootstrap.str76Key));
                                ConsoleLogger.error(decodeString77(AntiBotBootstrap.str77Index, AntiBotBootstrap.str77Key ^ AntiBotBootstrap.str77Mask));
                            }
                            this.loadLatch.countDown();
                        }
                    }
                }, this.name + decodeString78(AntiBotBootstrap.str78Index, AntiBotBootstrap.str78Key)).start();
            }
            try {
                bridge.clearCache();
            } catch (Throwable t) {
                t.printStackTrace();
                ConsoleLogger.error(decodeString79(AntiBotBootstrap.str79Index & AntiBotBootstrap.str79IndexMask, AntiBotBootstrap.str79Key));
                ConsoleLogger.error(decodeString80(AntiBotBootstrap.str80Index, AntiBotBootstrap.str80Key ^ AntiBotBootstrap.str80Mask));
                ConsoleLogger.error(decodeString81(AntiBotBootstrap.str81Index, AntiBotBootstrap.str81Key ^ AntiBotBootstrap.str81Mask));
                ConsoleLogger.error(decodeString82(AntiBotBootstrap.str82Index, AntiBotBootstrap.str82Key ^ AntiBotBootstrap.str82Mask));
                ConsoleLogger.error(decodeString83(AntiBotBootstrap.str83Index, AntiBotBootstrap.str83Key ^ AntiBotBootstrap.str83Mask));
                ConsoleLogger.error(decodeString84(AntiBotBootstrap.str84Index, AntiBotBootstrap.str84Key ^ AntiBotBootstrap.str84Mask));
            }
        } catch (Exception e) {
            this.closed = AntiBotBootstrap.closedOnStartFailureFlag != 0;
            e.printStackTrace();
            ConsoleLogger.error(decodeString85(AntiBotBootstrap.str85Index, AntiBotBootstrap.str85Key ^ AntiBotBootstrap.str85Mask));
            ConsoleLogger.error(decodeString86(AntiBotBootstrap.str86Index, AntiBotBootstrap.str86Key));
            ConsoleLogger.error(decodeString87(AntiBotBootstrap.str87Index, AntiBotBootstrap.str87Key));
            ConsoleLogger.error(decodeString88(AntiBotBootstrap.str88Index, AntiBotBootstrap.str88Key ^ AntiBotBootstrap.str88Mask));
            ConsoleLogger.error(decodeString89(AntiBotBootstrap.str89Index, AntiBotBootstrap.str89Key ^ AntiBotBootstrap.str89Mask));
            ConsoleLogger.error(decodeString90(AntiBotBootstrap.str90Index & AntiBotBootstrap.str90IndexMask, AntiBotBootstrap.str90Key));
            try {
                Thread.sleep(AntiBotBootstrap.failureDelay);
            } catch (InterruptedException interruptedException) {
                interruptedException.printStackTrace();
            }
            if (this.scheduler.getMode() == SideType.BUKKIT) this.session.reload();
        }
    }

}
