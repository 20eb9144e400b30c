/*
 * Decides whether each piano product may be installed by asking the installer service for the
 * state of related products, which the product service finds by the ID constants below. PLATINUM
 * and GOLD must sit on a library drive before they are offered, and canInstall refreshes their
 * installation directory once before refusing. GOLDX and the per-edition products are judged by
 * which related products are present. Any ID not listed falls back to the base class rule.
 */
package com.quarevia.service.handler;

import com.quarevia.installer.Services;
import com.quarevia.model.Product;
import com.quarevia.service.InstallerService.InstallationState;

public class PianoHandler extends DefaultHandler {

	/**
	 * Product IDs matched against product.getId() in canInstall's switch; they must stay
	 * compile-time constants for the String switch.
	 */
	public static final String PLATINUM					= "5"; // Platinum
	public static final String GOLD						= "29"; // Gold
	public static final String GOLDX					= "5029"; // Upgrade from Gold
	
	public static final String SILVER_BECHSTEIN			= "44"; // Silver
	public static final String SILVER_BOSENDORFER		= "45";
	public static final String SILVER_STEINWAY			= "46";
	public static final String SILVER_YAMAHA			= "47";
	
	public static final String PLATINUM_BECHSTEIN		= "6100"; // Platinum
	public static final String PLATINUM_BOSENDORFER		= "6101";
	public static final String PLATINUM_STEINWAY		= "6102";
	public static final String PLATINUM_YAMAHA			= "6103";
	
	public static final String GOLD_BECHSTEIN			= "6200"; // Gold
	public static final String GOLD_BOSENDORFER			= "6201";
	public static final String GOLD_STEINWAY			= "6202";
	public static final String GOLD_YAMAHA				= "6203";
	
	public static final String GOLDX_BECHSTEIN			= "6300"; // Upgrade from Gold
	public static final String GOLDX_BOSENDORFER		= "6301";
	public static final String GOLDX_STEINWAY			= "6302";
	public static final String GOLDX_YAMAHA				= "6303";
	
	/**
	 * True only when both GOLD and GOLDX report NOT_INSTALLED; any other state, such as OUTDATED,
	 * counts as present.
	 */
	private boolean noGoldInstalled() {
		
		if (Services.installerService.getState(Services.productService.findProductById(GOLD), false) != InstallationState.NOT_INSTALLED)
			return false;
		else if (Services.installerService.getState(Services.productService.findProductById(GOLDX), false) != InstallationState.NOT_INSTALLED)
			return false;
		
		return true;
	}

	@Override
	public boolean canInstall(Product product) {
		
		Product pianosPlatinum = Services.productService.findProductById(PLATINUM);
		Product pianosGold = Services.productService.findProductById(GOLD);
		Product pianosGoldX = Services.productService.findProductById(GOLDX);
		
		// All three base products must be known; if any lookup returns null, canInstall refuses
		// every product.
		if (pianosPlatinum == null || pianosGold == null || pianosGoldX == null)
			return false;
		
		switch (product.getId()) {

		case PLATINUM:
			// When not installed and not on a library drive, the directory is refreshed and
			// checked again, and a second failure refuses.
			if (Services.installerService.getState(pianosPlatinum, false) == InstallationState.NOT_INSTALLED) {
				if (!pianosPlatinum.isLibraryDrive()) 
					Services.fileService.updateInstallationDirectory(pianosPlatinum);
				if (!pianosPlatinum.isLibraryDrive()) 
					return false;
			}
			
			break;
		case GOLD:
			if (Services.installerService.getState(pianosGold, false) == InstallationState.NOT_INSTALLED) {
				if (!pianosGold.isLibraryDrive()) 
					Services.fileService.updateInstallationDirectory(pianosGold);
				if (!pianosGold.isLibraryDrive()) 
					return false;
			}
			
			break;
			
		// Allowed when GOLD or GOLDX is in any state but NOT_INSTALLED; this case never reaches
		// super.canInstall.
		case GOLDX:
			if (Services.installerService.getState(pianosGold, false) != InstallationState.NOT_INSTALLED)
				return true;
			else if (Services.installerService.getState(pianosGoldX, false) != InstallationState.NOT_INSTALLED)
				return true;
			
			return false;
			
		case PLATINUM_BECHSTEIN:
		case PLATINUM_BOSENDORFER:
		case PLATINUM_STEINWAY:
		case PLATINUM_YAMAHA:
			// An edition already present in any state is allowed at once, skipping the checks that
			// follow.
			if (Services.installerService.getState(product, false) != InstallationState.NOT_INSTALLED)
				return true;
			
			if (!pianosPlatinum.isLibraryDrive()) 
				Services.fileService.updateInstallationDirectory(pianosPlatinum);
			if (pianosPlatinum.isLibraryDrive())
				return false;
			else if (Services.installerService.getState(pianosPlatinum, false) != InstallationState.NOT_INSTALLED)
				return false;
			
			break;
			
		case GOLD_BECHSTEIN:
		case GOLD_BOSENDORFER:
		case GOLD_STEINWAY:
		case GOLD_YAMAHA:
			// Otherwise allowed only while neither GOLD nor GOLDX is present.
			if (Services.installerService.getState(product, false) != InstallationState.NOT_INSTALLED)
				return true;
			
			return noGoldInstalled();
			
		// There is no break here. A failed check falls through to the cases below and ends at
		// noGoldInstalled.
		case GOLDX_BECHSTEIN:
			if (Services.installerService.getState(Services.productService.findProductById(GOLD_BECHSTEIN), false) != InstallationState.NOT_INSTALLED)
				return true;

		case GOLDX_BOSENDORFER:
			if (Services.installerService.getState(Services.productService.findProductById(GOLD_BOSENDORFER), false) != InstallationState.NOT_INSTALLED)
				return true;
			
		// These two have no edition-specific Gold check; they pass when already present, otherwise
		// only while no GOLD or GOLDX is present.
		case GOLDX_STEINWAY:
		case GOLDX_YAMAHA:
			if (Services.installerService.getState(product, false) != InstallationState.NOT_INSTALLED)
				return true;
		
			return noGoldInstalled();
		}
		
		return super.canInstall(product);
	}
	
	@Override
	public InstallationState getState(Product product) {
		return super.getState(product);
	}
	
}
