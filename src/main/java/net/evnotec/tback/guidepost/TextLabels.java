/*
 * Holds up to three texts, ranked primary, secondary and tertiary, each read and replaced through
 * its own getter and setter.
 */
package net.evnotec.tback.guidepost;

public class TextLabels {

	private CharSequence primaryText;
	private CharSequence secondaryText;
	private CharSequence tertiaryText;

	public TextLabels(CharSequence primaryText, CharSequence secondaryText, CharSequence tertiaryText) {
		this.primaryText = primaryText;
		this.secondaryText = secondaryText;
		this.tertiaryText = tertiaryText;
	}

	/**
	 * Leaves all three texts null until they are set.
	 */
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

	public void setSecondaryText(CharSequence secondaryText) {
		this.secondaryText = secondaryText;
	}

	public CharSequence getTertiaryText() {
		return tertiaryText;
	}

	public void setTertiaryText(CharSequence tertiaryText) {
		this.tertiaryText = tertiaryText;
	}

}
