/*
 * Fills a sorted, concurrent string map from classpath property files named after a key. It reads
 * key.properties first, then key.<host name>.properties and key.<host address>.properties for each
 * local address, so values in later files replace earlier ones. It can then expand ${...}
 * references before copying every property into the map.
 */
package com.caldazo.configuration;

import com.caldazo.util.Resource;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.concurrent.ConcurrentSkipListMap;

import org.apache.commons.lang.text.StrBuilder;
import org.apache.log4j.helpers.OptionConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseConfiguration extends ConcurrentSkipListMap<String, String> implements Configuration {
	private static final long serialVersionUID = 3749446309723647414L;

	private transient Logger log = LoggerFactory.getLogger(getClass());
	
	public BaseConfiguration(String key) {
		this(key, true);
	}
	
	public BaseConfiguration(String key, boolean substitute) {
		super();
		
		load(key, substitute);
	}
	
	private void readObject(ObjectInputStream in) {
		log = LoggerFactory.getLogger(getClass());
	}
	
	private void load(String key, boolean substitute) {
		Properties p = new Properties();
		// Seeded first so files can refer to ${key}; it reaches the map too unless a file
		// overrides it.
		p.put("key", key);
		
		tryLoading(buildName(key, null), p);
		
		// For key "app" on a host named "web1", this reads app.properties, then
		// app.web1.properties, then app.<address>.properties for each address.
		InetAddress[] localHosts = localHosts();
		for (int i = 0; i < localHosts.length; i++) {
			tryLoading(buildName(key, localHosts[i].getHostName()), p);
			tryLoading(buildName(key, localHosts[i].getHostAddress()), p);
		}
		
		if (substitute) {
			substituteVariables(p);
		}
		
		for (String s : p.stringPropertyNames()) {
			put(s, p.getProperty(s));
		}
		
		log.debug("loaded configuration for {}", key);
	}

	private void substituteVariables(Properties p) {
		// Lookups use p itself, so one property can refer to another; only values containing "${"
		// are rewritten.
		for (Object key : p.keySet()) {
			String val = p.getProperty((String) key);
			if (val.contains("${")) {
				p.setProperty((String) key, OptionConverter.substVars(val, p));
			}
		}
	}

	private void tryLoading(String resource, Properties p) {
		// The leading slash makes the lookup start at the classpath root instead of this class's
		// package; the capacity leaves room for that one extra character.
		String actualResource = new StrBuilder(resource.length() + 1).append('/').append(resource).toString();
		InputStream in = BaseConfiguration.class.getResourceAsStream(actualResource);

		// A missing file is skipped without a message.
		if (in != null) {
			try {
				log.debug("loading from {}", actualResource);

				p.load(in);
			} catch (IOException ex) {
				// A read failure is logged and loading goes on with the remaining files.
				log.warn(new StringBuilder("while loading ").append(actualResource).append(" from ").append(resource).toString(), ex);
			} finally {
				Resource.close(in);
			}
		}
	}

	private String buildName(String key, String middle) {
		StrBuilder out = new StrBuilder();
		out.append(key);
		if (middle != null) {
			out.append('.');
			out.append(middle);
		}
		out.append(".properties");
		return out.toString();
	}
	
	/**
	 * Returns every address for the local host name. If that lookup fails, only the local host is
	 * returned; if the local host itself is unknown, the array is empty and just key.properties is
	 * read.
	 */
	private InetAddress[] localHosts() {
		InetAddress[] out = null;
		
		InetAddress localHost = null;
		
		try {
			localHost = InetAddress.getLocalHost();
			
			if (localHost != null) {
				out = InetAddress.getAllByName(localHost.getHostName());
			}			
		} catch (UnknownHostException ex) {
			log.warn("unknown host", ex);
		}
		
		if (out == null) {
			if (localHost != null) {
				out = new InetAddress[] {
						localHost
				};
			} else {
				out = new InetAddress[0];
			}
		}
		
		return out;
	}

}
