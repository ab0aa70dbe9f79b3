package ex.swing;

import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.UIManager;

/**
 * The border of a group of controls, with its title at the top left.
 * A primary border frames a whole group; a secondary one frames a part of a
 * group, with a lighter line and a plain title.
 */
public class TitledBorder extends javax.swing.border.TitledBorder {
	private static final long serialVersionUID = -1L;

	public static enum Type {
		Primary,
		Secondary
	}

	public TitledBorder(String title) {
		this(title, Type.Primary);
	}

	public TitledBorder(String title, Type type) {
		super(type == Type.Secondary
				? BorderFactory.createLineBorder(Color.LIGHT_GRAY)
				: BorderFactory.createEtchedBorder(),
			title);
		Font font = UIManager.getFont("TitledBorder.font");
		if (font != null) {
			setTitleFont(font.deriveFont(type == Type.Secondary ? Font.PLAIN : Font.BOLD));
		}
	}
}
