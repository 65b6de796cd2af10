/*
 * Reads historized table data for a client by combining a local store, reached through the
 * abstract hooks, with requests sent to the server. Public entry points turn an event name into an
 * event id using the document's started operation. They then look up the table id in a static
 * cache keyed by binder name and event id. On a miss, loadTable asks the server for the id and
 * substitute properties, revalidates the stored table info by hash and caches the mapping.
 * Snapshot reads check whether the local snapshot for a date is marked correct; if not, a request
 * carrying the local hash lets the server confirm the snapshot, reject it or send data. All state
 * is static, and server failures come back as null or empty results rather than exceptions.
 */
package so.kernel.core;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.kernel.core.cache.Cache;
import so.kernel.core.cache.CacheItem;
import so.kernel.core.events.ServerEvent;
import so.kernel.core.exceptions.ServerTemporaryOutException;
import so.kernel.core.exceptions.ShutdownException;
import so.kernel.core.ht.DateInterval;
import so.kernel.core.ht.HTObject;
import so.kernel.core.ht.HTRequest;
import so.kernel.core.ht.HTResponse;
import so.kernel.core.ht.TableInfo;
import so.util.DebugOutput;

/**
 * This global abstract class manages the operations of reading the historized data.
 * The last created instance is shared by the static methods.
 */
public abstract class ClientHistoricalTable
{

    /**
     * Field keys of each cache item; NAME and HISTORIZE_ID are the keys given to the Cache
     * constructor, and they are the only ones used with cache.get, by binder name or by table id.
     */
    private final static String EVENT_ID = "e";
    private final static String HISTORIZE_ID = "i";
    private final static String SUBSTITUTE = "s";
    private final static String NAME = "n";
    private final static String SHORTCUT_ID = "q";

    /**
     * Every static method delegates local storage work to this object; refreshSnapshot returns
     * early while it is null, the other paths dereference it, so a subclass must have been
     * constructed first.
     */
    private static ClientHistoricalTable instance = null;
    /**
     * Items tie a binder name and event id to a table id, shortcut id and substitute properties;
     * they are added by loadTable and getSubstitute and never removed in this class.
     */
    private static Cache<Object> cache = new Cache<Object>(new String[]
    {
        NAME,
        HISTORIZE_ID
    });

    protected ClientHistoricalTable()
    {
        instance = this;
    }

    /**
     * Used by getHistorizeObject when no time is given.
     */
    protected abstract HTObject getNowHTObject(Integer htid, int sortingColumn);

    protected abstract HTObject getHTObject(Integer htid, Date date, int sortingColumn);

    /**
     * Called right after loadTable with the hash from the server's table response; a non-null
     * result is accepted as a valid local snapshot and marked correct without a further request.
     */
    protected abstract HTObject getHTObject(Integer htid, Date date, int sortingColumn, byte[] hash);

    /**
     * A null result makes loadHistorizeObject send a request with only the date, so the server
     * must reply with data.
     */
    protected abstract byte[] getHash(Integer htid, Date date);

    /**
     * Read by getSnapshotInterval after the snapshot has been reloaded if needed; it is called
     * even when that reload failed.
     */
    protected abstract DateInterval getInterval(Integer htid, Date date);

    protected abstract Iterator<DateInterval> getIntervals(Integer htid);

    /**
     * refreshSnapshotsIn issues one reload for each interval this yields for the given range.
     */
    protected abstract Iterator<DateInterval> getIntervals(Integer htid, DateInterval interval);

    /**
     * Set when the server confirms the hash of the local snapshot, or when a hash match is found
     * right after loading the table.
     */
    protected abstract void markSnapshotCorrect(Integer htid, Date date);

    /**
     * Called when the server reports that the local snapshot hash no longer matches.
     */
    protected abstract void removeSnapshot(Integer htid, Date date);

    /**
     * Gates every reload: snapshots reported correct are served from the store without contacting
     * the server.
     */
    protected abstract boolean isCorrectSnapshot(Integer htid, Date date);

    /**
     * Receives the whole response when the server returns no hash verdict.
     */
    protected abstract void setData(Integer htid, HTResponse response);

    protected abstract boolean existsHT(Integer htid);

    /**
     * Together with existsHT, decides whether loadTable must revalidate the table info and whether
     * refreshSnapshot does any work.
     */
    protected abstract boolean checked(Integer htid);

