/*
 * Narrows the inherited content filter. Content whose URL contains "wordbuilder" in any letter
 * case is excluded, and otherwise the DefaultHandler result stands unchanged.
 */
package com.quarevia.service.handler;

import com.quarevia.model.Content;
import com.quarevia.model.Product;
import com.quarevia.service.InstallerService.InstallationType;

public class ChoirsHandler extends DefaultHandler
{
	@Override
	public boolean filterContent(Product product, Content content, InstallationType installationType)
	{
		return super.filterContent(product, content, installationType) &&
				! content.getUrl().toLowerCase().contains("wordbuilder");
	}
}
