/*
 * Serializable type with no state beyond its fixed serialVersionUID.
 */
package dalvalix.dralera.mobile.service.contract;

import java.io.Serializable;

public class Errors implements Serializable
{
    private static final long serialVersionUID = 3915369819452037062L;
}
