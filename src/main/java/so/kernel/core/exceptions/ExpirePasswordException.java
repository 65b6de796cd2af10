package so.kernel.core.exceptions;

import java.rmi.RemoteException;

import so.kernel.core.BrokerHandler;

/**
 * Signals either an expired password (no handler) or an upcoming expiry, in which case it carries
 * the handler and the number of days left.
 */
public class ExpirePasswordException extends RemoteException {

    private BrokerHandler handler;
    private int daysToExpire;
    private final byte[] wildcard;

	public ExpirePasswordException(byte[] wildcard) {
		super();
		this.wildcard = wildcard;
	}
	
	public ExpirePasswordException(BrokerHandler handler, int daysToExpire, byte[] wildcard){
        super();

        this.handler = handler;
        this.daysToExpire = daysToExpire;
        this.wildcard = wildcard;
	}

    /**
     * Gets the handler.
     * <p/>
     * @return Returns a BrokerHandler
     */
    public BrokerHandler getHandler() {
        return handler;
    }

    /**
     * @return <code>true/false</code> if the password has expired or not.
     */
    public boolean isExpired() {
        // Expiry is derived only from the handler, so a null handler passed to the three-argument
        // constructor also counts as expired.
        return handler == null;
    }

    /**
     * Gets the daysToExpire.
     * <p/>
     * @return Returns a int
     */
    public int getDaysToExpire() {
        return daysToExpire;
    }

	/**
	 * @return the wildcard
	 */
	public byte[] getWildcard() {
		return wildcard;
	}



}
