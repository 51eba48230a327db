/*
 * Small JDBC helpers: process runs one SQL string on a fresh Statement, and getGeneratedKey reads
 * a long from the first column of a statement's current result set.
 */
package sk.dorvedor.slideshow.utils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Database helper.
 */
public class DBUtils {

  /**
   * Executes given query.
   */
  public static void process(Connection conn, String sql) throws SQLException {
    try (Statement st = conn.createStatement()) {
      st.execute(sql);
    }
  }

  /**
   * Gets ID of inserted object.
   */
  public static long getGeneratedKey(Statement st) throws SQLException {
    try (ResultSet resultSet = st.getResultSet()) {
      // With no row, it throws instead of returning a default id.
      if (resultSet.next()) {
        return resultSet.getLong(1);
      } else {
        throw new SQLException("Can't get ID of new entity");
      }
    }
  }

  private DBUtils() {
  }

}
