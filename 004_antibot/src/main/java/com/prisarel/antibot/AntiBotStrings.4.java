package com.prisarel.antibot;
import com.prisarel.antibot.loader.LoaderBootstrap;
import com.prisarel.antibot.loader.MemClassLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import lombok.Generated;

public class AntiBotStrings {
    private static int reservedIndex;
    private static long fileSuffixMask;
    private static int labelStart;
    private static long checkErrorSeed;
    private static int reservedOffset;
    private static int lineStreamErrorCloseIndex;
    private static int modeKeyId;
    // '.' in a package name
    private static int packageSeparator = Integer.reverse(1946157056);
    private CacheMode mode;
    private static int formatArg;
    private static long firstLineKeyMask;
    private static int missingResourceId;
    private static int firstLineResourceId;
    private static int resourcePathId;
    private static int valueKeyId;
    private static int fallbackIndex;
    private final CloudConfigSync pageStore;
    private static int fileSuffixId;
    private static long challengeKeySeed;
    private static long checkErrorMask;
    private static String[] decryptedCache;
    private static int challengeKeyId;
    private static int wideLimit;
    private static int checkErrorId;
    private static long modeKeySeed;
    @Nullable
    private TextValue pendingResult2;
    private static long solutionKeySeed;
    private static int readerCloseIndex;
    private static final List<String> servers;
    private static int solutionKeyId;
    private static int dirtyFlag;
    private static int folderNameId;
    private static int folderNameMask;
    private static int reservedCount;
    private static int readerErrorCloseIndex;
    private static int timestampKeyId;
    private static int resourceErrorCloseIndex;
    private static int reservedLimit;
    // '/' in a resource path
    private static int resourceSeparator = Integer.reverse(-201326592);
    private static long storedLineKeySeed;
    private static int lineStreamCloseIndex;
    private final StatsReporter classLoaderHook;
    private static int valueKeyMask;
    private static int storedLineKeyId;
    private static long resourcePathSeed;
    private static long challengeKeyMask;
    @Nullable
    private SignatureVerifier challenge;
    private static int labelEnd;
    private static long storedLineKeyMask;
    private static int sessionErrorId;
    private static long missingResourceSeed;
    private static long sessionErrorMask;
    private static long folderNameSeed;
    private static long timestampKeySeed;
    private static long missingResultSeed;
    private static long firstLineKeySeed;
    private static int missingResultId;
    private static long sessionErrorSeed;
    private static long valueKeySeed;
    @Nullable
    private String firstLine;
    private static int reservedValue;
    private static int formatCount;
    private final BotPlugin<?> connection;
    private static int resourceCloseIndex;
    private static long firstLineResourceSeed;
    private static long fileSuffixSeed;
    private static int candidateLimit;
    private static int firstLineKeyId;
    @Nullable
    private TimedValue sessionInfo;
    private final String label;
    private final String cacheKey;
    private static int formatIndex;
    private static long modeKeyMask;

