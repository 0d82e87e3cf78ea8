/*
 * Plain data holder: Lombok generates a getter for each field and one constructor taking all
 * twelve fields in declared order.
 */
package com.prisarel.antibot;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class RuleConfig {
	int code;
	String name;
	String version;
	boolean enabled;
	int count;
	int level;
	TimedSession[] primaryRules;
	TimedSession[] secondaryRules;
	TimedSession[] tertiaryRules;
	TimedSession[] fallbackRules;
	long timestamp;
	long expiry;
}
