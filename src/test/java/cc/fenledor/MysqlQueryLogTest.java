package cc.fenledor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

import org.junit.Before;
import org.junit.Test;

// Needs the server that the window's default fields name: 127.0.0.1:3306, root/root.
public class MysqlQueryLogTest {

	private MysqlQueryLog app;

	@Before
	public void open() throws Exception {
		Constructor<MysqlQueryLog> c = MysqlQueryLog.class.getDeclaredConstructor();
		c.setAccessible(true);
		app = c.newInstance();
	}

	private Object field(String name) throws Exception {
		Field f = MysqlQueryLog.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(app);
	}

	private void click(String text) throws Exception {
		for (Component c : ((JPanel) field("panel")).getComponents()) {
			if (c instanceof JButton && text.equals(((JButton) c).getText())) {
				((JButton) c).doClick();
				return;
			}
		}
		throw new AssertionError("no button " + text);
	}

	private List<String> rows() throws Exception {
		DefaultTableModel model = (DefaultTableModel) field("tableModel");
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < model.getRowCount(); i++) {
			rows.add(model.getValueAt(i, 0) + " | " + model.getValueAt(i, 1));
		}
		return rows;
	}

	private void runOwn(String... markers) throws Exception {
		try (Connection conn = DbUtils.getConnection("127.0.0.1", "3306", "root", "root")) {
			for (String marker : markers) {
				PreparedStatement ps = conn.prepareStatement("select ? as probe");
				ps.setString(1, marker);
				ps.executeQuery();
			}
		}
	}

	private String marker(String name) {
		return name + System.nanoTime();
	}

	@Test
	public void refreshListsStatementsSinceBreak() throws Exception {
		click("下断");
		String first = marker("first"), second = marker("second");
		runOwn(first, second);
		click("更新");
		List<String> rows = rows();
		for (String marker : new String[] { first, second }) {
			assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d.* \\| select '" + marker + "' as probe")));
		}
		assertFalse(rows.toString(), rows.stream().anyMatch(r -> r.contains("select event_time,argument from") || r.contains("/* mysql-conne")));
		assertTrue(((JLabel) field("lable")).getText().endsWith("行数: " + rows.size()));
	}

	@Test
	public void secondRefreshRepeatsNoRow() throws Exception {
		click("下断");
		runOwn(marker("again"));
		click("更新");
		List<String> firstRows = rows();
		click("更新");
		List<String> secondRows = rows();
		List<String> added = secondRows.subList(firstRows.size(), secondRows.size());
		for (String row : firstRows) {
			assertFalse(added.toString(), added.contains(row));
		}
	}

	@Test
	public void wrongPasswordConnectsNothing() throws Exception {
		((JTextField) field("passField")).setText("wrong");
		click("下断");
		assertEquals("", ((JLabel) field("lable")).getText());
		click("更新");
		assertEquals(0, rows().size());
	}
}
