/*
 * Runs SQL on the database named by the session manager's db.url, db.user and db.password
 * settings, and opens a new connection for each call. getResultSet copies each row of a query into
 * a map. updatePolicyLoad sets loadTime to now on the rows that match a policy code and allowed
 * value.
 */
package com.cydetor;

import com.wow.cydetor.session.CydetorSessionManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Vector;

public class DBUtil {

	private static Connection getConnection() throws SQLException {
		CydetorSessionManager s_mgr = CydetorSessionManager.getInstance();
		return DriverManager.getConnection(s_mgr.getProperty("db.url"), s_mgr.getProperty("db.user"), s_mgr.getProperty("db.password"));
	}

	/* 한 행을 컬럼 라벨(소문자) → 값 으로 */
	public static Vector<HashMap<String, Object>> getResultSet(String sql) throws SQLException {
		Vector<HashMap<String, Object>> rows = new Vector<HashMap<String, Object>>();
		// All three resources close when the block ends, even on an exception, and every row has
		// been copied by then.
		try (Connection con = getConnection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			ResultSetMetaData meta = rs.getMetaData();
			while (rs.next()) {
				HashMap<String, Object> row = new HashMap<String, Object>();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					// Keys are lowercased labels, so a LOADTIME column is read back under
					// loadtime.
					row.put(meta.getColumnLabel(i).toLowerCase(), rs.getObject(i));
				}
				rows.add(row);
			}
		}
		return rows;
	}

	/* 정책 로드 시각 기록 */
	public static void updatePolicyLoad(String policyCode, String allowed) throws SQLException {
		try (Connection con = getConnection();
				PreparedStatement ps = con.prepareStatement("update T_CYDETOR_POLICIES set loadTime=CURRENT_TIMESTAMP where policyCode=? and allowed=?")) {
			ps.setString(1, policyCode);
			ps.setString(2, allowed);
			ps.executeUpdate();
		}
	}
}
