/*
 * Saves a properties table and a Swing table model under two file suffixes in a new temporary
 * directory, then restores each one and prints what came back. Each restore reads the File that
 * save returned, turned into a URL. The printed values therefore come from the restored objects,
 * not the originals. Four files are written in all.
 */
import com.evromex.persistence.GvPersistenceManager;
import com.evromex.properties.GvIPersistence;
import com.evromex.properties.datastore.GvPropertiesTable;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

/**
 * Сохраняет GvPropertiesTable и DefaultTableModel в .xml и .zml архивы во
 * временном каталоге, восстанавливает их и печатает, что вернулось.
 */
public class SaveRestoreExample {

	public static void main(String[] args) throws Exception {
		// The same service object handles every save and restore below.
		GvIPersistence persistence = new GvPersistenceManager().getSharedInstance();
		// A new directory is created on each run, so the fixed names table.xml and model.xml do
		// not clash with files from earlier runs.
		File dir = Files.createTempDirectory("persistence-example").toFile();

		Vector<String> colors = new Vector<String>();
		colors.add("red");
		colors.add("green");
		// The table holds a String, an autoboxed Integer 42 and a Vector, so the archive has to
		// carry a collection value as well as scalars.
		GvPropertiesTable table = new GvPropertiesTable(new Object[][] {
				{ "title", "Example" }, { "count", 42 }, { "colors", colors } });

		// The original model has 2 columns, name and age, and 2 rows.
		DefaultTableModel model = new DefaultTableModel(new Object[][] {
				{ "Ivanov", 30 }, { "Petrov", 25 } }, new Object[] { "name", "age" });

		for (String suffix : new String[] { ".xml", ".zml" }) {
			File tableFile = persistence.save(table, new File(dir, "table" + suffix).getPath());
			File modelFile = persistence.save(model, new File(dir, "model" + suffix).getPath());

			// restore returns Object; if the archive yields another type, the cast throws
			// ClassCastException.
			GvPropertiesTable restoredTable = (GvPropertiesTable) persistence.restore(tableFile.toURI().toURL());
			DefaultTableModel restoredModel = (DefaultTableModel) persistence.restore(modelFile.toURI().toURL());

			System.out.println(tableFile.getName() + ": title=" + restoredTable.getProperty("title")
					+ " count=" + restoredTable.getProperty("count")
					+ " colors=" + restoredTable.getProperty("colors"));
			System.out.println(modelFile.getName() + ": columns=" + restoredModel.getColumnCount()
					+ " rows=" + restoredModel.getDataVector());
		}
	}
}
