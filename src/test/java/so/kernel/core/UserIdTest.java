/*
 * Tests for UserId and its UserEnvironment view. They cover the group list, the copy constructor,
 * equality and hashing by id, the read-only view, toString, the copying of the wildcard bytes and
 * the two kinds of ExpirePasswordException.
 */
package so.kernel.core;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.naming.directory.BasicAttributes;

import org.junit.Test;

import so.kernel.core.exceptions.ExpirePasswordException;

public class UserIdTest {

    @Test
    public void groupsStartWithZeroIgnoreDuplicatesAndRemoveByValue() {
        UserId u = new UserId();
        // Group 0 is present from construction. The second add of 5 is ignored and 2 is removed by
        // value, which leaves [0, 5].
        u.addToGroup(5);
        u.addToGroup(2);
        u.addToGroup(5);
        u.removeFromGroup(2);
        assertEquals(List.of(0, 5), Collections.list(u.groups()));
        assertTrue(u.belongToGroup(5));
        List<Integer> copy = new ArrayList<Integer>(List.of(9));
        // The target list held 9 before the copy and holds only [0, 5] after it, so the copy
        // replaces what was there.
        u.groupsCopyTo(copy);
        assertEquals(List.of(0, 5), copy);
        // initGroups returns the list to just group 0.
        u.initGroups();
        assertEquals(List.of(0), Collections.list(u.groups()));
    }

    @Test
    public void copyConstructorTakesLoginAndNewUlaDescriptorOnly() {
        UserId u = new UserId();
        u.setId(3);
        u.setLoginName("ann");
        u.addToGroup(4);
        assertFalse(u.isULA());
        u.setULADescriptior(new UserId.ULADescriptor("svc", "pw"));
        // The copy takes only the login name and a new ULA descriptor with the same values. The id
        // stays null and group 4 is not copied.
        UserId c = new UserId(u);
        assertEquals("ann", c.getLoginName());
        assertNull(c.getId());
        assertFalse(c.belongToGroup(4));
        assertTrue(c.isULA());
        assertNotSame(u.getULADescriptor(), c.getULADescriptor());
        assertEquals("svc", c.getULADescriptor().getServiceName());
        assertEquals("pw", c.getULADescriptor().getServicePassword());
    }

    @Test
    public void equalityAndHashFollowTheId() {
        UserId a = new UserId();
        a.setId(7);
        UserId b = new UserId();
        b.setId(7);
        b.setLoginName("other");
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        // An Integer equal to the id counts as equal, but a Long with the same value does not.
        assertEquals(a, Integer.valueOf(7));
        assertNotEquals(a, Long.valueOf(7));
        // Two UserIds without an id are equal.
        assertEquals(new UserId(), new UserId());
        // With id 7, XOR-ing a's hash with 7 gives the hash of a UserId with no id.
        assertEquals(new UserId().hashCode(), a.hashCode() ^ 7);
        UserEnvironment env = new UserEnvironment(a);
        assertEquals(a, env);
        // Equality holds in both directions between UserId and UserEnvironment, and their hashes
        // match.
        assertEquals(env, b);
        assertEquals(a.hashCode(), env.hashCode());
        assertNotEquals(a, "7");
    }

    @Test
    public void environmentIsAReadOnlyViewWithDistinctIds() {
        UserId u = new UserId();
        u.setId(1);
        u.setLoginName("bob");
        u.addToGroup(8);
        u.setUserPhoto(new byte[] {4});
        u.setAttributes(new BasicAttributes("cn", "bob"));
        UserEnvironment env = new UserEnvironment(u);
        assertEquals("bob", env.getLoginName());
        assertTrue(env.belongToGroup(8));
        assertArrayEquals(new byte[] {4}, env.getUserPhoto());
        // The view returns the very same attributes object, not a copy.
        assertSame(u.getAttributes(), env.getAttributes());
        // Confirming ULA disconnection through the view is written to the underlying UserId.
        env.confirmULADisconnecting();
        assertTrue(u.isULADisconnectingConfirmed());
        // Each UserEnvironment gets its own env id, even over the same UserId.
        assertNotEquals(env.getEnvId(), new UserEnvironment(u).getEnvId());
        // All eight setters on the view throw UnsupportedOperationException.
        Runnable[] setters = {() -> env.setId(2), () -> env.setLoginName("x"), () -> env.setPasswd("x"),
            () -> env.addToGroup(3), () -> env.removeFromGroup(8), env::initGroups,
            () -> env.setExpirePasswordWarning(true), () -> env.setUserPhoto(null)};
        for (Runnable r : setters) {
            try {
                r.run();
                fail();
            } catch (UnsupportedOperationException expected) {
            }
        }
        // Setting the ULA descriptor is not blocked on the view and writes through to u.
        env.setULADescriptior(new UserId.ULADescriptor("s", "p"));
        assertTrue(u.isULA());
        assertTrue(env.isULA());
    }

    @Test
    public void toStringHidesThePassword() {
        UserId u = new UserId();
        u.setLoginName("ann");
        u.setPasswd("secret");
        assertFalse(u.toString().contains("secret"));
        assertTrue(u.toString().contains("ann"));
    }

    @Test
    public void wildCardIsCopiedBothWays() {
        // The wildcard starts as null.
        UserEnvironment env = new UserEnvironment(new UserId());
        assertNull(env.getWildCard());
        byte[] in = {1, 2};
        env.setWildCard(in);
        // Changing the caller's array after the set leaves the stored bytes unchanged, and so does
        // changing a returned array.
        in[0] = 9;
        byte[] out = env.getWildCard();
        assertArrayEquals(new byte[] {1, 2}, out);
        out[1] = 9;
        assertArrayEquals(new byte[] {1, 2}, env.getWildCard());
    }

    @Test
    public void expiredPasswordAgainstExpiringWithHandler() {
        // The byte-array constructor marks the password as already expired and sets no handler.
        ExpirePasswordException expired = new ExpirePasswordException(new byte[] {1});
        assertTrue(expired.isExpired());
        assertNull(expired.getHandler());
        BrokerHandler handler = (name, shortcutId, event) -> event;
        // The handler constructor marks the password as expiring soon, with 3 days left, and keeps
        // the handler instance.
        ExpirePasswordException soon = new ExpirePasswordException(handler, 3, null);
        assertFalse(soon.isExpired());
        assertSame(handler, soon.getHandler());
        assertEquals(3, soon.getDaysToExpire());
    }
}
