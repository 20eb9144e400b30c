/*
 * Stands in for the license service in tests. `startSession` returns a `MockSession` that changes
 * `License` objects in memory instead of calling the real service. Activating with a location
 * turns the given license into a full license with no expiry date, while serial-number activation
 * does nothing. `startTrial` adds one 30-day trial to `service.licenses`, but only when
 * `findLicenses` returns nothing for that product. A failure to create the session is logged and
 * yields null.
 */
package com.quarevia.service.test;

import com.quarevia.model.ActivationLocation;
import com.quarevia.model.License;
import com.quarevia.model.Product;
import com.quarevia.service.LicenseService;
import com.quarevia.service.production.LicenseServiceImpl;
import com.quarevia.util.ServiceException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LicenseServiceMock extends LicenseServiceImpl {

    /**
     * The logger is named after the `LicenseService` interface, so its output shares that
     * category.
     */
    private static final Logger LOG = LogManager.getLogger(LicenseService.class.getName());

    private static class MockSession extends LicenseServiceImpl.EdenSession {

        public MockSession(LicenseServiceMock service, boolean readonly) throws ServiceException {
            super(service);
            reloadLicenses();
        }

        @Override
        public void activate(ActivationLocation location, License license) throws ServiceException {
            // emulate product activation, by setting it as a full license
            license.setType("full");
            // Clears the expiry date, so the activated license has none.
            license.setExpirationDate(null);
        }

        @Override
        public void activate(String sn) throws ServiceException {
            // do nothing
        }

        @Override
        public void startTrial(Product product) {
            Calendar expiration = Calendar.getInstance();
            // Sets the expiry to 30 days from now, using the default-zone `Calendar`.
            expiration.add(Calendar.DAY_OF_YEAR, 30);

            List<License> list = service.findLicenses(product);
            // Acts as the duplicate guard: a product that already has a license gets no trial, so
            // repeated calls add at most one.
            if (list.isEmpty()) {
                // add a trial period to this license
                License l = new License();
                // Every trial created here shares the id "123".
                l.setLicenseId("123");
                l.setProductId(product.getId());
                l.setProductName(product.getTitle());
                l.setType("trial");
                l.setExpirationDate(expiration.getTime());
                service.licenses.add(l);
            }
        }

        private List<License> reloadLicenses() {
            List<License> licenses = new ArrayList<>();
            return licenses;
        }
    }

    @Override
    public LicenseService.Session startSession(boolean readonly) {
        try {
            return new MockSession(this, readonly);
        } catch (ServiceException ex) {
            LOG.error("", ex);
            // Callers receive null rather than the `ServiceException`, so they must check for it.
            return null;
        }
    }

    @Override
    public List<ActivationLocation> getUsedLocations() {
        // Delegates unchanged to `LicenseServiceImpl`.
        return super.getUsedLocations();
    }

    @Override
    public String getServiceInformation() {
        return "License Service Mock";
    }
}
