package app.errors;

import com.google.android.gms.common.Feature;

/**
 * An {@link UnsupportedOperationException} thrown when a required feature is missing.
 */
public final class UnsupportedApiException extends UnsupportedOperationException {

    private final Feature api;

    public UnsupportedApiException(Feature api) {
        this.api = api;
    }

    @Override
    public String getMessage() {
        // Built on each call. A null api gives "Missing null".
        return "Missing ".concat(String.valueOf(api));
    }
}
