package com.prisarel.antibot;

import com.prisarel.antibot.lib.json.JSONException;
import com.prisarel.antibot.lib.json.JSONObject;
import java.io.File;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import javax.annotation.Nullable;

import lombok.Generated;

public class AntiBotController {
    private static int slot32;
    private static int slot26;
    private final String sessionHost;
    private static int queryIndex15;
    private static int queryIndex13;
    private static int slot35;
    private static int slot59;
    private static int defaultArgCount;
    private static int queryIndex2;
    private static long mask35;
    private static long value41;
    private static int queryIndex9;
    private static int slot31;
    private static int mask59;
    private static int queryIndex25;
    @Nullable
    private byte[] nonce;
    private static int queryIndex19;
    private static long mask53;
    private static long mask56;
    private static long mask48;
    private static long value53;
    private static int slot51;
    private final PluginWrapper<?> client;
    private static long value58;
    private static int slot54;
    private static int defaultFlag;
    private static int queryCount;
    private static int slot41;
    private static long value34;
    private static long mask33;
    private static int slot40;
    private static int slot43;
    private static int slot46;
    private static int lastStatus;
    private static long value46;
    private static long mask39;
    private static int queryIndex4;
    private static long value35;
    private final ServerConnection cache;
    private static long value44;
    private static int slot20;
    private static long value39;
    private static int slot21;
    private static int mask42;
    private static int successFlag0;
    private static long mask63;
    private static int successFlag201;
    private static long value50;
    private static long value48;
    private static int queryIndex0;
    private static long value33;
    private static int seed;
    private static long value55;
    private static int slot36;
    private static long mask41;
    private static long value32;
    private static int slot50;
    private static long mask43;
    private static long value52;
    private static int fetchFlag;
    private static long value62;
    private static long value43;
    private static long mask26;
    private static int failureFlag;
    @Nullable
    private TimestampedName result;
    private static int queryArg5;
    private static int mask34;
    private static long lastTimestamp;
    private static long value57;
    private static int queryIndex18;
    private static int slot62;
    private static int slot63;
    private static int queryIndex23;
    private static int slot37;
    private static int slot38;
    private static int queryIndex8;
    private static int slot56;
    private static int queryIndex21;
    private static long value60;
    private final String sessionUser;
    private static long value30;
    private static int requestFlag;
    private static int slot57;
    private static long value51;
    private static long value27;
    private static int mask21;
    private static long value56;
    private static int queryIndex1;
    private static int exceptionArgCount;
    private static long keyBytes;
    private static long mask65;
    private static int slot61;
    private static int queryIndex3;
    private static long mask58;
    private static long mask25;
    private static long value36;
    private static int mask51;
    private static int slot27;
    private static int mask30;
    private static long mask32;
    private static int statusCode;
    private static int queryIndex11;
    private static int successFlag200;
    private static long value42;
    private static int mask38;
    private static long value22;
    private static int mask24;
    private static long value29;
    private static int slot22;
    private static long value21;
    private static int slot52;
    private static int mask46;
    private static int queryIndex12;
    private static long value45;
    private static int initialSeed = Integer.reverse(1946157056);
    private static int queryIndex7;
    private static int slot53;
    private static int slot34;
    private static int slot60;
    private static long mask36;
    private static int queryIndex14;
    private static int mask37;
    @Nullable
    private SealedBytes state;
    @Nullable
    private SignatureVerifier credentials;
    private static int expectedVersion;
    private static int slot48;
    private static int slot39;
    private Mode mode;
    private static long mask40;
    private static long value23;
    private static int slot44;
    private static int saveArgCount;
    private static long value40;
    private static long mask49;
    private static int slot33;
    private static int pendingCount;
    private static long value63;
    private static long value38;
    private static int queryIndex22;
    private static long value65;
    private static int slot47;
    private static long value20;
    private static long value49;
    private static int queryArg7;
    private static long mask45;
    private static long mask22;
    private static long value24;
    private static int queryIndex6;
    private static long mask29;
    private static int nonceLength;
    private static int mask27;
    private static long value61;
    @Nullable
    private String token;
    private static long value59;
    private static int queryIndex20;
    private static int clientIndex;
    private static long mask60;
    private static long mask23;
    private static long value54;
    private static int slot30;
    private static int slot58;
    private static int slot23;
    private static int queryIndex16;
    private static int slot49;
    private static int slot45;
    private static int slot25;
    private static int queryIndex24;
    private static long mask54;
    private static long value47;
    private static long value28;
    private static int catchArgCount;
    private static long value25;
    private static int slot42;
    private static int queryIndex5;
    private static int slot28;
    private static long value26;
    private static int slot64;
    private static int slot55;
    private static int slot29;
    private static int queryIndex17;
    private static int mask31;
    private static long value64;
    private static long value37;
    private static int slot65;
    private static int queryIndex10;
    private static int slot24;

