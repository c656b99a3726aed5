package com.elbelix.fisheye.service;

/**
 * Failure of a call to the FishEye server. The type tells whether the server refused the call,
 * could not be reached or does not offer the remote API.
 */
public class FisheyeException extends Exception {

    public enum ExceptionType {
        SERVER_ERROR,
        AUTHENTICATION_FAILED,
        INTERFACE_DISABLED,
        CONNECT_ERROR
    }

    private static final long serialVersionUID = 1L;
    private final ExceptionType type;

    /**
     * A message alone stands for a server error.
     */
    public FisheyeException(String message) {
        this(ExceptionType.SERVER_ERROR, message);
    }

    public FisheyeException(ExceptionType type, String message) {
        super(message);
        this.type = type;
    }

    public ExceptionType getType() {
        return type;
    }
}
