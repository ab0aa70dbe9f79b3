package ex.util;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter that accepts directories and the files with one
 * extension.
 */
public class MyFileFilter extends FileFilter {
	private final String extension;
	private final String description;

	/**
	 * @param extension the extension without the point, for example "csv"
	 * @param description the text shown in the chooser
	 */
	public MyFileFilter(String extension, String description) {
		this.extension = extension;
		this.description = description;
	}

	public boolean accept(File f) {
		return f.isDirectory() || extension.equalsIgnoreCase(getExtension(f));
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Gives the extension of a file name in lower case, without the point, or null
	 * if the name has none: "out.CSV" gives "csv", "out" and "out." give null.
	 */
	public static String getExtension(File f) {
		String name = f.getName();
		int i = name.lastIndexOf('.');
		if (i > 0 && i < name.length() - 1) {
			return name.substring(i + 1).toLowerCase();
		}
		return null;
	}

	/**
	 * Asks for a file to save to. A name without extension gets the given one, and
	 * an existing file is overwritten only when the user agrees; answering No
	 * shows the chooser again.
	 *
	 * @param chooser the chooser to show
	 * @param name the file name offered first; none if empty
	 * @param extension the extension to add, without the point
	 * @return the file, or null if the user cancelled
	 */
	public static File getFile(JFileChooser chooser, String name, String extension) {
		if (name.length() > 0) {
			chooser.setSelectedFile(new File(name));
		}
		File f = null;
		do {
			if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) {
				return null;
			}
			f = chooser.getSelectedFile();
			if (getExtension(f) == null) {
				f = new File(f.getPath() + "." + extension);
			}
			if (f.exists()) {
				switch (JOptionPane.showConfirmDialog(null,
						String.format("File '%s' exists. Overwrite it?", f.getName()))) {
				case JOptionPane.NO_OPTION:
					f = null;
					break;
				case JOptionPane.YES_OPTION:
					break;
				default:
					return null;
				}
			}
		} while (f == null);
		return f;
	}
}
