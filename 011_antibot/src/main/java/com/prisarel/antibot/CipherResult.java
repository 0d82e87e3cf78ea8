/*
 * Immutable pairing of a delivery status with a text value, with getters and an all-fields
 * constructor generated by Lombok.
 */
package com.prisarel.antibot;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public final class CipherResult {
   private final DeliveryStatus status;
   private final String text;
}
