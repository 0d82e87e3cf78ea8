/*
 * Maps Status ordinals to switch case numbers: SUCCESS to 1 and CAPTCHA to 2. Every other ordinal
 * stays 0.
 */
package com.prisarel.antibot;

class SwitchMapHolder {
    private static int captchaCase;
    private static int successCase;
    static int[] $SwitchMap$com$prisarel$antibot$utils$enums$EnumOrdinalMap = new int[Status.values().length];

    static {
        successCase = Integer.reverse(Integer.MIN_VALUE);
        // 198 & 31 is 6, so 128 >>> 6 is 2. ~198 + 1 is -198, and -198 & 31 is 26, so 128 << 26
        // overflows to 0. The result is 2.
        captchaCase = 128 >>> 198 | 128 << ~198 + 1;
        try {
            // NoSuchFieldError is caught so the remaining entries still get filled if a constant
            // is missing at runtime.
            SwitchMapHolder.$SwitchMap$com$prisarel$antibot$utils$enums$EnumOrdinalMap[Status.SUCCESS.ordinal()] = successCase;
        } catch (NoSuchFieldError ignored) {
            // empty catch block
        }
        try {
            SwitchMapHolder.$SwitchMap$com$prisarel$antibot$utils$enums$EnumOrdinalMap[Status.CAPTCHA.ordinal()] = captchaCase;
        } catch (NoSuchFieldError ignored) {
            // empty catch block
        }
    }
}
