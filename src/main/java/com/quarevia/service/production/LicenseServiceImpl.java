package com.quarevia.service.production;

import com.quarevia.installer.Config;
import com.quarevia.installer.Services;
import com.quarevia.installer.Settings;
import com.quarevia.jni.EdenAPI;
import com.quarevia.model.Activation;
import com.quarevia.model.ActivationLocation;
import com.quarevia.model.License;
import com.quarevia.model.LicenseCatalog;
import com.quarevia.model.Product;
import com.quarevia.response.LicenseResponse;
import com.quarevia.response.ServerResponse;
import com.quarevia.service.LicenseService;
import com.quarevia.util.DaemonThreadFactory;
import com.quarevia.util.HtmlText;
import com.quarevia.util.HttpClient;
import com.quarevia.util.MessageListener;
import com.quarevia.util.ServiceException;
import com.quarevia.util.Translater;
import com.quarevia.util.Utils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javafx.concurrent.Task;

import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LicenseServiceImpl implements LicenseService, MessageListener {

    private static final Logger LOG = LogManager.getLogger(LicenseService.class.getName());
    
    /**
     * Format version of the cached license catalog.
     */
    private static final String formatVersion = "2";

    public List<License> licenses = new ArrayList<>();
    
    public List<ActivationLocation> availableLocations;
    public List<ActivationLocation> usedLocations;
    public List<ActivationLocation> ownedLocations;
    public List<ActivationLocation> missingLocations;

    private Task monitorTask;

    private static boolean subscriptionActive;

    public LicenseServiceImpl() {
        // Registration makes the shown and hidden messages drive the license monitor.
        Services.addListener(this);
    }

    // -- MessageListener ---------------------------------------------
    
    @Override
    public void messageReceived(String message, Object target) {
        // The monitor polls only while the application is visible.
        if ("appShown".equals(message)) {
            installMonitor(true);
        } else if ("appHidden".equals(message)) {
            installMonitor(false);
        }
    }
    
    /**
     * Install a background task that will periodically look for changes to the
     * account. Once a change has been detected, all services depending on the
     * account are updated.
     * 
     * @param state the target state of the monitor. True will install the task (or
     * leave it running, if already active) and false will remove the task.
     */
    @Override
    public void installMonitor(boolean state) {
        if (state) {
            LOG.debug(String.format("License monitor installed - %s", monitorTask != null ? "Was installed" : ""));
            // Keeps a single monitor. A cancelled task is no longer running, so a new one replaces
            // it.
            if (monitorTask != null && monitorTask.isRunning()) {
                return;
            }
            monitorTask = new Task() {
                @Override
                protected Object call() throws Exception {
                    // Low priority, so the polling loop yields to the UI.
                    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                    while (!isCancelled()) {
                        // The sleep comes first, so the first check runs 10 s after the app is
                        // shown. Task.cancel interrupts this sleep, which ends call() with an
                        // InterruptedException.
                        Thread.sleep(10 * 1000);
                        checkLicenseChange();
                    }
                    return null;
                }
            };
            // A daemon thread does not keep the JVM alive on exit.
            DaemonThreadFactory.start(monitorTask, "ic-license-monitor");
        } else {
            if (monitorTask != null) {
                LOG.debug("License monitor removed");
                monitorTask.cancel();
                // Cleared so the next "appShown" builds a new task, because a Task cannot be
                // restarted.
                monitorTask = null;
            }
        }
    }

    @Override
    public void checkLicenseChange() {
        String token = Settings.getToken();
        // Without a cached token, no check is made.
        if (token != null) {
            try {
                int version = Services.sessionService.validate(token);
                // Any difference from the stored account version, higher or lower, triggers a full
                // update.
                if (version != Settings.getAccountVersion()) {
                    // Account has changed!
                    // Update every service that depends on the account.
                    Services.updateAll(null);
                }
            } catch (ServiceException ex) {
                LOG.error("Exception while checking for new licenses", ex);
            }
        }
    }

    @Override
    public boolean isBetaTester() {
        if (licenses != null) {
            for (License license : licenses) {
                if (Config.betaGUID.equalsIgnoreCase(license.getProductGuid())) {
                    LOG.info("Beta license found");
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void loadLicenses() throws ServiceException {
        try {
            File file = new File(Services.osService.getInstallerDir(), "IC Licenses.txt");
            if (file.exists()) {
                LicenseCatalog cachedCatalog = new ObjectMapper().readValue(new FileInputStream(file), LicenseCatalog.class);
                // A cache written with another format version is ignored. licenses then stays as
                // it was and normally leads to a fresh download below.
                if (formatVersion.equals(cachedCatalog.getFormatVersion())) {
                    licenses = cachedCatalog.getLicenses();
                    ownedLocations = cachedCatalog.getLocations();
                }
            }
            // An empty or missing cache is filled from the server. A cached list only refreshes
            // the connected locations.
            if (licenses == null || licenses.isEmpty()) {
                updateLicenses(null);
            } else {
                updateAvailableLocations();
            }
        } catch (Exception ex) {
            // All exceptions are logged and swallowed, so callers never see a failure from here.
            LOG.error("", ex);
        }
    }

    public void saveLicenses() throws ServiceException {
        try {
            File file = new File(Services.osService.getInstallerDir(), "IC Licenses.txt");
            // mkdirs creates the whole path, including a directory with the file's own name. The
            // delete below then removes that empty directory, or an old cache file, and leaves the
            // parent directories in place for writeValue.
            file.mkdirs();
            if (file.exists()) {
                file.delete();
            }
            LicenseCatalog catalog = new LicenseCatalog();
            // Written so loadLicenses can reject caches from other layouts.
            catalog.setFormatVersion(formatVersion);
            catalog.setLicenses(licenses);
            catalog.setLocations(ownedLocations);
            ObjectMapper mapper = new ObjectMapper();
            mapper.writeValue(file, catalog);
        } catch (IOException ex) {
            LOG.error("", ex);
        }
    }

    /**
     * Start a new session with the license manager.
     *
     * @param authenticated if true, a valid cached account token must be
     * available, and the PACE ID known before a session can be started.
     * @return a Session object that can be used to query licenses and
     * activations, or null if no session could be started.
     */
    @Override
    public LicenseService.Session startSession(boolean authenticated) {
        try {
            LicenseService.Session session = new EdenSession(this);
            if (authenticated) {
                if (session.authenticate()) {
                    return session;
                } else {
                    // Closed so a failed authentication does not leave an Eden session open.
                    session.close();
                    return null;
                }
            } else {
                return session;
            }
        } catch (ServiceException ex) {
            // Any failure to open a session yields null.
            LOG.error("", ex);
        }
        return null;
    }

    @Override
    public List<License> getLicenses() throws ServiceException {
        return licenses;
    }

    /**
     * Search the license list for license objects that match a product. More
     * than one license may be found. If no licenses are found, an empty list is
     * returned. If the product contains several product GUIDs, each one is
     * searched
     *
     * @param product the product to search for.
     * @return a list of zero or more licenses.
     */
    @Override
    public List<License> findLicenses(Product product) {
        List<License> result = new ArrayList<>();
        if (licenses != null) {
            for (License license : licenses) {
                // Special licenses match
                if ("any".equals(license.getLicenseId())) {
                    result.add(license);
                }
                for (String guid : product.getGuids()) {
                    if (license.getProductGuid() != null
                            && guid != null
                            && license.getProductGuid().equalsIgnoreCase(guid)) {
                        result.add(license);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public boolean hasLicense(String guid) {
        for (License license : licenses) {
            if (license.getProductGuid().equalsIgnoreCase(guid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if a product is licensed. Subscriptions and trial licenses need to
     * be valid to count.
     *
     * @param product
     * @return true if the product is retail, NFR or subscription and is not
     * expired.
     */
    @Override
    public boolean isLicensed(Product product) {
        int state = getState(product);
        // Only retail (1) and valid subscription (3) count. None (0), trial (2) and the expired
        // states (4, 5) return false.
        switch (state) {
            case 1: // retail
            case 3: // subscription
                return true;
            default:
                return false;
        }
    }

    /**
     * Check if the supplied product can be downloaded.
     *
     * @param product
     * @return always true.
     */
    @Override
    public boolean canDownload(Product product) {
        // Downloads are always allowed
        return true;
    }

    /**
     * Find a license by its license ID. A license with the ID "any" matches
     * every ID.
     *
     * @param id the license ID
     * @return a license object, or null if not found.
     */
    @Override
    public License findLicenseById(String id) {
        if (licenses != null) {
            for (License license : licenses) {
                // Special licenses match
                if ("any".equals(license.getLicenseId())) {
                    return license;
                }
                if (license.getLicenseId() != null
                        && id != null
                        && license.getLicenseId().equals(id)) {
                    return license;
                }
            }
        }
        return null;
    }

    /**
     * @param product
     * @return 0: none, 1: retail, 2: trial, 3: subscription, 4: expired trial,
     * 5: expired subscription.
     */
    @Override
    public int getState(Product product) {
        List<License> list = findLicenses(product);
        if (list.isEmpty()) {
            return 0;
        }
        int state = 0;
        for (License l : list) {
            // Licenses with a null or unknown type leave the state unchanged, so a list holding
            // only such licenses gives 0.
            if (null != l.getType()) {
                switch (l.getType()) {
                    case "full":
                    case "nfr":
                        state = 1;
                        break;
                    case "trial":
                        if (l.isExpired()) {
                            state = 4;
                        } else {
                            state = 2;
                        }
                        break;
                    case "subscription":
                        if (l.isExpired()) {
                            state = 5;
                        } else {
                            state = 3;
                        }
                        break;
                }
            }
        }
        return state;
    }

    @Override
    public String getType(Product product) {
        String type = null;
        List<License> list = findLicenses(product);
        for (License l : list) {
            // Precedence is full > nfr > subscription > trial. Example: [trial, subscription, nfr]
            // gives trial, then subscription, then nfr.
            if (type == null) {
                // First license of any kind will get to set the type
                type = l.getType();
            } else if (type.equals("full")) {
                // A full license takes precedence.
            } else if (type.equals("nfr")) {
                if ("full".equals(l.getType())) {
                    type = l.getType();
                }
            } else if (type.equals("trial")) {
                // A trial is replaced by the next license of any other type.
                if (!"trial".equals(l.getType())) {
                    type = l.getType();
                }
            } else if (type.equals("subscription")) {
                // A subscription gives way only to full or nfr.
                if ("full".equals(l.getType())) {
                    type = "full";
                } else if ("nfr".equals(l.getType())) {
                    type = "nfr";
                }
            }
        }
        return type;
    }

    /**
     * Find out if a product can be activated.
     *
     * @param product the product that needs to be checked
     * @return 0 if a license is activated on a location available to this
     * machine, 1 if a license is activated on an iLok elsewhere, 2 if a license
     * has activations left, otherwise 3.
     */
    @Override
    public int getActivationState(Product product) {
        int state = 3;
        List<License> list = findLicenses(product);
        for (License l : list) {
            // Check if the current license is activated on a device connected to
            // this machine
            for (Activation act : l.getActivations()) {
                // availableLocations must already be filled by updateLicenses or
                // updateAvailableLocations, because contains streams over it.
                if (contains(availableLocations, act.getLocationId())) {
                    return 0;
                }
                if (act.getLocationType().equals("ilok")) {
                    state = 1;
                }
            }
            // The state == 3 check stops remaining activations from overriding an iLok activation
            // found elsewhere (1). Once a license sets 2, a later license with an iLok activation
            // can still change it to 1. State 0 returns at once.
            if (state == 3 && l.getActivationCount() < l.getMaxActivationCount()) {
                // The license still has activations left
                state = 2;
            }
        }
        return state;
    }

    /**
     * Hold on to all known locations and see if we have "missing" locations
     * (disconnected iLoks). This method needs to be called whenever
     * {@code availableLocations} changes (=polling the available locations) or
     * after a re-download of all licenses.
     *
     * @throws ServiceException
     */
    @Override
    public void updateLocations() throws ServiceException {

        // Create a list of "remembered" locations
        usedLocations = new ArrayList<>();
        if (licenses != null) {
            for (License l : licenses) {
                for (Activation act : l.getActivations()) {
                    // Deduplicated by location ID, and the name from the first activation seen is
                    // kept.
                    if (!contains(usedLocations, act.getLocationId())) {
                        ActivationLocation loc = new ActivationLocation();
                        loc.setName(act.getLocationName());
                        loc.setId(act.getLocationId());
                        loc.setType(act.getLocationType());
                        loc.setSubType(act.getLocationSubType());
                        usedLocations.add(loc);
                    }
                }
            }
        }

        missingLocations = new ArrayList<>();
        // Check the list of all used locations against the list of available locations.
        for (ActivationLocation loc : usedLocations) {
            // Missing means used by some activation but not among the connected locations.
            if (!contains(availableLocations, loc.getId()) && !contains(missingLocations, loc.getId())) {
                missingLocations.add(loc);
            }
        }
        for (ActivationLocation loc : missingLocations) {
            LOG.debug(String.format("Activation device %s not found -> id %s", loc.getName(), loc.getId()));
        }
    }

    /**
     * IDs match case-insensitively. Every location in the list needs a non-null ID, and the list
     * itself must not be null.
     */
    private boolean contains(List<ActivationLocation> locs, String locationId) {
        return locs.stream().anyMatch((loc) -> (loc.getId().equalsIgnoreCase(locationId)));
    }

    /**
     * Refresh all subscription licenses on a background task and notify the
     * listeners when done.
     */
    @Override
    public void refreshSubscriptions() {
        // licenses is null after updateLicenses ran with no token available, because the session
        // then hands back its unset list.
        if (licenses == null) {
            return;
        }
        // Captured by the background task below, so they must not be reassigned.
        final List<String> refreshIds = new ArrayList<>();
        final List<License> refreshLicenses = new ArrayList<>();
        Calendar refreshDate = Calendar.getInstance();
        refreshDate.add(Calendar.DAY_OF_YEAR, 7);
        for (License l : licenses) {
            if (l.getType().equals("subscription")) {
                refreshIds.add(l.getProductId());
                refreshLicenses.add(l);
            }
        }
        if (!refreshIds.isEmpty()) {
            Task<Void> refreshTask = new Task<Void>() {
                @Override
                protected Void call() {
                    try {
                        // Runs on a fresh session on the background thread, since EdenSession
                        // calls block.
                        EdenSession session = new EdenSession((LicenseServiceImpl) Services.licenseService);
                        session.refreshSubscriptions(refreshIds);
                        session.close();
                        // Let the world know we have refreshed some licenses

                        Services.notifyListeners("licenseChanged", refreshLicenses);

                    } catch (ServiceException ex) {
                        // On failure, listeners only get a notification text and no
                        // "licenseChanged".
                        Services.notifyListeners("notification", ex.getMessage());
                    }
                    return null;
                }
            };
            DaemonThreadFactory.start(refreshTask, "ic-license-refresh");
        }
    }

    @Override
    public List<ActivationLocation> getAvailableLocations() {
        return availableLocations;
    }

    @Override
    public boolean isActivationAvailable() {
        if (licenses == null) {
            return false;
        }
        return !getActivationAvailable().isEmpty();
    }

    /**
     * @return a list that contains the licenses that can have additional
     * licensed products activated with.
     */
    @Override
    public List<License> getActivationAvailable() {
        List<License> result = new ArrayList<>();
        if (licenses == null) {
            return result;
        }
        LOG.debug(String.format("getActivationAvailable: %d licenses, availableLocations=%s", licenses.size(), availableLocations == null ? "null" : availableLocations.size()));
        List<License> allActivated = new ArrayList<>();
        List<License> canActivate = new ArrayList<>();
        // Check if a license can be activated with this machine + connected
        // ilok (locations). The license has to be for a licensed product, and
        // have activations left.
        for (License l : licenses) {
            boolean activated = false;
            for (Activation act : l.getActivations()) {
                if (contains(availableLocations, act.getLocationId())) {
                    activated = true;
                }
            }
            LOG.debug(String.format("  %s [%s]: activatedHere=%b activations=%d/%d expired=%b",
                    l.getProductName(),
                    l.getLicenseId(),
                    activated,
                    l.getActivationCount(),
                    l.getMaxActivationCount(),
                    l.isExpired()));
            // Licenses already activated on a connected location go to allActivated. The others
            // are kept only if activations are left, e.g. 1/2 is kept and 2/2 is dropped.
            if (!activated) {
                if (l.getActivationCount() < l.getMaxActivationCount()) {
                    canActivate.add(l);
                } else {
                    LOG.debug(String.format("  %s [%s]: dropped - not activated here and no activations left", l.getProductName(), l.getLicenseId()));
                }
            } else {
                allActivated.add(l);
            }
        }
        // Clean up list of activatable licenses: remove any that has an activated 
        // license for the same product.
        result.addAll(canActivate);
        // Iterates canActivate while removing from result, a separate copy, so the loop is not
        // disturbed by the removals.
        for (License l : canActivate) {
            if (l.isExpired()) {
                LOG.debug(String.format("  %s [%s]: removed - expired", l.getProductName(), l.getLicenseId()));
                result.remove(l);
            } else {
                for (License al : allActivated) {
                    // A license for a product that is already activated here through another
                    // license is hidden. Example: two licenses for one product, one activated on a
                    // connected iLok and the other at 0/2 activations; only the activated one ends
                    // up in allActivated, and the other is removed.
                    if (l.getProductGuid().equals(al.getProductGuid())) {
                        LOG.debug(String.format("  %s [%s]: removed - product already activated via license [%s]", l.getProductName(), l.getLicenseId(), al.getLicenseId()));
                        result.remove(l);
                        break;
                    }
                }
            }
        }
        StringBuilder names = new StringBuilder();
        for (License l : result) {
            names.append(names.length() > 0 ? ", " : "").append(l.getProductName());
        }
        LOG.debug(String.format("getActivationAvailable: returning %d licenses [%s]", result.size(), names));
        return result;

    }

    @Override
    public List<ActivationLocation> getUsedLocations() {
        return usedLocations;
    }

    @Override
    public List<ActivationLocation> getMissingLocations() {
        return null;
    }

    @Override
    public boolean isSubscriptionActive() {
        return subscriptionActive;
    }

    /**
     * Refresh the active licenses. If successful, {@code this.licenses} is
     * assigned a new list, and the license list and owned locations are
     * saved to disk.
     *
     * @param token
     * @throws ServiceException
     */
    @Override
    public void updateLicenses(String token) throws ServiceException {
        EdenSession session = new EdenSession(this);
        // On a false result the previous licenses and owned locations stay. Connected locations
        // are refreshed either way.
        if (session.updateLicenses(token)) {
            licenses = session.getLicenses();
            ownedLocations = session.getLocations();
            saveLicenses();
        }
        // Must be set before updateLocations, which reads it.
        availableLocations = session.getActivationLocations();
        updateLocations();
        session.close();
        // Determine if there is a beta license in the list
        Config.beta |= isBetaTester();
    }

    /**
     * Get the current locations, and update state to match.
     *
     * @throws ServiceException
     */
    @Override
    public void updateAvailableLocations() throws ServiceException {
        EdenSession session = new EdenSession(this);
        availableLocations = session.getActivationLocations();
        updateLocations();
        session.close();
        // Update all listeners
        Services.notifyListeners("licenseChanged", null);
    }

    @Override
    public String getServiceInformation() {
        try {
            EdenSession session = new EdenSession(this);
            String[] version = session.getVersion();
            session.close();
            // version[0] holds the status and version[1] the version text. Any failure gives the
            // translated failure message.
            if ("success".equals(version[0])) {
                return "PACE " + version[1];
            }
        } catch (ServiceException ex) {
        }
        return Translater.get("failure.license-management");
    }

    /**
     * Register a license code.
     *
     * @param code
     * @throws ServiceException
     */
    @Override
    public void activateCode(String code) throws ServiceException {
        String token = Settings.getToken();
        if (token == null) {
            throw new ServiceException("Could not find user token");
        }
        // Token and code are sent as query parameters. Any result other than "success" raises the
        // server's message.
        WebTarget webTarget = HttpClient.target(Config.licenseServerUrl)
                .path("license")
                .path("register")
                .queryParam("token", token)
                .queryParam("code", code);

        Invocation.Builder invocationBuilder = webTarget.request("application/json");
        ServerResponse response = invocationBuilder.get(ServerResponse.class);

        if (!response.getResult().equals("success")) {
            throw new ServiceException(response.getMessage());
        }
    }

    /**
     * Determine if the supplied license is activated on one of the locations
     * available to this machine.
     *
     * @param l the license to check for.
     * @return true if there is at least one activation location available for
     * the machine that matches the activation location of the passed in
     * license.
     */
    @Override
    public boolean isLocalActivation(License l) {
        for (Activation act : l.getActivations()) {
            for (ActivationLocation loc : getAvailableLocations()) {
                if (loc.getId().equals(act.getLocationId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Abstraction of a license session to the license server. All methods are
     * directly synchronous with Eden, and should NOT be called from the UI or
     * calling threads. Use a Task object for most of the operations.
     *
     */
    public static class EdenSession implements Session {

        protected LicenseServiceImpl service;
        protected EdenAPI edenAPI;
        List<License> licenses;
        List<ActivationLocation> locations;

        /**
         * @param service
         * @throws ServiceException
         */
        public EdenSession(LicenseServiceImpl service) throws ServiceException {
            this.service = service;
            try {
                this.edenAPI = new EdenAPI();
                String[] result = edenAPI.openSession();
                if (!"success".equals(result[0])) {
                    throw new ServiceException("Session could not be opened: " + HtmlText.toPlainText(result[1]));
                }
            } catch (Throwable t) {
                // Catches Throwable, so errors from creating EdenAPI as well as the non-success
                // result above reach callers as a ServiceException with this prefix.
                LOG.error("License system could not be initialized", t);
                throw new ServiceException("License system could not be initialized" + t.getLocalizedMessage());
            }
        }

        @Override
        public boolean authenticate() {
            try {
                String paceId = Settings.getPaceId();
                // A PACE ID and an access token are both required before Eden is asked.
                if (paceId == null) {
                    LOG.warn("Pace ID not defined when starting authenticated session");
                    return false;
                }
                // Waits 100 ms before the first attempt and after each failed retry, so up to 400
                // ms of sleep across three attempts. Interrupts are ignored.
                int i, sleep = 100;
                String accessToken = Services.sessionService.getAccessToken(Settings.getToken());
                if (accessToken == null) {
                    LOG.warn("Access token not defined when starting authenticated session");
                    return false;
                }
                // Sleep for a short time after getting the access token,
                // and then try to authenticate up to three times.
                try {
                    Thread.sleep(sleep);
                } catch (InterruptedException e) {
                }
                for (i = 0; i < 3; i++) {
                    String[] result = edenAPI.authenticateSession(paceId, accessToken);
                    if ("success".equals(result[0])) {
                        return true;
                    }
                    // Only retry when the result mentions status 3
                    if (!result[1].contains("3")) {
                        LOG.warn("Failed starting authenticated session: " + result[1] + " paceId: " + paceId);
                        return false;
                    }
                    try {
                        Thread.sleep(sleep);
                    } catch (InterruptedException e) {
                    }
                }
                return false;
            } catch (ServiceException ex) {
                LOG.error("", ex);
            }
            return false;
        }

        @Override
        public void close() {
            edenAPI.closeSession();
        }

        String[] getVersion() {
            return edenAPI.getVersion();
        }

        boolean isActive(List<ActivationLocation> locations, License license) {
            for (Activation act : license.getActivations()) {
                for (ActivationLocation loc : locations) {
                    // Location IDs match case-insensitively here.
                    if (loc.getId().equalsIgnoreCase(act.getLocationId())) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Download the licenses of the account and merge them with the
         * activations known to Eden.
         *
         * @param token if null, the cached account token is used.
         * @return true
         * @throws ServiceException
         */
        @Override
        public boolean updateLicenses(String token) throws ServiceException {
            try {
                // With no token passed and none cached, nothing is downloaded. The method still
                // returns true and leaves licenses and locations unset.
                if (token == null) {
                    token = Settings.getToken();
                }
                if (token != null) {
                    Services.setMessage(Translater.get("license.downloading"));
                    WebTarget webTarget = HttpClient.target(Config.licenseServerUrl)
                            .path("license")
                            .path("list")
                            .queryParam("token", token);

                    Invocation.Builder invocationBuilder = webTarget.request("application/json");
                    LicenseResponse response = invocationBuilder.get(LicenseResponse.class);

                    if (!response.getResult().equals("success")) {
                        throw new ServiceException(response.getMessage());
                    }
                    // Storing the server's account version makes checkLicenseChange treat this
                    // download as current.
                    Settings.setAccountVersion(response.getVersion());
                    licenses = response.getLicenses();
                    if (licenses == null) {
                        licenses = new ArrayList<>();
                    }

                    Services.setMessage(Translater.get("license.updating"));
                    // custom add from activation list
                    List<Activation> activations = getActivations();
                    // The merge happens before the subscription scan, so borrowed licenses (type
                    // "full") are part of the list that scan sees.
                    addLicensesFromActivations(licenses, activations);
                    // Reset before the scan so the flag reflects only this download.
                    LicenseServiceImpl.subscriptionActive = false;
                    for (License l : licenses) {
                        if (l.getType().equals("subscription")) {
                            LicenseServiceImpl.subscriptionActive = true;
                        }
                    }
                    Settings.setBranding(LicenseServiceImpl.subscriptionActive ? "CC" : "EW");
                    Services.notifyListeners("brandingChanged", null);
                    Services.notifyListeners("notification", Translater.get("license.locations"));

                    locations = response.getLocations();
                    if (locations == null) {
                        locations = new ArrayList<>();
                    }
                    Services.setMessage("");
                }
                return true;
            } catch (ServiceException e) {
                // ServiceExceptions pass through unchanged. Anything else is logged and replaced
                // by a generic message.
                throw e;
            } catch (Exception ex) {
                LOG.error("", ex);
                throw new ServiceException("Unknown exception");
            }
        }

        private void addLicensesFromActivations(List<License> licenses,
                List<Activation> activations) {

            for (Activation act : activations) {
                boolean licenseFound = false;
                for (License l : licenses) {
                    // Activations without a license ID never match a license, so they can only
                    // become borrowed licenses below.
                    if (act.getLicenseId() != null
                            && !act.getLicenseId().isEmpty()
                            && l.getLicenseId().equals(act.getLicenseId())) {
                        licenseFound = true;
                        boolean consumed = false;
                        for (Activation exist : l.getActivations()) {
                            // An activation already recorded for the same location is not added
                            // twice.
                            if (exist.getLocationId().equals(act.getLocationId())) {
                                consumed = true;
                                break;
                            }
                        }
                        if (!consumed) {
                            l.getActivations().add(act);
                        }
                    }
                    // The active flag of every license is recomputed on each pass over an
                    // activation. If Eden reports no activations, the flags from the download are
                    // left untouched.
                    l.setActive(!l.getActivations().isEmpty());
                }
                if (!licenseFound) {
                    // Activation without a matching license: add a borrowed license.
                    if (Services.productService.isValidProductGuid(act.getProductGuid())) {
                        License l = new License();
                        // Borrowed licenses are 1/1, so they have no activations left, and
                        // getActivationAvailable only lists them when they are activated here.
                        l.setActivationCount(1);
                        l.setMaxActivationCount(1);
                        l.getActivations().add(act);
                        l.setLicenseGuid(act.getLicenseGuid());
                        l.setLicenseId(act.getLicenseId());
                        l.setProductGuid(act.getProductGuid());
                        l.setProductId(act.getProductId());
                        l.setProductName("Borrowed License");
                        l.setType("full");
                        l.setActive(false);
                        l.setValidLocations(0);
                        l.setStatus("activated");
                        licenses.add(l);
                    }
                }
            }
        }

        /**
         * Activate a product on the connected activation device.
         *
         * @param location
         * @param license
         * @throws ServiceException
         */
        @Override
        public void activate(ActivationLocation location, License license)
                throws ServiceException {
            String[] result = edenAPI.activate(license.getLicenseId(), location.toString());
            if (!"success".equals(result[0])) {
                LOG.warn("Activation failed, raw message: " + result[1]);
                throw new ServiceException(HtmlText.toPlainText(result[1]));
            }
            Activation act = new Activation();
            // A placeholder ID until the activation list is downloaded again.
            act.setId("-"); // Don't know this yet
            act.setLocationId(location.getId());
            act.setLocationType(location.getType());
            act.setLocationName(location.getName());
            act.setProductGuid(license.getProductGuid());
            act.setProductId(license.getProductId());
            license.getActivations().add(act);
            // The count and activation list are updated locally to match the server, so
            // getActivationAvailable and getActivationState are current without a new download.
            license.setActivationCount(license.getActivationCount() + 1);
            license.setActive(true);
        }

        /**
         * Deactivate an activation, using the ID of the activation.
         *
         * @param activation
         * @param license
         * @throws ServiceException
         */
        @Override
        public void deactivate(Activation activation, License license)
                throws ServiceException {
            String[] result = edenAPI.deactivate(activation.getId());
            if (!"success".equals(result[0])) {
                LOG.warn("Deactivation failed, raw message: " + result[1]);
                throw new ServiceException(HtmlText.toPlainText(result[1]));
            }
            license.setActive(false);
            license.setActivationCount(license.getActivationCount() - 1);
            // Find and delete the internal activations
            for (Activation a : license.getActivations()) {
                // Removes only the first activation with the same location name. The break also
                // ends the loop right after the removal, so iteration does not continue over the
                // changed list.
                if (a.getLocationName().equals(activation.getLocationName())) {
                    license.getActivations().remove(a);
                    break;
                }
            }

        }

        @Override
        public void activate(String productKey) throws ServiceException {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void startTrial(Product product) throws ServiceException {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        /**
         * Retrieve the list of all activations known to Eden.
         *
         * @return a list of known activations.
         * @throws ServiceException
         */
        @Override
        public List<Activation> getActivations() throws ServiceException {
            String[] acts = edenAPI.getAllActivations();
            ArrayList<Activation> list = new ArrayList<>();
            // A null result gives an empty list.
            if (acts == null) {
                return list;
            }
            for (String desc : acts) {
                // Empty entries are skipped. The "error" marker ends the list and keeps the
                // entries before it.
                if (desc.isEmpty()) {
                    continue;
                }
                if (desc.equals("error")) {
                    // Stop at the error marker
                    return list;
                }
                Activation loc = new Activation();
                loc.fromString(desc);
                list.add(loc);
            }
            return list;
        }

        /**
         * Retrieve the list of legacy activations for the supplied product IDs.
         * @param productIds the product IDs to check for.
         *
         * @return a list of legacy activations found on the system.
         */
        @Override
        public List<Activation> getLegacyActivations(int[] productIds) {
            String[] acts = edenAPI.getLegacyActivations(productIds);
            ArrayList<Activation> list = new ArrayList<>();
            if (acts == null) {
                return list;
            }
            for (String desc : acts) {
                if (desc.isEmpty()) {
                    continue;
                }
                if (desc.equals("error")) {
                    // Stop at the error marker
                    return list;
                }
                Activation loc = new Activation();
                loc.fromString(desc);                
                // The product ID is parsed as a long, narrowed to int, and used to look up the
                // product GUID.
                loc.setProductGuid(Services.productService.getProductGuidForId((int) Utils.parseLong(loc.getProductId())));
                LOG.info("Legacy license: " + desc);
                list.add(loc);
            }
            return list;
        }

        /**
         * Retrieve the list of all activation locations known to Eden.
         *
         * @return a list of 0, 1 or more activation locations.
         * @throws ServiceException
         */
        @Override
        public List<ActivationLocation> getActivationLocations() throws ServiceException {
            String[] locs = edenAPI.getAllActivationLocations();
            ArrayList<ActivationLocation> list = new ArrayList<>();
            if (locs == null || locs.length == 0) {
                LOG.info("No activation locations found");
                return list;
            }
            LOG.debug("All activation locations: ");
            for (String desc : locs) {
                LOG.debug("-> {}", desc);
                ActivationLocation loc = new ActivationLocation();
                loc.fromString(desc);
                list.add(loc);
            }
            return list;
        }

        /**
         * Retrieve the list of activation locations for the supplied license.
         *
         * @param license
         * @return a list of 0, 1 or more activation locations.
         * @throws ServiceException
         */
        @Override
        public List<ActivationLocation> getActivationLocations(License license) throws ServiceException {
            List<ActivationLocation> list = new ArrayList<>();
            if (license == null) {
                LOG.warn("getActivationLocations: no license supplied");
                return list;
            }
            // Note: the locations for a single license is retrieved using that
            // license ID, not the product ID.
            String[] locs = edenAPI.getActivationLocations(license.getLicenseId());
            if (locs == null) {
                LOG.warn("getActivationLocations: null result");
                return list;
            }
            if (locs.length == 0) {
                LOG.warn("getActivationLocations: empty result");
                return list;
            }
            LOG.info("Activation locations for single license: " + license.getProductName() + " id: " + license.getLicenseGuid());
            for (String desc : locs) {
                // Eden returns "success" as the first String on success.
                if ("success".equals(desc)) {
                    continue;
                }
                // After an "error" marker, the message is read from index 1.
                if ("error".equals(desc)) {
                    LOG.warn("Error retrieving locations: " + locs[1]);
                    throw new ServiceException(HtmlText.toPlainText(locs[1]));
                }
                // An empty entry ends the list here, whereas getActivations() skips empty entries.
                if (desc == null || desc.isEmpty()) {
                    break;
                }
                LOG.info("-> " + desc);
                ActivationLocation loc = new ActivationLocation();
                loc.fromString(desc);
                list.add(loc);
            }
            if (list.isEmpty()) {
                LOG.warn("getActivationLocations: no activations found");
                return list;
            }
            return list;
        }

        /**
         * Retrieve all activation locations for the supplied licenses. An
         * activation location is included in the list if at least one of the
         * licenses has been activated there.
         *
         * @param licenses a list of licenses that must not be null
         * @return a list of activation locations.
         */
        @Override
        public List<ActivationLocation> getActivationLocations(List<License> licenses) throws ServiceException {
            List<ActivationLocation> result = new ArrayList<>();
            for (License l : licenses) {
                List<ActivationLocation> singleResult = getActivationLocations(l);
                if (singleResult != null && !singleResult.isEmpty()) {
                    for (ActivationLocation loc : singleResult) {
                        // Deduplication relies on ActivationLocation.equals.
                        if (!result.contains(loc)) {
                            result.add(loc);
                        }
                    }
                }
            }
            return result;
        }

        /**
         * Get all activations made for the supplied license.
         *
         * @param license
         * @return a list of matching activations
         */
        @Override
        public List<Activation> getActivations(License license) throws ServiceException {
            List<Activation> list = new ArrayList<>();
            if (license == null) {
                LOG.warn("getActivations: no license supplied");
                return list;
            }
            // The activations for a single license is retrieved using that
            // product id, not the GUID.
            String[] locDescs = edenAPI.getActivations(license.getProductId());
            if (locDescs == null || locDescs.length == 0) {
                LOG.warn("getActivations: no activation found");
                return list;
            }
            // Connected locations are fetched once and used to give readable names to the
            // activations.
            List<ActivationLocation> locs = getActivationLocations();
            LOG.info("Activations for single license: " + license.getProductName() + " id: " + license.getLicenseGuid());
            for (String desc : locDescs) {
                if ("success".equals(desc)) {
                    continue;
                }
                if ("error".equals(desc)) {
                    LOG.warn("Error retrieving locations: " + locDescs[1]);
                    throw new ServiceException(HtmlText.toPlainText(locDescs[1]));
                }
                // An empty entry ends the list and returns what was read so far.
                if (desc == null || desc.isEmpty()) {
                    return list;
                }
                LOG.info("-> " + desc);
                Activation act = new Activation();
                act.fromString(desc);
                for (ActivationLocation l : locs) {
                    if (act.getLocationType().equalsIgnoreCase("ilok")
                            && l.getType().equalsIgnoreCase("ilok")) {
                        try {
                            // iLok location IDs are parsed as numbers and compared in uppercase
                            // hex, e.g. "255" becomes "FF". An activation whose name contains that
                            // hex text takes the location's readable name. Parse failures are
                            // ignored and leave the name unchanged.
                            String hexId = String.format("%X", Utils.parseLong(l.getId()));
                            if (act.getLocationName().contains(hexId)) {
                                act.setLocationName(l.getName());
                            }
                        } catch (Exception e) {
                        }
                    } else if (act.getLocationType().equalsIgnoreCase("machine")
                            && l.getType().equalsIgnoreCase("machine")) {
                        // Every machine location matches a machine activation, so with several
                        // machine locations the last one's name is kept.
                        act.setLocationName(l.getName());
                    }
                }
                list.add(act);
            }
            return list;
        }

        /**
         * Refresh the supplied subscriptions.
         *
         * @param productIds the product IDs of the subscriptions to refresh.
         * @throws ServiceException
         */
        @Override
        public void refreshSubscriptions(List<String> productIds) throws ServiceException {
            try {
                String[] result = edenAPI.refreshSubscriptions(productIds.toArray());

                // An empty array or a non-success status fails. The server text is used only when
                // exactly two entries come back.
                if (result.length == 0 || !result[0].equals("success")) {
                    String message = "Subscription refresh failed";
                    if (result.length == 2) {
                        message = result[1];
                    }
                    throw new ServiceException(HtmlText.toPlainText(message));
                }

            } catch (Exception ex) {
                // Every failure, including the ServiceException thrown just above, is rewrapped
                // here with only its message, so callers always get a ServiceException without the
                // original cause.
                throw new com.quarevia.util.ServiceException(ex.getMessage());
            }
        }

        /**
         * Get a local copy of the license list, with all pending activations and
         * deactivations registered.
         *
         * @return a local copy of the current licensing model.
         */
        @Override
        public List<License> getLicenses() {
            return licenses;
        }

        /**
         * Get a local copy of the locations available.
         *
         * @return a local copy of the locations available.
         */
        @Override
        public List<ActivationLocation> getLocations() {
            return locations;
        }
    }
}
