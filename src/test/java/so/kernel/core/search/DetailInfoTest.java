/*
 * Checks how DetailInfo stores per-version fields under keys of the form version.<id>.<field> and
 * lists the ids under version.ids. It also checks that keys are hidden by a denied prefix or by
 * the first and last aliases, and that values and denials survive Java serialization. Each test
 * builds its own instance through info(), so no state passes between tests.
 */
package so.kernel.core.search;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

import org.junit.Test;

public class DetailInfoTest {

    /**
     * Adds ids 5, 9, 7 and 7 again; the second call for 7 replaces its status s7 with again, and
     * version 9 carries only a transaction number, 11.
     */
    private static DetailInfo info() {
        DetailInfo d = new DetailInfo();
        d.addVersion(5, new Date(5), "s5", null, "u", "o", null, "b");
        d.addVersion(9, null, null, 11, null, null, null, null);
        d.addVersion(7, null, "s7", null, null, null, null, null);
        d.addVersion(7, null, "again", null, null, null, null, null);
        return d;
    }

    @Test
    public void versionsAreKeptDescendingWithTheirKeys() {
        DetailInfo d = info();
        // Insertion order 5, 9, 7 comes back as 9, 7, 5, and the repeated id 7 is listed once.
        assertArrayEquals(new int[] {9, 7, 5}, (int[]) d.get("version.ids"));
        assertEquals(5, d.get("version.5.id"));
        assertEquals(new Date(5), d.get("version.5.date"));
        // A null status passed to addVersion reads back as the text <NULL>, while a null put later
        // removes the key.
        assertEquals("<NULL>", d.get("version.9.status"));
        assertEquals(11, d.get("version.9.transaction"));
        assertEquals("again", d.getVersionInfo("status", "7"));
        assertEquals("b", d.get("version.5.bindername"));
        d.putVersionInfo("status", "7", null);
        assertNull(d.get("version.7.status"));
    }

    @Test
    public void deniedPrefixHidesEveryKeyBelowIt() {
        DetailInfo d = info();
        d.accessDenied("version.7");
        assertNull(d.get("version.7.id"));
        assertEquals(5, d.get("version.5.id"));
        d.accessRight("version.7");
        assertEquals(7, d.get("version.7.id"));
        assertFalse(d.isLocked());
        d.put(DetailInfo.LOCKED, Boolean.TRUE);
        assertTrue(d.isLocked());
    }

    @Test
    public void firstAndLastRulesApplyToTheOldestAndNewestVersion() {
        DetailInfo d = info();
        // Here first names the lowest id, 5, and last the highest, 9, so only the date of 5 and
        // the status of 9 are hidden.
        d.accessDenied("version.date.first");
        d.accessDenied("version.last.status");
        assertNull(d.getVersionInfo("date", "5"));
        assertTrue(d.checkVersionAccessRight("date", "7"));
        assertTrue(d.checkVersionAccessRight("date", "9"));
        assertFalse(d.checkVersionAccessRight("status", "9"));
        assertTrue(d.checkVersionAccessRight("status", "5"));
        d.accessDenied("version.7.status");
        assertFalse(d.checkVersionAccessRight("status", "7"));
        d.addVersion(12, null, null, null, null, null, null, null);
        // Once id 12 is added, the last rule moves to 12 and the status of 9 is readable again, so
        // the alias is resolved on each check, not when the rule is set.
        assertTrue(d.checkVersionAccessRight("status", "9"));
        assertFalse(d.checkVersionAccessRight("status", "12"));
    }

    @Test
    public void externalizationRoundTrip() throws Exception {
        DetailInfo d = info();
        d.accessDenied("version.9");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(d);
        }
        DetailInfo back = (DetailInfo) new ObjectInputStream(
            new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("s5", back.get("version.5.status"));
        assertNull(back.get("version.9.id"));
        assertArrayEquals(new int[] {9, 7, 5}, (int[]) back.get("version.ids"));
        assertTrue(back.checkVersionAccessRight("id", "5"));
    }
}
