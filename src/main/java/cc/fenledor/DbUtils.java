package cc.fenledor;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DbUtils {

	// Opens a connection to the server at ip:port on the database mysql, where general_log lies.
	public static Connection getConnection(String ip, String port, String user, String pass) throws SQLException {
		// Each call opens a new connection, which the caller has to close.
		return DriverManager.getConnection("jdbc:mysql://" + ip + ":" + port + "/mysql", user, pass);
	}
}
