package net.evnotec.tback.guidepost;

/**
 * A mutable holder for three texts; the no-argument constructor leaves all three null.
 */
public class TextLabels {

	private CharSequence primaryText;
	private CharSequence secondaryText;
	private CharSequence tertiaryText;

	/**
	 * The third argument fills tertiaryText.
	 */
	public TextLabels(CharSequence primaryText, CharSequence secondaryText, CharSequence content) {
		this.primaryText = primaryText;
		this.secondaryText = secondaryText;
		this.tertiaryText = content;
	}

	public TextLabels() {
		super();
	}

	public CharSequence getPrimaryText() {
		return primaryText;
	}

	public void setPrimaryText(CharSequence primaryText) {
		this.primaryText = primaryText;
	}

	public CharSequence getSecondaryText() {
		return secondaryText;
	}

	public void setSecondaryText(CharSequence content) {
		this.secondaryText = content;
	}

	public CharSequence getTertiaryText() {
		return tertiaryText;
	}

	public void setTertiaryText(CharSequence contentData) {
		this.tertiaryText = contentData;
	}

}
