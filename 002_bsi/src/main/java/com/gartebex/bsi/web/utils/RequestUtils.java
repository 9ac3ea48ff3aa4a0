/*
 * Checks whether a request's HTTP method matches an expected one.
 */
package com.gartebex.bsi.web.utils;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.http.HttpMethod;

public class RequestUtils {
	public static boolean isMethodValid(HttpServletRequest request, HttpMethod expectedMethod) {
		String methodStr = request.getMethod();
		// The match is exact and case-sensitive against the enum name, so "post" does not match
		// POST, and a blank method gives false.
		if (StringUtils.isNotBlank(methodStr) && methodStr.equals(expectedMethod.toString())) {
			return true;
		}
		return false;
	}
}
