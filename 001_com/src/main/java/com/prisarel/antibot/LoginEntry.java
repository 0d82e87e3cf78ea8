package com.prisarel.antibot;

public final class LoginEntry {

    private final String accountName;
    private final AccountProvider provider;

    public LoginEntry(AccountProvider provider, String accountName) {
        this.provider = provider;
        this.accountName = accountName;
    }

    public String getAccountName() {
        return this.accountName;
    }

    public AccountProvider getProvider() {
        return this.provider;
    }

}
