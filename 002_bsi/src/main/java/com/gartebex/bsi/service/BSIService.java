/*
 * Spring service that uses the inherited ICS operations and adds nothing of its own.
 */
package com.gartebex.bsi.service;

import org.springframework.stereotype.Service;

@Service
public class BSIService extends IcsService {
}
