/*
 * Response to password recovery that adds no fields of its own, only its serialization ID.
 */
package dalvalix.dralera.mobile.service.contract.users;

import dalvalix.dralera.mobile.service.contract.messages.OutputMessage;

import java.io.Serializable;

public class SrvOutSendRecoverPassword extends OutputMessage implements Serializable {
    private static final long serialVersionUID = 9106017742057513486L;
}
