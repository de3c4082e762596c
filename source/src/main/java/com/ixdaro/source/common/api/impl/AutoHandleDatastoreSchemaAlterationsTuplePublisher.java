package com.ixdaro.source.common.api.impl;

import com.ixdaro.database.datastore.api.IDatastore;
import com.ixdaro.database.datastore.api.transaction.DatastoreTransactionException;
import com.ixdaro.database.datastore.api.transaction.ITransactionManager;
import com.ixdaro.database.datastore.internal.IDatastoreSchemaMetadata;
import com.ixdaro.database.datastore.internal.IDatastoreVersion;
import com.ixdaro.database.datastore.internal.IStoreFormat;
import com.ixdaro.database.internal.schema.DatabaseSchemaUtil;
import com.ixdaro.source.common.api.IStoreMessage;
import com.ixdaro.source.common.api.ITuplePublisher;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;

/**
 * A {@link ITuplePublisher} that is resilient to schema alterations: it will transform tuples in
 * order to adapt them to the latest schema by padding them for the newly added columns.
 * <p>
 * It will also allow users to pre-process and post-process tuples before publication.
 * <p>
 * The way it works is by first getting the datastore initial schema. Then for each message we
 * retrieve the latest datastore schema and compare it with the initial schema to construct
 * transformers that are then cached by epoch id and applied on all tuples when publishing them.
 */
public class AutoHandleDatastoreSchemaAlterationsTuplePublisher<I> implements ITuplePublisher<I> {

	/** Subscribed datastore. */
	protected final IDatastore datastore;
	/** The list of store names to publish data into. */
	@Getter
	private final Collection<String> targetStores;
	/** Whether this publisher should be deleting tuples or adding them. */
	private final boolean removal;

	/** The initial formats for the target stores. */
	private final Map<String, IStoreFormat> initialStoreFormats;
	/**
	 * Cache for the latest {@link TupleTransformer}s, one for each target store, indexed by the
	 * epoch id of the datastore when they were created.
	 */
	private final ConcurrentHashMap<Long, Map<String, TupleTransformer>> tupleTransformerByEpochId =
			new ConcurrentHashMap<>();

	/**
	 * Creates a new instance of {@link AutoHandleDatastoreSchemaAlterationsTuplePublisher}.
	 *
	 * @param datastore    the subscribed datastore
	 * @param targetStores the names of the stores to feed with published tuples
	 */
	public AutoHandleDatastoreSchemaAlterationsTuplePublisher(
			IDatastore datastore,
			Collection<String> targetStores) {
		this(datastore, targetStores, false);
	}

	/**
	 * Creates a new instance of {@link AutoHandleDatastoreSchemaAlterationsTuplePublisher}.
	 *
	 * @param datastore    the subscribed datastore
	 * @param targetStores the names of the stores to feed with published tuples
	 * @param removal      whether the published tuples should be removed instead of added
	 */
	public AutoHandleDatastoreSchemaAlterationsTuplePublisher(
			IDatastore datastore,
			Collection<String> targetStores,
			boolean removal) {
		this.datastore = datastore;
		this.targetStores = targetStores;
		this.removal = removal;
		// Initialize storeFormats and cache for tupleTransformers
		final IDatastoreVersion latest = (IDatastoreVersion) this.datastore.getHead(null);
		this.initialStoreFormats = getStoresFormats(latest, this.targetStores);
	}

	/**
	 * Pre-process incoming tuples in order to transform them into tuples that can be inserted into a
	 * datastore target store.
	 * <p>
	 * This pre-processing will be executed every time the publication of this message is
	 * attempted, as opposed to {@link #postProcess(IStoreMessage, Collection, String)} that will be
	 * executed once per target store.
	 *
	 * @param message the message to publish
	 * @param tuples  the tuples to pre-process
	 * @return the pre-processed tuples
	 * @throws RuntimeException if the pre-processing failed for any reason
	 */
	public List<Object[]> preProcess(IStoreMessage<? extends I, ?> message, List<Object[]> tuples) {
		return tuples;
	}

	/**
	 * Post-process tuples before publishing them to a target store, provided the store name as well.
	 * <p>
	 * This post-processing will be executed once per target store, as opposed to
	 * {@link #preProcess(IStoreMessage, List)} that will be executed every time the publication of
	 * this message is attempted.
	 * <p> In case of schema alterations handled properly by the generic transformation logic of
	 * this class, these tuples will be in latest format.
	 *
	 * @param message   the message to publish
	 * @param tuples    the tuples to post-process and publish in the store
	 * @param storeName the name of the store the tuples are published into
	 * @return the post-processed tuples
	 * @throws RuntimeException if the post-processing failed for any reason
	 */
	public Collection<Object[]> postProcess(
			IStoreMessage<? extends I, ?> message,
			Collection<Object[]> tuples,
			String storeName) {
		return tuples;
	}

	/**
	 * Package-private so AutoCommitTuplePublisher can open its transactions on the same manager
	 * this class writes through.
	 */
	ITransactionManager getTransactionManager() {
		return this.datastore.getTransactionManager();
	}

