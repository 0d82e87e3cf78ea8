package com.prisarel.antibot;

import lombok.Getter;

@Getter
public final class ProfileEntry {

    private final ProfileOwner profile;
    private final String accountName;

    public ProfileEntry(ProfileOwner uuid, String accountName) {
        this.profile = uuid;
        this.accountName = accountName;
    }
}
