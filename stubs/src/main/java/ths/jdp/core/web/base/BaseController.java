package ths.jdp.core.web.base;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the platform framework's base controller: gives each controller its logger.
 */
public abstract class BaseController {
	protected Logger log = LoggerFactory.getLogger(getClass());
}
