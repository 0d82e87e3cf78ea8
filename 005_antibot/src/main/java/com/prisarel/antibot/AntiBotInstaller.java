package com.prisarel.antibot;

import java.io.File;
import java.io.IOException;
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
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class AntiBotInstaller {
    private static int cfgI1;
    private static long cfgJ2;
    private static int cfgI3;
    private static int cfgI4;
    private static long cfgJ5;
    private static int flagSet = Integer.reverse(Integer.MIN_VALUE);
    private static long cfgJ7;
    private static long cfgJ8;
    private static long cfgJ9;
    private static int cfgI10;
    private static int cfgI11;
    private static int cfgI12;
    private static int cfgI13;
    private static int cfgI14;
    private static long cfgJ15;
    private static long cfgJ16;
    private static long cfgJ17;
    private static int cfgI18;
    private static long cfgJ19;
    private static int cfgI20;
    private static int cfgI21;
    private static long cfgJ22;
    private static int cfgI23;
    private static long cfgJ24;
    private static long cfgJ25;
    private static long cfgJ26;
    private static long cfgJ27;
    private static long cfgJ28;
    private static long cfgJ29;
    private static int cfgI30;
    private static long cfgJ31;
    private static int cfgI32;
    private static long cfgJ33;
    private static long cfgJ34;
    private static String[] decryptedStrings;
    private static int cfgI36;
    private static long cfgJ37;
    private static int cfgI38;
    private static int cfgI39;
    private static int cfgI40;
    private static long cfgJ41;
    private static long cfgJ42;
    private static int cfgI43;
    private static int cfgI44;
    private static long cfgJ45;
    private static int cfgI46;
    private static int cfgI47;
    private static int cfgI48;
    private static int cfgI49;
    private static long cfgJ50;
    private static long cfgJ51;
    private static long cfgJ52;
    private final AtomicBoolean installing = new AtomicBoolean();
    private static int cfgI54;
    private static int cfgI55;
    private static int cfgI56;
    private static long cfgJ57;
    private final PluginWrapper<?> context;
    private static int cfgI59;
    private static int cfgI60;
    private static long cfgJ61;
    private static long cfgJ62;
    private static int cfgI63;
    private static long cfgJ64;
    private static long cfgJ65;
    private static int cfgI66;
    private static long cfgJ67;
    private static int cfgI68;
    private static long cfgJ69;
    private static int cfgI70;
    private static long cfgJ71;
    private static long cfgJ72;
    private static int cfgI73;
    private static int cfgI74;
    private static long cfgJ75;
    private static int cfgI76;
    private static long cfgJ77;
    private static int cfgI78;
    private static int cfgI79;
    private static int cfgI80;
    private static long cfgJ81;
    private static int cfgI82;
    private static long cfgJ83;
    private static int cfgI84;
    private static int cfgI85;
    private static long cfgJ86;
    private static int cfgI87;
    private static int cfgI88;
    private static long cfgJ89;
    private static int cfgI90;
    private static int cfgI91;
    private static int cfgI92;
    private static long cfgJ93;
    private static long cfgJ94;
    private static int cfgI95;
    private static int cfgI96;
    private static int cfgI97;
    private static int cfgI98;
    private static long cfgJ99;
    private static int cfgI100;
    private static long cfgJ101;
    private static long cfgJ102;
    private static int cfgI103;
    private static long cfgJ104;
    private static int cfgI105;
    private static int cfgI106;
    private static int cfgI107;
    private static long cfgJ108;
    private static int cfgI109;
    private static long cfgJ110;
    private boolean enabled = cfgI120 != 0;
    private static int cfgI112;
    private static int cfgI113;
    private static int cfgI114;
    private static long cfgJ115;
    private static long cfgJ116;
    private static long cfgJ117;
    private static long cfgJ118;
    private static int cfgI119;
    private static int cfgI120;
    private static long cfgJ121;
    private static long cfgJ122;
    private static int cfgI123;
    private static long cfgJ124;
    private static int cfgI125;
    private static int cfgI126;
    private static long cfgJ127;
    private static long cfgJ128;
    private static long cfgJ129;
    private static int cfgI130;
    private static int cfgI131;
    private static int cfgI132;
    private static int cfgI133;
    private static int cfgI134;
    private static int cfgI135;
    private static long cfgJ136;
    private static int cfgI137;
    private static int cfgI138;
    private static long cfgJ139;
    private static long cfgJ140;
    private static long cfgJ141;
    private static int cfgI142;
    private static int cfgI143;
    private static long cfgJ144;
    private static int cfgI145;
    private static int cfgI146;
    private static int cfgI147;
    private static int cfgI148;
    private static int cfgI149;
    private static int cfgI150;
    private static int flagAlt = Integer.reverse(Integer.MIN_VALUE);
    private static int cfgI152;
    private static long cfgJ153;
    private static int cfgI154;
    private static int cfgI155;
    private static int cfgI156;
    private static int cfgI157;
    private static int cfgI158;
    private static int cfgI159;
    private static long cfgJ160;
    private static long cfgJ161;
    private static int cfgI162;
    private static long cfgJ163;
    private static int cfgI164;
    private static long cfgJ165;
    private static long cfgJ166;
    private static int cfgI167;
    private static long cfgJ168;
    private static int cfgI169;
    private static long cfgJ170;
    private static int cfgI171;
    private static int cfgI172;
    private static int cfgI173;
    private static long cfgJ174;
    private static long cfgJ175;
    private static int cfgI176;
    private static int cfgI177;
    private static int cfgI178;
    private static int cfgI179;
    private static int cfgI180;
    private static long cfgJ181;
    private static int cfgI182;
    private static long cfgJ183;
    private static int cfgI184;
    private static long cfgJ185;
    private static int cfgI186;
    private static long cfgJ187;
    private static long cfgJ188;
    private static int cacheFlag = (1024 >>> 202 | 1024 << -202) & ~0;
    private static long cfgJ190;
    private static int cfgI191;
    private static long cfgJ192;
    private static int cfgI193;
    private static long cfgJ194;
    private static long cfgJ195;
    private static long cfgJ196;
    private static int cfgI197;
    private static long cfgJ198;
    private static long cfgJ199;
    private static int cfgI200;
    private static int cfgI201;
    private static long cfgJ202;
    private static long cfgJ203;
    private static int cfgI204;
    private static int cfgI205;
    private static String[] encryptedStrings;
    private static int cfgI207;
    private static int cfgI208;
    private static long cfgJ209;

    static {
        cfgI73 = (0 >>> 226 | 0 << ~226 + 1) & ~0;
        cfgI156 = Integer.reverse(-1);
        cfgJ65 = Long.reverse(-4298729665844420598L);
        cfgI54 = 0 >>> 124 | 0 << -124;
        cfgI43 = Integer.reverse(Integer.MIN_VALUE);
        cfgJ5 = Long.reverse(-3866384101616852982L);
        cfgJ175 = Long.reverse(1008806316530991104L);
        cfgI131 = 4096 >>> 11 | 4096 << -11;
        cfgJ160 = Long.reverse(-3866384101616852982L);
        cfgJ185 = Long.reverse(1008806316530991104L);
        cfgI32 = Integer.reverse(-1073741824);
        cfgJ28 = Long.reverse(-3866384101616852982L);
        cfgJ196 = Long.reverse(1008806316530991104L);
        cfgI20 = Integer.reverse(536870912);
        cfgI3 = -1 >>> 182 | -1 << ~182 + 1;
        cfgJ129 = Long.reverse(-4298729665844420598L);
        cfgI178 = Integer.reverse(-1610612736);
        cfgJ181 = Long.reverse(-3866384101616852982L);
        cfgJ42 = Long.reverse(1008806316530991104L);
        cfgI30 = (0 >>> 186 | 0 << ~186 + 1) & ~0;
        cfgI63 = 50331648 >>> 151 | 50331648 << -151;
        cfgJ75 = Long.reverse(-3866384101616852982L);
        cfgJ116 = Long.reverse(1008806316530991104L);
        cfgI135 = (0 >>> 225 | 0 << ~225 + 1) & ~0;
        cfgI84 = Integer.reverse(-536870912);
        cfgI13 = -1 >>> 242 | -1 << -242;
        cfgJ102 = Long.reverse(-4298729665844420598L);
        cfgI148 = Integer.reverse(0);
        cfgI193 = Integer.reverse(268435456);
        cfgJ41 = Long.reverse(-3866384101616852982L);
        cfgJ67 = Long.reverse(1008806316530991104L);
        cfgI207 = (288 >>> 229 | 288 << -229) & ~0;
        cfgJ72 = Long.reverse(-3866384101616852982L);
        cfgJ192 = Long.reverse(1008806316530991104L);
        cfgI159 = Integer.reverse(1342177280);
        cfgI201 = Integer.reverse(-1);
        cfgJ51 = Long.reverse(-4298729665844420598L);
        cfgI143 = (0 >>> 39 | 0 << ~39 + 1) & ~0;
        cfgI134 = 180224 >>> 110 | 180224 << ~110 + 1;
        cfgJ198 = Long.reverse(-3866384101616852982L);
        cfgJ50 = Long.reverse(1008806316530991104L);
        cfgI171 = Integer.reverse(0);
        cfgI123 = Integer.reverse(805306368);
        cfgJ26 = Long.reverse(-3866384101616852982L);
        cfgJ37 = Long.reverse(1008806316530991104L);
        cfgI109 = 26 >>> 225 | 26 << ~225 + 1;
        cfgI36 = (-1 >>> 193 | -1 << -193) & ~0;
        cfgJ2 = Long.reverse(-4298729665844420598L);
        cfgI21 = Integer.reverse(1879048192);
        cfgJ15 = Long.reverse(-3866384101616852982L);
        cfgJ24 = Long.reverse(1008806316530991104L);
        cfgI132 = Integer.reverse(-268435456);
        cfgJ209 = Long.reverse(-3866384101616852982L);
        cfgJ99 = Long.reverse(1008806316530991104L);
        cfgI130 = Integer.reverse(134217728);
        cfgJ104 = Long.reverse(-4298729665844420598L);
        cfgI90 = Integer.reverse(-2013265920);
        cfgJ140 = Long.reverse(-4298729665844420598L);
        cfgI180 = (18 >>> 224 | 18 << -224) & ~0;
        cfgI154 = (-1 >>> 28 | -1 << ~28 + 1) & ~0;
        cfgJ61 = Long.reverse(-4298729665844420598L);
        cfgI172 = Integer.reverse(-939524096);
        cfgI164 = Integer.reverse(-1);
        cfgJ9 = Long.reverse(-4298729665844420598L);
        cfgI173 = Integer.reverse(Integer.MIN_VALUE);
        cfgI4 = Integer.reverse(671088640);
        cfgJ86 = Long.reverse(-3866384101616852982L);
        cfgJ69 = Long.reverse(1008806316530991104L);
        cfgI105 = (1344 >>> 198 | 1344 << ~198 + 1) & ~0;
        cfgI49 = (-1 >>> 91 | -1 << -91) & ~0;
        cfgJ117 = Long.reverse(-4298729665844420598L);
        cfgI145 = (88 >>> 162 | 88 << ~162 + 1) & ~0;
        cfgJ166 = Long.reverse(-3866384101616852982L);
        cfgJ170 = Long.reverse(1008806316530991104L);
        cfgI197 = Integer.reverse(-402653184);
        cfgJ183 = Long.reverse(-3866384101616852982L);
        cfgJ7 = Long.reverse(1008806316530991104L);
        cfgI138 = Integer.reverse(402653184);
        cfgJ101 = Long.reverse(-4298729665844420598L);
        cfgI106 = Integer.reverse(-1744830464);
        cfgJ139 = Long.reverse(-3866384101616852982L);
        cfgJ19 = Long.reverse(1008806316530991104L);
        cfgI95 = Integer.reverse(0);
        cfgI120 = (8 >>> 3 | 8 << ~3 + 1) & ~0;
        cfgI142 = (425984 >>> 14 | 425984 << ~14 + 1) & ~0;
        cfgJ71 = Long.reverse(-4298729665844420598L);
        cfgI100 = Integer.reverse(-671088640);
        cfgJ22 = Long.reverse(-4298729665844420598L);
        cfgI96 = Integer.reverse(1073741824);
        cfgI137 = Integer.reverse(0);
        cfgI125 = Integer.reverse(939524096);
        cfgJ33 = Long.reverse(-3866384101616852982L);
        cfgJ81 = Long.reverse(1008806316530991104L);
        cfgI208 = 524288 >>> 83 | 524288 << ~83 + 1;
        cfgI79 = Integer.reverse(-1207959552);
        cfgJ25 = Long.reverse(-3866384101616852982L);
        cfgJ128 = Long.reverse(1008806316530991104L);
        cfgI103 = 1048576 >>> 83 | 1048576 << ~83 + 1;
        cfgI155 = Integer.reverse(0);
        cfgI23 = Integer.reverse(2013265920);
        cfgJ27 = Long.reverse(-4298729665844420598L);
        cfgI200 = (8 >>> 195 | 8 << ~195 + 1) & ~0;
        cfgI149 = 496 >>> 164 | 496 << -164;
        cfgJ108 = Long.reverse(-3866384101616852982L);
        cfgJ190 = Long.reverse(1008806316530991104L);
        cfgI191 = Integer.reverse(67108864);
        cfgI46 = Integer.reverse(-1);
        cfgJ93 = Long.reverse(-4298729665844420598L);
        cfgI113 = Integer.reverse(850919424);
        cfgI114 = (-362807296 >>> 209 | -362807296 << ~209 + 1) & ~0;
        cfgI169 = (134217729 >>> 251 | 134217729 << -251) & ~0;
        cfgJ45 = Long.reverse(-3866384101616852982L);
        cfgJ31 = Long.reverse(1008806316530991104L);
        cfgI179 = (17408 >>> 233 | 17408 << ~233 + 1) & ~0;
        cfgJ62 = Long.reverse(-3866384101616852982L);
        cfgJ163 = Long.reverse(1008806316530991104L);
        cfgI158 = (1610612740 >>> 29 | 1610612740 << -29) & ~0;
        cfgJ199 = Long.reverse(-4298729665844420598L);
        cfgI82 = 0 >>> 176 | 0 << ~176 + 1;
        cfgI74 = Integer.reverse(0);
        cfgI78 = Integer.reverse(0);
        cfgI11 = Integer.reverse(603979776);
        cfgJ144 = Long.reverse(-4298729665844420598L);
        cfgI88 = Integer.reverse(-1543503872);
        cfgJ122 = Long.reverse(-3866384101616852982L);
        cfgJ64 = Long.reverse(1008806316530991104L);
        cfgI92 = Integer.reverse(1677721600);
        cfgJ202 = Long.reverse(-3866384101616852982L);
        cfgJ127 = Long.reverse(1008806316530991104L);
        cfgI87 = (0 >>> 244 | 0 << ~244 + 1) & ~0;
        cfgI97 = Integer.reverse(0);
        cfgI126 = 0 >>> 207 | 0 << ~207 + 1;
        cfgI44 = Integer.reverse(1048576);
        cfgI12 = Integer.reverse(-469762048);
        cfgI55 = (-1 >>> 250 | -1 << ~250 + 1) & ~0;
        cfgJ195 = Long.reverse(-4298729665844420598L);
        cfgI39 = Integer.reverse(335544320);
        cfgJ136 = Long.reverse(-3866384101616852982L);
        cfgJ16 = Long.reverse(1008806316530991104L);
        cfgI68 = (42991616 >>> 180 | 42991616 << -180) & ~0;
        cfgJ121 = Long.reverse(-3866384101616852982L);
        cfgJ77 = Long.reverse(1008806316530991104L);
        cfgI167 = 0 >>> 245 | 0 << -245;
        cfgI10 = Integer.reverse(0);
        cfgI182 = Integer.reverse(0);
        cfgI147 = Integer.reverse(1342177280);
        cfgI205 = 22020096 >>> 19 | 22020096 << -19;
        cfgJ17 = Long.reverse(-4298729665844420598L);
        cfgI70 = 721420288 >>> 56 | 721420288 << ~56 + 1;
        cfgJ188 = Long.reverse(-3866384101616852982L);
        cfgJ83 = Long.reverse(1008806316530991104L);
        cfgI184 = Integer.reverse(872415232);
        cfgJ89 = Long.reverse(-3866384101616852982L);
        cfgJ118 = Long.reverse(1008806316530991104L);
        cfgI40 = Integer.reverse(0);
        cfgI146 = Integer.reverse(0);
        cfgI80 = Integer.reverse(0);
        cfgI47 = Integer.reverse(-1275068416);
        cfgI150 = (-1 >>> 35 | -1 << ~35 + 1) & ~0;
        cfgJ29 = Long.reverse(-4298729665844420598L);
        cfgI176 = (46 >>> 32 | 46 << ~32 + 1) & ~0;
        cfgI38 = (-1 >>> 178 | -1 << -178) & ~0;
        cfgJ52 = Long.reverse(-4298729665844420598L);
        cfgI60 = Integer.reverse(-201326592);
        cfgJ124 = Long.reverse(-3866384101616852982L);
        cfgJ57 = Long.reverse(1008806316530991104L);
        cfgI56 = 12288 >>> 232 | 12288 << -232;
        cfgJ110 = Long.reverse(-3866384101616852982L);
        cfgJ94 = Long.reverse(1008806316530991104L);
        cfgI18 = Integer.reverse(-1946157056);
        cfgI48 = (-1 >>> 83 | -1 << ~83 + 1) & ~0;
        cfgJ168 = Long.reverse(-4298729665844420598L);
        cfgI1 = Integer.reverse(1275068416);
        cfgJ141 = Long.reverse(-3866384101616852982L);
        cfgJ187 = Long.reverse(1008806316530991104L);
        cfgI107 = 0 >>> 118 | 0 << -118;
        cfgI186 = 208896 >>> 44 | 208896 << ~44 + 1;
        cfgJ161 = Long.reverse(-3866384101616852982L);
        cfgJ34 = Long.reverse(1008806316530991104L);
        cfgI152 = (3328 >>> 102 | 3328 << -102) & ~0;
        cfgJ8 = Long.reverse(-3866384101616852982L);
        cfgJ194 = Long.reverse(1008806316530991104L);
        cfgI98 = -1610612730 >>> 29 | -1610612730 << -29;
        cfgJ153 = Long.reverse(-4298729665844420598L);
        cfgI14 = 0 >>> 18 | 0 << -18;
        cfgI112 = Integer.reverse(Integer.MIN_VALUE);
        cfgI133 = (0 >>> 89 | 0 << ~89 + 1) & ~0;
        cfgI59 = Integer.reverse(1811939328);
        cfgI85 = (-1 >>> 91 | -1 << -91) & ~0;
        cfgJ165 = Long.reverse(-4298729665844420598L);
        cfgI119 = (0 >>> 111 | 0 << -111) & ~0;
        cfgI177 = 7208960 >>> 177 | 7208960 << ~177 + 1;
        cfgJ115 = Long.reverse(-3866384101616852982L);
        cfgJ203 = Long.reverse(1008806316530991104L);
        cfgI66 = Integer.reverse(0);
        cfgI204 = (0 >>> 151 | 0 << -151) & ~0;
        cfgI91 = Integer.reverse(0);
        cfgI162 = 0 >>> 130 | 0 << -130;
        cfgI76 = 7 >>> 189 | 7 << ~189 + 1;
        cfgI157 = Integer.reverse(469762048);
        decryptedStrings = new String[cfgI76];
        encryptedStrings = new String[cfgI157];
        initStrings();
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(
                    lookup.findStatic(
                            AntiBotInstaller.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderC3.get("", (byte)105, 70), AntiBotInstaller.class.getClassLoader())
                    )
                    .asType(type)
            );
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderH.load("", (byte)105, 66) + name + ConfigStrings.load("", (byte)105, 66) + type.toString(), e);
        }
    }

    @Generated
    public AntiBotInstaller(PluginWrapper<?> context) {
        this.context = context;
    }

    public void install(@Nullable Consumer<Boolean> callback) {
        if (this.installing.getAndSet(flagSet != 0)) {
            if (callback != null) {
                callback.accept(flagAlt != 0);
            }

        } else {
            this.context.getScheduler(cacheFlag != 0).runTask(() -> {
                try {
                    try {
                        Stopwatch stopwatch = new Stopwatch();
                        RequestInfo requestInfo = RequestInfo.create();
                        requestInfo.setConnectTimeout(cfgI113);
                        requestInfo.setReadTimeout(cfgI114);
                        File file = new File(
                                this.context.getDataFolder() + File.separator + decryptString0(cfgI169, cfgJ45 ^ cfgJ31),
                                this.context.getProjectName() + decryptString1(cfgI179, cfgJ62 ^ cfgJ163)
                        );
                        if (file.exists() && !file.delete()) {
                            ConsoleLogger.warn(decryptString2(cfgI158, cfgJ199), new Object[cfgI82]);
                            if (callback != null) {
                                callback.accept(cfgI74 != 0);
                            }

                            this.installing.set(cfgI78 != 0);
                            return;
                        }

                        File checksum = new File(
                                this.context.getDataFolder() + File.separator + decryptString3(cfgI11, cfgJ144),
                                this.context.getProjectName() + decryptString4(cfgI88, cfgJ122 ^ cfgJ64)
                        );
                        if (checksum.exists() && !checksum.delete()) {
                            ConsoleLogger.warn(decryptString5(cfgI92, cfgJ202 ^ cfgJ127), new Object[cfgI87]);
                            if (callback != null) {
                                callback.accept(cfgI97 != 0);
                            }

                            this.installing.set(cfgI126 != 0);
                            return;
                        }

                        ProtectionReport report = requestInfo.download(this.context.getController().getConnection().getDownloadUrl(), file, cfgI44);
                        if (!report.isSuccess()) {
                            ConsoleLogger.error(
                                    decryptString6(cfgI12 & cfgI55, cfgJ195) + report.getStatusCode() + decryptString7(cfgI39, cfgJ136 ^ cfgJ16) + report.getStatusMessage() + decryptString8(cfgI68, cfgJ121 ^ cfgJ77),
                                    new Object[cfgI167]
                            );
                            if (callback != null) {
                                callback.accept(cfgI10 != 0);
                            }

                            this.installing.set(cfgI182 != 0);
                            return;
                        }

                        report = requestInfo.download(this.context.getController().getConnection().getChecksumUrl(), checksum, cfgI147);
                        if (!report.isSuccess()) {
                            ConsoleLogger.error(
                                    decryptString9(cfgI205, cfgJ17)
                                            + report.getStatusCode()
                                            + decryptString10(cfgI70, cfgJ188 ^ cfgJ83)
                                            + report.getStatusMessage()
                                            + decryptString11(cfgI184, cfgJ89 ^ cfgJ118),
                                    new Object[cfgI40]
                            );
                            if (callback != null) {
                                callback.accept(cfgI146 != 0);
                            }

                            this.installing.set(cfgI80 != 0);
                            return;
                        }

                        boolean verified = PgpSignatureVerifier.verifyFile(file, checksum);
                        String messageKey = verified ? decryptString12(cfgI47 & cfgI150, cfgJ29) : decryptString13(cfgI176 & cfgI38, cfgJ52);
                        long elapsed = stopwatch.elapsed();

                        try {
                            ConsoleLogger.info(
                                    decryptString14(cfgI60, cfgJ124 ^ cfgJ57) + messageKey
                                            + decryptString15(cfgI56, cfgJ110 ^ cfgJ94)
                                            + ChecksumUtil.DEFAULT.hash(file)
                                            + decryptString16(cfgI18 & cfgI48, cfgJ168)
                                            + elapsed
                                            + decryptString17(cfgI1, cfgJ141 ^ cfgJ187),
                                    new Object[cfgI107]
                            );
                        } catch (Exception e) {
                            ConsoleLogger.info(
                                    decryptString18(cfgI186, cfgJ161 ^ cfgJ34)
                                            + messageKey
                                            + decryptString19(cfgI152, cfgJ8 ^ cfgJ194)
                                            + elapsed
                                            + decryptString20(cfgI98, cfgJ153),
                                    new Object[cfgI14]
                            );
                        }

                        if (callback != null) {
                            callback.accept(cfgI112 != 0);
                        }

                        this.installing.set(cfgI133 != 0);
                    } catch (Exception e) {
                        ConsoleLogger.error(decryptString21(cfgI59 & cfgI85, cfgJ165), new Object[cfgI119]);
                        ConsoleLogger.error(decryptString22(cfgI177, cfgJ115 ^ cfgJ203) + this.context.getProjectName(), new Object[cfgI66]);
                        if (callback != null) {
                            callback.accept(cfgI204 != 0);
                        }

                        this.installing.set(cfgI91 != 0);
                    }
                } catch (Throwable t) {
                    this.installing.set(cfgI162 != 0);
                    throw t;
                }

            });
        }
    }

    private static void initStrings() {
        try {
            cfgJ174 = 5766603689147755091L;
            long desKey = cfgJ174 ^ 0x67c29db1f9b34507L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(desKey >>> 56));

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)((int)(desKey << i * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int passes = 1;

            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        encryptedStrings[0] = StringDecoder152.get("", (byte)99, 70);
                        encryptedStrings[1] = StringDecryptor2.resolve("", (byte)99, 68);
                        encryptedStrings[2] = StringDecoderNine.fetch("", (byte)99, 67);
                        encryptedStrings[3] = StringDecryptor3.fetch("", (byte)99, 67);
                        encryptedStrings[4] = DecoderSeven.read("", (byte)99, 65);
                        encryptedStrings[5] = StringCipherGamma.load("", (byte)99, 66);
                        encryptedStrings[6] = StringDecoder4.read("", (byte)99, 65);
                        encryptedStrings[7] = StringDecoderE2.resolve("", (byte)99, 68);
                        encryptedStrings[8] = CipherMessages.get("", (byte)99, 70);
                        encryptedStrings[9] = MessageDecoder.lookup("", (byte)99, 69);
                        encryptedStrings[10] = StringDecoderC.read("", (byte)99, 65);
                        encryptedStrings[11] = StringDecoderG.lookup("", (byte)99, 69);
                        encryptedStrings[12] = StringDecoder12.get("", (byte)99, 70);
                        encryptedStrings[13] = DecoderThree.load("", (byte)99, 66);
                        encryptedStrings[14] = StringDecoderE.resolve("", (byte)99, 68);
                        encryptedStrings[15] = StringDecoderC3.lookup("", (byte)99, 69);
                        encryptedStrings[16] = StringDecryptor2.fetch("", (byte)99, 67);
                        encryptedStrings[17] = StringDecoderNine.read("", (byte)99, 65);
                        encryptedStrings[18] = StringDecoderG.lookup("", (byte)99, 69);
                        encryptedStrings[19] = ConfigStrings.read("", (byte)99, 65);
                        encryptedStrings[20] = StringDecoder26.fetch("", (byte)99, 67);
                        encryptedStrings[21] = ConfigStrings.lookup("", (byte)99, 69);
                        encryptedStrings[22] = StringDecoder03.read("", (byte)99, 65);
                        encryptedStrings[23] = DecoderThree.resolve("", (byte)99, 68);
                        encryptedStrings[24] = StringDecoder12.load("", (byte)99, 66);
                        encryptedStrings[25] = DecoderSeven.get("", (byte)99, 70);
                        encryptedStrings[26] = DecoderSeven.fetch("", (byte)99, 67);
                        encryptedStrings[27] = StringDecoderE.resolve("", (byte)99, 68);
                        encryptedStrings[28] = StringDecoder1.resolve("", (byte)99, 68);
                        encryptedStrings[29] = StringDecoderNine.fetch("", (byte)99, 67);
                        encryptedStrings[30] = DecoderThree.load("", (byte)99, 66);
                        encryptedStrings[31] = StringDecoder1.resolve("", (byte)99, 68);
                        encryptedStrings[32] = StringDecoder11.get("", (byte)99, 70);
                        encryptedStrings[33] = StringDecoderA.fetch("", (byte)99, 67);
                        encryptedStrings[34] = StringDecoder03.read("", (byte)99, 65);
                        encryptedStrings[35] = DecoderSeven.resolve("", (byte)99, 68);
                        encryptedStrings[36] = Base64Decoder.resolve("", (byte)99, 68);
                        encryptedStrings[37] = StringDecoderNine.get("", (byte)99, 70);
                        encryptedStrings[38] = StringDecryptor3.get("", (byte)99, 70);
                        encryptedStrings[39] = StringDecoderH.fetch("", (byte)99, 67);
                        encryptedStrings[40] = StringDecoder03.resolve("", (byte)99, 68);
                        encryptedStrings[41] = Base64Decoder.read("", (byte)99, 65);
                        encryptedStrings[42] = StringDecoderC.fetch("", (byte)99, 67);
                        encryptedStrings[43] = MessageDecoder.read("", (byte)99, 65);
                        encryptedStrings[44] = StringDecoderE2.lookup("", (byte)99, 69);
                        encryptedStrings[45] = StringDecoder26.lookup("", (byte)99, 69);
                        encryptedStrings[46] = StringDecoder11.load("", (byte)99, 66);
                        encryptedStrings[47] = StringDecoderA2.resolve("", (byte)99, 68);
                        encryptedStrings[48] = StringDecoder06.fetch("", (byte)99, 67);
                        encryptedStrings[49] = StringDecoderA2.fetch("", (byte)99, 67);
                        encryptedStrings[50] = DecoderSeven.fetch("", (byte)99, 67);
                        encryptedStrings[51] = StringDecoderC3.read("", (byte)99, 65);
                        encryptedStrings[52] = StringDecryptor2.resolve("", (byte)99, 68);
                        encryptedStrings[53] = StringDecoder26.lookup("", (byte)99, 69);
                        encryptedStrings[54] = StringDecoderC3.resolve("", (byte)99, 68);
                        encryptedStrings[55] = MessageDecoder10.resolve("", (byte)99, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecryptor2.fetch("", (byte)99, 67);
                        encryptedStrings[1] = ConfigStrings.fetch("", (byte)99, 67);
                        encryptedStrings[2] = MessageDecoder10.read("", (byte)99, 65);
                        encryptedStrings[3] = ConfigStrings.read("", (byte)99, 65);
                        encryptedStrings[4] = StringDecoder11.fetch("", (byte)99, 67);
                        encryptedStrings[5] = StringDecoder12.fetch("", (byte)99, 67);
                        encryptedStrings[6] = StringDecoderC3.lookup("", (byte)99, 69);
                        encryptedStrings[7] = StringDecryptor3.resolve("", (byte)99, 68);
                        encryptedStrings[8] = StringDecoder11.load("", (byte)99, 66);
                        encryptedStrings[9] = StringDecryptor3.resolve("", (byte)99, 68);
                        encryptedStrings[10] = CipherErrorMessages.load("", (byte)99, 66);
                        encryptedStrings[11] = MessageDecoder.fetch("", (byte)99, 67);
                        encryptedStrings[12] = StringDecoder12.read("", (byte)99, 65);
                        encryptedStrings[13] = MessageDecoder.resolve("", (byte)99, 68);
                        encryptedStrings[14] = StringDecoderG.load("", (byte)99, 66);
                        encryptedStrings[15] = StringDecryptor3.load("", (byte)99, 66);
                        encryptedStrings[16] = MessageDecoder.fetch("", (byte)99, 67);
                        encryptedStrings[17] = StringDecoderA.resolve("", (byte)99, 68);
                        encryptedStrings[18] = StringDecoderE2.fetch("", (byte)99, 67);
                        encryptedStrings[19] = StringDecoder26.resolve("", (byte)99, 68);
                        encryptedStrings[20] = MessageDecoder.resolve("", (byte)99, 68);
                        encryptedStrings[21] = DecoderSeven.load("", (byte)99, 66);
                        encryptedStrings[22] = MessageDecoder.fetch("", (byte)99, 67);
                        encryptedStrings[23] = StringDecoder12.load("", (byte)99, 66);
                        encryptedStrings[24] = StringDecoder03.read("", (byte)99, 65);
                        encryptedStrings[25] = StringDecoder26.get("", (byte)99, 70);
                        encryptedStrings[26] = StringDecoderC3.read("", (byte)99, 65);
                        encryptedStrings[27] = StringDecoderA.get("", (byte)99, 70);
                        encryptedStrings[28] = StringDecryptor2.lookup("", (byte)99, 69);
                        encryptedStrings[29] = StringDecoderA.fetch("", (byte)99, 67);
                        encryptedStrings[30] = StringDecoderG.lookup("", (byte)99, 69);
                        encryptedStrings[31] = StringDecoderH.get("", (byte)99, 70);
                        encryptedStrings[32] = CipherMessages.read("", (byte)99, 65);
                        encryptedStrings[33] = StringDecoder11.resolve("", (byte)99, 68);
                        encryptedStrings[34] = StringDecoderNine.resolve("", (byte)99, 68);
                        encryptedStrings[35] = CipherMessages.resolve("", (byte)99, 68);
                        encryptedStrings[36] = StringDecoder06.fetch("", (byte)99, 67);
                        encryptedStrings[37] = StringDecoder1.resolve("", (byte)99, 68);
                        encryptedStrings[38] = StringCipherGamma.fetch("", (byte)99, 67);
                        encryptedStrings[39] = MessageDecoder10.fetch("", (byte)99, 67);
                        encryptedStrings[40] = MessageDecoder10.get("", (byte)99, 70);
                        encryptedStrings[41] = StringDecoderE.load("", (byte)99, 66);
                        encryptedStrings[42] = StringDecoder1.load("", (byte)99, 66);
                        encryptedStrings[43] = StringDecoder06.fetch("", (byte)99, 67);
                        encryptedStrings[44] = StringDecoder1.fetch("", (byte)99, 67);
                        encryptedStrings[45] = StringDecoderC3.fetch("", (byte)99, 67);
                        encryptedStrings[46] = StringDecoderH.resolve("", (byte)99, 68);
                        encryptedStrings[47] = Base64Decoder.fetch("", (byte)99, 67);
                        encryptedStrings[48] = StringDecoder152.lookup("", (byte)99, 69);
                        encryptedStrings[49] = StringDecoderC3.load("", (byte)99, 66);
                        encryptedStrings[50] = StringDecoder06.load("", (byte)99, 66);
                        encryptedStrings[51] = StringDecoderA2.fetch("", (byte)99, 67);
                        encryptedStrings[52] = ConfigStrings.resolve("", (byte)99, 68);
                        encryptedStrings[53] = StringDecoder06.read("", (byte)99, 65);
                        encryptedStrings[54] = StringDecoderC.read("", (byte)99, 65);
                        encryptedStrings[55] = StringDecoder4.read("", (byte)99, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = StringCipherGamma.get("", (byte)99, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = CipherMessages.lookup("", (byte)99, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public void installSilently() {
        this.install(null);
    }

    public void verify() {
        if (this.installing.get()) {
            ConsoleLogger.info(decryptString23(cfgI73 & cfgI156, cfgJ65), new Object[cfgI54]);
            return;
        }

        String projectName = this.context.getProjectName();
        File backup = new File(
                this.context.getDataFolder() + File.separator + decryptString24(cfgI43, cfgJ5 ^ cfgJ175), projectName + decryptString25(cfgI131, cfgJ160 ^ cfgJ185)
        );
        if (!backup.exists()) {
            return;
        }

        File checksum = new File(
                this.context.getDataFolder() + File.separator + decryptString26(cfgI32, cfgJ28 ^ cfgJ196), projectName + decryptString27(cfgI20 & cfgI3, cfgJ129)
        );
        if (!checksum.exists()) {
            ConsoleLogger.info(decryptString28(cfgI178, cfgJ181 ^ cfgJ42), new Object[cfgI30]);
            return;
        }

        AntiBotController controller = this.context.getController();
        ServerConnection connection = controller.getConnection();
        String expectedChecksum = connection.getExpectedChecksum();
        if (expectedChecksum == null) {
            return;
        }

        if (!this.enabled && !connection.isForced()) {
            ConsoleLogger.info(decryptString29(cfgI63, cfgJ75 ^ cfgJ116), new Object[cfgI135]);
            return;
        }

        String actualChecksum;
        try {
            actualChecksum = ChecksumUtil.DEFAULT.hash(backup);
        } catch (Exception e) {
            ConsoleLogger.warnWithCause(decryptString30(cfgI84 & cfgI13, cfgJ102), e, new Object[cfgI148]);
            return;
        }

        if (!actualChecksum.equals(expectedChecksum)) {
            ConsoleLogger.info(
                    decryptString31(cfgI193, cfgJ41 ^ cfgJ67) + actualChecksum
                            + decryptString32(cfgI207, cfgJ72 ^ cfgJ192) + expectedChecksum
                            + decryptString33(cfgI159 & cfgI201, cfgJ51),
                    new Object[cfgI143]
            );
            return;
        }

        if (!PgpSignatureVerifier.verifyFile(backup, checksum)) {
            ConsoleLogger.error(decryptString34(cfgI134, cfgJ198 ^ cfgJ50), new Object[cfgI171]);
            return;
        }

        File currentJar = this.context.getPluginFile().getParentFile();
        File target = this.context.getInstallation().getJarFile();
        if (decryptString35(cfgI123, cfgJ26 ^ cfgJ37).equals(target.getParentFile().getName())) {
            File folderPatch = new File(currentJar, target.getName());
            if (folderPatch.exists()) {
                target = folderPatch;
            }
        }

        StaleCacheCleaner.cleanStaleCaches(this.context, currentJar);
        String initialHash = connection.getInitialHash();
        String targetName = projectName + decryptString36(cfgI109 & cfgI36, cfgJ2) + initialHash + decryptString37(cfgI21, cfgJ15 ^ cfgJ24);
        if (target.getName().equals(targetName)) {
            targetName = projectName + decryptString38(cfgI132, cfgJ209 ^ cfgJ99) + initialHash + decryptString39(cfgI130, cfgJ104);
        }

        File oldJar = target;
        File newJar = new File(currentJar, targetName);
        boolean debug = System.getProperty(decryptString41(cfgI90, cfgJ140))
                .toLowerCase(Locale.ENGLISH)
                .contains(decryptString40(cfgI180 & cfgI154, cfgJ61));
        // Runs on JVM exit: moves the downloaded file into place and removes the old one.
        Thread shutdownHook = new Thread(() -> {
            if (!backup.exists()) {
                return;
            }

            if (checksum.exists()) {
                checksum.delete();
            }

            if (newJar.exists()) {
                newJar.delete();
            }

            if (!backup.renameTo(newJar)) {
                throw new RuntimeException(decryptString42(cfgI142, cfgJ71) + backup + decryptString43(cfgI100, cfgJ22) + newJar);
            }

            oldJar.delete();
            if (debug) {
                String absolutePath = oldJar.getAbsolutePath();

                try {
                    Runtime runtime = Runtime.getRuntime();
                    String[] command = new String[cfgI96];
                    command[cfgI137] = decryptString44(cfgI125, cfgJ33 ^ cfgJ81);
                    command[cfgI208] = decryptString45(cfgI79, cfgJ25 ^ cfgJ128) + absolutePath;
                    runtime.exec(command);
                    Runtime secondRuntime = Runtime.getRuntime();
                    String[] secondCommand = new String[cfgI103];
                    secondCommand[cfgI155] = decryptString46(cfgI23, cfgJ27);
                    secondCommand[cfgI200] = decryptString47(cfgI149, cfgJ108 ^ cfgJ190) + absolutePath;
                    secondRuntime.exec(secondCommand);
                } catch (IOException e) {
                    throw new RuntimeException(decryptString48(cfgI191 & cfgI46, cfgJ93) + absolutePath, e);
                }
            }
        }, projectName + decryptString49(cfgI172 & cfgI164, cfgJ9));
        shutdownHook.setDaemon(cfgI173 != 0);

        try {
            Runtime.getRuntime().addShutdownHook(shutdownHook);
        } catch (IllegalStateException e) {
            if (decryptString50(cfgI4, cfgJ86 ^ cfgJ69).equals(e.getMessage())) {
                return;
            }

            throw e;
        }

        String currentHash = controller.getCurrentHash();
        ConsoleLogger.info(
                decryptString51(cfgI105 & cfgI49, cfgJ117) + this.context.getDisplayName()
                        + decryptString52(cfgI145, cfgJ166 ^ cfgJ170) + currentHash
                        + decryptString53(cfgI197, cfgJ183 ^ cfgJ7) + initialHash
                        + decryptString54(cfgI138, cfgJ101) + connection.getReleaseInfo()
                        + decryptString55(cfgI106, cfgJ139 ^ cfgJ19),
                new Object[cfgI95]
        );
    }

    @Generated
    public boolean isEnabled() {
        return this.enabled;
    }

    @Generated
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    // Looked up by its name "a" in bootstrap, so the name must stay as is.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long desKey = key ^ 0x70L ^ 0x67c29db1f9b34507L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderNine.get("", (byte)121, 70));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(desKey >>> 56));

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)((int)(desKey << i * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T)thrown;
    }

    private static String decryptString0(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(AntiBotInstaller.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(
                Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class}
        );
    }

    private static MethodType siteType() {
        return MethodType.methodType(String.class, new Class[]{int.class, long.class});
    }

    private static String decryptString1(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptString2(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptString3(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptString4(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptString5(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptString6(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptString7(int index, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptString8(int index, long key) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptString9(int index, long key) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptString10(int index, long key) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptString11(int index, long key) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptString12(int index, long key) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptString13(int index, long key) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptString14(int index, long key) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptString15(int index, long key) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptString16(int index, long key) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptString17(int index, long key) {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptString18(int index, long key) {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptString19(int index, long key) {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptString20(int index, long key) {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(21, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptString21(int index, long key) {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(22, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptString22(int index, long key) {
        Linkage linked = Linkage.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage.keep(23, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(23, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptString23(int index, long key) {
        Linkage linked = Linkage.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage.keep(24, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(24, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptString24(int index, long key) {
        Linkage linked = Linkage.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage.keep(25, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(25, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptString25(int index, long key) {
        Linkage linked = Linkage.cells.get(26);
        if (linked == null) {
            try {
                linked = Linkage.keep(26, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(26, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptString26(int index, long key) {
        Linkage linked = Linkage.cells.get(27);
        if (linked == null) {
            try {
                linked = Linkage.keep(27, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(27, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptString27(int index, long key) {
        Linkage linked = Linkage.cells.get(28);
        if (linked == null) {
            try {
                linked = Linkage.keep(28, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(28, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptString28(int index, long key) {
        Linkage linked = Linkage.cells.get(29);
        if (linked == null) {
            try {
                linked = Linkage.keep(29, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(29, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptString29(int index, long key) {
        Linkage linked = Linkage.cells.get(30);
        if (linked == null) {
            try {
                linked = Linkage.keep(30, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(30, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptString30(int index, long key) {
        Linkage linked = Linkage.cells.get(31);
        if (linked == null) {
            try {
                linked = Linkage.keep(31, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(31, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptString31(int index, long key) {
        Linkage linked = Linkage.cells.get(32);
        if (linked == null) {
            try {
                linked = Linkage.keep(32, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(32, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptString32(int index, long key) {
        Linkage linked = Linkage.cells.get(33);
        if (linked == null) {
            try {
                linked = Linkage.keep(33, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(33, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptString33(int index, long key) {
        Linkage linked = Linkage.cells.get(34);
        if (linked == null) {
            try {
                linked = Linkage.keep(34, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(34, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptString34(int index, long key) {
        Linkage linked = Linkage.cells.get(35);
        if (linked == null) {
            try {
                linked = Linkage.keep(35, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(35, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptString35(int index, long key) {
        Linkage linked = Linkage.cells.get(36);
        if (linked == null) {
            try {
                linked = Linkage.keep(36, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(36, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptString36(int index, long key) {
        Linkage linked = Linkage.cells.get(37);
        if (linked == null) {
            try {
                linked = Linkage.keep(37, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(37, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptString37(int index, long key) {
        Linkage linked = Linkage.cells.get(38);
        if (linked == null) {
            try {
                linked = Linkage.keep(38, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(38, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptString38(int index, long key) {
        Linkage linked = Linkage.cells.get(39);
        if (linked == null) {
            try {
                linked = Linkage.keep(39, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(39, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptString39(int index, long key) {
        Linkage linked = Linkage.cells.get(40);
        if (linked == null) {
            try {
                linked = Linkage.keep(40, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(40, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptString40(int index, long key) {
        Linkage linked = Linkage.cells.get(41);
        if (linked == null) {
            try {
                linked = Linkage.keep(41, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(41, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptString41(int index, long key) {
        Linkage linked = Linkage.cells.get(42);
        if (linked == null) {
            try {
                linked = Linkage.keep(42, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(42, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptString42(int index, long key) {
        Linkage linked = Linkage.cells.get(43);
        if (linked == null) {
            try {
                linked = Linkage.keep(43, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(43, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptString43(int index, long key) {
        Linkage linked = Linkage.cells.get(44);
        if (linked == null) {
            try {
                linked = Linkage.keep(44, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(44, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptString44(int index, long key) {
        Linkage linked = Linkage.cells.get(45);
        if (linked == null) {
            try {
                linked = Linkage.keep(45, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(45, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptString45(int index, long key) {
        Linkage linked = Linkage.cells.get(46);
        if (linked == null) {
            try {
                linked = Linkage.keep(46, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(46, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptString46(int index, long key) {
        Linkage linked = Linkage.cells.get(47);
        if (linked == null) {
            try {
                linked = Linkage.keep(47, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(47, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptString47(int index, long key) {
        Linkage linked = Linkage.cells.get(48);
        if (linked == null) {
            try {
                linked = Linkage.keep(48, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(48, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptString48(int index, long key) {
        Linkage linked = Linkage.cells.get(49);
        if (linked == null) {
            try {
                linked = Linkage.keep(49, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(49, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptString49(int index, long key) {
        Linkage linked = Linkage.cells.get(50);
        if (linked == null) {
            try {
                linked = Linkage.keep(50, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(50, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptString50(int index, long key) {
        Linkage linked = Linkage.cells.get(51);
        if (linked == null) {
            try {
                linked = Linkage.keep(51, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(51, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptString51(int index, long key) {
        Linkage linked = Linkage.cells.get(52);
        if (linked == null) {
            try {
                linked = Linkage.keep(52, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(52, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptString52(int index, long key) {
        Linkage linked = Linkage.cells.get(53);
        if (linked == null) {
            try {
                linked = Linkage.keep(53, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(53, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptString53(int index, long key) {
        Linkage linked = Linkage.cells.get(54);
        if (linked == null) {
            try {
                linked = Linkage.keep(54, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(54, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptString54(int index, long key) {
        Linkage linked = Linkage.cells.get(55);
        if (linked == null) {
            try {
                linked = Linkage.keep(55, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(55, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptString55(int index, long key) {
        Linkage linked = Linkage.cells.get(56);
        if (linked == null) {
            try {
                linked = Linkage.keep(56, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(56, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and the bootstrap handle, one cell each.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(57);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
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
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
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
            throw (T)thrown;
        }
    }
}
