package app.resources;

/**
 * Holds one resource id as a literal value, not as a reference to R.
 */
public abstract class ResourceIds {
    // Raw resource identifier
    public static final int resourceId = 2131887201;
}
