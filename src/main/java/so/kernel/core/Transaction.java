/*
 * Wraps one transaction's identity (id, two sign values, operation, binder name, document info and
 * shortcut id) and passes each lifecycle step to a single attached TransactionListener. Each step
 * method builds a TransactionEvent, hands it to the listener and returns it, so the caller can
 * read the result or exception the listener stored. Only startTransaction writes the listener's
 * reply back into the binder. The listener is transient, so it is neither serialized nor written
 * by saveDesktop, and it must be added again before any step is called.
 */
package so.kernel.core;

import java.io.IOException;
import java.io.Serializable;
import java.util.TooManyListenersException;

import so.kernel.core.events.ServerEvent;
import so.kernel.core.persistence.DesktopInputStream;
import so.kernel.core.persistence.DesktopObject;
import so.kernel.core.persistence.DesktopOutputStream;

public class Transaction implements Serializable, DesktopObject {
	private static final long serialVersionUID = 826679023481049230L;

	private int id;

	private long middleSign;
	private long sign;

	private AbstractOperation operation;

	private Object binderName;
	private DocumentInfo docInfo;
	private int shortcutId;
	
	/**
	 * Single listener slot that every step method calls directly, so a listener must be attached
	 * before the first step.
	 */
	private transient TransactionListener transactionListener = null;

	protected Transaction() {
	}
	
	public Transaction(int id, long middleSign, long sign, AbstractOperation operation,
					   Object binderName, DocumentInfo docInfo, int shortcutId) {
		this.id = id;

		this.middleSign = middleSign;
		this.sign = sign;

		this.operation = operation;

		this.binderName = binderName;
		this.docInfo = docInfo;
		this.shortcutId = shortcutId;
	}

	public int getId() {
		return id;
	}

	public long getMiddleSign() {
		return middleSign;
	}

	public long getSign() {
		return sign;
	}

	public AbstractOperation getOperation() {
		return operation;
	}

	public Object getBinderName() {
		return binderName;
	}
	
	public DocumentInfo getDocInfo() {
		return docInfo;
	}

	public int getShortcutId() {
		return shortcutId;
	}

	/**
	 * Passes a clone of the binder's keys, so the listener cannot change the live keys through the
	 * parameter. The binder itself is updated only after the listener returns without recording an
	 * exception.
	 */
	public TransactionEvent startTransaction(Binder doc) {
		DataSet keys = (DataSet) doc.getKeys().clone();
		TransactionEvent event = new TransactionEvent(this, doc, keys);
		transactionListener.startTransaction(event);
		Throwable exception = event.getException();
		// On failure the binder is left untouched, and the caller reads the exception from the
		// returned event.
		if (exception != null) {
			return event;
		}
		// Copy the returned normal and key sections back into the binder
		DataSet newDoc = event.getResult();
		// Each section is optional. A result holding only "keys" updates the keys and leaves the
		// normal data as it was.
		DataSet ds = (DataSet) newDoc.getData("normal");
		if (ds != null) {
			doc.getNormal().copyFrom(ds);
		}
		ds = (DataSet) newDoc.getData("keys");
		if (ds != null) {
			doc.getKeys().copyFrom(ds);
		}
		return event;
	}

	public TransactionEvent runMiddleEvent(Binder doc, ServerEvent event) {
		TransactionEvent te = new TransactionEvent(this, doc, event);
		transactionListener.runMiddleEvent(te);
		return te;
	}

	/**
	 * Only the operation's name travels in the event, not the operation object.
	 */
	public TransactionEvent commit(Binder doc, DataSet data, Operation operation) {
		TransactionEvent event = new TransactionEvent(this, doc, data, 
				operation.getName());
		transactionListener.commitTransaction(event);
		return event;
	}

	public TransactionEvent checkAccessRightGCF(Binder doc, int[] opIds) {
		DataSet ds = new DataSet();
		ds.tryToSetContent(opIds);
		TransactionEvent event = new TransactionEvent(this, doc, ds);
		transactionListener.checkAccessRightGCF(event);
		return event;
	}

	public TransactionEvent rollback(Binder doc) {
		DataSet keys = (DataSet) doc.getKeys().clone();
		TransactionEvent event = new TransactionEvent(this, doc, keys);
		transactionListener.rollbackTransaction(event);
		return event;
	}

	public TransactionEvent cancel(Binder doc) {
		TransactionEvent event = new TransactionEvent(this, doc, (DataSet) null);
		transactionListener.cancelTransaction(event);
		return event;
	}

	/**
	 * Allows one listener at a time. A second add throws until removeTransactionListener empties
	 * the slot.
	 */
	public synchronized void addTransactionListener(TransactionListener listener)
		throws TooManyListenersException {
		if (transactionListener != null)
			throw new TooManyListenersException();
		transactionListener = listener;
	}
	
	public synchronized void removeTransactionListener(TransactionListener listener) {
		// The argument is not compared with the stored listener; the slot is simply emptied.
		transactionListener = null;
	}
  
	@Override
	public void saveDesktop(DesktopOutputStream out) throws IOException {
		out.writeObject(binderName);
		out.writeObject(docInfo);
		out.writeInt(id);
		out.writeLong(middleSign);
		out.writeObject(operation);
		out.writeInt(shortcutId);
		out.writeLong(sign);
	}

	@Override
	public void loadDesktop(DesktopInputStream in)
			throws IOException, ClassNotFoundException {
		binderName = in.readObject();
		docInfo = (DocumentInfo)in.readObject();
		id = in.readInt();
		middleSign = in.readLong();
		operation = (AbstractOperation)in.readObject();
		shortcutId = in.readInt();
		sign = in.readLong();
	}
}
