package com.veltenia.gae.jds.service;

import com.google.appengine.api.datastore.DatastoreService;
import com.google.appengine.api.datastore.DatastoreServiceFactory;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.EntityNotFoundException;
import com.google.appengine.api.datastore.FetchOptions;
import com.google.appengine.api.datastore.Key;
import com.google.appengine.api.datastore.KeyFactory;
import com.google.appengine.api.datastore.Query;
import com.google.appengine.api.datastore.Query.FilterOperator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps JSON documents as datastore entities of their kind, always in the
 * namespace that is current when a method is called. A document is a map of
 * the entity's properties plus "_id", the key's numeric id or name.
 */
public class JdsService {

	public static final String ID = "_id";

	private final DatastoreService datastore = DatastoreServiceFactory
			.getDatastoreService();

	/**
	 * An id of digits names a numeric key, any other id a key name.
	 */
	static Key buildKey(String kind, String id) {
		// For example, "42" gives numeric id 42 and "kiwi" a key name; "042" also gives 42, and a
		// digit string beyond the long range makes parseLong throw.
		return id.matches("\\d+") ? KeyFactory.createKey(kind,
				Long.parseLong(id)) : KeyFactory.createKey(kind, id);
	}

	static Map<String, Object> toDocument(Entity entity) {
		Map<String, Object> document = new LinkedHashMap<String, Object>(
				entity.getProperties());
		Key key = entity.getKey();
		// A named key reports its name and a numeric key its number, so _id is a String or a Long.
		document.put(ID, (null != key.getName()) ? key.getName() : key.getId());
		return document;
	}

	static Entity toEntity(Entity entity, Map<String, Object> props) {
		for (Map.Entry<String, Object> e : props.entrySet()) {
			// _id is never stored as a property; the key alone holds the id.
			if (!ID.equals(e.getKey())) {
				entity.setProperty(e.getKey(), e.getValue());
			}
		}
		return entity;
	}

	static Query buildQuery(String kind, Map<String, Object> query) {
		Query q = new Query(kind);
		for (Map.Entry<String, Object> e : query.entrySet()) {
			// All filters must hold together; an empty map adds none and matches every entity of
			// the kind.
			q.addFilter(e.getKey(), FilterOperator.EQUAL, e.getValue());
		}
		return q;
	}

	List<Map<String, Object>> toDocuments(Query q) {
		List<Map<String, Object>> documents = new ArrayList<Map<String, Object>>();
		for (Entity entity : datastore.prepare(q).asIterable(
				FetchOptions.Builder.withDefaults())) {
			documents.add(toDocument(entity));
		}
		return documents;
	}

	public Long createDocument(String kind, Map<String, Object> props) {
		// A kind-only entity gets a numeric id allocated on put, and any _id in props is ignored.
		return datastore.put(toEntity(new Entity(kind), props)).getId();
	}

	public Map<String, Object> getDocument(String kind, String id) {
		try {
			return toDocument(datastore.get(buildKey(kind, id)));
		} catch (EntityNotFoundException notFound) {
			return null;
		}
	}

	public List<Map<String, Object>> getDocuments(String kind) {
		return toDocuments(new Query(kind));
	}

	public void updateDocument(String kind, String id, Map<String, Object> props) {
		// The entity is rebuilt from props alone, so properties left out are dropped, and an id
		// with no entity yet creates one.
		datastore.put(toEntity(new Entity(buildKey(kind, id)), props));
	}

	public boolean deleteDocument(String kind, String id) {
		// The lookup tells a missing document, reported as false, apart from a deleted one.
		if (null == getDocument(kind, id)) {
			return false;
		}
		datastore.delete(buildKey(kind, id));
		return true;
	}

	/**
	 * Throws PreparedQuery.TooManyResultsException when more than one matches.
	 */
	public Map<String, Object> queryDocument(String kind,
			Map<String, Object> query) {
		Entity entity = datastore.prepare(buildQuery(kind, query))
				.asSingleEntity();
		return (null != entity) ? toDocument(entity) : null;
	}

	public List<Map<String, Object>> queryDocuments(String kind,
			Map<String, Object> query) {
		return toDocuments(buildQuery(kind, query));
	}
}
