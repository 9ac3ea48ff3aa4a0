/*
 * Spring controller whose requests are mapped under /xml with application/xml as the produced
 * type; it receives the BSIService and BSIUtils beans by field injection.
 */
package com.gartebex.bsi.rest;

import com.gartebex.bsi.service.BSIService;
import com.gartebex.bsi.web.utils.BSIUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

// Controller for services producing XML
@Controller
@RequestMapping(value = "/xml", produces = "application/xml")
public class XmlService {

    @Autowired
    private BSIService bsiService;

    @Autowired
    private BSIUtils bsiUtils;

}
