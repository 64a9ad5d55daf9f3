/*
 * Service hook that SpringBootTools finds through ServiceLoader to adjust the application builder.
 */
package com.valrotra.tools.boot;

import org.springframework.boot.builder.SpringApplicationBuilder;

public interface ISpringBootServletCustomizer {
	public SpringApplicationBuilder configure(SpringApplicationBuilder application);
}
