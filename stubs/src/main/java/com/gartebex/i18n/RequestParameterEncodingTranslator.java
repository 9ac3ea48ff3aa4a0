/* Stand-in for the maker's i18n helper (com.gartebex.i18n), not the real one: written from BSI's callers. */
package com.gartebex.i18n;

import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletRequest;

/** Reads a request parameter that was decoded with one encoding and re-decodes it with another. */
public class RequestParameterEncodingTranslator {
    private final String fromEncoding;
    private final String toEncoding;

    public RequestParameterEncodingTranslator(String fromEncoding, String toEncoding, boolean translate) {
        this.fromEncoding = fromEncoding;
        this.toEncoding = translate ? toEncoding : fromEncoding;
    }

    public String getRequestParameter(HttpServletRequest request, String name) throws UnsupportedEncodingException {
        String value = request.getParameter(name);
        return value == null ? null : new String(value.getBytes(fromEncoding), toEncoding);
    }
}
