package com.gartebex.bsi.bean;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A test answer of the JAX-RS resource, as JSON or XML.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class TestIdentity {
    private String greeting;
    private String name;

    public TestIdentity() {
    }

    public TestIdentity(String greeting, String name) {
        this.greeting = greeting;
        this.name = name;
    }
}
