package com.valrotra.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.valrotra.tools.encryption.Crypter;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * A link made by GenerateLink comes back as the "execute" start parameter, which
 * CheckAndExecuteStartParameter decrypts and parses.
 */
class GeneratedLinkTest {

	@Test
	void linkCarriesTheParametersEncrypted() throws Exception {
		Properties properties = new Properties();
		properties.setProperty("command", "Info");
		String link = StringUtils.generateIdLink("http://localhost/", properties, "42", "Id");
		String data = URLDecoder.decode(link.substring(link.indexOf("link?data=") + "link?data=".length()), StandardCharsets.UTF_8);
		assertFalse(data.contains("command="));
		Properties decoded = StringUtils.parseParameter(Crypter.decrypt(data, "test", "Blowfish"), new String[] {"command"}, "&", "=");
		assertEquals("Info", decoded.getProperty("command"));
		assertEquals("42", decoded.getProperty("id"));
	}
}
