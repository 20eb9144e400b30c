package com.quarevia.service.handler;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.quarevia.installer.Services;
import com.quarevia.model.Product;
import com.quarevia.service.InstallerService;
import com.quarevia.service.InstallerService.InstallationState;
import com.quarevia.service.ProductService;

import java.lang.reflect.Proxy;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The piano parts' install rule, with the catalog and the installation states answered here (no
 * piano product is in the stand-in feeds).
 */
class PianoHandlerTest {

    @Test
    void goldUpgradePartLooksAtItsOwnGoldPart() {
        Set<String> installed = Set.of(PianoHandler.GOLD, PianoHandler.GOLD_BECHSTEIN);
        Services.productService = (ProductService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { ProductService.class }, (proxy, method, args) -> product((String) args[0]));
        Services.installerService = (InstallerService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { InstallerService.class }, (proxy, method, args) -> installed.contains(((Product) args[0]).getId())
                        ? InstallationState.INSTALLED : InstallationState.NOT_INSTALLED);
        // Bosendorfer gold is not installed and Gold is: its upgrade part may not be installed
        assertFalse(new PianoHandler().canInstall(product(PianoHandler.GOLDX_BOSENDORFER)));
    }

    static Product product(String id) {
        Product p = new Product();
        p.setId(id);
        return p;
    }
}
