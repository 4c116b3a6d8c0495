package com.obvizo.v2.data;

/**
 * Constantes des réglages.
 */
public final class SettingsConstants {

    /** Type d'une section, tel que le donne son champ "type". */
    public enum ModuleType {
        LIVE
    }
}
