package com.gartebex.bsi.web.view;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.view.AbstractView;

/**
 * Renders the model's "data" as it is, in the view's content type: the "json" and "plain-text" views
 * of the REST controllers (for every request method, DELETE included).
 */
public class DataView extends AbstractView {

    @Override
    protected void renderMergedOutputModel(Map<String, Object> model, HttpServletRequest request,
                                           HttpServletResponse response) throws Exception {
        response.setContentType(getContentType());
        response.getWriter().write(String.valueOf(model.get("data")));
    }
}