    /**
     * Called only when the server confirms the stored info hash.
     */
    protected abstract void check(Integer htid);

    protected abstract byte[] getInfoHash(Integer htid);

    /**
     * Receives the hash field of the server's info response when the stored hash was not
     * confirmed.
     */
    protected abstract void updateTableInfo(Integer htid, byte[] data);

    protected abstract TableInfo getTableInfo(Integer htid);

    /**
     * Called when the table info request fails, so the table id is dropped from the store.
     */
    protected abstract void remove(Integer htid);

    //================================================================================================
    //================================================================================================

    /**
     * Reloads from the server the snapshots of the given table. Nothing is done if the table
     * does not exist locally or has not been checked yet.
     * @param htid the internal historize id
     * @param interval the interval in which data shall be updated, or null if all known intervals
     * and the current moment shall be considered
     */
    public static synchronized void refreshSnapshot(Integer htid, DateInterval interval)
    {

        // A table becomes checked only after loadTable had its info hash confirmed, so tables not
        // yet validated are left untouched.
        if ((instance == null) ||
                (!instance.existsHT(htid)) ||
                (!instance.checked(htid)))
        {
            return;
        }

        if (interval != null)
        {
            refreshSnapshotsIn(htid, interval);
        }
        else
        {
            //collect the intervals before refreshing them
            Iterator<DateInterval> iter = instance.getIntervals(htid);
            // The reloads can add or remove snapshots through setData and removeSnapshot, so the
            // intervals are copied into a list before any reload runs.
            List<DateInterval> intervals = new ArrayList<DateInterval>();
            while (iter.hasNext())
            {
                intervals.add(iter.next());
            }

            iter = intervals.iterator();
            while (iter.hasNext())
            {
                refreshSnapshotsIn(htid, iter.next());
            }

            // Adds a window around the present so snapshots valid now are refreshed too; at a
            // clock of T ms it spans T-10 to T+60000, with the two clock readings taken
            // separately.
            refreshSnapshotsIn(htid, new DateInterval(new Date(System.currentTimeMillis() - 10), new Date(System.currentTimeMillis() + 60000)));
        }
    }

    /**
     * Reloads data in memory
     * @param htid the internal historize id
     * @param interval the interval
     */
    private static synchronized void refreshSnapshotsIn(Integer htid, DateInterval interval)
    {
        // The store decides which intervals fall in the given range; with none, only the
        // temporary-interval branch below can do any work.
        Iterator<DateInterval> iter = instance.getIntervals(htid, interval);
        while (iter.hasNext())
        {
            DateInterval di = iter.next();
            //the client name, event and shortcut are taken from the cache;
            //only the first date of the interval is reloaded

            Enumeration<CacheItem<Object>> items = cache.get(HISTORIZE_ID, htid);
            // Only the first cache item for this table id is used; if the table was never cached,
            // nothing is reloaded for this interval.
            if (items.hasMoreElements())
            {
                CacheItem<Object> ci = items.nextElement();
                Object name = ci.get(NAME);
                // Both values were stored as boxed ints by loadTable or getSubstitute, so the
                // casts and unboxing match what was put.
                Integer eventid = (Integer) ci.get(EVENT_ID);
                Integer shortcutId = (Integer) ci.get(SHORTCUT_ID);
                // One millisecond past the start is requested so the date lies inside the interval
                // rather than on its edge; a start of 1000 gives 1001.
                loadHistorizeObject(name, shortcutId.intValue(), eventid.intValue(), htid, new Date(di.getStart().getTime() + 1));
            }
        }

        //for the temporary interval also reload the current data
        if (interval.equals(DateInterval.getTemp()))
        {
            // Repeats the same cache lookup; the date used below is taken when loadHistorizeObject
            // is called, independent of refreshSnapshot's one-minute window.
            Enumeration<CacheItem<Object>> items = cache.get(HISTORIZE_ID, htid);
            if (items.hasMoreElements())
            {
                CacheItem<Object> ci = items.nextElement();
                Object name = ci.get(NAME);
                Integer eventid = (Integer) ci.get(EVENT_ID);
                Integer shortcutId = (Integer) ci.get(SHORTCUT_ID);
                //now update object
                loadHistorizeObject(name, shortcutId.intValue(), eventid.intValue(), htid, new Date());

            }
        }

    }

