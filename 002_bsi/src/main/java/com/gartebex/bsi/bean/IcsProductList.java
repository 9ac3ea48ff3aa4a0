/*
 * Loads product definitions from an XML file into a list of IcsProduct once, at construction time,
 * and then answers lookups by label or id.
 */
package com.gartebex.bsi.bean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class IcsProductList {
    /**
     * Stays empty when the no-argument constructor is used, so both lookups then return null.
     */
    private List<IcsProduct> products = new ArrayList<IcsProduct>();

    private static final Logger LOG = Logger.getLogger(IcsProductList.class);
    
    public IcsProductList() {

    }

    /**
     * Parses the file as soon as the object is built; a missing or malformed file escapes as
     * IOException or JDOMException, and no half-built list is returned.
     */
    public IcsProductList(String productListFilePath)  throws JDOMException, IOException {
        LOG.info("Initializing product list");

        final SAXBuilder saxBuilder = new SAXBuilder();
        // do not resolve external entities or DTDs
        saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // build treats the string as a system id, which can be a file path or a URI.
        final Document document = saxBuilder.build(productListFilePath);
        // Only direct children of the root named products are read; if there are several, their
        // products are all added, in document order.
        final List<Element> productsElementList = document.getRootElement().getChildren("products");
        for (Element productsElement : productsElementList) {
            List<Element> productElements = productsElement.getChildren("restApiProduct");
            for (Element productElement : productElements) {
                final IcsProduct product = new IcsProduct();
                // getChildText returns null when a child element is absent, so any of the four
                // fields can be null.
                product.setProductId(productElement.getChildText("productId"));
                product.setProductLabel(productElement.getChildText("productLabel"));
                product.setJfsProductId(productElement.getChildText("jfsProductId"));
                product.setJfsRateCode(productElement.getChildText("jfsRateCode"));
                LOG.info(" - " + product.getProductId() + " " + product.getProductLabel());
                products.add(product);
            }
        }
    }

    public List<IcsProduct> getProducts() {
        return products;
    }

    /**
     * Linear scan that returns the first product with a matching label, or null.
     * StringUtils.equals is null-safe, so a null label matches a product whose label is also null.
     */
    public IcsProduct getProductForProductLabel(String productLabel) {
        for (IcsProduct product : products) {
            if (StringUtils.equals(product.getProductLabel(), productLabel)){
                return product;
            }
        }
        return null;
    }

    /**
     * Same scan as getProductForProductLabel, but it compares product ids.
     */
    public IcsProduct getProductForProductId(String productId) {
        for (IcsProduct product : products) {
            if (StringUtils.equals(product.getProductId(), productId)){
                return product;
            }
        }
        return null;
    }

}
