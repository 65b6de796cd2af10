package so.aref.db.spi;

/**
 * The data table of one snapshot, kept in files.
 */
public interface FSDataTableViewSpi {
}
