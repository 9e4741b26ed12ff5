package app.errors;

import com.google.android.gms.common.Feature;

/**
 * An {@link UnsupportedOperationException} thrown when a required feature is missing.
 */
public final class UnsupportedApiException extends UnsupportedOperationException {

    private final Feature feature;

    public UnsupportedApiException(Feature feature) {
        this.feature = feature;
    }

    @Override
    public String getMessage() {
        // Built on each call. A null feature gives "Missing null".
        return "Missing " + feature;
    }
}
