/*
 * Saves library objects, mostly Swing ones, to XML files in a temporary directory and restores
 * them. Each test checks that the restored object keeps what its template delegate must carry,
 * such as model data, expanded tree paths, layer positions, key bindings and relative paths. Other
 * tests show that a delegate passed to one save beats a registered one, and that a registered
 * delegate beats the template. They also show that property-change listeners can be left out,
 * either for one save or for every save. Delegates and ignored listeners registered here stay on
 * the shared service, so the tests undo what they add where later saves would see it.
 */
package com.evromex.persistence;

import static org.junit.jupiter.api.Assertions.*;

import com.evromex.javabugfixes.onefourtwo.beans.DefaultPersistenceDelegate;
import com.evromex.javabugfixes.onefourtwo.beans.Encoder;
import com.evromex.javabugfixes.onefourtwo.beans.Expression;
import com.evromex.properties.GvIPersistence;
import com.evromex.properties.GvProperties;
import com.evromex.util.GvHashtable;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The template delegates, used by every save with no delegate set by hand. */
class GvPersistenceDelegatesTest {
	GvIPersistence persistence = GvProperties.getPersistenceService();

	@TempDir
	File dir;

	@BeforeEach
	void workingDirectory() {
		// Relative URLs and the icon path warning depend on the working directory, so it is set to
		// the test's temporary folder before each test.
		GvProperties.setProperty(GvProperties.kPROPERTY_WORKING_DIRECTORY, dir.getPath());
	}

	/**
	 * Returns the written file; a failed save returns null, as registeredDelegatesAreTheOnesUsed
	 * shows.
	 */
	File save(Object target, String name) {
		return persistence.save(target, new File(dir, name + ".xml").getPath());
	}

	/**
	 * The file's URL is the archive's source, which makes relative URLs work.
	 */
	Object roundTrip(Object target) throws Exception {
		return persistence.restore(save(target, "object").toURI().toURL());
	}

	@Test
	void tableModelsAndTables() throws Exception {
		DefaultTableModel model = new DefaultTableModel(new Object[][] { { "a", 1 }, { "b", 2 } }, new Object[] { "n", "v" });
		// The comparison covers cell data and the column identifiers, so "v" is the second
		// column's name.
		DefaultTableModel restoredModel = (DefaultTableModel) roundTrip(model);
		assertEquals(model.getDataVector(), restoredModel.getDataVector());
		assertEquals("v", restoredModel.getColumnName(1));

		// Header values are set on each column, so the check shows they are written along with the
		// columns.
		DefaultTableColumnModel columns = new DefaultTableColumnModel();
		for (int i = 0; i < 2; i++) {
			columns.addColumn(new TableColumn(i));
			columns.getColumn(i).setHeaderValue("H" + i);
		}
		DefaultTableColumnModel restoredColumns = (DefaultTableColumnModel) roundTrip(columns);
		assertEquals(2, restoredColumns.getColumnCount());
		assertEquals("H1", restoredColumns.getColumn(1).getHeaderValue());

		JTable table = (JTable) roundTrip(new JTable(model));
		assertEquals(model.getDataVector(), ((DefaultTableModel) table.getModel()).getDataVector());
		assertEquals(2, table.getColumnCount());
		// The restored table keeps two columns, yet auto-creation is expected to be off, so the
		// columns come from the archive and aren't rebuilt from the model.
		assertFalse(table.getAutoCreateColumnsFromModel());
	}

	@Test
	void treeSplitAndLayeredPanes() throws Exception {
		// root has "child" (holding "leaf") and "closed" (holding "hidden"). Only child's path is
		// expanded, so exactly one of the two restored paths should be open.
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("root");
		DefaultMutableTreeNode child = new DefaultMutableTreeNode("child");
		root.add(child);
		child.add(new DefaultMutableTreeNode("leaf"));
		root.add(new DefaultMutableTreeNode("closed"));
		((DefaultMutableTreeNode) root.getChildAt(1)).add(new DefaultMutableTreeNode("hidden"));
		JTree tree = new JTree(root);
		tree.expandPath(new TreePath(child.getPath()));
		JTree restoredTree = (JTree) roundTrip(tree);
		TreeModel model = restoredTree.getModel();
		Object restoredRoot = model.getRoot();
		// Restored nodes are new objects, so each path is built from the restored model rather
		// than from the original nodes.
		assertTrue(restoredTree.isExpanded(new TreePath(new Object[] { restoredRoot, model.getChild(restoredRoot, 0) })));
		assertFalse(restoredTree.isExpanded(new TreePath(new Object[] { restoredRoot, model.getChild(restoredRoot, 1) })));

		JSplitPane split = (JSplitPane) roundTrip(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JLabel("L"), new JLabel("R")));
		assertEquals("L", ((JLabel) split.getLeftComponent()).getText());
		assertEquals("R", ((JLabel) split.getRightComponent()).getText());