    //================================================================================================
    //================================================================================================

    /**
     * This method is used to get the interval in which the current historized object is valid
     * @param doc the document
     * @param eventName the name of the event to be executed
     * @return the interval, or null if the event is not found or the table cannot be loaded
     */
    public static DateInterval getSnapshotInterval(Document doc, Object eventName)
    {
        // The snapshot valid at the moment of the call is used.
        return getSnapshotInterval(doc, eventName, new Date());
    }

    public static DateInterval getSnapshotInterval(Document doc, Object eventName, Date time)
    {
        AbstractOperation ao = doc.getStartedOperation();
        boolean found = false;
        int eventid = 0;
        // The loop stops at the first event whose name equals eventName; eventid keeps 0 only on
        // the not-found path, which returns null.
        for (int i = 0; !found && i < ao.eventsNumber(); i++)
        {
            if (eventName.equals(ao.getNameEventAt(i)))
            {
                eventid = ao.getEventAt(i);
                found = true;
            }
        }
        if (!found)
        {
            return null;
        }
        // A Document is passed where the private overload takes a Binder.
        return getSnapshotInterval(doc, eventid, time);
    }

    /**
     * On a cache miss, loadTable fetches and caches the table id; the snapshot is then reloaded if
     * not marked correct, and the interval is read from the store.
     */
    private static synchronized DateInterval getSnapshotInterval(Binder doc, int eventid, Date time)
    {
        //i need an handler, in the document or binder
        Integer htid = getHistorizeId(doc.getName(), eventid);
        if (htid == null)
        {
            // Loading the table also validates its info hash and adds the cache item that later
            // calls find through getHistorizeId.
            HTResponse response = loadTable(doc, eventid, time);
            if (response == null)
            {
                return null;
            }
            htid = response.getId();
        }
        if (!instance.isCorrectSnapshot(htid, time))
        {
            BinderShortcut bs = doc.getParentShortcut();
            // The shortcut comes from the binder's parent, the same source loadTable uses, so the
            // request goes to the same target as the table load.
            loadHistorizeObject(doc.getName(), bs.getShortcutId(), eventid, htid, time);

        }
        return instance.getInterval(htid, time);
    }

    //================================================================================================
    //================================================================================================

    /**
     * Searches or loads the data of the historized table
     * @param doc the document to retrieve historized data from
     * @param eventName the name of the event to be used by the document
     * @return the historized object, or null if the event is not found or the table cannot be loaded
     */
    public static HTObject getHistorizeObject(Document doc, Object eventName)
    {
        // A null time selects the current snapshot through getNowHTObject.
        return getHistorizeObject(doc, eventName, null);
    }

    public static HTObject getHistorizeObject(Document doc, Object eventName, Date time)
    {
        // -1 is passed as the default sorting column; its meaning is left to the subclass.
        return getHistorizeObject(doc, eventName, time, -1);
    }

    public static HTObject getHistorizeObject(Document doc, Object eventName, int sortingColumn)
    {
        return getHistorizeObject(doc, eventName, null, sortingColumn);
    }

    public static HTObject getHistorizeObject(Document doc, Object eventName, Date time, int sortingColumn)
    {
        // Same first-match search as the other public entry points; a name that is not found
        // returns null.
        AbstractOperation ao = doc.getStartedOperation();
        boolean found = false;
        int eventid = 0;
        for (int i = 0; !found && i < ao.eventsNumber(); i++)
        {
            if (eventName.equals(ao.getNameEventAt(i)))
            {
                eventid = ao.getEventAt(i);
                found = true;
            }
        }
        if (!found)
        {
            return null;
        }

        return getHistorizeObject(doc, eventid, time, sortingColumn);   
    }

