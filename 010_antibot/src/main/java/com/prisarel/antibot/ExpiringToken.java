package com.prisarel.antibot;

import lombok.Generated;

public class ExpiringToken {
   final long issuedAt;
   final String tokenName;
   final long expiresAt;

   @Generated
   ExpiringToken(String tokenName, long issuedAt, long expiresAt) {
      this.tokenName = tokenName;
      this.issuedAt = issuedAt;
      this.expiresAt = expiresAt;
   }
}
