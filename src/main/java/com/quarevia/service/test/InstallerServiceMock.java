package com.quarevia.service.test;

import com.quarevia.model.Product;
import com.quarevia.service.InstallerService;
import com.quarevia.service.production.InstallerServiceImpl;

/**
 * States come from the exact, case-sensitive product title. A product with a null title throws
 * NullPointerException.
 */
public class InstallerServiceMock extends InstallerServiceImpl {

    public InstallerServiceMock() {
    }

    @Override
    public InstallerService.InstallationState getState(Product product, boolean force) {
        // emulate state just for our unit test, do not depends of local installation of the product
        if (product.getTitle().equals("QL Spaces")) {
            return InstallerService.InstallationState.INSTALLED;
        } else if (product.getTitle().equals("QL Choirs")) {
            return InstallerService.InstallationState.OUTDATED;
        }
        return InstallerService.InstallationState.MISSING;
    }
}
