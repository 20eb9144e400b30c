/*
 * Declares access to the product catalog. It loads, saves and updates the catalog, lists products
 * and their numeric ids, and looks up products by id, title or GUID. It also returns three
 * specific products through dedicated getters. DefaultHandler calls saveCatalog after writing
 * location and version files.
 */
package com.quarevia.service;

import com.quarevia.model.Product;
import com.quarevia.model.ProductCatalog;
import com.quarevia.util.ServiceException;

import java.util.List;

public interface ProductService
{
	void loadCatalog() throws ServiceException;

	void saveCatalog();
	
	void updateCatalog() throws ServiceException;

	ProductCatalog getCatalog();

	List<Product> getAllProducts();

	int[] getAllProductIds();

	String getProductGuidForId(int id);

	Product findProductById(String productId);

	Product findProductByTitle(String productTitle);

	boolean isValidProductGuid(String productCode);

	boolean isProductSupported(Product product, boolean playInstalled);

	Product getPlay();

	Product getOpus();

	Product getIC();
}
