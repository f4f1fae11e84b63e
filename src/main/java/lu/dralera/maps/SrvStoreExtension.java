/*
 * Adds three pieces of map state to SrvStore: a visibility flag, the StoreAnnotationClass used to
 * pin the store, and its distance to a position. Each value is both a public field and a final
 * getter and setter pair, so it can be read or written either way with the same effect.
 */
package lu.dralera.maps;

import dalvalix.dralera.mobile.service.contract.model.SrvStore;

/**
 * Used within the mapview for pinpoints.
 */
public class SrvStoreExtension extends SrvStore
{

    private static final long serialVersionUID = 5876550208429931812L;
    public boolean            IsVisible;

    public StoreAnnotationClass        Annotation;

    /**
     * Stays 0.0 until setDistanceToPosition is called, so a store that was never measured reads as
     * zero distance.
     */
    public double              DistanceToPosition;

    // Public properties
    
    // IsVisible
    public final void setIsVisible(boolean val)
    {
        IsVisible = val;
    }
    public final boolean getIsVisible()
    {
        return IsVisible;
    }

    // Annotation
    public final void setAnnotation(StoreAnnotationClass val)
    {
       	Annotation = val;
    }
    public final StoreAnnotationClass getAnnotation()
    {
        return Annotation;
    }
    
    // DistanceToPosition
    public final void setDistanceToPosition(double val)
    {
        DistanceToPosition = val;
    }
    public final double getDistanceToPosition()
    {
        return DistanceToPosition;
    }

}
