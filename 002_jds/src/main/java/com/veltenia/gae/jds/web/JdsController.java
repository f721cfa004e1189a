/*
 * Exposes document storage as JSON over HTTP; each handler turns a path and body into one
 * JdsService call and turns the result into a status code. Kinds and ids come from the path. A GET
 * with a q parameter runs a query, where q is a JSON object parsed into an ordered map. A null
 * result from the service becomes an empty body with 404. A q that cannot be parsed gives an empty
 * body with 400.
 */
package com.veltenia.gae.jds.web;

import com.veltenia.gae.jds.service.JdsService;
import com.google.appengine.api.datastore.PreparedQuery;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Every route sits under a leading {namespace} segment, but no handler here reads that value.
 */
@Controller
@RequestMapping("{namespace}")
public class JdsController {

	static final Logger LOG = LoggerFactory.getLogger(JdsController.class);

	private JdsService jdsService;

	/**
	 * One mapper shared by all requests, used only to parse the q parameter.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	@RequestMapping(value = "{kind}/{id}", method = RequestMethod.DELETE)
	public ResponseEntity<Boolean> deleteDocument(@PathVariable String kind,
			@PathVariable String id) {
		boolean deleted = this.jdsService.deleteDocument(kind, id);
		// The service's boolean is both the body and the status: true gives 200, false gives 404.
		return new ResponseEntity<Boolean>(deleted,
				(deleted) ? HttpStatus.OK : HttpStatus.NOT_FOUND);
	}

	@RequestMapping(value = "{kind}", method = RequestMethod.GET)
	public ResponseEntity<List<Map<String, Object>>> getDocuments(
			@PathVariable String kind) {
		List<Map<String, Object>> props = this.jdsService.getDocuments(kind);
		HttpStatus status = (null != props) ? HttpStatus.OK
				: HttpStatus.NOT_FOUND;
		// Substituted so the body is an empty JSON array rather than absent; the 404 set above
		// still signals the miss.
		if (null == props) {
			props = Collections.emptyList();
		}
		return new ResponseEntity<List<Map<String, Object>>>(props, status);
	}

	@RequestMapping(value = "{kind}/{id}", method = RequestMethod.GET)
	public ResponseEntity<Map<String, Object>> getDocument(
			@PathVariable String kind, @PathVariable String id) {
		Map<String, Object> props = this.jdsService.getDocument(kind, id);
		HttpStatus status = (null != props) ? HttpStatus.OK
				: HttpStatus.NOT_FOUND;
		if (null == props) {
			props = Collections.emptyMap();
		}
		return new ResponseEntity<Map<String, Object>>(props, status);
	}

	@RequestMapping(value = "{kind}", method = RequestMethod.POST)
	public ResponseEntity<Object> createDocument(@PathVariable String kind,
			@RequestBody Map<String, Object> props) {
		LOG.info("createDocument({}): {}", kind, props);
		// Returns whatever identifier the service assigned, always with 200; this handler produces
		// no failure status.
		Object _id = this.jdsService.createDocument(kind, props);
		return new ResponseEntity<Object>(_id, HttpStatus.OK);
	}

	/**
	 * When a request carries both q and single, Spring prefers this mapping over queryDocuments
	 * because it names more parameters; the value of single is never read.
	 */
	@RequestMapping(value = "{kind}", method = RequestMethod.GET, params = {
			"q", "single" })
	public ResponseEntity<Map<String, Object>> queryDocument(
			@PathVariable String kind, @RequestParam String q) {

		try {
			@SuppressWarnings("unchecked")
			Map<String, Object> query = MAPPER.readValue(q,
					LinkedHashMap.class);
			Map<String, Object> props = this.jdsService.queryDocument(kind,
					query);
			HttpStatus status = (null != props) ? HttpStatus.OK
					: HttpStatus.NOT_FOUND;
			if (null == props) {
				props = Collections.emptyMap();
			}

			LOG.info("queryDocument({}) -> {}", query, props);

			return new ResponseEntity<Map<String, Object>>(props, status);
		} catch (PreparedQuery.TooManyResultsException badRequest) {

			return new ResponseEntity<Map<String, Object>>(
					Collections.<String, Object> emptyMap(),
					HttpStatus.BAD_REQUEST);

		} catch (IOException ioe) {

			return new ResponseEntity<Map<String, Object>>(
					Collections.<String, Object> emptyMap(),
					HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "{kind}", method = RequestMethod.GET, params = { "q" })
	public ResponseEntity<List<Map<String, Object>>> queryDocuments(
			@PathVariable String kind, @RequestParam String q) {

		try {
			@SuppressWarnings("unchecked")
			Map<String, Object> query = MAPPER.readValue(q,
					LinkedHashMap.class);
			List<Map<String, Object>> docs = this.jdsService.queryDocuments(
					kind, query);

			HttpStatus status = (null != docs) ? HttpStatus.OK
					: HttpStatus.NOT_FOUND;
			if (null == docs) {
				docs = Collections.emptyList();
			}

			// Only the result count is logged, not the documents themselves.
			LOG.info("queryDocuments({}) -> [{}]", query, docs.size());

			return new ResponseEntity<List<Map<String, Object>>>(docs, status);
		} catch (IOException ioe) {
			return new ResponseEntity<List<Map<String, Object>>>(
					Collections.<Map<String, Object>> emptyList(),
					HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "{kind}/{id}", method = RequestMethod.POST)
	public ResponseEntity<String> updateDocument(@PathVariable String kind,
			@PathVariable String id, @RequestBody Map<String, Object> props) {
		LOG.info("updateDocument({}): {}", id, props);
		this.jdsService.updateDocument(kind, id, props);
		// The path id is echoed with 200; the outcome of the update is not checked.
		return new ResponseEntity<String>(id, HttpStatus.OK);
	}

	public void setJdsService(JdsService jdsService) {
		this.jdsService = jdsService;
	}
}
