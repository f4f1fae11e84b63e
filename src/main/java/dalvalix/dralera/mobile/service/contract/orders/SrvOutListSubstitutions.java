/*
 * Wraps a list of substitutions in a serializable output message, reachable both as a public field
 * and through final accessors.
 */
package dalvalix.dralera.mobile.service.contract.orders;

import dalvalix.dralera.mobile.service.contract.messages.OutputMessage;
import dalvalix.dralera.mobile.service.contract.model.SrvSubstitution;

import java.io.Serializable;
import java.util.List;

public class SrvOutListSubstitutions extends OutputMessage implements Serializable {
    /**
     * A serialization ID belongs to its own class, so sharing this value with other message
     * classes has no effect.
     */
    private static final long serialVersionUID = -1275277003641746562L;
    public List<SrvSubstitution> Substitutions;

    public final void setSubstitutions(List<SrvSubstitution> val) {
        this.Substitutions = val;
    }

    public final List<SrvSubstitution> getSubstitutions() {
        return this.Substitutions;
    }
}
