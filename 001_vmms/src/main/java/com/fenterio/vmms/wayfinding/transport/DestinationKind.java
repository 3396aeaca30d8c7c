package com.fenterio.vmms.wayfinding.transport;

/**
 * Enumeration used to indicate if a destination in a path is {@link #INDOOR_DESTINATION} or {@link #OUTDOOR_DESTINATION}
 */
public final class DestinationKind
{
    /**
     * Plain int constants rather than an enum: callers compare them with ==, and the private
     * constructor prevents any instance.
     */
    public static final int INDOOR_DESTINATION = 1;
    public static final int OUTDOOR_DESTINATION = 2; 
    
    private static final int[] values = new int[] {INDOOR_DESTINATION, OUTDOOR_DESTINATION};

    
    private DestinationKind()
    {
        
    }
}
