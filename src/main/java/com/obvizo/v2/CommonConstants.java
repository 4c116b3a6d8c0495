package com.obvizo.v2;

/**
 * Constantes communes de l'application.
 */
public final class CommonConstants {

    /** Schéma des liens internes qui ouvrent l'application sur un contenu. */
    public static final String DEEP_LINKING_CUSTOM_SCHEME = "obvizo://";
}
