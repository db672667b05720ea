@file:JvmName("HttpLogger")

package com.galsario.lookup.json

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Logger named ST-HTTP; Java sees it as HttpLogger.getLogger().
 */
val logger: Logger = LoggerFactory.getLogger("ST-HTTP")
