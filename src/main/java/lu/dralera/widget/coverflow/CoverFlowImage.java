package lu.dralera.widget.coverflow;

/**
 * An item of the {@link CoverFlowView}: the id of the object it stands for, the URL of its image and
 * its label.
 */
public class CoverFlowImage {

	/**
	 * The three values are set once by the constructor and never change. Nothing checks them for
	 * null.
	 */
	private final String associatedId;

	private final String imageUrl;

	private final String label;

	/**
	 * @param associatedId
	 *            : the id of the object shown by the item
	 * @param imageUrl
	 *            : the URL of the image of the item
	 * @param label
	 *            : the label shown under the image
	 */
	public CoverFlowImage(String associatedId, String imageUrl, String label) {
		this.associatedId = associatedId;
		this.imageUrl = imageUrl;
		this.label = label;
	}

	public String getAssociatedId() {
		return associatedId;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getLabel() {
		return label;
	}

}
