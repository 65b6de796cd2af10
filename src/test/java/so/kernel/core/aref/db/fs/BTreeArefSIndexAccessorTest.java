/*
 * Tests for BTreeArefSIndexAccessor sorted on column 1 and backed by an FSBTree file. The tree
 * reads a row's key through a lookup that returns KEYS[rowId]. setUp adds row ids 3, 0, 4, 1 and 2
 * in that order, so keys arrive unsorted and include the tie 10. The other tests check rank order,
 * the get forms and their bounds, neighbour searches, delete, update, replaceAll, the copyFrom
 * forms and reading the tree back from its file.
 */
package so.kernel.core.aref.db.fs;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import so.aref.mem.MemRow;
import so.kernel.core.aref.db.fs.io.ArefSIndexAccessor;

public class BTreeArefSIndexAccessorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Column 1 of row id i is KEYS[i]. */
    private static final Integer[] KEYS = {30, 10, 20, 10, 40};
    private BTreeArefSIndexAccessor index;

    private BTreeArefSIndexAccessor accessor(String file) throws Exception {
        return new BTreeArefSIndexAccessor(1, new FSBTree(new File(folder.getRoot(), file), rowId -> KEYS[rowId]));
    }

    @Before
    public void setUp() throws Exception {
        index = accessor("a.ix");
        for (int rowId : new int[] {3, 0, 4, 1, 2}) {
            MemRow row = new MemRow(2);
            row.set(1, KEYS[rowId]);
            // size() is evaluated before add, so each add must return the number of entries there
            // were before the call.
            assertEquals(index.size(), index.add(row, rowId));
        }
    }

    @Test
    public void ranksFollowKeyThenRowId() throws Exception {
        // Sorted by key with ties broken by row id: 10 (row 1), 10 (row 3), 20 (row 2), 30 (row
        // 0), 40 (row 4).
        assertArrayEquals(new int[] {1, 3, 2, 0, 4}, index.get(0, 5));
        assertEquals(5, index.size());
        assertEquals(1, index.getSortColumn());
    }

    @Test
    public void getFormsAndTheirBounds() throws Exception {
        assertEquals(2, index.get(2));
        // A rank past the end gives -1.
        assertEquals(-1, index.get(9));
        // Each rank maps to its row id: rank 4 is row 4 and rank 0 is row 1.
        assertArrayEquals(new int[] {4, 1}, index.get(new int[] {4, 0}));
        // The result has the requested length of 3. Only ranks 3 and 4 exist, so the last slot
        // stays 0.
        assertArrayEquals(new int[] {0, 4, 0}, index.get(3, 3));
        int[] out = new int[4];
        // Ranks 2 and 3, taken from position 1 of the rank array, give rows 2 and 0, written to
        // out[2] and out[3]. The call returns 2, the number written.
        assertEquals(2, index.get(new int[] {1, 2, 3}, 1, 2, out, 2));
        assertArrayEquals(new int[] {0, 0, 2, 0}, out);
        // A start past the end, or a count of 0, writes nothing and returns 0.
        assertEquals(0, index.get(7, out, 0, 2));
        assertEquals(0, index.get(0, out, 0, 0));
        try {
            // The rank array is too short for the count, and a negative start rank is also out of
            // bounds.
            index.get(new int[] {1}, 0, 2, out, 0);
            fail();
        } catch (IndexOutOfBoundsException expected) {
        }
        try {
            index.get(-1, out, 0, 1);
            fail();
        } catch (IndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void neighbourRanksOfPresentAndAbsentKeys() throws Exception {
        assertEquals(1, index.lower(20));
        assertEquals(2, index.floor(20));
        assertEquals(2, index.ceiling(20));
        // Key 20 is at rank 2, so lower and higher step one rank to either side.
        assertEquals(3, index.higher(20));
        // For tied keys, indexOf gives the first rank.
        assertEquals(0, index.indexOf(10));
        assertEquals(-1, index.indexOf(25));
        // The absent key 25 lies between 20 (rank 2) and 30 (rank 3), so lower and floor give 2
        // and ceiling gives 3.
        assertEquals(2, index.lower(25));
        assertEquals(2, index.floor(25));
        assertEquals(3, index.ceiling(25));
        assertEquals(-1, index.lower(10));
        assertEquals(-1, index.higher(40));
        // When no rank qualifies, the result is -1.
        assertEquals(-1, index.ceiling(50));
    }

    @Test
    public void deleteAndUpdate() throws Exception {
        // The delete returns the rank the row had, 2. Deleting the row again returns a negative
        // value and leaves the size at 4.
        assertEquals(2, index.delete(2));
        assertEquals(4, index.size());
        assertTrue(index.delete(2) < 0);
        assertEquals(4, index.size());
        // Row 1's key moves from 10 to 35. The keys are passed in and KEYS is untouched, giving 10
        // (row 3), 30 (row 0), 35 (row 1), 40 (row 4).
        index.update(1, 10, 35);
        assertArrayEquals(new int[] {3, 0, 1, 4}, index.get(0, 4));
    }

    @Test
    public void replaceAllReadsTheKeys() throws Exception {
        // The keys come from the lookup: 40 for row 4 and 20 for row 2, so row 2 sorts first.
        index.replaceAll(new int[] {4, 2});
        assertArrayEquals(new int[] {2, 4}, index.get(0, 2));
        assertEquals(2, index.size());
        index.reset();
        assertEquals(0, index.size());
    }

    @Test
    public void copyFromTheThreeForms() throws Exception {
        BTreeArefSIndexAccessor copy = accessor("b.ix");
        copy.copyFrom(index);
        assertArrayEquals(index.get(0, 5), copy.get(0, 5));
        Map<Integer, Integer> subs = new HashMap<Integer, Integer>();
        subs.put(0, 7);
        subs.put(1, 8);
        // Only rows 0 and 1 are copied, renamed 7 and 8. Row 1's key 10 puts 8 first, and the size
        // of 2 shows that the earlier content was replaced.
        copy.copyFrom(index, subs);
        assertArrayEquals(new int[] {8, 7}, copy.get(0, 2));
        assertEquals(2, copy.size());
        copy.copyFrom(index, 10, 5);
        // Each row id is shifted by 10, and the order stays the same as the source's.
        assertArrayEquals(new int[] {11, 13, 12, 10, 14}, copy.get(0, 5));
        ArefSIndexAccessor other = (ArefSIndexAccessor) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {ArefSIndexAccessor.class}, (p, m, a) -> null);
        try {
            copy.copyFrom(other);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void treeIsReadBackFromItsFile() throws Exception {
        // Reopening a.ix rebuilds the order written in setUp, while a three-byte file is refused
        // with ArefIOException.
        assertArrayEquals(new int[] {1, 3, 2, 0, 4}, accessor("a.ix").get(0, 5));
        Files.write(new File(folder.getRoot(), "bad.ix").toPath(), new byte[] {1, 2, 3});
        try {
            accessor("bad.ix");
            fail();
        } catch (ArefIOException expected) {
        }
    }
}
