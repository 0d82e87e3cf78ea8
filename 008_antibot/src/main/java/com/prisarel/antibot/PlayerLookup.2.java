package com.prisarel.antibot;

import java.util.Locale;

public interface PlayerLookup extends Supplier2 {
    PlayerSender findByName(String name);

    boolean hasName(String name);

    void refresh();

    TabCompleteSupport tabCompleteFor(AbstractCheck<?> check);

    PlayerSender lookup(Object o);

    /**
     * Busca primeiro pelo nome exato; se não encontrar, retorna o candidato cujo nome
     * começa com o prefixo (sem diferenciar maiúsculas) e tem o tamanho mais próximo dele.
     */
    default PlayerSender findByPrefix(String prefix) {
        // This cast requires every implementor to also be a PlayerRegistry, otherwise
        // ClassCastException.
        PlayerSender found = ((PlayerRegistry) this).findByName(prefix);
        if (found != null) return found;

        PlayerSender best = null;
        int bestDiff = Integer.MAX_VALUE;
        // Locale.ENGLISH keeps the case mapping independent of the server locale, for example the
        // Turkish dotless i.
        String lowerPrefix = prefix.toLowerCase(Locale.ENGLISH);

        for (PlayerSender e : ((PlayerRegistry) this).candidates()) {
            String name = e.getName();
            if (name.toLowerCase(Locale.ENGLISH).startsWith(lowerPrefix)) {
                // For prefix "ab", "abc" gives 1 and "abcdef" gives 4, so "abc" wins.
                int diff = Math.abs(name.length() - lowerPrefix.length());
                // Strict less-than keeps the earliest candidate on ties.
                if (diff < bestDiff) {
                    bestDiff = diff;
                    best = e;
                }
                // Diff 0 means the same name ignoring case, and no candidate can beat that.
                if (bestDiff == 0) {
                    return best;
                }
            }
        }

        return best;
    }
}
