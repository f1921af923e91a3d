package com.zenmedor.arielacore.service.mqttclient;

// The Status of the operation
enum Status {
    /**
     * Operation outcome. NO_RESULT is a third state, separate from both OK and ERROR.
     */
    OK,
    ERROR,
    NO_RESULT
}
