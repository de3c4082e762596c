package com.ixdaro.source.common.api.impl;

import com.ixdaro.database.datastore.api.transaction.DatastoreTransactionException;
import com.ixdaro.database.datastore.api.transaction.ITransactionManager;
import com.ixdaro.database.datastore.api.transaction.stats.IDatastoreSchemaTransactionInformation;
import com.ixdaro.source.common.api.IStoreMessage;
import com.ixdaro.source.common.api.ITuplePublisher;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.Collection;
import java.util.List;

/**
 * Transaction auto commit mechanism for datastore publications.
 * <p>
 * Each publication is wrapped in its own transaction, which is committed on success and rolled
 * back on failure.
 */
public class AutoCommitTuplePublisher<I> implements ITuplePublisher<I> {

	/** Transaction manager which lifecycle is managed by this instance. */
	protected final ITransactionManager transactionManager;
	/** Underlying {@link ITuplePublisher} used for publications. */
	protected final ITuplePublisher<I>  tuplePublisher;

	/**
	 * Creates an instance of {@link AutoCommitTuplePublisher} to handle a {@link TuplePublisher}.
	 *
	 * @param tuplePublisher publisher which transactions will be auto-committed
	 */
	public AutoCommitTuplePublisher(TuplePublisher<I> tuplePublisher) {
		this.tuplePublisher = tuplePublisher;
		// The transaction manager comes from the wrapped publisher's own datastore, so the
		// transaction is opened on the datastore that receives the tuples.
		this.transactionManager = tuplePublisher.getDatastore().getTransactionManager();
	}

	/**
	 * Creates an instance of {@link AutoCommitTuplePublisher} to handle a {@link
	 * AutoHandleDatastoreSchemaAlterationsTuplePublisher}.
	 *
	 * @param tuplePublisher publisher which transactions will be auto-committed
	 */
	public AutoCommitTuplePublisher(AutoHandleDatastoreSchemaAlterationsTuplePublisher<I> tuplePublisher) {
		// Uses the manager exposed by the wrapped publisher, which is the one its datastore hands
		// out for the add and remove calls it makes.
		this(tuplePublisher, tuplePublisher.getTransactionManager());
	}

	/**
	 * Creates an instance of {@link AutoCommitTuplePublisher} to handle a {@link ITuplePublisher}
	 * using the provided {@link ITransactionManager}.
	 *
	 * @param tuplePublisher     publisher which transactions will be auto-committed
	 * @param transactionManager transaction manager used to open and commit transactions
	 */
	public AutoCommitTuplePublisher(
			ITuplePublisher<I> tuplePublisher,
			ITransactionManager transactionManager) {
		this.tuplePublisher = tuplePublisher;
		this.transactionManager = transactionManager;
	}

	/**
	 * Opens a new transaction on the target stores.
	 *
	 * @param identifier tracking identifier of the message used to start the transaction
	 */
	protected void startTransaction(final I identifier) {
		try {
			// Start a transaction
			this.transactionManager.startTransaction(this.getTargetStores().toArray(new String[0]));
		} catch (DatastoreTransactionException re) {
			// The checked exception is rethrown unchecked because publish declares none; the
			// message lists the stores that were to be locked.
			throw new IxdaRoRuntimeException(
					"An error occurred starting transaction on stores " + this.getTargetStores(),
					re);
		}
	}

	/**
	 * Gets the names of the datastore tables fed by this publisher.
	 *
	 * @return the names of the target stores
	 */
	@Override
	public Collection<String> getTargetStores() {
		return tuplePublisher.getTargetStores();
	}

	/**
	 * Opens a transaction and publishes the tuples on the datastore, then commits the transaction.
	 *
	 * @param msg    message to publish
	 * @param tuples tuples to publish for a table of the datastore
	 */
	@Override
	public void publish(final IStoreMessage<? extends I, ?> msg, final List<Object[]> tuples) {
		// A null message gives a null identifier instead of failing before the transaction is
		// opened.
		startTransaction(null != msg ? msg.getIdentifier() : null);

		try {
			this.tuplePublisher.publish(msg, tuples);
		} catch (Exception e) {
			// The transaction opened above is rolled back before rethrowing so it is not left
			// open. If the rollback fails, the rollback error is thrown and the publication error
			// is not attached to it.
			try {
				this.transactionManager.rollbackTransaction();
			} catch (DatastoreTransactionException re) {
				throw new IxdaRoRuntimeException(
						"Following a publication error, the automatic transaction rollback has" +
						" failed.",
						re);
			}
			throw new IxdaRoRuntimeException(
					"There was an error publishing message " + this + " on " + this.getTargetStores(),
					e);
		}

		// The commit runs outside the try block, so a failed commit is reported without any
		// rollback attempt here.
		commitTransaction();
	}

	/**
	 * Ask for transaction to be committed.
	 */
	protected void commitTransaction() {
		try {
			final IDatastoreSchemaTransactionInformation info =
					this.transactionManager.commitTransaction();
			// onCommit runs only after a successful commit. A DatastoreTransactionException from
			// it is reported as a commit error.
			onCommit(info);
		} catch (DatastoreTransactionException e) {
			throw new IxdaRoRuntimeException(
					"There was an error committing message " + this + " on " + this.getTargetStores(),
					e);
		}
	}

	/**
	 * Callback after transaction commit.
	 * Override to add more processing.
	 *
	 * @param transactionInfo context of the transaction that was committed
	 */
	protected void onCommit(final IDatastoreSchemaTransactionInformation transactionInfo) {
	}

}
