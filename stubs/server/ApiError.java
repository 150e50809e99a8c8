// Stand-in for the practice's backend and the LZD server (not the real service): a failed call,
// answered with the error element the app's XMLHelper reads (or the JSON error of the JSON calls).
package server;

final class ApiError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /** 100 = account deleted, 400 = registration conflict, 401/403 = access denied, 404, 422, 500. */
    final int code;

    ApiError(int code, String message) {
        super(message);
        this.code = code;
    }
}