    /**
     * Unlike getSnapshotInterval, this path tries a hash match against local snapshots right after
     * a fresh table load before asking the server for the snapshot.
     */
    private synchronized static HTObject getHistorizeObject(Binder doc, int eventid, Date time, int sortingColumn)
    {
        //i need an handler, in the document or binder
        BinderShortcut bs = doc.getParentShortcut();
        Integer htid = getHistorizeId(doc.getName(), eventid);
        if (htid == null)
        {
            HTResponse response = loadTable(doc, eventid, time);
            if (response == null)
            {
                return null;
            }
            htid = response.getId();
            // time may be null here; the subclass decides what null means for isCorrectSnapshot
            // and getHTObject.
            if (!instance.isCorrectSnapshot(htid, time))
            {
                HTObject hto = instance.getHTObject(htid, time, sortingColumn, response.getHash());
                //a local snapshot matching the hash returned with the table was found
                if (hto != null)
                {
                    // Marking the snapshot correct lets later calls for the same time skip the
                    // server request.
                    instance.markSnapshotCorrect(htid, time);
                    return hto;
                }
            }
        }
        //i have the handler
        if (!instance.isCorrectSnapshot(htid, time))
        {
            // After this call, whether it updated, confirmed or removed the snapshot, the result
            // is read from the store below.
            loadHistorizeObject(doc.getName(), bs.getShortcutId(), eventid, htid, time);

        }
        // A null time reads the current snapshot; otherwise the snapshot for that date.
        if (time != null)
        {
            return instance.getHTObject(htid, time, sortingColumn);
        }
        else
        {
            return instance.getNowHTObject(htid, sortingColumn);
        }
    }

    //================================================================================================
    //================================================================================================

    private synchronized static Integer getHistorizeId(Object name, Integer eventid)
    {
        // Scans every item with this binder name and returns the table id of the first one whose
        // event id equals eventid, or null if none does.
        Enumeration<CacheItem<Object>> items = cache.get(NAME, name);
        while (items.hasMoreElements())
        {
            CacheItem<Object> ci = items.nextElement();
            // eventid is boxed, and the stored event id is a boxed int, so Integer.equals compares
            // values.
            if (eventid.equals(ci.get(EVENT_ID)))
            {
                return (Integer) ci.get(HISTORIZE_ID);
            }
        }
        return null;
    }

    //================================================================================================
    //================================================================================================

    private static HTResponse loadTable(Binder doc, int eventid, Date time)
    {
        //preload both handler and tableinfo and cache them...
        BinderShortcut bs = doc.getParentShortcut();
        // The first request returns the table id and the substitute properties in one response.
        HTResponse response = loadHistorizeInfo(doc.getName(), bs.getShortcutId(), eventid);
        if (response == null)
        {
            return null;
        }
        Integer htid = response.getId();
        Properties substitute = response.getSubstitute();

        // Validation is skipped when the store already holds the table and it was checked earlier.
        boolean tableinfook = (instance.existsHT(htid) && instance.checked(htid));

        if (!tableinfook)
        {
            //check the hash 
            byte[] hash = instance.getInfoHash(htid);
            // The stored info hash is sent so the server can report whether the local table info
            // is still current.
            HTResponse infoResponse = loadTableInfo(doc.getName(), bs.getShortcutId(), eventid, hash);
            if (infoResponse == null)
            {
                //remove the table
                instance.remove(htid);
                return null;
            }
            // A null or false verdict both lead to an update; only an explicit TRUE marks the
            // table checked.
            if (!Boolean.TRUE.equals(infoResponse.getHashCorrect()))
            {
                // The table is not marked checked after an update, so refreshSnapshot keeps
                // skipping it until a later hash confirmation.
                instance.updateTableInfo(htid, infoResponse.getHash());
            }
            else
            {
                //mark table as checked
                instance.check(htid);
            }
        }

        // Callers reach here only after getHistorizeId found no item for this name and event id,
        // so one item per pair is kept on these paths.
        CacheItem<Object> ci = new CacheItem<Object>(new String[]
                {
                    NAME,
                    EVENT_ID,
                    HISTORIZE_ID,
                    SHORTCUT_ID
                },
                new Object[]
                {
                    doc.getName(),
                    eventid,
                    htid,
                    bs.getShortcutId()
                });
        // The substitute may be null; getSubstitute turns a null into an empty Properties when
        // reading it back.
        ci.put(SUBSTITUTE, substitute);
        cache.put(ci);

        return response;
    }

    /////======= LOAD METHODS ========

