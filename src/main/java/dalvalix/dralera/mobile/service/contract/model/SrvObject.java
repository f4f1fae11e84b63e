/*
 * Base record holding an integer ID, a string UID, a version date and a version tag; in this
 * package SrvProductCategory, SrvSlot, SrvSubstitution and SrvUser extend it. Each final accessor
 * only reads or assigns its public field, and being final, none can be overridden by a subclass.
 */
package dalvalix.dralera.mobile.service.contract.model;

import java.io.Serializable;
import java.util.Date;

import lu.dralera.ws.DateDeserializer;
import lu.dralera.ws.DateSerializer;

import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;

public class SrvObject implements Serializable {

    private static final long serialVersionUID = -1050053859867556359L;

    public Integer             ID;

    public String              UID;

    /**
     * When Jackson maps this field, it uses the named deserializer and serializer classes in place
     * of its default Date handling.
     */
    @JsonDeserialize(using = DateDeserializer.class)
    @JsonSerialize(using = DateSerializer.class)
    public Date                Version;

    public String              VersionTag;

    public final void setUID(String val) {
        this.UID = val;
    }

    public final String getUID() {
        return this.UID;
    }

    public final void setID(Integer val) {
        this.ID = val;
    }

    public final Integer getID() {
        return this.ID;
    }

    public final void setVersionTag(String val) {
        this.VersionTag = val;
    }

    public final String getVersionTag() {
        return this.VersionTag;
    }

    public final void setVersion(Date val) {
        this.Version = val;
    }

    public final Date getVersion() {
        return this.Version;
    }
}
