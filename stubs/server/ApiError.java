package server;

/**
 * An error reply of the server replacement (stand-in for the otakuhouse backend's errors): the
 * code goes to the client as {"ok":0,"error_code":code}.
 */
class ApiError extends RuntimeException {
    final String code;

    ApiError(String code) {
        super(code);
        this.code = code;
    }
}
