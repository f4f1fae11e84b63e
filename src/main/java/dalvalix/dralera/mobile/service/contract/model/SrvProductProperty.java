/*
 * Single product property stored as three strings: a name, a value, and a DataType string kept
 * beside the value.
 */
package dalvalix.dralera.mobile.service.contract.model;

import java.io.Serializable;

public class SrvProductProperty implements Serializable {

    private static final long serialVersionUID = -284061924011896578L;
    public String              Name;
    public String              Value;
    public String              DataType;

    public final void setName(String val) {
        this.Name = val;
    }

    public final String getName() {
        return this.Name;
    }

    public final void setValue(String val) {
        this.Value = val;
    }

    public final String getValue() {
        return this.Value;
    }

    /**
     * Value stays a String whatever DataType holds; nothing here converts it or checks it against
     * the type.
     */
    public final void setDataType(String val) {
        this.DataType = val;
    }

    public final String getDataType() {
        return this.DataType;
    }
}
