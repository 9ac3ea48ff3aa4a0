/*
 * Turns on Swagger API documentation and registers one plugin bean. The bean is built from the
 * injected SpringSwaggerConfig, documents only paths whose text contains "accounts", and places
 * them in the "demo" group. Its path provider takes the application path from the webapp.path
 * property and serves the docs at "/api-docs".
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

@Configuration
@EnableSwagger
public class BsiSwaggerConfig {

    @Autowired
    private SpringSwaggerConfig springSwaggerConfig;
    @Value("${webapp.path}")
    private String webappPath;

    @Bean
    public SwaggerSpringMvcPlugin customImplementation(){
        return new SwaggerSpringMvcPlugin(this.springSwaggerConfig)
                .apiInfo(apiInfo())
                .includePatterns(".*accounts.*")
                .swaggerGroup("demo")
                .pathProvider(new ApiRelativeSwaggerPathProvider());
    }

    private ApiInfo apiInfo() {
        ApiInfo apiInfo = new ApiInfo(
                "BSI API",
                "OVerview of the API",
                "http://bsi.vendor.example/terms",
                "api-contact@vendor.example",
                "Example Product license",
                "http://vendor.example"
        );
        return apiInfo;
    }

    /**
     * This is a non-static inner class, so applicationPath reads webappPath from the enclosing
     * bean at call time. The provider is created inside the bean method, after field injection has
     * filled that value.
     */
    private class ApiRelativeSwaggerPathProvider extends SwaggerPathProvider {

        @Override
        protected String applicationPath() {
            return webappPath;
        }

        @Override
        protected String getDocumentationPath() {
            return "/api-docs";
        }
    }
}