		// JLayeredPane lists higher layers first and puts a component added without a position at
		// the end of its layer. The expected layout is therefore two@10/0, one@5/0, three@5/1, and
		// the restored pane must match it.
		JLayeredPane layered = new JLayeredPane();
		layered.add(new JLabel("one"), Integer.valueOf(5));
		layered.add(new JLabel("two"), Integer.valueOf(10));
		layered.add(new JLabel("three"), Integer.valueOf(5));
		JLayeredPane restoredLayered = (JLayeredPane) roundTrip(layered);
		assertEquals(layout(layered), layout(restoredLayered));
	}

	/**
	 * One "text@layer/position" entry per child, in the pane's component order.
	 */
	static List<String> layout(JLayeredPane pane) {
		List<String> layout = new ArrayList<>();
		for (Component child : pane.getComponents()) {
			layout.add(((JLabel) child).getText() + "@" + pane.getLayer(child) + "/" + pane.getPosition(child));
		}
		return layout;
	}

	/**
	 * Public, static and with a public no-argument constructor, so the decoder can create it by
	 * reflection.
	 */
	public static class NamedAction extends AbstractAction {
		public NamedAction() {
			super("named");
		}

		public void actionPerformed(ActionEvent e) {
		}
	}

	@Test
	void inputAndActionMaps() throws Exception {
		// KeyStroke.getKeyStroke returns shared instances, so the restored key compares equal and
		// finds "doA".
		KeyStroke ctrlA = KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK);
		InputMap inputs = new InputMap();
		inputs.put(ctrlA, "doA");
		inputs.put(KeyStroke.getKeyStroke("ESCAPE"), "cancel");
		InputMap restoredInputs = (InputMap) roundTrip(inputs);
		assertEquals(2, restoredInputs.size());
		assertEquals("doA", restoredInputs.get(ctrlA));

		ActionMap actions = new ActionMap();
		actions.put("doA", new NamedAction());
		ActionMap restoredActions = (ActionMap) roundTrip(actions);
		assertEquals(1, restoredActions.size());
		assertEquals("named", restoredActions.get("doA").getValue(AbstractAction.NAME));
	}

	@Test
	void valuesRebuiltFromTheirParts() throws Exception {
		// KeyStroke equality compares key code, key char, modifiers and the release flag. A
		// released key with Shift and Alt, and a typed character, therefore test different parts.
		KeyStroke released = KeyStroke.getKeyStroke(KeyEvent.VK_F5, InputEvent.SHIFT_DOWN_MASK | InputEvent.ALT_DOWN_MASK, true);
		assertEquals(released, roundTrip(released));
		KeyStroke typed = KeyStroke.getKeyStroke(Character.valueOf('q'), InputEvent.CTRL_DOWN_MASK);
		assertEquals(typed, roundTrip(typed));
		assertEquals(new TreePath(new Object[] { "a", "b" }), roundTrip(new TreePath(new Object[] { "a", "b" })));
		File file = new File(dir, "some/file.txt");
		assertEquals(file, roundTrip(file));

		// A file URL inside the working directory comes back relative, as "file:x/y.txt". The loop
		// below expects other file URLs and non-file URLs unchanged.
		assertEquals(new URL("file:x/y.txt"), roundTrip(new File(dir, "x/y.txt").toURI().toURL()));
		for (String unchanged : new String[] { "file:/elsewhere/y.txt", "http://example.com/a?q=1" }) {
			assertEquals(new URL(unchanged), roundTrip(new URL(unchanged)));
		}

		GvHashtable<String, Object> hashtable = new GvHashtable<>();
		hashtable.put("k", "v");
		assertEquals(hashtable, roundTrip(hashtable));
		// Hashtable equality compares entries only, so the class is checked on its own to show
		// GvHashtable isn't restored as a plain Hashtable.
		assertEquals(GvHashtable.class, roundTrip(hashtable).getClass());
	}

	@Test
	void imageIconAndTheRelativePathWarning() throws Exception {
		try (LoggedMessages warnings = new LoggedMessages(GvImageIconPersistenceDelegate.class)) {
			File outside = Files.createTempDirectory("icon").toFile();
			// The folder outside the working directory comes first, so the expected warning count
			// goes from 0 to 1 only for the image inside dir.
			for (File folder : new File[] { outside, dir }) {
				File image = new File(folder, "image.png");
				// The 7 × 5 size checks that the restored icon reloads the image from the saved
				// description.
				ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", image);
				ImageIcon icon = (ImageIcon) roundTrip(new ImageIcon(image.getPath()));
				assertEquals(image.getPath(), icon.getDescription());
				assertEquals(7, icon.getIconWidth());
				assertEquals(5, icon.getIconHeight());
				assertEquals(folder == dir ? 1 : 0, warnings.messages.size());
				// The outside folder isn't managed by @TempDir, so its file and folder are deleted
				// by hand.
				image.delete();
			}
			outside.delete();
		}
	}

	/**
	 * There is no no-argument constructor, so a delegate has to supply the constructor's argument.
	 */
	public static class Label {
		public final String text;

		public Label(String text) {
			this.text = text;
		}
	}

	/**
	 * The old text is ignored and mark is passed to the constructor instead, so the restored text
	 * shows which delegate ran.
	 */
	public static class MarkingDelegate extends DefaultPersistenceDelegate {
		String mark;

		MarkingDelegate(String mark) {
			this.mark = mark;
		}

		protected Expression instantiate(Object oldInstance, Encoder out) {
			return new Expression(oldInstance, Label.class, "new", new Object[] { mark });
		}
	}

	@Test
	void registeredDelegatesAreTheOnesUsed() throws Exception {
		// Repeated lookups are expected to give the same delegate instance.
		assertSame(persistence.getDefaultPersistenceDelegate(JTable.class), persistence.getDefaultPersistenceDelegate(JTable.class));
		persistence.setDefaultPersistenceDelegate(Label.class, new MarkingDelegate("set"));
		assertEquals("set", ((Label) roundTrip(new Label("x"))).text);
		// Each list element is a {class, delegate} pair for this save only, and it takes
		// precedence over the registered "set" delegate.
		File custom = persistence.save(new Label("x"), Collections.singletonList(new Object[] { Label.class, new MarkingDelegate("custom") }),
				null, new File(dir, "custom.xml").getPath(), false);
		assertEquals("custom", ((Label) persistence.restore(custom.toURI().toURL())).text);
		persistence.setDefaultPersistenceDelegate(Label.class, "not a delegate");
		// A registered value that isn't a delegate makes the save fail, returning null.
		assertNull(persistence.save(new Label("x"), new File(dir, "failed.xml").getPath()));
		// The registry is keyed by class name; removing the entry keeps Label from affecting later
		// saves.
		persistence.getDefaultPersistenceDelegates().remove(Label.class.getName());
	}

	public static class Listener implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent e) {
		}
	}

	public static class OtherListener extends Listener {
	}

	/**
	 * A listener that is written shows up as an addPropertyChangeListener call in the archive
	 * text.
	 */
	boolean writesListener(File archive) throws Exception {
		return Files.readString(archive.toPath()).contains("addPropertyChangeListener");
	}

	@Test
	void ignoredPropertyChangeListenersAreLeftOut() throws Exception {
		JPanel panel = new JPanel();
		panel.addPropertyChangeListener(new Listener());
		assertTrue(writesListener(save(panel, "written")));
		// The {class, class} rows leave Listener out for this save only.
		assertFalse(writesListener(persistence.save(panel, null, new Object[][] { { Listener.class, Listener.class } },
				new File(dir, "rows.xml").getPath(), false)));

		JPanel other = new JPanel();
		other.addPropertyChangeListener(new OtherListener());
		// OtherListener is written here because the earlier rows applied to one save and no ignore
		// was registered for it. After addIgnorePropertyChangeListener, every later save leaves it
		// out.
		assertTrue(writesListener(save(other, "other")));
		persistence.addIgnorePropertyChangeListener(OtherListener.class);
		assertFalse(writesListener(save(other, "ignored")));
	}
}
