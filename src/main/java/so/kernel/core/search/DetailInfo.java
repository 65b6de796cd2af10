/*
 * Stores document details as values under dotted keys such as "version.7.status", together with
 * per-key access flags that hide values from readers. addVersion keeps the version ids in a
 * descending array under "version.ids" and stores each version's fields under
 * "version.<id>.<field>". get and getVersionInfo go through checkAccessRight, which walks a key's
 * dotted prefixes and refuses the key if any prefix was denied. For the lowest and highest version
 * ids, version lookups also check the "first" and "last" keys, using a sorted and cached copy of
 * the ids. Externalization writes both maps as key/value runs, each ended by a null key, and
 * reading clears the cached ids.
 */
package so.kernel.core.search;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import so.kernel.core.notary.Signatures;

/**
 * Detail info about document for EDSD document
 *
 */
public class DetailInfo implements Externalizable {

    private static final long serialVersionUID = -8894623278189687431L;
    public static final String CREATED = "created"; //NOI18N
    public static final String CREATED_DATE = "created.date"; //NOI18N
    public static final String CREATED_USER = "created.user"; //NOI18N
    public static final String CREATED_OWNER = "created.owner"; //NOI18N
    public static final String CREATED_USER_NAME = "created.user_name"; //NOI18N
    /* Fields. locked */
    public static final String LOCKED = "locked"; //NOI18N
    public static final String LOCKED_DATE = "locked.date"; //NOI18N
    public static final String LOCKED_USER = "locked.user"; //NOI18N
    public static final String LOCKED_USER_NAME = "locked.user_name"; //NOI18N
    public static final String LOCKED_LOCK = "locked.lock"; //NOI18N
    public static final String LOCKED_UNLOCK = "locked.unlock"; //NOI18N
    /* Fields. current */
    public static final String CURRENT = "current"; //NOI18N
    public static final String CURRENT_DATE = "current.date"; //NOI18N
    public static final String CURRENT_OWNER = "current.owner"; //NOI18N
    public static final String CURRENT_USER = "current.user"; //NOI18N
    public static final String CURRENT_USER_NAME = "current.user_name"; //NOI18N
    public static final String CURRENT_VERSIONID = "current.id"; //NOI18N
    /* Fields. Current end operation. */
    public static final String CURRENT_END_OPERATION = "current.endoperation";//NOI18N
    /* Fields. Current document status */
    public static final String CURRENT_STATUS = "current.status"; //NOI18N
    /* version */
    public static final String VERSION = "version"; //NOI18N
    public static final String FIRST = "first"; //NOI18N
    public static final String MIDDLE = "middle"; //NOI18N
    public static final String LAST = "last"; //NOI18N
    public static final String ID = "id"; //NOI18N
    public static final String END_DATE = "enddate"; //NOI18N
    public static final String STATUS = "status"; //NOI18N
    /* id of transaction */
    public static final String TRANSACTION = "transaction"; //NOI18N
    public static final String USER = "user"; //NOI18N
    public static final String USER_NAME = "user_name"; //NOI18N
    public static final String VIEW = "view"; //NOI18N
    public static final String IDS = "ids"; //NOI18N
    public static final String DATE = "date"; //NOI18N
    public static final String OWNER = "owner"; //NOI18N
    public static final String AVAILABILITY = "availability"; //NOI18N
    public static final String MAIL = "mail"; //NOI18N
    public static final String SIGNATURES = "singantures"; //NOI18N
    public static final String BINDER_NAME = "bindername";
    /* Interested props map */
    private transient Map<String, Object> properties = new HashMap<String, Object>();
    private transient Map<String, Boolean> accessDenied = new HashMap<String, Boolean>();
    /**
     * Ascending cache built by getIds, separate from the descending array stored in properties.
     */
    private transient int[] ids;

    public DetailInfo() {
    }

