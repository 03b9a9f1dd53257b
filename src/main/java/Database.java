import java.io.File;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description Storage for data collected by data collection jobs
 */
public class Database {
	
	private String name = "";
	/**
	 * Stays null until init(), so every other method requires init() first.
	 */
	private TreeMap<String, LinkedList<String>> columns = null;
	
	private static Logger _log = LoggerFactory.getLogger(Database.class);
	
	/**
	 * @description Create storage
	 * @param name: name of storage
	 */
	public Database(String name) {
		this.name = name;
	}
	
	/**
	 * @description Initialize storage
	 */
	public void init() {
		_log.info("Initializing storage " + name);
		// Each call starts an empty set of fields, dropping any defined before.
		columns = new TreeMap<String, LinkedList<String>>();
	}
	
	/**
	 * @description Flush storage
	 */
	public void flush() {
		_log.info("Flushing storage " + name);
		Iterator<String> itHeader = columns.keySet().iterator();
		while (itHeader.hasNext()) {
			// Empties the values but keeps every field.
			columns.get(itHeader.next()).clear();
		}
	}
	
	/**
	 * @description Create field in storage
	 * @param name: name of field
	 */
	public void addField(String name) {
		// Adding an existing name replaces its list and drops its values.
		columns.put(name, new LinkedList<String>());
	}
	
	/**
	 * @description Remove field from storage
	 * @param name: name of field
	 */
	public void removeField(String name) {
		columns.remove(name);
	}
	
	/**
	 * @description Add value to storage
	 * @param name: name of field
	 * @param value: value to add
	 */
	public void addValue(String name, String value) {
		// The field must already exist; an unknown name throws NullPointerException.
		columns.get(name).add(value);
	}
	
	/**
	 * @description Remove value from storage
	 * @param name: name of field
	 * @param value: value to remove
	 */
	public void removeValue(String name, String value) {
		// Removes only the first equal value.
		columns.get(name).remove(value);
	}
	
	/**
	 * @description Save storage to .csv file
	 * 				Columns separated by semicolons
	 * 				Empty values replaced with empty strings
	 * @param path: path on disk
	 * @param file: file name without extension
	 * @param ext: file extension
	 */
	public void saveToFile(String path, String file, String ext) {
		_log.info("Saving storage " + name + " to file " + path + file + ext);
		try {
			new File(path).mkdirs();
			// The name is a plain concatenation, so path must end with a separator.
			PrintWriter pw = new PrintWriter(path + file + ext);
			int max_rows = 0;
			String header = "";
			// Columns come out in TreeMap key order, and the row count is the longest column.
			Iterator<String> itHeader = columns.keySet().iterator();
			while (itHeader.hasNext()) {
				String column = itHeader.next();
				int num_rows = columns.get(column).size();
				if (num_rows > max_rows)
					max_rows = num_rows;
				header += column + (itHeader.hasNext() ? ";" : "");
			}
			pw.println(header);
			for (int i=0; i<max_rows; i++) {
				String row = "";
				Iterator<String> itRow = columns.keySet().iterator();
				while (itRow.hasNext()) {
					String column = itRow.next();
					String value = "";
					try {
						// remove() consumes values, so saving empties the storage. A shorter
						// column throws here, logs a warning and writes an empty string. With a
						// holding 2 values and b holding 1, the output is "a;b", "a1;b1", "a2;".
						value = columns.get(column).remove();
					} catch (Exception e) {
						_log.warn(e.toString());
					}
					row += value + (itRow.hasNext() ? ";" : "");
				}
				pw.println(row);
			}
			pw.close();
		} catch (Exception e) {
			_log.error(e.toString());
		}
	}	
}
