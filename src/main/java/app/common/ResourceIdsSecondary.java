package app.common;

/**
 * All three values exceed every value in ResourceIdsPrimary, so none collide.
 */
public final class ResourceIdsSecondary
{
    public static final int              resourceIdA;
    public static final int              resourceIdB;
    public static final int              resourceIdC;

    // Initialize the Resources ID attribute
    static
    {
        resourceIdA = 2132017161;
        resourceIdB = 2132017485;
        resourceIdC = 2132017486;
    }
}
