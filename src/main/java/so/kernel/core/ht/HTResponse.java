package so.kernel.core.ht;

import java.io.Serializable;
import java.util.List;
import java.util.Properties;

/**
 * The server's answer to an HTRequest; what it does not answer is null. A hash flag of null
 * means the answer carries a version's interval, rows and hash.
 */
public class HTResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Integer id;
    private final Properties substitute;
    private final byte[] hash;
    private final Boolean hashCorrect;
    private final DateInterval interval;
    private final List<Object[]> rows;

    public HTResponse(Integer id, Properties substitute, byte[] hash, Boolean hashCorrect,
            DateInterval interval, List<Object[]> rows) {
        this.id = id;
        this.substitute = substitute;
        this.hash = hash;
        this.hashCorrect = hashCorrect;
        this.interval = interval;
        this.rows = rows;
    }

    public Integer getId() {
        return id;
    }

    public Properties getSubstitute() {
        return substitute;
    }

    public byte[] getHash() {
        return hash;
    }

    public Boolean getHashCorrect() {
        return hashCorrect;
    }

    public DateInterval getInterval() {
        return interval;
    }

    public List<Object[]> getRows() {
        return rows;
    }
}