    private static HTResponse loadHistorizeInfo(Object name, int shortcutId, int eventid)
    {
        try
        {
            // Each load method makes the same round trip: an HTRequest is wrapped in a DataSet,
            // sent as a ServerEvent for the event id and binder name, and the reply's source
            // DataSet supplies the content.
            DataSet ds = new DataSet();
            HTRequest req = new HTRequest(0);
            ds.tryToSetContent(req);

            ServerEvent se = new ServerEvent(ds, eventid);
            ConnectionToServer conn = ConnectionToServer.getConnection();
            if (conn == null)
            {
                // No connection, an unconsumed reply or a reply without a source all give null.
                return null;
            }
            se = conn.applyEvent(name, shortcutId, se);

            if ((se == null) || !se.isConsumed())
            {
                return null;
            }
            ds = (DataSet) se.getSource();
            if (ds == null)
            {
                return null;
            }
            return (HTResponse) ds.getContent();
        }
        catch (RemoteException re)
        {
            // Shutdown exceptions, thrown directly or carried as the cause, are dropped silently;
            // any other remote failure is logged at SEVERE.
            if ((!(re instanceof ShutdownException)) && (!(re.getCause() instanceof ShutdownException)))
            {
                Logger.getLogger(ClientHistoricalTable.class.getName()).log(Level.SEVERE, null, re);
            }
            return null;
        }
        catch (ServerTemporaryOutException stoe)
        {
            // A temporary server outage gives null without logging.
            return null;
        }
    }

    private static HTResponse loadTableInfo(Object name, int shortcutId, int eventid, byte[] hash)
    {
        try
        {
            DataSet ds = new DataSet();
            // Carries the stored info hash so the server can set its hash verdict in the response.
            HTRequest req = new HTRequest(4, hash);
            ds.tryToSetContent(req);

            ServerEvent se = new ServerEvent(ds, eventid);
            ConnectionToServer conn = ConnectionToServer.getConnection();
            if (conn == null)
            {
                return null;
            }
            se = conn.applyEvent(name, shortcutId, se);

            if ((se == null) || !se.isConsumed())
            {
                return null;
            }
            ds = (DataSet) se.getSource();
            if (ds == null)
            {
                return null;
            }
            return (HTResponse) ds.getContent();
        }
        catch (RemoteException re)
        {
            if ((!(re instanceof ShutdownException)) && (!(re.getCause() instanceof ShutdownException)))
            {
                Logger.getLogger(ClientHistoricalTable.class.getName()).log(Level.SEVERE, null, re);
            }
            return null;
        }
        catch (ServerTemporaryOutException stoe)
        {
            return null;
        }
    }


    /**
     * Used only by getSubstitute, which needs just the table id; the substitute comes from a
     * separate request.
     */
    private static Integer loadHistorizeId(Object name, int shortcutId, int eventid)
    {
        try
        {
            DataSet ds = new DataSet();
            HTRequest req = new HTRequest(1);
            ds.tryToSetContent(req);

            ServerEvent se = new ServerEvent(ds, eventid);
            ConnectionToServer conn = ConnectionToServer.getConnection();
            if (conn == null)
            {
                return null;
            }
            se = conn.applyEvent(name, shortcutId, se);

            if ((se == null) || !se.isConsumed())
            {
                return null;
            }
            ds = (DataSet) se.getSource();
            // A reply whose content is not an HTResponse is treated like a missing reply.
            if ((ds == null) || !(ds.getContent() instanceof HTResponse))
            {
                return null;
            }
            HTResponse response = (HTResponse) ds.getContent();
            return response.getId();
        }
        catch (RemoteException re)
        {
            if ((!(re instanceof ShutdownException)) && (!(re.getCause() instanceof ShutdownException)))
            {
                Logger.getLogger(ClientHistoricalTable.class.getName()).log(Level.SEVERE, null, re);
            }
            return null;
        }
        catch (ServerTemporaryOutException stoe)
        {
            return null;
        }
    }

    private static void loadHistorizeObject(Object name, int shortcutId, int eventid, Integer htid, Date time)
    {
        // By default the local snapshot hash is sent when one exists.
        loadHistorizeObject(name, shortcutId, eventid, htid, time, true);
    }