    public void addVersion(int versionId, Date endDate, Object status, Object transaction, String endUserName, String owner, Signatures signs, String binderName) {
        synchronized (properties) {
            StringBuilder sb = new StringBuilder();

            sb.append(VERSION);
            sb.append('.');
            sb.append(IDS);

            // The stored array is kept in descending order by the insertion below.
            int[] ids = (int[]) properties.get(sb.toString());

            if (ids == null || ids.length == 0) {
                ids = new int[]{versionId};
            } else {
                boolean replace = false;

                int i;

                // Stops at the first smaller id, so the new id goes before it; replace records
                // whether the last larger-or-equal element equals the new id. Adding 7 to [9, 5,
                // 2] breaks at i=1 and gives [9, 7, 5, 2]; adding 5 sets replace at i=1, so
                // nothing changes; adding 1 runs to the end and appends.
                for (i = 0; i < ids.length; i++) {
                    if (versionId > ids[i]) {
                        break;
                    }
                    replace = ids[i] == versionId;
                }

                if (!replace) {
                    int[] _ids = new int[ids.length + 1];
                    System.arraycopy(ids, 0, _ids, 0, i);
                    _ids[i] = versionId;

                    if (i < ids.length) {
                        System.arraycopy(ids, i, _ids, i + 1, ids.length - i);
                    }
                    ids = _ids;
                }
            }

            properties.put(sb.toString(), ids);
            // Clears the cache so getIds sorts the ids again, with this version among them.
            synchronized (this) {
                this.ids = null;
            }
            // Cuts "version.ids" back to "version." so the next keys become
            // "version.<id>.<field>"; pos marks the end of that prefix so each field reuses it,
            // for example "version.7.id" and then "version.7.date".
            sb.setLength(VERSION.length() + 1);
            sb.append(versionId);
            sb.append('.');

            int pos = sb.length();

            sb.append(ID);
            properties.put(sb.toString(), versionId);
            sb.setLength(pos);
            sb.append(DATE);

            if (endDate != null) {
                properties.put(sb.toString(), endDate);
            }

            sb.setLength(pos);
            sb.append(STATUS);

            // A null status is stored as the "<NULL>" marker so the key always exists; other null
            // arguments skip their put and leave any earlier value in place.
            if (status != null) {
                properties.put(sb.toString(), status);
            } else {
                properties.put(sb.toString(), "<NULL>");
            }

            sb.setLength(pos);
            sb.append(TRANSACTION);

            if (transaction != null) {
                properties.put(sb.toString(), transaction);
            }

            sb.setLength(pos);
            sb.append(USER_NAME);

            if (endUserName != null) {
                properties.put(sb.toString(), endUserName);
            }

            sb.setLength(pos);
            sb.append(OWNER);

            if (owner != null) {
                properties.put(sb.toString(), owner);
            }
            sb.setLength(pos);
            /* Signatures */
            sb.append(SIGNATURES);
            if (signs != null) {
                properties.put(sb.toString(), signs);
            }

            sb.setLength(pos);
            sb.append(BINDER_NAME);
            // binderName is stored even when null, as a null value under its key.
            properties.put(sb.toString(), binderName);
        }
    }

    /**
     * Get detail information parameter if access is allow, otherwise null.
     * @param key
     * @return
     */
    public Object get(String key) {
        // Access is decided before the lookup, so a denied key reads as null exactly like a
        // missing one.
        if (checkAccessRight(key)) {
            return properties.get(key);
        }
        return null;
    }

    /**
     * Add detail information parameter; a null value removes it
     * @param key
     * @param value
     */
    public void put(String key, Object value) {
        if (value != null) {
            properties.put(key, value);
        } else {
            properties.remove(key);
        }
    }

    /**
     * Returns an ascending copy of "version.ids". The copy is made once and cleared by addVersion
     * and readExternal. "version.ids" must be present and readable.
     */
    private synchronized int[] getIds() {
        if (ids != null) {
            return ids;
        }

        // When "version" is denied, callers fail their own access check before reaching here, so a
        // null array here means the key is missing.
        final int[] _ids = (int[]) get(VERSION + '.' + IDS);
        ids = new int[_ids.length];
        System.arraycopy(_ids, 0, ids, 0, _ids.length);
        Arrays.sort(ids);
        return ids;
    }

