/*
 * Declares one download operation that fetches a content item into a directory, using a URL
 * signer, and reports one of four outcomes.
 */
package com.quarevia.service;

import com.quarevia.model.Content;
import com.quarevia.service.production.URLSigner;

import java.io.File;

public interface DownloadService
{
	public static enum DownloadResult
	{
		COMPLETE, RETRY, ERROR, CANCELLED
	}

	DownloadResult download(File directory, Content content, URLSigner urlSigner) throws Exception;
}
