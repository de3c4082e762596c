// Stand-in for the in-memory datastore (stubs/, see README).
package com.ixdaro.database.datastore.internal;

import com.ixdaro.database.datastore.api.IDatastore;
import com.ixdaro.database.datastore.api.description.FieldDescription;
import com.ixdaro.database.datastore.api.description.IDatastoreSchemaDescription;
import com.ixdaro.database.datastore.api.description.TableDescription;
import com.ixdaro.database.datastore.api.transaction.DatastoreTransactionException;
import com.ixdaro.database.datastore.api.transaction.ITransactionManager;
import com.ixdaro.database.internal.schema.DatabaseSchemaUtil;
import com.ixdaro.tech.mvcc.api.IEpoch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An in-memory datastore: tables whose rows are kept by key, one head version per branch, and one
 * transaction at a time (a start waits until the open transaction is committed or rolled back).
 */
public class Datastore implements IDatastore, ITransactionManager {

	private final Map<String, Version> heads = new HashMap<>();
	private long lastEpoch;
	/** The open transaction's branch and rows; null when no transaction is open. */
	private String transactionBranch;
	private Version transactionBase;
	private Map<String, Map<List<Object>, Object[]>> transactionRows;

	public Datastore(TableDescription... tables) {
		final DatastoreSchema schema = new DatastoreSchema(List.of(tables));
		heads.put(IEpoch.MASTER_BRANCH_NAME, new Version(0, schema, emptyRows(schema)));
	}

	@Override
	public synchronized IDatastoreVersion getHead(String branch) {
		return heads.get(branch == null ? IEpoch.MASTER_BRANCH_NAME : branch);
	}

	@Override
	public ITransactionManager getTransactionManager() {
		return this;
	}

	@Override
	public ITransactionManager asTransactionManager() {
		return this;
	}

	@Override
	public IDatastoreSchemaDescription getCurrentSchema() {
		return getHead(null).getSchema();
	}

	/** Appends a field to a table of the master branch: a new version whose rows get null for it. */
	public synchronized void addField(String table, FieldDescription field) throws DatastoreTransactionException {
		startTransaction(table);
		final DatastoreSchema old = transactionBase.getSchema();
		final List<TableDescription> tables = new ArrayList<>();
		for (String name : old.getTableNames()) {
			final TableDescription t = old.getTable(name);
			if (name.equals(table)) {
				final List<FieldDescription> fields = new ArrayList<>(t.fields());
				fields.add(field);
				tables.add(new TableDescription(name, List.copyOf(fields), t.keyFields()));
				transactionRows.get(name).replaceAll((k, row) -> Arrays.copyOf(row, fields.size()));
			} else {
				tables.add(t);
			}
		}
		transactionBase = new Version(transactionBase.epochId, new DatastoreSchema(tables), transactionBase.rows);
		commitTransaction();
	}

	@Override
	public void startTransaction(String... stores) throws DatastoreTransactionException {
		startTransactionFromBranch(IEpoch.MASTER_BRANCH_NAME, null, stores);
	}

	@Override
	public synchronized void startTransactionFromBranch(String branch, String parent, String... stores)
			throws DatastoreTransactionException {
		while (transactionRows != null) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new DatastoreTransactionException("Interrupted while waiting for the open transaction");
			}
		}
		Version base = heads.get(branch);
		if (base == null) {
			base = heads.get(parent == null ? IEpoch.MASTER_BRANCH_NAME : parent);
			if (base == null) {
				throw new DatastoreTransactionException("Unknown parent branch " + parent);
			}
		}
		transactionBranch = branch;
		transactionBase = base;
		transactionRows = new HashMap<>();
		base.rows.forEach((table, rows) -> transactionRows.put(table, new LinkedHashMap<>(rows)));
	}

	@Override
	public synchronized void addAll(String store, Collection<Object[]> tuples) {
		final Map<List<Object>, Object[]> rows = rowsOf(store);
		final List<Object[]> keys = DatabaseSchemaUtil.extractKeyFields(transactionBase.getSchema(), store, tuples);
		int i = 0;
		for (Object[] tuple : tuples) {
			rows.put(Arrays.asList(keys.get(i++)), tuple);
		}
	}

	@Override
	public synchronized void removeAll(String store, List<Object[]> keys) {
		final Map<List<Object>, Object[]> rows = rowsOf(store);
		for (Object[] key : keys) {
			rows.remove(Arrays.asList(key));
		}
	}

	private Map<List<Object>, Object[]> rowsOf(String store) {
		if (transactionRows == null) {
			throw new IllegalStateException("No transaction is open to write into " + store);
		}
		final Map<List<Object>, Object[]> rows = transactionRows.get(store);
		if (rows == null) {
			throw new IllegalArgumentException("No table " + store);
		}
		return rows;
	}

	@Override
	public synchronized IDatastoreVersion commitTransaction() throws DatastoreTransactionException {
		if (transactionRows == null) {
			throw new DatastoreTransactionException("No transaction to commit");
		}
		final Version version = new Version(++lastEpoch, transactionBase.getSchema(), transactionRows);
		heads.put(transactionBranch, version);
		endTransaction();
		return version;
	}

	@Override
	public synchronized void rollbackTransaction() throws DatastoreTransactionException {
		if (transactionRows == null) {
			throw new DatastoreTransactionException("No transaction to roll back");
		}
		endTransaction();
	}

	private void endTransaction() {
		transactionRows = null;
		transactionBase = null;
		transactionBranch = null;
		notifyAll();
	}

	private static Map<String, Map<List<Object>, Object[]>> emptyRows(DatastoreSchema schema) {
		final Map<String, Map<List<Object>, Object[]>> rows = new HashMap<>();
		schema.getTableNames().forEach(t -> rows.put(t, new LinkedHashMap<>()));
		return rows;
	}

	/** A committed version. */
	private record Version(long epochId, DatastoreSchema schema, Map<String, Map<List<Object>, Object[]>> rows)
			implements IDatastoreVersion {

		@Override
		public long getEpochId() {
			return epochId;
		}

		@Override
		public DatastoreSchema getSchema() {
			return schema;
		}

		@Override
		public Collection<Object[]> getRows(String store) {
			return List.copyOf(rows.get(store).values());
		}
	}
}