    private static void loadHistorizeObject(Object name, int shortcutId, int eventid, Integer htid, Date time, boolean supportHash)
    {
        try
        {
            DataSet ds = new DataSet();
            HTRequest req = null;

            if (supportHash)
            {
                // Looks up the hash of the local snapshot for this date; null means none is
                // stored.
                byte[] hash = instance.getHash(htid, time);

                if (hash != null)
                {
                    req = new HTRequest(2, hash, time);
                }
            }
            if (req == null)
            {
                // Without a hash the request carries only the date, so the server cannot confirm a
                // local copy.
                req = new HTRequest(2, time);
            }

            ds.tryToSetContent(req);
            ServerEvent se = new ServerEvent(ds, eventid);
            ConnectionToServer conn = ConnectionToServer.getConnection();
            if (conn == null)
            {
                return;
            }
            se = conn.applyEvent(name, shortcutId, se);

            if ((se == null) || !se.isConsumed())
            {
                return;
            }
            ds = (DataSet) se.getSource();
            if (ds == null)
            {
                return;
            }
            Object o = ds.getContent();
            if (!(o instanceof HTResponse))
            {
                return;
            }
            HTResponse response = (HTResponse) o;
            // The reply's hash verdict picks one of three outcomes: null stores the data, true
            // marks the snapshot correct, false removes it.
            Boolean b = response.getHashCorrect();
            if (b == null)
            {
                //we need also to set the data
                instance.setData(htid, response);
            }
            else
            {
                // b is non-null in this branch, so unboxing it cannot fail.
                if (b)
                {
                    instance.markSnapshotCorrect(htid, time);
                }
                else
                {
                    //remove the outdated snapshot
                    instance.removeSnapshot(htid, time);
                }
            }

            return;
        }
        catch (RemoteException re)
        {
            if ((!(re instanceof ShutdownException)) && (!(re.getCause() instanceof ShutdownException)))
            {
                Logger.getLogger(ClientHistoricalTable.class.getName()).log(Level.SEVERE, null, re);
            }
            return;
        }
        catch (IOException ex)
        {
            // Logged at SEVERE whatever its cause; the local snapshot is left unchanged.
            Logger.getLogger(ClientHistoricalTable.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }
        catch (ServerTemporaryOutException stoe)
        {
            return;
        }
    }

    private static Properties loadSubstitute(Object name, int shortcutId, int eventid)
    {
        try
        {
            DataSet ds = new DataSet();
            // Fetches only the substitute properties; used on getSubstitute's cache miss.
            HTRequest req = new HTRequest(3);
            ds.tryToSetContent(req);
            ServerEvent se = new ServerEvent(ds, eventid);
            ConnectionToServer conn = ConnectionToServer.getConnection();
            if (conn == null)
            {
                return null;
            }
            se = conn.applyEvent(name, shortcutId, se);
            if ((se == null) || !se.isConsumed())
            {
                return null;
            }
            ds = (DataSet) se.getSource();
            if (ds == null)
            {
                return null;
            }
            Object o = ds.getContent();
            if (!(o instanceof HTResponse))
            {
                return null;
            }
            // May be null if the response carries no substitute; the cache stores that as is.
            return ((HTResponse) o).getSubstitute();
        }
        catch (RemoteException re)
        {
            if ((!(re instanceof ShutdownException)) && (!(re.getCause() instanceof ShutdownException)))
            {
                Logger.getLogger(ClientHistoricalTable.class.getName()).log(Level.SEVERE, null, re);
            }
            return null;
        }
        catch (ServerTemporaryOutException stoe)
        {
            return null;
        }
    }

    /**
     * Unlike the other entry points, an unknown event name gives an empty Properties instead of
     * null.
     */
    public static Properties getSubstitute(Document doc, Object eventName)
    {
        AbstractOperation ao = doc.getStartedOperation();
        boolean found = false;
        int eventid = 0;
        for (int i = 0; !found && i < ao.eventsNumber(); i++)
        {
            if (eventName.equals(ao.getNameEventAt(i)))
            {
                eventid = ao.getEventAt(i);
                found = true;
            }
        }
        if (!found)
        {
            return new Properties();
        }
        return getSubstitute(doc, eventid);
    }

    /**
     * On a cache miss, the table id and the substitute are fetched in two separate requests and
     * cached together; the result is always read back from the cache.
     */
    private synchronized static Properties getSubstitute(Binder doc, int eventid)
    {
        //i need an handler, in the document or binder
        Integer htid = getHistorizeId(doc.getName(), eventid);
        if (htid == null)
        {
            BinderShortcut bs = doc.getParentShortcut();
            htid = loadHistorizeId(doc.getName(), bs.getShortcutId(), eventid);
            if (htid == null)
            {
                // If the id cannot be fetched nothing is cached, so the next call tries the server
                // again.
                return new Properties();
            }
            CacheItem<Object> ci = new CacheItem<Object>(new String[]
                    {
                        NAME,
                        EVENT_ID,
                        HISTORIZE_ID,
                        SHORTCUT_ID
                    },
                    new Object[]
                    {
                        doc.getName(),
                        eventid,
                        htid,
                        bs.getShortcutId()
                    });
            // A failed substitute request stores null, which the cache lookup turns into an empty
            // Properties.
            Properties substitute = loadSubstitute(doc.getName(), bs.getShortcutId(), eventid);
            ci.put(SUBSTITUTE, substitute);
            cache.put(ci);
        }


        return getSubstitute(doc.getName(), eventid);
    }

    private static Properties getSubstitute(Object name, Integer eventid)
    {
        // Uses the first item whose event id matches, as getHistorizeId does.
        Enumeration<CacheItem<Object>> items = cache.get(NAME, name);
        while (items.hasMoreElements())
        {
            CacheItem<Object> ci = items.nextElement();
            if (eventid.equals(ci.get(EVENT_ID)))
            {
                Properties substitute = (Properties) ci.get(SUBSTITUTE);
                if (substitute == null)
                {
                    substitute = new Properties();
                }
                else
                {
                    // The cached Properties is cloned, so keys a caller adds or removes on the
                    // result do not change the cached copy.
                    substitute = (Properties) substitute.clone();
                }
                return substitute;
            }
        }

        // Reached when no item matches, for example after getSubstitute's own cache put failed to
        // match.
        return new Properties();
    }

    //-------- TEST/DEBUG METHODS

    public static boolean test(Document doc, Object eventName)
    {
        AbstractOperation ao = doc.getStartedOperation();
        boolean found = false;
        int eventid = 0;
        for (int i = 0; !found && i < ao.eventsNumber(); i++)
        {
            if (eventName.equals(ao.getNameEventAt(i)))
            {
                eventid = ao.getEventAt(i);
                found = true;
            }
        }
        // retval stays false when the event name is not found, so the same diagnostic lines are
        // printed for a missing event and for a table that fails to load.
        boolean retval = false;
        if (found)
        {
            retval = test(doc, eventid);
        }
        if (!retval)
        {
            DebugOutput.error("--- Reference table not found, name: " + eventName + ". Possible reasons:");
            DebugOutput.error("    1) Proper HistorizeServerRule not added. ");
            DebugOutput.error("    2) No historize table connected in the binder property file. ");
            DebugOutput.error("    3) Wrong historize name in the client modules. ");
        }
        return retval;
    }

    private synchronized static boolean test(Binder doc, int eventid)
    {
        //i need an handler, in the document or binder
        Integer htid = getHistorizeId(doc.getName(), eventid);
        if (htid == null)
        {
            // The load uses a null time; only table lookup and info validation happen, and no
            // snapshot is read.
            HTResponse response = loadTable(doc, eventid, null);
            if (response == null)
            {
                return false;
            }
        }
        // A cached table id counts as success without contacting the server.
        return true;
    }

    //-------- METHODS TO GET DATA ===============

    public static TableInfo getTableInfo(Document doc, Object eventName)
    {
        AbstractOperation ao = doc.getStartedOperation();
        boolean found = false;
        int eventid = 0;
        for (int i = 0; !found && i < ao.eventsNumber(); i++)
        {
            if (eventName.equals(ao.getNameEventAt(i)))
            {
                eventid = ao.getEventAt(i);
                found = true;
            }
        }
        if (!found)
        {
            return null;
        }
        return getTableInfo(doc, eventid);
    }

    /**
     * Loads and caches the table on a miss, which also revalidates the table info, then reads the
     * info from the store.
     */
    private static synchronized TableInfo getTableInfo(Binder doc, int eventid)
    {
        //i need an handler, in the document or binder
        Integer htid = getHistorizeId(doc.getName(), eventid);
        if (htid == null)
        {
            HTResponse response = loadTable(doc, eventid, null);
            if (response == null)
            {
                return null;
            }
            // The id from the fresh response is used directly, without reading the new cache item
            // back.
            htid = response.getId();
        }
        //get the table info
        return instance.getTableInfo(htid);
    }
}