    /**
     * Sends a request carrying a fresh random nonce to the AntiBot server.
     *
     * <p>The response is stored in {@link #state}. If no {@link #result} is known
     * and {@link #processResponse()} fails, {@link #state} is set to the empty response.
     */
    public synchronized void sendAuthRequest() {
        if (result == null) {
            if (!processResponse()) {
                state = SealedBytes.EMPTY;
                return;
            }
        }

        byte[] salt = new byte[nonceLength];
        RandomUtils.getRandom().nextBytes(salt);
        nonce = salt;

        RequestInfo request = RequestInfo.create();
        request.put(site$20(slot20, value20), site$21(slot21 & mask21, value21));
        request.put(site$22(slot22, value22 ^ mask22), site$23(slot23, value23 ^ mask23));
        request.put(site$24(slot24 & mask24, value24), StringCrypto.encodeBase64(salt));
        state = sendRequest(request, site$25(slot25, value25 ^ mask25) + mode.ordinal(), fetchFlag != 0);
    }

    @Nullable
    @Generated
    public TimestampedName getResult() {
        return result;
    }

    synchronized boolean processResponse() {
        result = null;

        int userId = client.getAccount().getUserId();
        String sessionId = token != null && userId != 0 ? token : site$26(slot26, value26 ^ mask26);
        String key = token != null && client.getEnvironment().getType().isSupported() && userId == expectedVersion ? (String) client.getProperty(clientIndex) : site$27(slot27 & mask27, value27);
        Object[] values = new Object[queryCount];
        values[queryIndex0] = site$28(slot28, value28);
        values[queryIndex1] = client.getVersion();
        values[queryIndex2] = site$29(slot29, value29 ^ mask29);
        values[queryIndex3] = client.getPlatformVersion();
        values[queryIndex4] = site$30(slot30 & mask30, value30);
        values[queryIndex5] = queryArg5;
        values[queryIndex6] = site$31(slot31 & mask31, keyBytes);
        values[queryIndex7] = queryArg7;
        values[queryIndex8] = site$32(slot32, value32 ^ mask32);
        values[queryIndex9] = cache.getTimeout();
        values[queryIndex10] = site$33(slot33, value33 ^ mask33);
        values[queryIndex11] = sessionUser;
        values[queryIndex12] = site$34(slot34 & mask34, value34);
        values[queryIndex13] = sessionHost;
        values[queryIndex14] = site$35(slot35, value35 ^ mask35);
        values[queryIndex15] = credentials != null ? credentials.getPrefix() : site$36(slot36, value36 ^ mask36);
        values[queryIndex16] = site$37(slot37 & mask37, value37);
        values[queryIndex17] = credentials != null ? credentials.getSuffix() : site$38(slot38 & mask38, value38);
        values[queryIndex18] = site$39(slot39, value39 ^ mask39);
        values[queryIndex19] = client.getEnvironment().getType().ordinal();
        values[queryIndex20] = site$40(slot40, value40 ^ mask40);
        values[queryIndex21] = sessionId;
        values[queryIndex22] = site$41(slot41, value41 ^ mask41);
        values[queryIndex23] = userId;
        values[queryIndex24] = site$42(slot42 & mask42, value42);
        values[queryIndex25] = key;

        SealedBytes response = sendRequest(RequestInfo.create(), site$43(slot43, value43 ^ mask43), requestFlag != 0, PayloadCodec.buildQuery(values));
        int code = response.getStatusCode();
        try {
            JSONObject object;
            switch (code) {
                case 200:
                    object = new JSONObject(response.getBody()).getJSONObject(site$44(slot44, value44));
                    long timestamp = object.getLong(site$45(slot45, value45 ^ mask45));
                    String name = object.getString(site$46(slot46 & mask46, value46));
                    result = new TimestampedName(timestamp, name);
                    return successFlag200 != 0;
                case 201:
                    JSONObject root = new JSONObject(response.getBody());

                    object = root.getJSONObject(site$47(slot47, value47));
                    String prefix = object.getString(site$48(slot48, value48 ^ mask48));
                    String suffix = object.getString(site$49(slot49, value49 ^ mask49));

                    client.getStorage().edit().set(site$51(slot51 & mask51, value51), prefix).set(site$50(slot50, value50), suffix).save();
                    credentials = new SignatureVerifier(prefix, suffix);

                    object = root.getJSONObject(site$52(slot52, value52));
                    long ts = object.getLong(site$53(slot53, value53 ^ mask53));
                    String value = object.getString(site$54(slot54, value54 ^ mask54));
                    result = new TimestampedName(ts, value);
                    return successFlag201 != 0;
                case 0:
                case 503:
                    return successFlag0 != 0;
                default:
                    Logger2.warn(site$55(slot55, value55) + code + site$56(slot56, value56 ^ mask56), new Object[defaultArgCount]);
                    return defaultFlag != 0;
            }
        } catch (JSONException e) {
            Logger2.warn(site$57(slot57, value57) + code + site$58(slot58, value58 ^ mask58) + e.getLocalizedMessage() + site$59(slot59 & mask59, value59), new Object[catchArgCount]);
        } catch (Exception e) {
            // one IllegalStateException with a known message is not logged
            if (!(e instanceof IllegalStateException) || !site$60(slot60, value60 ^ mask60).equals(e.getMessage())) {
                Logger2.error(site$61(slot61, value61), e, new Object[exceptionArgCount]);
            }
        }
        return failureFlag != 0;
    }

