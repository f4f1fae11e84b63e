package lu.dralera.maps;

import java.io.Serializable;

/**
 * The annotation of a store pin in the map view, carried by {@link SrvStoreExtension}.
 */
public class StoreAnnotationClass implements Serializable
{

    /**
     * Kept at 1 while the class has no fields to serialize.
     */
    private static final long serialVersionUID = 1L;

}
