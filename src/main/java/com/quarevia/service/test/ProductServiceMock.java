/*
 * Stubs `ProductService` for tests. Only the guid check and the one-argument `isProductSupported`
 * give an answer, and both always return true, so any guid or product passes. Every other method
 * throws `UnsupportedOperationException`. A test that reaches catalog loading, saving, product
 * lookup or id listing therefore fails at once instead of receiving empty data.
 */
package com.quarevia.service.test;

import com.quarevia.model.Product;
import com.quarevia.model.ProductCatalog;
import com.quarevia.service.ProductService;
import com.quarevia.util.ServiceException;

import java.util.List;

public class ProductServiceMock implements ProductService {

    public ProductServiceMock() {
    }

    @Override
    public void updateCatalog() throws ServiceException {
        // Fails instead of refreshing, so tests must not trigger a catalog update.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isValidProductGuid(String guid) {
        // Accepts every input, including null or malformed guids.
        return true;
    }

    @Override
    public ProductCatalog getCatalog() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Product getPlay() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void loadCatalog() throws ServiceException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<Product> getAllProducts() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Product getIC() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public boolean isProductSupported(Product p) {
        return true;
    }

    @Override
    public int[] getAllProductIds() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getProductGuidForId(int id) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Product getOpus() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isProductSupported(Product p, boolean playInstalled) {
        // The two-argument overload throws, so only callers using the one-argument form get the
        // always-true answer.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void saveCatalog() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Product findProductById(String productId) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Product findProductByTitle(String productTitle) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
