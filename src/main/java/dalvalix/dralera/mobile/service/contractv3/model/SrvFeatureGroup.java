/*
 * Named group of features inside an SrvComparioProduct, with public fields and final accessors.
 */
package dalvalix.dralera.mobile.service.contractv3.model;

import java.io.Serializable;
import java.util.List;

public class SrvFeatureGroup implements Serializable {

	private static final long serialVersionUID = 3380971275450504866L;
	public String Name;
	/**
	 * Each feature is a String array whose length and element meaning this class does not fix.
	 */
	public List<String[]> Features;

	public final String getName() {
		return Name;
	}

	public final void setName(String name) {
		Name = name;
	}

	public final List<String[]> getFeatures() {
		return Features;
	}

	public final void setFeatures(List<String[]> features) {
		Features = features;
	}
}
