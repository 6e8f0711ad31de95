package io.dalbero.timbersaw;

import javax.annotation.concurrent.ThreadSafe;

import org.apache.logging.log4j.jul.Log4jBridgeHandler;

/**
 * Hands each java.util.logging record to the log4j logger of the same name: level mapped, message
 * formatted with its parameters, thrown kept. Timbersaw installs it on the JUL root logger.
 */
@ThreadSafe
final class JulBridgeHandler extends Log4jBridgeHandler {
}
