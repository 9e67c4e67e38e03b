/*
 * Drives the MysqlQueryLog window without showing it: the test builds it through its non-public
 * constructor, reads its private fields by reflection and presses its buttons by their labels.
 * Each test makes its own connections to the local server to send marked probe statements. It then
 * clicks 下断 and 更新 and checks the table rows, the label text or the server's connection count.
 */
package cc.fenledor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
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
		// The constructor is not public, so it is made accessible before each test gets a fresh
		// window.
		Constructor<MysqlQueryLog> c = MysqlQueryLog.class.getDeclaredConstructor();
		c.setAccessible(true);
		app = c.newInstance();
	}

	/**
	 * A renamed field fails here with NoSuchFieldException rather than with a failed assertion.
	 */
	private Object field(String name) throws Exception {
		Field f = MysqlQueryLog.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(app);
	}

	private void click(String text) throws Exception {
		// Only direct children of panel are searched, so a button nested in another container is
		// reported as missing.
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
			// Each row is joined as column 0, then " | ", then column 1, which is the form the
			// assertions match.
			rows.add(model.getValueAt(i, 0) + " | " + model.getValueAt(i, 1));
		}
		return rows;
	}

	private void runOwn(String... markers) throws Exception {
		try (Connection conn = DbUtils.getConnection("127.0.0.1", "3306", "root", "root")) {
			for (String marker : markers) {
				// The assertions expect each marker in the log as select '<marker>' as probe.
				PreparedStatement ps = conn.prepareStatement("select ? as probe");
				ps.setString(1, marker);
				ps.executeQuery();
			}
		}
	}

	private int connections() throws Exception {
		try (Connection conn = DbUtils.getConnection("127.0.0.1", "3306", "root", "root")) {
			// The count includes this query's own connection, and column 2 of the status row holds
			// the number.
			ResultSet rs = conn.prepareStatement("show status like 'Threads_connected'").executeQuery();
			rs.next();
			return rs.getInt(2);
		}
	}

	private String marker(String name) {
		// The nanoTime suffix keeps markers apart across tests and runs.
		return name + System.nanoTime();
	}

	@Test
	public void refreshListsStatementsSinceBreak() throws Exception {
		// Early in a second, so a mark cut to the second would let the statement before 下断 through
		Thread.sleep(1100 - System.currentTimeMillis() % 1000);
		String before = marker("before");
		runOwn(before);
		click("下断");
		String first = marker("first"), second = marker("second");
		runOwn(first, second);
		click("更新");
		List<String> rows = rows();
		for (String marker : new String[] { first, second }) {
			assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d.* \\| select '" + marker + "' as probe")));
		}
		// Rows must not include the window's own log query, the driver's setup statements or the
		// statement sent before 下断.
		assertFalse(rows.toString(), rows.stream().anyMatch(r -> r.contains("select event_time,argument from") || r.contains("/* mysql-conne") || r.contains(before)));
		assertTrue(((JLabel) field("lable")).getText().endsWith("行数: " + rows.size()));
	}

	@Test
	public void refreshesDuringTrafficListEachStatementOnce() throws Exception {
		click("下断");
		String tag = marker("busy");
		// With 300 statements the refresh loop gets to run many times while traffic is still
		// arriving.
		String[] markers = new String[300];
		for (int i = 0; i < markers.length; i++) {
			markers[i] = tag + "_" + i;
		}
		Thread traffic = new Thread(() -> {
			try {
				runOwn(markers);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		traffic.start();
		while (traffic.isAlive()) {
			click("更新");
		}
		click("更新");
		List<String> rows = rows();
		for (String m : markers) {
			// Exactly one match per marker means overlapping refreshes neither dropped nor
			// repeated a statement.
			assertEquals(m, 1, rows.stream().filter(r -> r.endsWith("| select '" + m + "' as probe")).count());
		}
	}

	@Test
	public void wrongPasswordConnectsNothing() throws Exception {
		((JTextField) field("passField")).setText("wrong");
		click("下断");
		assertTrue(((JLabel) field("lable")).getText().startsWith("连接失败!"));
		click("更新");
		assertEquals(0, rows().size());
	}

	@Test
	public void clicksLeaveNoConnectionOpen() throws Exception {
		int before = connections();
		click("下断");
		click("更新");
		// Polls at most 30 times, 100 ms apart, giving the server about 3 s to drop closed
		// connections.
		for (int i = 0; i < 30 && connections() > before; i++) {
			Thread.sleep(100);
		}
		assertTrue(connections() <= before);
	}
}
