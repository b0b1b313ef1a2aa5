/*
 * Tests SaverLogic's pure helpers on the plain JVM, without Robolectric. They cover kind detection
 * from MIME type and extension, extension parsing, newest-first sorting that leaves its input
 * alone, kind filtering, numbering names for copies, and marking an item saved by name and size
 * together.
 */
package com.daldavo.mystatussaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class SaverLogicTest {

    /**
     * Size is always 10, which the isSaved test relies on.
     */
    private static SaverLogic.Item item(String name, long modified, int kind) {
        return new SaverLogic.Item(name, 10, modified, kind);
    }

    /**
     * Joins names with spaces, so expected orders read like "c a b".
     */
    private static String names(List<SaverLogic.Item> items) {
        StringBuilder sb = new StringBuilder();
        for (SaverLogic.Item it : items) sb.append(it.name).append(' ');
        return sb.toString().trim();
    }

    @Test public void kindOfPrefersMimeThenFallsBackToTheExtension() {
        // The MIME type wins over the extension, even with a leading space and capitals;
        // octet-stream, null or an unknown MIME falls back to the extension, matched in any case.
        assertEquals(SaverLogic.KIND_PHOTO, SaverLogic.kindOf("a.mp4", " Image/PNG"));
        assertEquals(SaverLogic.KIND_VIDEO, SaverLogic.kindOf("a.jpg", "video/mp4"));
        assertEquals(SaverLogic.KIND_PHOTO, SaverLogic.kindOf("a.JPEG", "application/octet-stream"));
        assertEquals(SaverLogic.KIND_VIDEO, SaverLogic.kindOf("a.3gp", null));
        assertEquals(SaverLogic.KIND_UNKNOWN, SaverLogic.kindOf("a.txt", "text/plain"));
        assertEquals(SaverLogic.KIND_UNKNOWN, SaverLogic.kindOf(null, null));
    }

    @Test public void extensionNeedsADotInsideTheName() {
        // Uses the last dot and lowercases the result; a dot at the start or end, no dot, or null
        // gives null.
        assertEquals("jpg", SaverLogic.extension("A.B.JPG"));
        assertNull(SaverLogic.extension(".nomedia"));
        assertNull(SaverLogic.extension("clip."));
        assertNull(SaverLogic.extension("archive"));
        assertNull(SaverLogic.extension(null));
    }

    @Test public void sortNewestFirstBreaksTiesByNameAndKeepsTheInput() {
        // Input order is b(1), c(5), a(1): c is newest, and the tie at 1 goes by name, a before b.
        // The input list must come back unchanged.
        List<SaverLogic.Item> in = Arrays.asList(item("b", 1, 1), item("c", 5, 1), item("a", 1, 2));
        assertEquals("c a b", names(SaverLogic.sortNewestFirst(in)));
        assertEquals("b c a", names(in));
    }

    @Test public void filterKeepsTheRequestedKindsAndDropsUnknown() {
        List<SaverLogic.Item> in = Arrays.asList(item("p", 1, SaverLogic.KIND_PHOTO),
                item("v", 1, SaverLogic.KIND_VIDEO), item("u", 1, SaverLogic.KIND_UNKNOWN));
        assertEquals("p v", names(SaverLogic.filter(in, SaverLogic.FILTER_ALL)));
        assertEquals("p", names(SaverLogic.filter(in, SaverLogic.FILTER_PHOTOS)));
        assertEquals("v", names(SaverLogic.filter(in, SaverLogic.FILTER_VIDEOS)));
    }

    @Test public void uniqueNameNumbersFromTwoUntilFree() {
        // "photo (2).jpg" is taken, so the next free name is "photo (3).jpg". Names with no
        // extension get the number at the end, as ".nomedia (2)" shows. An empty name becomes
        // "status", which is taken here, so it gets "(2)". A null set means nothing is taken.
        Set<String> taken = new HashSet<>(Arrays.asList("photo.jpg", "photo (2).jpg", "archive", ".nomedia", "status"));
        assertEquals("new.jpg", SaverLogic.uniqueName("new.jpg", taken));
        assertEquals("photo (3).jpg", SaverLogic.uniqueName("photo.jpg", taken));
        assertEquals("archive (2)", SaverLogic.uniqueName("archive", taken));
        assertEquals(".nomedia (2)", SaverLogic.uniqueName(".nomedia", taken));
        assertEquals("status (2)", SaverLogic.uniqueName("", taken));
        assertEquals("photo.jpg", SaverLogic.uniqueName("photo.jpg", null));
    }

    @Test public void isSavedMatchesNameAndSize() {
        Set<String> saved = new HashSet<>(Arrays.asList(SaverLogic.savedKey("a.jpg", 10)));
        assertTrue(SaverLogic.isSaved(item("a.jpg", 0, 1), saved));
        // A size of 11 does not match the key made with 10, and a null set matches nothing.
        assertFalse(SaverLogic.isSaved(new SaverLogic.Item("a.jpg", 11, 0, 1), saved));
        assertFalse(SaverLogic.isSaved(item("a.jpg", 0, 1), null));
    }
}
