/*
 * Groups immutable serializable text holders: a title and body pair, and a final subclass that
 * adds a description. All fields are public final and are set only in the constructors.
 */
package lu.dralera.bo;

import java.io.Serializable;

public final class Content {

	public static class TitleAndBody implements Serializable {

		private static final long serialVersionUID = 897618093633064444L;

		public final String title;
		public final String body;

		public TitleAndBody(String title, String body) {
			super();
			this.title = title;
			this.body = body;
		}
	}


	public static final class TitleBodyAndDescription extends TitleAndBody {

		private static final long serialVersionUID = 1811515567964093162L;

		public final String description;

		public TitleBodyAndDescription(String title, String body,
				String description) {
			super(title, body);
			this.description = description;
		}
	}

}
