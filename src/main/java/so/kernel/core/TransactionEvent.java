/*
 * Carries one transaction step between Transaction and its listener. The caller supplies the
 * binder and either a parameter DataSet or a server event. The listener writes back a result, a
 * result event or an exception for the caller to inspect.
 */
package so.kernel.core;

import java.util.EventObject;

import so.kernel.core.events.ServerEvent;

public class TransactionEvent extends EventObject {

	private static final long serialVersionUID = -1158598914983107284L;

	/**
	 * Transient, so a serialized event arrives without its binder.
	 */
	private transient Binder doc;
	private DataSet param;
	private String operationName;
	private DataSet result;
	private ServerEvent event;
	private ServerEvent resultEvent;
	private Throwable exception;	

	public TransactionEvent(Transaction source, Binder doc, DataSet param) {
		super(source);
		this.doc = doc;
		this.param = param;
	}
	
	public TransactionEvent(Transaction source, Binder doc, DataSet param, String operationName) {
		super(source);
		this.doc = doc;
		this.param = param;
		this.operationName = operationName;
	}
  
	public TransactionEvent(Transaction source, Binder doc, ServerEvent event) {
		super(source);
		this.doc = doc;
		this.event = event;
	}
  
	public Transaction getTransaction() {
		return (Transaction) getSource();
	}
	
	public Binder getDoc() {
		return doc;
	}

	public DataSet getParam() {
		return param;
	}

	public String getOperationName() {
		return operationName;
	}
	
	public void setResult(DataSet aResult) {
		result = aResult;
	}

	public DataSet getResult() {
		return result;
	}

	public ServerEvent getEvent() {
		return event;
	}

	public ServerEvent getResultEvent() {
		return resultEvent;
	}
	
	/**
	 * A consumed result event whose source is a DataSet also replaces the result, overwriting
	 * anything set earlier by setResult. A null or unconsumed event leaves the result unchanged.
	 */
	public void setResultEvent(ServerEvent aResultEvent) {
		resultEvent = aResultEvent;
		if ((resultEvent != null) && resultEvent.isConsumed()) {
			if (resultEvent.getSource() instanceof DataSet) {
				result = (DataSet) resultEvent.getSource();
			}
		}
	}

	public void setException(Throwable anException) {
		exception = anException;
	}

	public Throwable getException() {
		return exception;
	}
}
