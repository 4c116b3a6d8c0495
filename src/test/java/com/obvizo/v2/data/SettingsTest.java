/*
 * Checks the getters against the settings.json in the app's assets, including a section id the
 * file does not contain.
 */
package com.obvizo.v2.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void sectionSettingsComeFromTheSettingsFile() {
        assertEquals(SettingsConstants.ModuleType.LIVE, Settings.getGbsettingsSectionsType("radio"));
        // For music and for an absent section the type is expected to be null, and the boolean
        // keys below false.
        assertNull(Settings.getGbsettingsSectionsType("music"));
        assertNull(Settings.getGbsettingsSectionsType("unknown"));
        assertTrue(Settings.getGbsettingsSectionsDisablenotificationplayer("podcast"));
        assertFalse(Settings.getGbsettingsSectionsDisablenotificationplayer("music"));
        assertTrue(Settings.getGbsettingsSectionsLivenobufferwhenstopped("radio"));
        assertFalse(Settings.getGbsettingsSectionsLivenobufferwhenstopped("tv"));
        assertFalse(Settings.getGbsettingsSectionsLivenobufferwhenstopped("unknown"));
    }
}
