/*
 * Store record extending SrvLightStore with phone and fax strings, a list of SrvDayOpeningTime
 * entries, and district and province integers.
 */
package dalvalix.dralera.mobile.service.contract.model;

import java.io.Serializable;
import java.util.List;

public class SrvStore extends SrvLightStore implements Serializable {

    private static final long serialVersionUID = 3724280586768202474L;
    public String              Phone;
    public String              Fax;
    /**
     * Its entries are SrvDayOpeningTime, not the plain SrvOpeningTime begin/end pair, and the
     * setter keeps the caller's list reference.
     */
    public List<SrvDayOpeningTime> OpeningTimes;
    /**
     * DistrictNumber and ProvinceId are Integer wrappers, so either may be null and must be
     * checked before unboxing.
     */
    public Integer             DistrictNumber;
    public Integer             ProvinceId;

    public final void setPhone(String val) {
        this.Phone = val;
    }

    public final String getPhone() {
        return this.Phone;
    }

    public final void setFax(String val) {
        this.Fax = val;
    }

    public final String getFax() {
        return this.Fax;
    }

    public final void setOpeningTimes(List<SrvDayOpeningTime> val) {
        this.OpeningTimes = val;
    }

    public final List<SrvDayOpeningTime> getOpeningTimes() {
        return this.OpeningTimes;
    }

    public final void setDistrictNumber(Integer val) {
        this.DistrictNumber = val;
    }

    public final Integer getDistrictNumber() {
        return this.DistrictNumber;
    }

    public final void setProvinceId(Integer val) {
        this.ProvinceId = val;
    }

    public final Integer getProvinceId() {
        return this.ProvinceId;
    }
}
