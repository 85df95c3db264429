/*
 * Checks that WordUtil.getSpells turns Chinese characters into lower-case pinyin with no
 * separators, and that a mixed name keeps that spelling at its start.
 */
package com.bravirel.publish.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WordUtilTest {

    @Test
    public void spellsHanziAsLowerCasePinyin() {
        assertEquals("baoma", WordUtil.getSpells("宝马"));
        // the brand search matches typed initials of the spelling
        assertTrue(WordUtil.getSpells("奥迪A4").startsWith("aodi"));
    }
}
