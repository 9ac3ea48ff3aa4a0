/*
 * Spring MVC controller, hidden from the Swagger documentation, that answers /home.html by
 * returning the view named "index".
 */
package com.gartebex.bsi.web.controller;

import com.mangofactory.swagger.annotations.ApiIgnore;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@ApiIgnore
public class HomeController {

	@RequestMapping("/home.html")
	public String goHome() {
		return "index";

	}

}
