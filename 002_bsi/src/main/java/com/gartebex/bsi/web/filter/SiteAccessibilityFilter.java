/*
 * Servlet filter that allows or blocks requests by URL prefix. On startup it reads prefix rules
 * from /WEB-INF/configuration.properties into a list sorted by prefix length. On each request it
 * finds the longest matching prefix and either passes the request on or answers 403. init must run
 * before doFilter, since the rule list is only built there.
 */
package com.gartebex.bsi.web.filter;

import com.gartebex.bsi.bean.SiteAccessItem;

import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SiteAccessibilityFilter implements Filter {
	private static final Logger LOG = Logger.getLogger(SiteAccessibilityFilter.class);

	protected FilterConfig filterConfig;
	/**
	 * Filled and sorted once by init and only read afterwards by doFilter.
	 */
	private List<SiteAccessItem> siteAccessItems;

	public FilterConfig getFilterConfig() {
		return filterConfig;
	}

	public void setFilterConfig(FilterConfig filterConfig) {
		this.filterConfig = filterConfig;
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		/* building site access map */
		LOG.info("Inialising site access map");
		this.filterConfig = filterConfig;
		String configFilePath = filterConfig.getServletContext().getRealPath("/WEB-INF/configuration.properties");

		Properties props = new Properties();
		try (FileReader reader = new FileReader(configFilePath)) {
			props.load(reader);
		} catch (IOException e) {
			throw new ServletException("Error loading /WEB-INF/configuration.properties", e);
		}

		siteAccessItems = new ArrayList<>();
		// Each key that starts with "siteaccess" and does not end in "accessible" holds a prefix,
		// and its flag is read from the same key plus ".accessible". For example,
		// siteaccess.admin=/admin with siteaccess.admin.accessible=false blocks /admin.
		for (Object key : props.keySet()) {
			String keyStr = (String) key;
			if (keyStr.startsWith("siteaccess") && !keyStr.endsWith("accessible")) {
				String accessibleStr = props.getProperty(key + ".accessible");
				Boolean accessible = false;
				// A missing flag, or any value other than case-insensitive "true", marks the
				// prefix inaccessible.
				if (StringUtils.isNotBlank(accessibleStr) && accessibleStr.toLowerCase().equals("true")) {
					accessible = true;
				}
				String url = props.getProperty(keyStr);
				SiteAccessItem siteAccessItem = new SiteAccessItem(url, accessible);
				LOG.info(" - " + siteAccessItem.getUrl() + " - " + siteAccessItem.isAccessible());
				siteAccessItems.add(siteAccessItem);
			}
		}
		// longest path first, so that the most specific prefix decides
		siteAccessItems.sort((a, b) -> b.getUrl().length() - a.getUrl().length());
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {

		HttpServletRequest req = (HttpServletRequest) request;
		String pathInfo = req.getPathInfo();
		// The path is the servlet path plus the path info, without the context path or query
		// string, so configured prefixes must be relative to the context.
		String reqpath = req.getServletPath() + (pathInfo != null ? pathInfo : "");
		if (LOG.isDebugEnabled()) {
			LOG.debug("SiteAccessbilityFilter#doFilter: requested path - " + reqpath);
		}

		// A path that matches no prefix is allowed.
		boolean isAccessible = true;
		// Because the list is sorted longest first, the first match is the most specific:
		// /admin/public is tested before /admin.
		for (SiteAccessItem siteAccessItem : siteAccessItems) {
			if (reqpath.startsWith(siteAccessItem.getUrl())) {
				isAccessible = siteAccessItem.isAccessible();
				break;
			}
		}

		// A blocked request gets only a 403 status with no body and never reaches the rest of the
		// chain.
		if (isAccessible) {
			chain.doFilter(request, response);
		} else {
			((HttpServletResponse) response).setStatus(HttpServletResponse.SC_FORBIDDEN);
		}
	}

	@Override
	public void destroy() {
	}
}
