package so.kernel.core.ht;

import java.io.Serializable;
import java.util.Date;

/**
 * A question to the server about a historized table. The type says what is asked: 0 the table's
 * id, substitute and current hash; 1 the id; 2 the version valid at the date, or whether the
 * hash still matches it; 3 the substitute; 4 whether the hash matches the table info. A null
 * date means now.
 */
public class HTRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int type;
    private final byte[] hash;
    private final Date date;

    public HTRequest(int type) {
        this(type, null, null);
    }

    public HTRequest(int type, byte[] hash) {
        this(type, hash, null);
    }

    public HTRequest(int type, Date date) {
        this(type, null, date);
    }

    public HTRequest(int type, byte[] hash, Date date) {
        this.type = type;
        this.hash = hash;
        this.date = date;
    }

    public int getType() {
        return type;
    }

    public byte[] getHash() {
        return hash;
    }

    public Date getDate() {
        return date;
    }
}