    /**
     * Only an explicit FALSE denies; TRUE does not grant and the walk still goes on to the parent.
     * Denying "version" makes "version.3.status" fail after checking "version.3.status", then
     * "version.3", then "version"; a key with no dot passes unless it is itself denied.
     */
    public boolean checkAccessRight(String key) {
        final Boolean b = accessDenied.get(key);
        if (b != null && !b) {
            return false;
        }

        final int index = key.lastIndexOf('.');

        if (index == -1) {
            return true;
        }

        final String str = key.substring(0, index);

        return checkAccessRight(str);
    }

    public Object getVersionInfo(String key, String id) {
        if (checkVersionAccessRight(key, id)) {
            return properties.get(createVersionKey(key, id));
        }

        return null;
    }

    private String createVersionKey(String key, String id) {
        return createName(DetailInfo.VERSION, id, key);
    }

    public void putVersionInfo(String key, String id, Object value) {
        put(createVersionKey(key, id), value);
    }

    public boolean checkVersionAccessRight(String key, String id) {
        // Both orders, "version.<key>.<id>" and "version.<id>.<key>", must pass.
        boolean rslt = checkAccessRight(createName(VERSION, key, id)) && checkAccessRight(createName(VERSION, id, key));

        if (rslt) {
            final int[] ids = getIds();

            // ids is ascending, so with ids {2, 5, 9} and id "2" the "first" keys are also
            // checked; with one id both the first and last checks apply. The first branch can
            // assign instead of combine because rslt is already true here.
            if (id.equals(Integer.toString(ids[0]))) {
                rslt = checkAccessRight(createName(VERSION, key, FIRST)) && checkAccessRight(createName(VERSION, FIRST, key));
            }

            if (id.equals(Integer.toString(ids[ids.length - 1]))) {
                rslt &= checkAccessRight(createName(VERSION, key, LAST)) && checkAccessRight(createName(VERSION, LAST, key));
            }
        }

        return rslt;
    }

    private String createName(String prefix, String name, String suffix) {
        return prefix + '.' + name + '.' + suffix;
    }

    public void accessDenied(String key) {
        accessDenied.put(key, Boolean.FALSE);
    }

    public void accessRight(String key) {
        accessDenied.put(key, Boolean.TRUE);
    }

    public boolean isLocked() {
        // Absent means not locked; a value under "locked" that is not a Boolean causes a
        // ClassCastException.
        Boolean val = (Boolean) properties.get(LOCKED);
        if (val != null) {
            return val;
        }
        return false;
    }

    @Override
    public void writeExternal(ObjectOutput out)
            throws IOException {
        // Each run ends with a null written as the key, which readExternal uses as its stop
        // marker.
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            out.writeObject(entry.getKey());
            out.writeObject(entry.getValue());
        }
        out.writeObject(null);
        for (Map.Entry<String, Boolean> entry : accessDenied.entrySet()) {
            out.writeObject(entry.getKey());
            // Written as a primitive boolean to match readBoolean on the way in.
            out.writeBoolean(entry.getValue().booleanValue());
        }
        out.writeObject(null);
    }

    @Override
    public void readExternal(ObjectInput in)
            throws IOException, ClassNotFoundException {
        String key;
        properties = new HashMap<String, Object>();
        key = (String) in.readObject();
        while (key != null) {
            properties.put(key, in.readObject());
            key = (String) in.readObject();
        }
        accessDenied = new HashMap<String, Boolean>();
        key = (String) in.readObject();
        while (key != null) {
            accessDenied.put(key, in.readBoolean());
            key = (String) in.readObject();
        }
        // The cache may hold ids from before the read, so it is cleared and rebuilt from the new
        // properties.
        ids = null;
    }
}
