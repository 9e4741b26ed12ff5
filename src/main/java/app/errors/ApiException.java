package app.errors;

import com.google.android.gms.common.api.Status;

/**
 * An {@link Exception} carrying the {@link Status} of an operation that could not be completed
 * successfully.
 */
public class ApiException extends Exception {

    protected final Status status;

    public ApiException(Status status) {
        // The message is the status code, then ": ", then the status message. A null message becomes an empty string.
        super(status.getStatusCode() + ": " + (status.getStatusMessage() != null ? status.getStatusMessage() : ""));
        this.status = status;
    }

    /**
     * Returns the status associated with this {@link ApiException}.
     */
    public Status getStatus() {
        return status;
    }
}
