/*
 * Empty marker interface with no methods; types implement it only to be tagged.
 */
package com.prisarel.antibot;

public interface MarkerTag {
}
