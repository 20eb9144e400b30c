/*
 * Declares license and activation management. It loads and refreshes licenses, tracks activation
 * locations (used, available, missing), answers per-product questions about licensing, download
 * rights and activation, and redeems activation codes. Server interaction runs through a Session
 * obtained from startSession, whose calls throw ServiceException when the remote operation fails.
 */
package com.quarevia.service;

import com.quarevia.model.Activation;
import com.quarevia.model.ActivationLocation;
import com.quarevia.model.License;
import com.quarevia.model.Product;
import com.quarevia.util.ServiceException;

import java.util.List;

public interface LicenseService
{
	/**
	 * Groups operations against the license server, from authentication through trial start,
	 * activation, deactivation and listing of licenses, activations and locations, ending with
	 * close.
	 */
	public interface Session
	{
		boolean authenticate();

		void close() throws ServiceException;

		boolean updateLicenses(String sessionToken) throws ServiceException;

		void startTrial(Product product) throws ServiceException;

		void activate(String code) throws ServiceException;

		void activate(ActivationLocation location, License license) throws ServiceException;

		void deactivate(Activation activation, License license) throws ServiceException;

		List<ActivationLocation> getActivationLocations() throws ServiceException;

		List<ActivationLocation> getActivationLocations(License license) throws ServiceException;

		List<ActivationLocation> getActivationLocations(List<License> licenses) throws ServiceException;

		List<Activation> getActivations() throws ServiceException;

		List<Activation> getActivations(License license) throws ServiceException;

		List<Activation> getLegacyActivations(int[] productIds);

		List<License> getLicenses();

		List<ActivationLocation> getLocations();

		void refreshSubscriptions(List<String> products) throws ServiceException;
	}

	/**
	 * Two independent groups of int codes follow, license states 0 to 5 and activation states 0 to
	 * 4, whose values overlap. A raw number such as 1 means LICENSED in one group and
	 * ACTIVATION_DEVICE_MISSING in the other, so it can only be read alongside the group it came
	 * from.
	 */
	int NO_LICENSE = 0;
	int LICENSED = 1;
	int TRIAL = 2;
	int SUBSCRIPTION = 3;
	int TRIAL_EXPIRED = 4;

	int SUBSCRIPTION_EXPIRED = 5;
	int ACTIVATION_FOUND = 0;
	int ACTIVATION_DEVICE_MISSING = 1;
	int ACTIVATION_POSSIBLE = 2;

	int ACTIVATION_NOT_POSSIBLE = 3;
	int ACTIVATION_NOT_REQUIRED = 4;
	/**
	 * Named values for boolean flags, such as the authenticated argument of startSession, so call
	 * sites read as AUTHENTICATED or ANONYM rather than true or false.
	 */
	boolean AUTHENTICATED = true;
	boolean ANONYM = false;

	void installMonitor(boolean silent);

	Session startSession(boolean authenticated);

	String getServiceInformation();
	
	void loadLicenses() throws ServiceException;

	void updateLicenses(String sessionToken) throws ServiceException;

	void updateLocations() throws ServiceException;

	void updateAvailableLocations() throws ServiceException;

	void refreshSubscriptions();

	List<ActivationLocation> getUsedLocations();

	List<ActivationLocation> getAvailableLocations();

	List<ActivationLocation> getMissingLocations();

	boolean isLocalActivation(License license);

	List<License> getLicenses() throws ServiceException;

	int getState(Product product);

	String getType(Product product);

	int getActivationState(Product product);

	boolean isActivationAvailable();

	List<License> getActivationAvailable();

	boolean isSubscriptionActive();

	List<License> findLicenses(Product product);

	boolean hasLicense(String productId);

	boolean isLicensed(Product product);

	boolean canDownload(Product product);

	License findLicenseById(String installationId);

	void activateCode(String codes) throws ServiceException;

	void checkLicenseChange();

	boolean isBetaTester();
}