	@Override
	public void publish(final IStoreMessage<? extends I, ?> message, final List<Object[]> tuples) {
		// Runs once per publish call, before the per-store loop, so all target stores share its
		// result.
		Collection<Object[]> processedTuples = preProcess(message, tuples);
		// Removal skips both schema adaptation and postProcess. Key fields are extracted against
		// the current schema for each store.
		if (this.removal) {
			for (final String targetStoreName : this.targetStores) {
				final List<Object[]> extractedKeyFields =
						DatabaseSchemaUtil.extractKeyFields(this.datastore.getCurrentSchema(), targetStoreName, processedTuples);
				try {
					this.datastore.getTransactionManager().removeAll(targetStoreName, extractedKeyFields);
				} catch (DatastoreTransactionException ex) {
					// The checked exception is wrapped unchecked because publish declares none.
					throw new IxdaRoRuntimeException(ex);
				}
			}
		} else {
			// Transformers are resolved once per call, so every store in this publication is
			// adapted against the same epoch.
			final Map<String, TupleTransformer> tupleTransformers = retrieveLatestTupleTransformers();
			for (String targetStoreName : this.targetStores) {
				// Transform the tuples if needed in order to adapt them to the latest store format
				Collection<Object[]> transformedTuples = tupleTransformers.get(targetStoreName).transformTuples(processedTuples);
				Collection<Object[]> finalTuples = postProcess(message, transformedTuples, targetStoreName);
				// We add the processed tuples to the store
				this.datastore.getTransactionManager().addAll(targetStoreName, finalTuples);
			}
		}
	}

	/**
	 * Retrieves the up-to-date transformers associated with all the target stores. They will be used
	 * to transform tuples to target stores.
	 *
	 * @return the up-to-date transformers for the target stores
	 */
	private Map<String, TupleTransformer> retrieveLatestTupleTransformers() {
		IDatastoreVersion latest = (IDatastoreVersion) datastore.getHead(null);
		final long epochId = latest.getEpochId();
		// computeIfAbsent builds the transformers at most once per epoch id, even when several
		// threads publish at that epoch.
		final Map<String, TupleTransformer> transformers = this.tupleTransformerByEpochId.computeIfAbsent(
				epochId,
				__ -> getTupleTransformers(latest)
		);
		// remove old transformers to avoid leaks
		this.tupleTransformerByEpochId.entrySet().removeIf(e -> e.getKey() < epochId);
		return transformers;
	}

	/**
	 * Returns the {@link TupleTransformer} for each target store based on the provided Datastore
	 * version.
	 *
	 * @param version the version of the {@link IDatastore}
	 * @return the list of transformers
	 */
	private Map<String, TupleTransformer> getTupleTransformers(final IDatastoreVersion version) {
		final Map<String, IStoreFormat> newStoreFormats = getStoresFormats(version, this.targetStores);
		final Map<String, TupleTransformer> transformers = new HashMap<>();
		for (final String store : this.targetStores) {
			transformers.put(store, getTupleTransformer(
					this.initialStoreFormats.get(store),
					newStoreFormats.get(store))
			);
		}
		return transformers;
	}

	/**
	 * Returns a {@link TupleTransformer} that will transform tuples in the old format into tuples in
	 * the new format.
	 */
	private TupleTransformer getTupleTransformer(IStoreFormat oldFormat, IStoreFormat newFormat) {
		// Checked first so an unchanged format costs no copy at all.
		if (oldFormat.equals(newFormat)) {
			// Store format hasn't changed, no need for transformation
			return tuples -> tuples;
		}

		final int oldSize = oldFormat.getFieldNames().size();
		final int newSize = newFormat.getFieldNames().size();
		// Same column count means tuples pass through unchanged, even if names or types differ.
		if (oldSize == newSize) {
			// The store format might differ but since the number of columns is the same there is
			// nothing to adapt in the tuples
			return tuples -> tuples;
		}

		// Example: old size 3, new size 5 turns [a, b, c] into [a, b, c, null, null]. The returned
		// list is unmodifiable.
		if (oldSize < newSize) {
			// Columns appended, we need to pad the tuples from the end (with nulls) before
			// submitting them
			return tuples -> tuples.stream().map(array -> Arrays.copyOf(array, newSize)).toList();
		}

		// Removing columns is not supported. This throws when the transformers are built, on the
		// first publish after such a schema change.
		throw new IxdaRoRuntimeException(
				"Unexpected format change, new format has less columns than old format. Old format: "
				+ oldFormat + ". New format: " + newFormat + ".");
	}

	/**
	 * Returns the storeFormat of each target store in the provided Datastore version.
	 *
	 * @param datastore the {@link IDatastoreVersion} comparison base
	 * @param stores   the target store names
	 * @return the list of store formats
	 */
	@SuppressWarnings("deprecation")
	private static Map<String, IStoreFormat> getStoresFormats(final IDatastoreVersion datastore, final Collection<String> stores) {
		final Map<String, IStoreFormat> storeFormats = new HashMap<>();
		final IDatastoreSchemaMetadata metadata = datastore.getSchema().getMetadata();
		for (final String store : stores) {
			// The map keys are exactly the given store names, which getTupleTransformer later
			// looks up in both maps.
			storeFormats.put(store, metadata.getStoreMetadata(store).getStoreFormat());
		}
		return storeFormats;
	}

	/**
	 * Logic used to transform and adjust tuples before publication, if needed.
	 */
	@FunctionalInterface
	protected interface TupleTransformer {

		/**
		 * Transform and adjust tuples before publication, if needed.
		 *
		 * @param tuples the input tuples
		 * @return the transformed tuples
		 */
		Collection<Object[]> transformTuples(Collection<Object[]> tuples);
	}

}
