package cc.fenledor;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableModel;

public class MysqlQueryLog {

	private Boolean isConn = false;
	private String date;
	private String ip;
	private String port;
	private String user;
	private String pass;
	private JPanel panel = new JPanel();

	private JTextField hostField;
	private JTextField portField;
	private JTextField userField;
	private JTextField passField;
	private JTextField searchField;

	private JTable table;
	private JLabel lable;
	private DefaultTableModel tableModel;
	private static final String[] tableHead = { "Date", "SQL" };

	private MysqlQueryLog() {

		panel.setLayout(new FlowLayout(FlowLayout.LEFT));

		JLabel hostLabel = new JLabel("Host:");
		panel.add(hostLabel);

		hostField = new JTextField(16);
		hostField.setText("127.0.0.1");
		panel.add(hostField);

		JLabel portLabel = new JLabel("    Port:");
		panel.add(portLabel);

		portField = new JTextField(8);
		portField.setText("3306");
		panel.add(portField);

		JLabel userLable = new JLabel("    User:");
		panel.add(userLable);

		userField = new JTextField(16);
		userField.setText("root");
		panel.add(userField);

		JLabel passLable = new JLabel("    Pass:");
		panel.add(passLable);

		passField = new JTextField(16);
		passField.setText("root");
		panel.add(passField);

		
		JButton b1 = new JButton("下断");
		b1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				
				ip = hostField.getText().trim();
				port = portField.getText().trim();
				user = userField.getText().trim();
				pass = passField.getText().trim();
				try (Connection conn=DbUtils.getConnection(ip, port, user, pass)) {
					isConn = true;
					// 设置 set global general_log=on;
					conn.prepareStatement("SET global general_log=on").executeUpdate();
					// 指定日志输出到数据库表mysql.general_log
					conn.prepareStatement("SET GLOBAL log_output='table'").executeUpdate();
					
					// Marks the start of the capture window, so the first refresh lists only
					// statements run after this point. The yyyy-MM-dd HH:mm:ss.SSS format matches
					// MySQL's datetime text, which lets the event_time comparison work on a string
					// value, and keeps the milliseconds that event_time carries.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
					date = sdf.format(System.currentTimeMillis());
					lable.setText(date );
					System.out.println(date + " 连接成功!");
					
				} catch (SQLException e1) {
					e1.printStackTrace();
					lable.setText("连接失败! " + e1.getMessage());
					isConn = false;
					System.out.println(isConn);
				}

			}
		});
		panel.add(b1);
		
		JButton b2=new JButton("更新");
		panel.add(b2);
		b2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Rows are appended and never cleared. Duplicates are avoided because queryAll
				// moves its lower time bound forward after each read.
				List<String[]> list=queryAll();
				for (String[] s : list) {
					tableModel.addRow(s);
				}
			}
		});

		table = new JTable();
		tableModel = new DefaultTableModel();
		tableModel.setColumnIdentifiers(tableHead);
		table.setModel(tableModel);
		// The widths, 120 + 800, fit inside the 970-pixel viewport, so the SQL column can take
		// most of the row.
		table.getColumnModel().getColumn(0).setPreferredWidth(120);
		table.getColumnModel().getColumn(1).setPreferredWidth(800);
		table.setRowHeight(25);
		table.setPreferredScrollableViewportSize(new Dimension(970, 480));
		table.setFillsViewportHeight(true);
		JScrollPane pane = new JScrollPane(table);
		panel.add(pane);
		
		lable = new JLabel();
		panel.add(lable);
	}

	/**
	 * Opens and closes a new connection on each call. On SQLException it returns an empty list and leaves the
	 * time bound unchanged, so the next call retries the same window.
	 */
	public List<String[]> queryAll() {
		List<String[]> list = new ArrayList<String[]>();
		// Only statements logged since the last refresh, skipping the tool's own queries
		String sql="select event_time,argument from general_log where command_type='Query' ";
			// These patterns drop the session setup statements that the driver itself issues.
			sql+="and argument not like '/* mysql-conne%%' and argument not like 'SET auto%%'";
			sql+="and argument not like 'SET sql_mo%%'";
			// This pattern drops the log's own query. It must stay a prefix of the query text
			// above, or every refresh would list its own select.
			sql+="and argument not like 'select event_time,argument from%%' and event_time>'"+date+"'" ;
		try (Connection conn=DbUtils.getConnection(ip, port, user, pass)) {
			ResultSet rs = conn.prepareStatement(sql).executeQuery();
			while (rs.next()) {
				String date = rs.getString(1);
				String sqlStr = rs.getString(2);
				String[] s = { date, sqlStr };
				list.add(s);
			}
			// The next window starts after the last row read, at its full event_time, so rows
			// logged during or just after this read are left for the next one.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			String date = sdf.format(System.currentTimeMillis());
			lable.setText(date + "       行数: "+ list.size());
			if (!list.isEmpty()) this.date=list.get(list.size()-1)[0];
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		return list;
	}

	public static void main(String[] args) throws Exception {
		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		JFrame frame = new JFrame("Mysql Query Log");
		// Only the panel is kept; the MysqlQueryLog instance lives on through the listeners that
		// refer to it.
		frame.setContentPane(new MysqlQueryLog().panel);
		frame.setSize(1000 , 600);
		frame.setResizable(false);
		frame.setLocationRelativeTo(null);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);
	}
}
