/*
 * Static shortcuts to the single-argument URLEncoder and URLDecoder calls, which use the platform
 * default charset.
 */
package com.solreto.util;

import java.net.URLDecoder;
import java.net.URLEncoder;

public class UrlHelper {
	
	public static String encode(String value)
	{
		return URLEncoder.encode(value);
	}
	
	public static String decode(String value)
	{
		return URLDecoder.decode(value);
	}
}
