// Host stand-in: the public address of the host, from the setting tm.callback-url (none when blank).
package org.bravibex.tm.service.internal.configuration;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class CallbackUrlProvider {
	@Value("${tm.callback-url:}")
	private String callbackUrl;

	public URL getCallbackUrl() throws MalformedURLException {
		return callbackUrl.isBlank() ? null : URI.create(callbackUrl).toURL();
	}
}
