/*
 * Implements an administrative command for the anti-bot plugin, run through check() with the
 * sender, the typed label and the arguments. With no arguments, any sender gets a status block
 * about the plugin, its server connection, challenge, token and platform. With arguments, only
 * non-player senders reach one of eight subcommands (refresh, class inspection, debug report,
 * config comparison, task run, connectivity check, URL fetch and file download), chosen by
 * matching the first argument. Every message text comes from the numbered textN helpers, each
 * given an index and a key, where the key is often the XOR of two static fields. A private decrypt
 * method turns an index and key into a string by decrypting a Base64 entry of decodedStrings7 and
 * caching the result in decryptedCache.
 */
package com.prisarel.antibot;
import com.prisarel.antibot.lib.guava.common.base.Throwables;
import com.prisarel.antibot.lib.json.JSONException;
import com.prisarel.antibot.lib.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class AntiBotStrings extends AbstractCheck<PluginAccess<?>> {

    public AntiBotStrings(PluginAccess<?> rules) {
        // The primary command name is the plugin name lowercased with Locale.ENGLISH plus a suffix
        // from text0, so case mapping does not depend on the server's default locale (for example,
        // the dotless i of some locales).
        super(rules.getName().toLowerCase(Locale.ENGLISH) + text0(zeroMask, hitResult ^ entryFactory));
        // The alias array has aliasCount slots, but only the slot at aliasIndex is filled here;
        // any other slot keeps its default null.
        String[] aliases = new String[aliasCount];
        // The alias joins the lowercased plugin name, the lowercased platform id and a suffix from
        // text1, which gives each platform its own alias.
        aliases[aliasIndex] = rules.getName().toLowerCase(Locale.ENGLISH)
                + rules.getServerInfo().getPlatform().getId().toLowerCase(Locale.ENGLISH)
                + text1(keyIndex, logCode ^ logSeed);
        allow(aliases);
        // The value returned by getCommands() is discarded, so the call matters here only for
        // whatever it does inside AbstractCheck.
        getCommands();
        // The label shown for the command is a text prefix followed by the plugin name as it is,
        // not lowercased.
        setLabel(text2(entries2, deferredFlag) + rules.getName());
    }

    private static long serverTitleKey;

    private static int classMissingIndex;

    /**
     * Turned into the forced flag of the task run by the task subcommand: any nonzero value means
     * forced.
     */
    private static int taskForce;

    private static long debugStartMask;

    private static int urlSeparatorIndexMask;

    private static int downloadStatusIndex;

    private static int typeFieldIndexMask;

    private static long classFoundKey;

    private static long statusPermissionKey;

    private static int debugModeArgIndex;

    private static long downloadUsageSuffixKey;

    private static long outdatedKey;

    private static int loaderHeaderIndex;

    private static int currentHashIndex;

    private static long noTokenKey;

    private static int fourthChoice;

    private static long fetchStatusKey;

    /**
     * Starting value of the branch number; it stays this value when no subcommand name matches, so
     * the second switch lands on its default branch unless this value equals one of the case
     * labels.
     */
    private static int noChoice;

    private static int uploadTitleIndex;

    /**
     * Chosen as payloadFlag in the debug report when the last response exists and succeeded; a
     * nonzero flag makes the report include that response body.
     */
    private static int payloadPresent;

    private static int deleteFailedIndex;

    private static long configVersionMask;

    private static int statusCodeSuffixIndexMask;

    private static long storedHashKey;

    private static long fetchUsageMask;

    private static long debugSentKey;

    private static int fetchUsageMiddleIndex;

    private static long inspectUsageKey;

    /**
     * Turned into the forced flag of the task started by the refresh subcommand: any nonzero value
     * means forced.
     */
    private static int refreshForce;

    private static long taskFailedKey;

    private static int downloadErrorIndex;

    private static int debugErrorSeparatorIndex;

    private static long logCode;

    private static long challengeLabelKey;

    private static long pluginFieldMask;

    private static int downloadUsageSuffixIndex;

    private static long uploadTitleMask;

    private static int headerIndex;

    private static long unknownCommandKey;

    private static int statusPermissionIndex;

    private static long noErrorMessageKey;

    private static long loaderArrowMask;

    private static long separatorKey;

    private static int typeFieldIndex;

    private static int fetchFailedIndex;

    /**
     * Compared with the server's state in the status block; on a match, one extra warning line is
     * sent.
     */
    private static int warningState;

    private static int debugErrorIndexMask;

    private static long noChallengeMask;

    private static int indentUnitIndex;

    private static long tokenPrefixKey;

    private static long deleteFailedMask;

    private static long responseFieldMask;

    private static int onlineIndex;

    private static long fetchBodyKey;

    private static int invalidUrlIndexMask;

    private static int fetchTimeSuffixIndex;

    private static long thirdNameKey;

    private static int outdatedPluginIndex;

    private static long fourthNameKey;

    private static int errorMessagePrefixIndex;

    private static long taskDeniedKey;

    private static long secondNameKey;

    private static long debugErrorSeparatorKey;

    private static long outdatedVersionKey;

    private static long uploadDoneKey;

    private static long downloadFailedSuffixMask;

    private static int serverTitleIndex;

    private static int consoleOnlyIndex;

    private static int footerIndex;

    private static int debugArgCount;

    private static int classFoundIndex;

    private static long outdatedVersionMask;

    private static long offlineKey;

    private static int keyIndex;

    private static long debugErrorKey;

    private static int subCommandArgIndex;

    private static int taskDeniedIndex;

    private static int localModeIndex;

    private static long eighthNameKey;

    private static int fetchStatusIndexMask;

    private static long upToDateKey;

    private static int fetchUsageSuffixIndex;

    private static int taskPermissionIndex;

    private static long outdatedMask;

    private static int thirdChoice;

    private static long outdatedPluginKey;

    private static long footerKey;

    private static int uploadServiceIndex;

    /**
     * Chosen as payloadFlag when there is no last response or it did not succeed; when it is zero,
     * the response fields are filled with JSONObject.NULL.
     */
    private static int payloadAbsent;

    private static long urlPrefixKey;

    private static int downloadUsageMiddleIndex;

    private static long statusCodePrefixKey;

    private static int debugDeniedIndexMask;

    private static int downloadRateIndex;

    private static long fifthNameKey;

    private static long downloadRateSuffixMask;

    private static int fifthChoice;

    private static long indentUnitKey;

    private static long fetchUsageKey;

    private static int fetchTimeIndex;

    private static int seventhChoice;

    private static int outdatedVersionIndex;

    private static int downloadSizeIndex;

    private static int pluginFieldIndex;

    private static long fetchFailedSuffixMask;

    private static int fetchUsageMiddleIndexMask;

    private static int offlineIndex;

    private static int debugErrorSeparatorIndexMask;

    private static int badExtensionIndex;

    private static long tokenLabelKey;

    private static int statusPermissionLevel;

    private static long sixthNameKey;

    private static long currentHashMask;

    private static long debugEndpointKey;

    private static int invalidUrlIndex;

    private static int statsFieldIndexMask;

    private static int debugErrorIndex;

    private static long downloadTimeKey;

    private static long activeMask;

    private static long statusCodePrefixMask;

    private static int statusCodePrefixIndex;

    private static int loaderLineIndex;

    private static long fetchUsageSuffixKey;

    private static int platformSeparatorIndex;

    private static long challengePrefixKey;

    private static int firstChoice;

    private static long tokenPrefixMask;

    private static int refreshIndex;

    private static int platformLabelIndex;

    private static long hashPrefixKey;

    private static long typeValueKey;

    private static long classMissingMask;

    private static long debugDeniedKey;

    private static int outdatedIndex;

    private static int refreshFailedIndex;

    private static int configVersionIndex;

    /**
     * Start offset for trimming the derived download name when its last character equals
     * trailingChar.
     */
    private static int trimStart;

    private static long loaderHeaderKey;

    private static int sixthChoice;

    private static int fourthNameIndex;

    private static long fetchFailedKey;

    private static int downloadSizeSuffixIndex;

    private static long outdatedDescriptionMask;

    private static int taskFailedIndex;

    private static int debugStartIndex;

    private static long downloadRateSuffixKey;

    private static long fetchErrorKey;

    private static long pluginFieldKey;

    private static long badExtensionMask;

    private static int noErrorMessageIndex;

    private static int loaderHeaderIndexMask;

    private static long outdatedSuffixKey;

    private static long consoleOnlyMask;

    private static long challengePrefixMask;

    private static long pluginLineKey;

    private static long firstExtensionKey;

    private static long uploadTitleKey;

    private static int urlSeparatorIndex;

    private static long fetchUsageMiddleKey;

    private static long unknownSourceMask;

    private static long errorMessagePrefixKey;

    private static int statusDeniedIndex;

    private static int fetchErrorIndex;

    private static int upToDateSuffixIndex;

    private static long downloadTimeMask;

    private static long configVersionKey;

    private static long localModeKey;

    /**
     * Counted back from the end of the derived download name to find the character compared with
     * trailingChar; with a value of 1 this is the last character.
     */
    private static int lastCharOffset;

    private static int taskPermissionLevel;

    private static long rawResponseFieldMask;

    private static int fetchBodyIndex;

    private static long loaderLineKey;

    /**
     * Passed to EnvironmentInfo.collect as a boolean: any nonzero value means true.
     */
    private static int environmentFlag;

    private static long upToDateSuffixKey;

    private static int noChallengeIndex;

    private static long inspectFooterMask;

    private static int extensionBaseIndex;

    /**
     * Length of the alias array built in the constructor; aliasIndex must be below it, or the
     * store throws ArrayIndexOutOfBoundsException.
     */
    private static int aliasCount;

    private static int typeValueIndex;

    private static int upToDateIndex;

    private static long responseFieldKey;

    private static int thirdNameIndex;

    private static int fifthNameIndexMask;

    private static int aliasIndex;

    private static long downloadErrorMask;

    private static int challengePrefixIndex;

    private static int inspectArgCount;

    private static long refreshKey;

    private static long uploadFailedKey;

    private static int seventhNameIndex;

    private static long downloadRateKey;

    private static int tokenLabelIndex;

    private static int uploadFailedIndex;

    private static int pluginLineIndex;

    private static int downloadUsageIndex;

    private static int debugEndpointIndex;

    private static int bootstrapLoaderIndex;

    private static long secondNameMask;

    private static long consoleOnlyKey;

    /**
     * Passed to server.post as a boolean for the debug upload: any nonzero value means true.
     */
    private static int debugRequestFlag;

    private static long offlineMask;

    private static long platformLabelKey;

    private static long fetchFailedSuffixKey;

    private static long hashPrefixMask;

    private static long fetchUsageSuffixMask;

    private static long statusCodeSuffixKey;

    private static long fetchTimeKey;

    private static int secondNameIndex;

    private static long versionPrefixMask;

    private static int storedHashIndex;

    private static long uploadFailedMask;

    private static long downloadStatusKey;

    private static long indentUnitMask;

    private static long separatorMask;

    private static long deferredFlag;

    private static long activeKey;

    private static long noConnectionKey;

    private static int versionPrefixIndex;

    private static int outdatedSuffixIndex;

    private static int localModeIndexMask;

    private static int debugSentIndex;

    private static int environmentFieldIndex;

    private static int fetchUrlArgIndex;

    private static long downloadUsageMiddleKey;

    private static long downloadUsageMiddleMask;

    private static long noErrorMessageMask;

    private static long refreshFailedKey;

    private static int secondExtensionIndex;

    private static int downloadArgCount;

    private static int fetchTimeSuffixIndexMask;

    /**
     * ANDed with inactiveIndex before the lookup, so only the bits kept by the mask select the
     * text.
     */
    private static int inactiveIndexMask;

    private static long bootstrapLoaderKey;

    private static long typeFieldKey;

    private static int fetchUsageIndex;

    private static int eighthChoice;

    private static int firstExtensionIndex;

    private static int classFoundIndexMask;

    /**
     * Base64 text for each entry that decrypt can produce, indexed in step with decryptedCache.
     */
    private static String[] decodedStrings7;

    private static int downloadTimeIndex;

    private static long secondExtensionMask;

    private static long inspectFooterKey;

    private static int downloadUrlArgIndex;

    private static int noConnectionIndex;

    private static int upToDateSuffixIndexMask;

    private static long debugPermissionMask;

    private static long warningKey;

    private static int outdatedSuffixIndexMask;

    private static long fetchTimeSuffixKey;

    private static long challengeLabelMask;

    private static int upToDateMiddleIndex;

    private static long inactiveKey;

    private static long taskPermissionKey;

    private static int sixthNameIndex;

    private static long firstExtensionMask;

    private static long headerKey;

    private static long seventhNameKey;

    private static int fourthNameIndexMask;

    private static int platformSeparatorIndexMask;

    /**
     * Holds each string decrypt has already produced, by index; an entry stays null until its
     * first decrypt, then is returned as is on every later call.
     */
    private static String[] decryptedCache;

    private static long entryFactory;

    private static long logSeed;

    /**
     * Used as the index argument when the constructor builds the command name suffix.
     */
    private static int zeroMask = (0 >>> 82 | 0 << ~82 + 1) & ~0;

    /**
     * Bit-reversed once at class load; the constructor XORs it with entryFactory to form the key
     * for the command name suffix.
     */
    private static long hitResult = Long.reverse(7617368731620623193L);

    private static int entries2;

    @Override
    public void check(ChatReceiver sender, String label, String[] args) {
        // An empty argument list shows the status block and returns before the player check, so
        // this view is open to every sender.
        if (args.length == 0) {
            Server2 server = rules.getServer();
            ChallengeData challenge = server.getChallenge();
            TimedToken token = server.getToken();
            ServerInfoData info = rules.getServerInfo();
            sender.sendRaw(text3(headerIndex, headerKey));
            // The version, jar hash and an active or inactive marker share one line;
            // rules.getState().isActive() chooses which of the two texts ends it.
            sender.sendRaw(text4(pluginLineIndex, pluginLineKey) + rules.getName() + text5(versionPrefixIndex,
                    versionPrefixKey ^ versionPrefixMask) + rules.getVersion() + text6(hashPrefixIndex, hashPrefixKey ^ hashPrefixMask) + server.getHash()
                    + (rules.getState().isActive() ? text7(activeIndex, activeKey ^ activeMask)
                    : text8(inactiveIndex & inactiveIndexMask, inactiveKey)));

            // The warning line is sent only when the server state equals warningState exactly.
            if (rules.getServer().getState() == warningState) {
                sender.sendRaw(text9(warningIndex & warningIndexMask, warningKey));
            }

            sender.sendRaw(text10(separatorIndex, separatorKey ^ separatorMask));
            sender.sendRaw(text11(serverTitleIndex, serverTitleKey ^ serverTitleMask));
            // A missing challenge prints a placeholder text instead of a name, so a null challenge
            // never reaches getName().
            sender.sendRaw(text12(challengeLabelIndex, challengeLabelKey ^ challengeLabelMask)
                    + (challenge != null ? text13(challengePrefixIndex, challengePrefixKey ^ challengePrefixMask)
                    + challenge.getName()
                    : text14(noChallengeIndex, noChallengeKey ^ noChallengeMask)));
            // The token's time goes through TextFormatter.formatLong only when a token exists; a
            // null token gets its own text.
            sender.sendRaw(text15(tokenLabelIndex, tokenLabelKey ^ tokenLabelMask)
                    + (token != null ? text16(tokenPrefixIndex, tokenPrefixKey ^ tokenPrefixMask)
                    + TextFormatter.formatLong(token.getTime())
                    : text17(noTokenIndex, noTokenKey)));
            sender.sendRaw(text18(platformLabelIndex, platformLabelKey)
                    + info.getPlatform().getName()
                    + text19(platformSeparatorIndex & platformSeparatorIndexMask, platformSeparatorKey)
                    + info.getVersion());
            sender.sendRaw(text20(footerIndex, footerKey));
            return;
        }

        // Every subcommand is refused for PlayerAccess senders, so only console-like senders get
        // past this point.
        if (sender instanceof PlayerAccess) {
            sender.sendRaw(text21(consoleOnlyIndex, consoleOnlyKey ^ consoleOnlyMask));
            return;
        }

        // The subcommand is lowercased with Locale.ENGLISH, so matching ignores case the same way
        // on every server locale; args is non-empty here because the empty case returned above.
        String subCommand = args[subCommandArgIndex].toLowerCase(Locale.ENGLISH);
        String switchKey = subCommand;
        // Resolve the subcommand name to its branch number
        int choice = noChoice;
        // Each case label is a candidate's String.hashCode, and the equals call inside confirms
        // the match, so an unrelated word with the same hash leaves choice at noChoice.
        switch (switchKey.hashCode()) {
            case -840447469:
                if (switchKey.equals(text22(firstNameIndex & firstNameIndexMask, firstNameKey))) {
                    choice = firstChoice;
                }
                break;
            case -26291381:
                if (switchKey.equals(text23(secondNameIndex, secondNameKey ^ secondNameMask))) {
                    choice = secondChoice;
                }
                break;
            case 116079:
                if (switchKey.equals(text24(thirdNameIndex, thirdNameKey))) {
                    choice = thirdChoice;
                }
                break;
            case 3095028:
                if (switchKey.equals(text25(fourthNameIndex & fourthNameIndexMask, fourthNameKey))) {
                    choice = fourthChoice;
                }
                break;
            case 94742904:
                if (switchKey.equals(text26(fifthNameIndex & fifthNameIndexMask, fifthNameKey))) {
                    choice = fifthChoice;
                }
                break;
            case 351608024:
                if (switchKey.equals(text27(sixthNameIndex, sixthNameKey ^ sixthNameMask))) {
                    choice = sixthChoice;
                }
                break;
            case 1085444827:
                if (switchKey.equals(text28(seventhNameIndex & seventhNameIndexMask, seventhNameKey))) {
                    choice = seventhChoice;
                }
                break;
            case 1427818632:
                if (switchKey.equals(text29(eighthNameIndex, eighthNameKey))) {
                    choice = eighthChoice;
                }
                break;
            default:
                break;
        }
        switch (choice) {
            // The refresh branch resets the server before refreshing it, then starts a task; its
            // callback reports only failure, and success sends nothing beyond the earlier refresh
            // message.
            case 0:
                {
                    Server2 server = rules.getServer();
                    server.reset();
                    server.refresh();
                    sender.sendRaw(text30(refreshIndex, refreshKey));
                    ObfuscatedString settings = rules.getTasks().create();
                    settings.setForced(refreshForce != 0);
                    settings.run(success -> {
                        if (!success) {
                            sender.sendRaw(text31(refreshFailedIndex, refreshFailedKey ^ refreshFailedMask));
                        }
                    });
                    break;
                }
            case 1:
                {
                    // Exactly inspectArgCount arguments are required; any other count gets the
                    // usage text and no lookup.
                    if (args.length != inspectArgCount) {
                        sender.sendRaw(text32(inspectUsageIndex, inspectUsageKey));
                        break;
                    }
                    // A null result means the class was not found and falls through to the
                    // class-missing message at the end of this branch.
                    Class target = ClassFinder.findClass(args[classNameArgIndex], new String[emptyArrayLength]);
                    if (target != null) {
                        Path path;
                        try {
                            // Any exception while locating the class's file is treated the same as
                            // having no file, which leads to the unknown-source text below.
                            path = JarLocator.getFile(target).toPath();
                        } catch (Exception e) {
                            path = null;
                        }
                        sender.sendRaw(text33(classFoundIndex & classFoundIndexMask, classFoundKey));
                        sender.sendRaw(text34(sourceLabelIndex, sourceLabelKey)
                                + (path != null ? path.toString() : text35(unknownSourceIndex, unknownSourceKey ^ unknownSourceMask)));
                        sender.sendRaw(text36(loaderHeaderIndex & loaderHeaderIndexMask, loaderHeaderKey));
                        sender.sendRaw(text37(loaderTitleIndex & loaderTitleIndexMask, loaderTitleKey));
                        // A null class loader means the class came from the bootstrap loader,
                        // which has no loader object to walk, so a fixed line is sent instead of
                        // the chain.
                        ClassLoader classLoader = target.getClassLoader();
                        if (classLoader == null) {
                            sender.sendRaw(text38(bootstrapLoaderIndex, bootstrapLoaderKey));
                        } else {
                            // Walk up the loader chain, indenting each parent further
                            int indent = initialIndent;
                            // Each printed level repeats the indent unit indent times, and indent
                            // grows by 2 per parent; with an initialIndent of 0 a class under
                            // three loaders prints lines indented 0, 2 and 4 units, ending at the
                            // loader whose parent is null.
                            do {
                                sender.sendRaw(text39(loaderLineIndex, loaderLineKey ^ loaderLineMask)
                                        + TextFormatter.repeat(text40(indentUnitIndex, indentUnitKey ^ indentUnitMask), indent)
                                        + text41(loaderArrowIndex, loaderArrowKey ^ loaderArrowMask) + classLoader.getClass().getCanonicalName());
                                indent += 2;
                            } while ((classLoader = classLoader.getParent()) != null);
                        }
                        sender.sendRaw(text42(inspectFooterIndex, inspectFooterKey ^ inspectFooterMask));
                        break;
                    }
                    sender.sendRaw(text43(classMissingIndex, classMissingKey ^ classMissingMask));
                    break;
                }
            case 2:
                {
                    // The debug report needs a permission node plus debugPermissionLevel, and is
                    // refused before any server data is read.
                    if (!hasPermission(sender, text44(debugPermissionIndex, debugPermissionKey ^ debugPermissionMask), debugPermissionLevel)) {
                        sender.sendRaw(text45(debugDeniedIndex & debugDeniedIndexMask, debugDeniedKey));
                        break;
                    }
                    Server2 server = rules.getServer();
                    sender.sendRaw(text46(debugStartIndex, debugStartKey ^ debugStartMask));
                    // The report body starts with the plugin's toString, a fixed type value and
                    // the server stats, which are written into a nested JSON object.
                    JSONObject body = new JSONObject();
                    body.put(text47(pluginFieldIndex, pluginFieldKey ^ pluginFieldMask), rules.toString());
                    body.put(text48(typeFieldIndex & typeFieldIndexMask, typeFieldKey), text49(typeValueIndex & typeValueIndexMask, typeValueKey));
                    JSONObject info = new JSONObject();
                    server.getStats().writeTo(info);
                    body.put(text50(statsFieldIndex & statsFieldIndexMask, statsFieldKey), info);
                    // With exactly debugArgCount arguments and the mode argument equal (ignoring
                    // case) to the local-mode text, the body goes to the upload service instead of
                    // the plugin's server, and the branch ends there.
                    if (args.length == debugArgCount
                            && args[debugModeArgIndex].equalsIgnoreCase(text51(localModeIndex & localModeIndexMask, localModeKey))) {
                        String plainMessage = body.toString();
                        TokenHolder2 debugResponse = ConfigRegistry.upload(
                                text52(uploadServiceIndex, uploadServiceKey), plainMessage, SessionKind.DEBUG,
                                ResponseFormat.JSON, ResponseSource.CONSOLE, text53(uploadTitleIndex, uploadTitleKey ^ uploadTitleMask));
                        // On AuthStatus.OK the sender gets the upload response body; on any other
                        // status, the status name and its numeric code.
                        sender.sendRaw(debugResponse.getStatus() == AuthStatus.OK
                                ? text54(uploadDoneIndex, uploadDoneKey ^ uploadDoneMask) + debugResponse.getBody()
                                : text55(uploadFailedIndex, uploadFailedKey ^ uploadFailedMask) + debugResponse.getStatus().name()
                                        + text56(statusCodePrefixIndex, statusCodePrefixKey ^ statusCodePrefixMask) + debugResponse.getStatus().getCode()
                                        + text57(statusCodeSuffixIndex & statusCodeSuffixIndexMask, statusCodeSuffixKey));
                        break;
                    }
                    HttpResponse errorResponse = server.getLastResponse();
                    // The flag records whether a successful last response exists; it controls
                    // whether a body is read at all and keeps the parse below away from a missing
                    // response.
                    int payloadFlag = errorResponse != null && errorResponse.isSuccessful() ? payloadPresent : payloadAbsent;
                    try {
                        // The body is first parsed as a JSON object; if parsing throws
                        // JSONException, the same body is stored as a plain string under a
                        // different field, so a non-JSON reply still appears in the report.
                        body.put(text58(responseFieldIndex, responseFieldKey ^ responseFieldMask),
                                payloadFlag != 0 ? new JSONObject(errorResponse.getBody()) : JSONObject.NULL);
                    } catch (JSONException e) {
                        body.put(text59(rawResponseFieldIndex, rawResponseFieldKey ^ rawResponseFieldMask),
                                payloadFlag != 0 ? errorResponse.getBody() : JSONObject.NULL);
                    }
                    // Environment details are gathered as JSON and stored as one more field, after
                    // the response fields.
                    JSONObject headers = EnvironmentInfo.collect(environmentFlag != 0);
                    body.put(text60(environmentFieldIndex, environmentFieldKey), headers);
                    HttpRequestData wrappedRequest = HttpRequestData.create();
                    // The request object is handed to AntiBotCodec.encode along with the UTF-8
                    // body, and the same request object is then posted, so the encoding and the
                    // post share that request's state.
                    byte[] payload = AntiBotCodec.encode(wrappedRequest,
                            body.toString().getBytes(StandardCharsets.UTF_8));
                    HttpResponse wrappedResponse = server.post(wrappedRequest,
                            text61(debugEndpointIndex, debugEndpointKey), debugRequestFlag != 0, payload);
                    // A status code of 0 gets its own message, separate from other non-200 codes;
                    // every branch of this switch returns, so control never reaches the next case.
                    switch (wrappedResponse.getStatusCode()) {
                        case 0:
                            sender.sendRaw(text62(noConnectionIndex & noConnectionIndexMask, noConnectionKey));
                            return;
                        case 200:
                            sender.sendRaw(text63(debugSentIndex, debugSentKey)
                                    + wrappedResponse.getBody());
                            return;
                        default:
                            {
                                Throwable error = wrappedResponse.getError();
                                // Non-200 replies print the code, then either the error's message
                                // or a no-message text when getError() returns null.
                                sender.sendRaw(text64(debugErrorIndex & debugErrorIndexMask, debugErrorKey)
                                        + wrappedResponse.getStatusCode() + text65(debugErrorSeparatorIndex & debugErrorSeparatorIndexMask, debugErrorSeparatorKey)
                                        + (error != null
                                        ? text66(errorMessagePrefixIndex, errorMessagePrefixKey ^ errorMessagePrefixMask) + error.getMessage()
                                        : text67(noErrorMessageIndex, noErrorMessageKey ^ noErrorMessageMask)));
                                return;
                            }
                    }
                }
            case 3:
                {
                    Server2 server = rules.getServer();
                    RemoteConfig config = server.getRemoteConfig();
                    String storedHash = config.getHash();
                    String jarHash = server.getHash();
                    // The config counts as up to date only when it is not forced and the jar hash
                    // equals the stored hash; a forced config always gets the full report, even
                    // when the hashes match.
                    if (!config.isForced() && jarHash.equals(storedHash)) {
                        sender.sendRaw(text68(upToDateIndex, upToDateKey) + rules.getName()
                                + text69(upToDateMiddleIndex, upToDateMiddleKey) + server.getDescription()
                                + text70(upToDateSuffixIndex & upToDateSuffixIndexMask, upToDateSuffixKey));
                        break;
                    }
                    CacheState cacheState = config.getCacheState();
                    // The full report puts cache state, plugin name and version, jar hash, config
                    // version, stored hash and server description on one line, so both hashes can
                    // be compared side by side.
                    sender.sendRaw(text71(outdatedIndex, outdatedKey ^ outdatedMask)
                            + cacheState.getName() + text72(outdatedPluginIndex, outdatedPluginKey ^ outdatedPluginMask)
                            + rules.getName() + text73(outdatedVersionIndex, outdatedVersionKey ^ outdatedVersionMask)
                            + rules.getVersion() + text74(currentHashIndex, currentHashKey ^ currentHashMask) + jarHash
                            + text75(configVersionIndex, configVersionKey ^ configVersionMask)
                            + config.getVersion() + text76(storedHashIndex & storedHashIndexMask, storedHashKey) + storedHash
                            + text77(outdatedDescriptionIndex, outdatedDescriptionKey ^ outdatedDescriptionMask)
                            + server.getDescription() + text78(outdatedSuffixIndex & outdatedSuffixIndexMask, outdatedSuffixKey));
                    break;
                }
            case 4:
                {
                    // The task subcommand needs its own permission node and taskPermissionLevel.
                    if (!hasPermission(sender, text79(taskPermissionIndex, taskPermissionKey ^ taskPermissionMask), taskPermissionLevel)) {
                        sender.sendRaw(text80(taskDeniedIndex, taskDeniedKey ^ taskDeniedMask));
                        break;
                    }
                    ObfuscatedString settings = rules.getTasks().create();
                    settings.setForced(taskForce != 0);
                    // The callback gets a Boolean and unboxes it with booleanValue(), sending one
                    // of two texts each time the task reports.
                    settings.run(success -> sender.sendRaw(success.booleanValue()
                            ? text81(taskSucceededIndex, taskSucceededKey) : text82(taskFailedIndex, taskFailedKey ^ taskFailedMask)));
                    break;
                }
            case 5:
                {
                    if (!hasPermission(sender, text83(statusPermissionIndex, statusPermissionKey ^ statusPermissionMask), statusPermissionLevel)) {
                        sender.sendRaw(text84(statusDeniedIndex, statusDeniedKey));
                        break;
                    }
                    // The refresh runs before the last response is read, so the online or offline
                    // answer reflects the request made by this refresh.
                    rules.getServer().refresh();
                    HttpResponse lastResponse = rules.getServer().getLastResponse();
                    sender.sendRaw(lastResponse != null && lastResponse.isSuccessful()
                            ? text85(onlineIndex, onlineKey)
                            : text86(offlineIndex, offlineKey ^ offlineMask));
                    break;
                }
            case 6:
                {
                    // Exactly fetchArgCount arguments are required; the usage text echoes the
                    // label and subcommand as the sender typed them.
                    if (args.length != fetchArgCount) {
                        sender.sendRaw(text87(fetchUsageIndex, fetchUsageKey ^ fetchUsageMask) + label
                                + text88(fetchUsageMiddleIndex & fetchUsageMiddleIndexMask, fetchUsageMiddleKey) + subCommand
                                + text89(fetchUsageSuffixIndex, fetchUsageSuffixKey ^ fetchUsageSuffixMask));
                        break;
                    }
                    String url = args[fetchUrlArgIndex];
                    // The settings object is created just before the GET and read just after it,
                    // so the elapsed text it returns spans the request.
                    CaptchaSettings settings = new CaptchaSettings();
                    FetchResult fetchResult = HttpRequestData.create().get(url);
                    String responseBody = fetchResult.getBody();
                    // A non-null body counts as success and prints the status code and full body,
                    // even when the status is not 200.
                    if (responseBody != null) {
                        sender.sendRaw(text90(fetchStatusIndex & fetchStatusIndexMask, fetchStatusKey)
                                + fetchResult.getStatusCode() + text91(fetchBodyIndex & fetchBodyIndexMask, fetchBodyKey) + responseBody);
                        sender.sendRaw(text92(fetchTimeIndex, fetchTimeKey ^ fetchTimeMask)
                                + settings.getElapsedText() + text93(fetchTimeSuffixIndex & fetchTimeSuffixIndexMask, fetchTimeSuffixKey));
                        break;
                    }
                    Throwable cause = fetchResult.getError();
                    // Without a body, the stack trace is printed only if an error was recorded;
                    // the failure line with the URL is sent either way.
                    if (cause != null) {
                        sender.sendRaw(text94(fetchErrorIndex, fetchErrorKey)
                                + Throwables.getStackTraceAsString(cause));
                    }
                    sender.sendRaw(text95(fetchFailedIndex, fetchFailedKey) + url
                            + text96(fetchFailedSuffixIndex, fetchFailedSuffixKey ^ fetchFailedSuffixMask));
                    break;
                }
            case 7:
                {
                    if (args.length != downloadArgCount) {
                        sender.sendRaw(text97(downloadUsageIndex & downloadUsageIndexMask, downloadUsageKey) + label
                                + text98(downloadUsageMiddleIndex, downloadUsageMiddleKey ^ downloadUsageMiddleMask) + subCommand
                                + text99(downloadUsageSuffixIndex, downloadUsageSuffixKey ^ downloadUsageSuffixMask));
                        break;
                    }
                    String url = args[downloadUrlArgIndex];
                    String prefix = text100(urlPrefixIndex, urlPrefixKey ^ urlPrefixMask);
                    // The URL must start with the required prefix and have at least one character
                    // after it; any other URL reaches the invalid-URL message at the end of this
                    // branch.
                    if (url.startsWith(prefix) && url.length() > prefix.length()) {
                        String name = url.substring(prefix.length());
                        // The part of the URL after the prefix is split on the separator text;
                        // with at least minimumParts parts, the part at namePartIndex becomes the
                        // name, otherwise the name is trimmed only when the character
                        // lastCharOffset from its end equals trailingChar.
                        String[] parts = name.split(text101(urlSeparatorIndex & urlSeparatorIndexMask, urlSeparatorKey));
                        if (parts.length >= minimumParts) {
                            name = parts[namePartIndex];
                        } else if (name.charAt(name.length() - lastCharOffset) == trailingChar) {
                            name = name.substring(trimStart, name.length() - trimEnd);
                        }
                        String extension = text102(extensionBaseIndex & extensionBaseIndexMask, extensionBaseKey);
                        // The name must end with the base extension followed by one of two
                        // suffixes; both are built by concat so either ending passes.
                        if (!name.endsWith(extension.concat(text103(firstExtensionIndex, firstExtensionKey ^ firstExtensionMask)))
                                && !name.endsWith(extension.concat(text104(secondExtensionIndex, secondExtensionKey ^ secondExtensionMask)))) {
                            sender.sendRaw(text105(badExtensionIndex, badExtensionKey ^ badExtensionMask));
                            break;
                        }
                        // The file written sits beside the plugin's own file and is named by the
                        // fileNameArgIndex argument; the name derived from the URL is used only
                        // for the extension check.
                        File cacheFile = new File(rules.getFile().getParentFile(), args[fileNameArgIndex]);
                        // An existing file must be deleted before the download; if delete()
                        // returns false the branch stops without downloading.
                        if (cacheFile.exists() && !cacheFile.delete()) {
                            sender.sendRaw(text106(deleteFailedIndex, deleteFailedKey ^ deleteFailedMask));
                            break;
                        }
                        CaptchaSettings settings = new CaptchaSettings();
                        CacheKind result = HttpRequestData.create()
                                .download(url, cacheFile);
                        if (result.isSuccessful()) {
                            // The size is read once and used both for the size line and for the
                            // rate below.
                            long resultValue = result.getSize();
                            sender.sendRaw(text107(downloadStatusIndex, downloadStatusKey)
                                    + result.getStatusCode()
                                    + text108(downloadSizeIndex & downloadSizeIndexMask, downloadSizeKey)
                                    + TextFormatter.formatLong(resultValue) + text109(downloadSizeSuffixIndex, downloadSizeSuffixKey));
                            double elapsedSeconds = settings.getElapsed(
                                    TimeUnit.SECONDS);
                            // The rate is size divided by elapsed seconds: 2,000,000 bytes in 4.0
                            // seconds prints 500,000; in double arithmetic an elapsed time of 0
                            // gives Infinity, or NaN when the size is also 0.
                            sender.sendRaw(text110(downloadTimeIndex, downloadTimeKey ^ downloadTimeMask)
                                    + TextFormatter.formatDecimal(elapsedSeconds, timeDecimals)
                                    + text111(downloadRateIndex, downloadRateKey)
                                    + TextFormatter.formatDouble(resultValue / elapsedSeconds)
                                    + text112(downloadRateSuffixIndex, downloadRateSuffixKey ^ downloadRateSuffixMask));
                            break;
                        }
                        Throwable error = result.getError();
                        // As with fetch, a recorded error adds a stack trace, and the failure line
                        // with the URL is always sent.
                        if (error != null) {
                            sender.sendRaw(text113(downloadErrorIndex, downloadErrorKey ^ downloadErrorMask)
                                    + Throwables.getStackTraceAsString(error));
                        }
                        sender.sendRaw(text114(downloadFailedIndex, downloadFailedKey) + url
                                + text115(downloadFailedSuffixIndex, downloadFailedSuffixKey ^ downloadFailedSuffixMask));
                        break;
                    }
                    sender.sendRaw(text116(invalidUrlIndex & invalidUrlIndexMask, invalidUrlKey));
                    break;
                }
            default:
                // Reached when no name matched, which leaves choice at noChoice, or when a match
                // produced a value outside the case labels.
                sender.sendRaw(text117(unknownCommandIndex, unknownCommandKey));
                break;
        }
    }

    /**
     * Returns the string at index, decrypting it only on the first call for that index; later
     * calls return the cached string whatever key is passed, so the key has effect only once per
     * index.
     */
    private static String decrypt(int index, long keyHigh) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key argument is XORed with two fixed constants to form the 64-bit value that becomes
        // the cipher key.
        long compositeKey = keyHigh ^ 0xbl ^ 0xb4c31b1f3ec39e79l;
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{
                }, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{
                }, StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                // Failure to get either the Cipher or the SecretKeyFactory becomes an unchecked
                // RuntimeException, so callers only deal with the declared key and padding
                // exceptions.
                throw new RuntimeException(StringDecoder.decode("", (byte) 0x33, 0x45));
            }
            byte[] keyBytes = new byte[8];
            // The key bytes are big-endian: byte 0 is the top 8 bits, and for byte i the left
            // shift by i*8 followed by the unsigned shift by 56 keeps bits i*8 to i*8+7 from the
            // top; 0x0102030405060708 becomes 01, 02, 03, 04, 05, 06, 07, 08.
            keyBytes[0] = (byte) (compositeKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (compositeKey << i * 8 >>> 56);
            }
            // The eight bytes are wrapped in a DESKeySpec, and an all-zero 8-byte IV is used, so
            // the same index and key always produce the same plaintext.
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE,
                    factory.generateSecret(new DESKeySpec(keyBytes)),
                    new javax.crypto.spec.IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted, read as UTF-8 and cached in one step;
            // if doFinal throws, nothing is cached and the next call tries again.
            decryptedCache[index] = new String(
                    cipher.doFinal(java.util.Base64.getDecoder().decode(decodedStrings7[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }
}
