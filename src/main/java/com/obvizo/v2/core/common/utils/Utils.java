package com.obvizo.v2.core.common.utils;

/**
 * Outils divers.
 */
public final class Utils {

    /**
     * @return true si la chaîne n'est ni nulle ni vide (espaces exceptés)
     */
    public static boolean isStringValid(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