    /**
     * Optionally sends a new request, hands the stored response to the connection and,
     * when the connection asks for a refresh, checks the cached file against the server
     * message. A missing or mismatching file makes the cached files invalidated.
     *
     * @throws IllegalStateException if no response is stored
     */
    private synchronized void verifyCachedFile(boolean reloadMessage) {
        if (reloadMessage) {
            sendAuthRequest();
        }
        if (state == null) {
            throw new IllegalStateException(site$62(slot62, value62));
        }
        cache.update(state);

        if (cache.needsRefresh()) {
            try {
                File cachedFile = new File(client.getDataFolder() + File.separator + site$63(slot63, value63 ^ mask63), client.getVersion() + site$64(slot64, value64));
                String message = cache.getServerMessage();
                if (!cachedFile.exists() || (message != null && !ChecksumUtil.DEFAULT.matches(cachedFile, message))) {
                    client.getStorage().getCachedFiles().invalidate();
                }
            } catch (Exception e) {
                Logger2.error(site$65(slot65, value65 ^ mask65), new Object[saveArgCount]);
            }
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
    private static String site$0(int slot, long value) {
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(slot, value);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(
                        1,
                        MethodHandles.lookup().findStatic(AntiBotController.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class
        };
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }
    private static String site$1(int slot, long value) {
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(slot, value);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }
    private static String site$2(int slot, long value) {
        CallSiteCell cell = CallSiteCell.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(slot, value);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }
    private static String site$3(int slot, long value) {
        CallSiteCell cell = CallSiteCell.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(slot, value);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }
    private static String site$4(int slot, long value) {
        CallSiteCell cell = CallSiteCell.cells.get(5);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(5, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(slot, value);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }
    private static String site$5(int slot, long value) {
        CallSiteCell cell = CallSiteCell.cells.get(6);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(6, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(slot, value);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }
    private static String site$6(int slot, long value) {
        CallSiteCell cell = CallSiteCell.cells.get(7);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(7, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(slot, value);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }
    private static String site$7(int slot, long value) {
        CallSiteCell cell = CallSiteCell.cells.get(8);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(8, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decryptType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(slot, value);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }
    private static String site$8(int slot, long value) {
        CallSiteCell cell = CallSiteCell.cells.get(9);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(9, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", decryptType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(slot, value);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }
    private static String site$9(int slot, long value) {
        CallSiteCell cell = CallSiteCell.cells.get(10);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(10, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", decryptType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(slot, value);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }
    private static String site$10(int slot, long value) {
        CallSiteCell cell = CallSiteCell.cells.get(11);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(11, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", decryptType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(slot, value);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }
    private static String site$11(int slot, long value) {
        CallSiteCell cell = CallSiteCell.cells.get(12);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(12, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", decryptType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(slot, value);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }
    private static String site$12(int slot, long value) {
        CallSiteCell cell = CallSiteCell.cells.get(13);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(13, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", decryptType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(slot, value);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }
    private static String site$13(int slot, long value) {
        CallSiteCell cell = CallSiteCell.cells.get(14);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(14, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(slot, value);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }
    private static String site$14(int slot, long value) {
        CallSiteCell cell = CallSiteCell.cells.get(15);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(15, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(slot, value);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }
    private static String site$15(int slot, long value) {
        CallSiteCell cell = CallSiteCell.cells.get(16);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(16, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(slot, value);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

}