    private TextValue requestPage(BootstrapFactory context, String format, boolean withSession, HttpClient client) {
        TextValue value;
        if (withSession) {
            if (this.sessionInfo == null) {
                throw new IllegalStateException(lookupString49(sessionErrorId, sessionErrorSeed ^ sessionErrorMask));
            }
            context.setLong(lookupString50(timestampKeyId, timestampKeySeed), Long.valueOf(this.sessionInfo.getTimestamp()));
            context.setString(lookupString51(valueKeyId & valueKeyMask, valueKeySeed), this.sessionInfo.getValue());
        }
        List<String> candidates = this.pageStore.getList(servers);
        int sz = candidates.size();
        String addr = candidates.equals(servers) || sz <= candidateLimit ? candidates.get(fallbackIndex) : candidates.get((int) (Math.random() * sz));
        Object[] formatArgs = new Object[formatCount];
        formatArgs[formatIndex] = formatArg;
        String formattedData = String.format(format, formatArgs);
        HttpResponse response = client.doRequest(context, addr + formattedData);
        if (response.isEnabled()) {
            value = new TextValue(response.getData(), response.getMode(), addr);
        } else {
            boolean triedDefaults = servers.contains(addr);
            if (sz > wideLimit) {
                for (String server : candidates) {
                    if (server.equals(addr)) continue;
                    if (!triedDefaults) {
                        triedDefaults = servers.contains(server);
                    }
                    HttpResponse response1 = client.doRequest(context, server + formattedData);
                    if (!response1.isEnabled()) continue;
                    return new TextValue(response1.getData(), response1.getMode(), server);
                }
            }
            if (!triedDefaults) {
                for (String server : servers) {
                    HttpResponse response1 = client.doRequest(context, server + formattedData);
                    if (!response1.isEnabled()) continue;
                    return new TextValue(response1.getData(), response1.getMode(), server);
                }
            }
            value = TextValue.DEFAULT;
        }
        return value;
    }
    public String getLabelPart() {
        return this.label.substring(labelStart, labelEnd);
    }
    @Generated
    public StatsReporter getClassLoaderHook() {
        return this.classLoaderHook;
    }
    @Nullable
    @Generated
    String getFirstLine() {
        return this.firstLine;
    }
    @Generated
    public CacheMode getCacheMode() {
        return this.mode;
    }
    public TextValue fetchPage(BootstrapFactory context, String format, boolean withSession, byte[] config) {
        return this.requestPage(context, format, withSession, (encoder, data) -> encoder.encode(data, config));
    }
    private synchronized void flushCache(boolean generateNewChallenge) {
        if (generateNewChallenge) {
            this.generateChallenge();
        }
        if (this.pendingResult2 == null) {
            throw new IllegalStateException(lookupString52(missingResultId, missingResultSeed));
        }
        this.pageStore.load(this.pendingResult2);
        if (this.pageStore.shouldRetry()) {
            try {
                File file = new File(this.connection.getDataFolder() + File.separator + lookupString53(folderNameId & folderNameMask, folderNameSeed), this.connection.getVersion() + lookupString54(fileSuffixId, fileSuffixSeed ^ fileSuffixMask));
                String expectedDigest = this.pageStore.getToken();
                if (!file.exists() || expectedDigest != null && !IoUtil.helper.verifyHash(file, expectedDigest)) {
                    this.connection.getStore().getHandle().scheduleSave();
                }
            }
            catch (Exception e) {
                ConsoleLogger.error(lookupString55(checkErrorId, checkErrorSeed ^ checkErrorMask));
            }
        }
    }
    public synchronized void clearSessionInfo() {
        this.sessionInfo = null;
    }
    public int getPageCount() {
        return this.pageStore.getPageCount();
    }
    @Nullable
    @Generated
    public TimedValue getSessionInfo() {
        return this.sessionInfo;
    }
    public synchronized void flushCacheIfDirty() {
        this.flushCache(dirtyFlag != 0);
    }
    public AntiBotStrings(BotPlugin<?> connection, MemClassLoader memClassLoader) {
        try {
            ClassLoader classLoader = memClassLoader.getParent();
            InputStream resourceStream = classLoader.getResourceAsStream(LoaderBootstrap.class.getPackage().getName()
                    .replace((char) packageSeparator, (char) resourceSeparator) + lookupString56(resourcePathId, resourcePathSeed));
            try {
                if (resourceStream == null) {
                    throw new RuntimeException(lookupString57(missingResourceId, missingResourceSeed));
                }
                this.connection = connection;
                this.label = IoUtil.helper.read(resourceStream);
                this.cacheKey = IoUtil.helper.read(connection.getStore().getSource());
                this.classLoaderHook = new StatsReporter(connection, this);
                this.pageStore = new CloudConfigSync(connection, this);
                ConfigStore conf = connection.getStore().getConfig();
                CacheMode cacheMode = CacheMode.fromCode(conf.getByteOrDefault(lookupString58(modeKeyId, modeKeySeed ^ modeKeyMask), Byte.valueOf((byte) CacheMode.DEFAULT.ordinal())).byteValue());
                this.mode = cacheMode != null ? cacheMode : CacheMode.DEFAULT;
                InputStream lineStream = classLoader.getResourceAsStream(lookupString59(firstLineResourceId, firstLineResourceSeed));
                try {
                    if (lineStream != null) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(lineStream, StandardCharsets.UTF_8));
                        try {
                            this.firstLine = reader.readLine();
                            conf.setString(lookupString60(firstLineKeyId, firstLineKeySeed ^ firstLineKeyMask), this.firstLine);
                            conf.save();
                        }
                        catch (Throwable e) {
                            // closes the reader unless it is null
                            if (Collections.singletonList(reader).get(readerErrorCloseIndex) != null) {
                                reader.close();
                            }
                            throw e;
                        }
                        if (Collections.singletonList(reader).get(readerCloseIndex) != null) {
                            reader.close();
                        }
                    } else {
                        this.firstLine = conf.getString(lookupString61(storedLineKeyId, storedLineKeySeed ^ storedLineKeyMask));
                    }
                    String sessionSolution = conf.getString(lookupString62(challengeKeyId, challengeKeySeed ^ challengeKeyMask));
                    String sessionChallenge = conf.getString(lookupString63(solutionKeyId, solutionKeySeed));
                    if (sessionSolution != null && sessionChallenge != null) {
                        this.challenge = new SignatureVerifier(sessionSolution, sessionChallenge);
                    }
                    if (this.mode == null) {
                        this.mode = CacheMode.DEFAULT;
                    }
                }
                catch (Throwable e) {
                    if (Collections.singletonList(lineStream).get(lineStreamErrorCloseIndex) != null) {
                        lineStream.close();
                    }
                    throw e;
                }
                if (Collections.singletonList(lineStream).get(lineStreamCloseIndex) != null) {
                    lineStream.close();
                }
            }
            catch (Throwable e) {
                if (Collections.singletonList(resourceStream).get(resourceErrorCloseIndex) != null) {
                    resourceStream.close();
                }
                throw e;
            }
            if (Collections.singletonList(resourceStream).get(resourceCloseIndex) != null) {
                resourceStream.close();
            }
        }
        catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Bootstrap for the string call sites: links each of them to the static method "a"
    private static Object c(MethodHandles.Lookup lookup, String s, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(AntiBotStrings.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.decode("\u0518\u053a\u053c\u051c\u0540\u055f\u0557\u056d\u0559\u0528\u0566\u055c\u056a\u0564\u052d\u0552\u0574\u0573\u056b\u0571\u056b\u0540",
                    (byte) 52, 69), AntiBotStrings.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ErrorStrings.decode("\u04b4\u04c1\u04c0\u0483\u04c3\u04bf\u04ba\u04c3\u04ce\u04bd\u048a\u04bd\u04cb\u04d2\u04c8\u04c2\u04d0\u04d6\u0492\u0825\u0808\u0823\u0823\u082f\u081c\u0812\u082a\u0800\u0813\u04a8",
                    (byte) 52, 68) + s + MessageStrings.decode("\u0121", (byte) 52, 66)
                    + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String lookupString0(int p0, long p1) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(AntiBotStrings.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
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

    private static String lookupString1(int p0, long p1) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String lookupString2(int p0, long p1) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String lookupString3(int p0, long p1) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
}
