/*
 * Registers a Swagger MVC plugin bean that documents only request paths matching the authenticate
 * pattern, under the group demo. Paths are resolved against the webapp.path property through an
 * inner path provider.
 */
package com.gartebex.bsi.rest;

import com.mangofactory.swagger.configuration.SpringSwaggerConfig;
import com.mangofactory.swagger.paths.SwaggerPathProvider;
import com.mangofactory.swagger.plugin.EnableSwagger;
import com.mangofactory.swagger.plugin.SwaggerSpringMvcPlugin;
import com.wordnik.swagger.model.ApiInfo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Swagger spring MVC configuration file. See also
 * {@link com.mangofactory.swagger.configuration.SpringSwaggerConfig},
 * {@link com.wordnik.swagger.model.ApiInfo}. {@link SwaggerPathProvider}
 */
@Configuration
@EnableSwagger
public class BsiSwaggerConfig {

    /**
     * Injected by Spring before customImplementation is called, and passed to the plugin's
     * constructor.
     */
    @Autowired
    private SpringSwaggerConfig springSwaggerConfig;

    /**
     * Read by ApiRelativeSwaggerPathProvider each time it builds the application path.
     */
    @Value("${webapp.path}")
    private String webappPath;

    /**
     * Swagger group "demo" covering the authenticate endpoints, with paths relative to the webapp path.
     */
    @Bean
    public SwaggerSpringMvcPlugin customImplementation() {
        // includePatterns takes a regular expression, so a path such as /demo/authenticate/user
        // matches and appears in the group, while /xml paths do not.
        return new SwaggerSpringMvcPlugin(this.springSwaggerConfig)
                .apiInfo(apiInfo()).includePatterns(".*authenticate.*")
                .swaggerGroup("demo")
                .pathProvider(new ApiRelativeSwaggerPathProvider());

    }

    /**
     * API Info as it appears on the swagger-ui page
     */
    private ApiInfo apiInfo() {
        // Arguments in order: title, description, terms of service URL, contact, license name and
        // license URL.
        ApiInfo apiInfo = new ApiInfo(
                "BSI API",
                "OVerview of the API",
                "http://api.example/terms",
                "contact@api.example",
                "Product license",
                "http://www.example");
        return apiInfo;
    }

    /**
     * A non-static inner class, so it can read webappPath from the enclosing configuration
     * instance.
     */
    private class ApiRelativeSwaggerPathProvider extends SwaggerPathProvider {

        @Override
        protected String applicationPath() {
            return webappPath;
        }

        @Override
        protected String getDocumentationPath() {
            // Documentation is always served under /api-docs, independent of webappPath.
            return "/api-docs";
        }
    }
}
