package app.errors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ErrorsTest {

    @Test
    public void messagesNameTheStatusAndTheMissingFeature() {
        assertEquals("7: network down", new ApiException(new Status(7, "network down")).getMessage());
        assertEquals("8: ", new ApiException(new Status(8)).getMessage());
        String missing = new UnsupportedApiException(new Feature("cloud_sync", 3L)).getMessage();
        assertTrue(missing, missing.startsWith("Missing ") && missing.contains("cloud_sync"));
        assertEquals("Missing null", new UnsupportedApiException(null).getMessage());
    }
}
