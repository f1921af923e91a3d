package com.zenmedor.arielacore.service.mqttclient;

/**
 * Sink for MQTT client tracing, split into debug, error and exception channels. The tag names the
 * source of each message.
 */
public interface MqttTraceHandler {
    /**
     * Trace debugging information
     *
     * @param tag     identifier for the source of the trace
     * @param message the text to be traced
     */
    void traceDebug(String tag, String message);

    /**
     * Trace error information
     *
     * @param tag     identifier for the error
     * @param message the text to be traced
     */
    void traceError(String tag, String message);

    /**
     * Trace an exception
     *
     * @param tag     identifier for the exception
     * @param message the text to be traced
     * @param e       the exception to be traced
     */
    void traceException(String tag, String message, Exception e);

}
