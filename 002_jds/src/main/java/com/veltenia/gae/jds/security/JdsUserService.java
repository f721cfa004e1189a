/*
 * Resolves Spring Security users from a shared user store and, as a servlet filter, scopes each
 * request to an App Engine namespace. init builds a URI pattern from the base path. doFilter sets
 * the namespace to the path segment after that base for the rest of the chain, then restores the
 * previous namespace. loadUserByUsername takes the namespace in effect when it is called as the
 * user's namespace. It looks the user up in the fixed "ubud" namespace and restores the caller's
 * namespace afterwards.
 */
package com.veltenia.gae.jds.security;

import com.veltenia.gae.jds.service.JdsService;
import com.google.appengine.api.NamespaceManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.GrantedAuthorityImpl;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * An implementation of {@link UserDetailsService} backed by
 * {@link JdsService JDS}. It is expected to be the UBUD database.
 */
public class JdsUserService implements UserDetailsService, Filter {

	/**
	 * Set only by init, and doFilter dereferences it, so init must run before any request is
	 * filtered.
	 */
	private static Pattern PATTERN;
	/**
	 * Static, so it is shared by all instances; init replaces this default with the
	 * "ubud.basePath" init parameter when one is given.
	 */
	private static String UBUD_BASE_PATH = "ubud";

	static final Logger LOG = LoggerFactory.getLogger(JdsUserService.class);

	private JdsService jdsService;

	public static Map<String, Object> buildQueryByUsername(String username,
			String namespace) {
		// A user matches only together with the namespace it was stored under; the TreeMap keeps
		// the two keys sorted.
		Map<String, Object> q = new TreeMap<String, Object>();
		q.put("username", username);
		q.put("namespace", namespace);
		return q;
	}

	/**
	 * Load user based on username and namespace/table.
	 */
	public UserDetails loadUserByUsername(String username)
			throws UsernameNotFoundException, DataAccessException {

		// Captured before the switch below, because it is both part of the lookup key and the
		// value restored in finally.
		String currentNamespace = NamespaceManager.get();
		try {
			NamespaceManager.set("ubud");
			Map<String, Object> user = this.jdsService.queryDocument("_Users",
					buildQueryByUsername(username, currentNamespace));
			if (null == user) {
				throw new UsernameNotFoundException(username);
			}

			/**
			 * BEGIN: This is to make sure that we have a valid DB set up in
			 * UBUD.
			 */
			Map<String, Object> db = this.jdsService.getDocument("_DBs",
					currentNamespace);
			// A user record alone is not enough: the namespace must also be registered in "_DBs",
			// otherwise this fails with a data access error rather than a missing-user error.
			if (null == db) {
				throw new DataAccessResourceFailureException(
						"No such DB/namespace: " + currentNamespace);
			}
			/**
			 * END: This is to make sure that we have a valid DB set up in UBUD.
			 */

			List<GrantedAuthority> authorities = new ArrayList<GrantedAuthority>();
			List<String> roles = (List<String>) user.get("roles");
			if (null == roles) {
				// stored without roles: signs in with no authorities
				roles = new ArrayList<String>();
			}
			for (String r : roles) {
				authorities.add(new GrantedAuthorityImpl(r));
			}

			// All four status flags are fixed to true, so no account is reported disabled, expired
			// or locked.
			return new User((String) user.get("username"), (String) user
					.get("password"), true, // enabled
					true, // account not expired
					true, // credentials not expired
					true, // account not locked
					authorities);
		} finally {
			NamespaceManager.set(currentNamespace);
		}
	}

	public void setJdsService(JdsService jdsService) {
		this.jdsService = jdsService;
	}

	@Override
	public void init(FilterConfig fc) throws ServletException {
		String basePath = fc.getInitParameter("ubud.basePath");
		if (null != basePath) {
			UBUD_BASE_PATH = basePath;
		}
		// \A anchors at the start of the URI; with the default base, "/ubud/shop/items" captures
		// "shop", while "/api/ubud/shop" does not match.
		PATTERN = Pattern.compile("\\A/" + UBUD_BASE_PATH + "/([^/]+)");
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res,
			FilterChain chain) throws IOException, ServletException {

		HttpServletRequest request = (HttpServletRequest) req;
		String uri = request.getRequestURI();
		Matcher m = PATTERN.matcher(uri);
		String currentNamespace = NamespaceManager.get();
		try {
			boolean isJds = m.find();
			if (isJds) {
				String db = m.group(1);
				NamespaceManager.set(db);
			}
			chain.doFilter(req, res);
		} finally {
			// Restored even when the chain throws, so the namespace chosen here does not outlast
			// this request.
			NamespaceManager.set(currentNamespace);
		}
	}

	@Override
	public void destroy() {
	}
}
